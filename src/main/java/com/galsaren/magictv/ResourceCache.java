package com.galsaren.magictv;

import android.content.Context;
import android.webkit.WebResourceResponse;

import com.galsaren.app.RequestContext;
import com.galsaren.app.RequestInterceptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import embedded.http.server.HttpServer;
import plugin.host.core.PluginHost;

/**
 * The app's local HTTP server on loopback and its URL cache on disk: URLs a page loads (packages) and
 * the rewritten URLs the WebView's interceptor fetches (chunks), each kind with its own byte limit and
 * both under one limit in MB; the oldest files go first.
 */
public class ResourceCache {
    /** Serves the requests under one URI prefix. */
    public interface Handler {
        HttpServer.Response handle(RequestContext ctx, HttpServer.Request request);
    }

    private static final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static File packagesDir;
    private static File chunksDir;
    private static long maxPackagesCacheSize = 512L << 20;
    private static long maxChunksCacheSize = 256L << 20;
    private static int maxCacheSize = 1024;
    static int batchDelayMillis = 0;
    private static volatile Map<Pattern, String> rewriteRules = new LinkedHashMap<>();

    private static final RequestInterceptor interceptor = (webView, request) -> {
        String url = request.getUrl().toString();
        for (Map.Entry<Pattern, String> rule : rewriteRules.entrySet()) {
            Matcher m = rule.getKey().matcher(url);
            if (m.matches()) {
                String target = m.replaceFirst(rule.getValue());
                File file = cachedFile(target);
                if (file == null) {
                    file = load(target, chunksDir);
                }
                try {
                    return file == null ? null
                            : new WebResourceResponse(HttpServer.getMimeType(target), null, new FileInputStream(file));
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    };

    /**
     * Starts the local HTTP server (once) and returns the base that dfs:// paths resolve against: its
     * "dfs/" folder, served from the app's files/dfs. Null when the server cannot start.
     */
    public static synchronized String getBaseDir(Context context) {
        File root = new File(context.getCacheDir(), "resources");
        packagesDir = new File(root, "packages");
        chunksDir = new File(root, "chunks");
        File dfs = new File(context.getFilesDir(), "dfs");
        PluginHost.getInstance().setBaseDir(dfs);
        if (server == null) {
            HttpServer started = new HttpServer("127.0.0.1", 0, ResourceCache::serve);
            try {
                started.start();
            } catch (Exception e) {
                return null;
            }
            server = started;
        }
        registerHandler("dfs/", (ctx, request) -> HttpServer.Response.newFileResponse(new File(dfs, request.getUri())));
        return getLocalHttpBaseUrl() + "dfs/";
    }

    public static String getLocalHttpBaseUrl() {
        return server == null ? null : "http://127.0.0.1:" + server.getListeningPort() + "/";
    }

    /**
     * The handler of the longest prefix that the path (after the base URL) starts with answers; a path
     * with a ".." segment, which could leave the handler's folder, is not found.
     */
    private static HttpServer.Response serve(HttpServer.Request request) {
        String path = request.getUri().substring(1);
        if (("/" + path + "/").contains("/../")) {
            return HttpServer.Response.notFound();
        }
        String prefix = null;
        for (String p : handlers.keySet()) {
            if (path.startsWith(p) && (prefix == null || p.length() > prefix.length())) {
                prefix = p;
            }
        }
        HttpServer.Response response = null;
        if (prefix != null) {
            response = handlers.get(prefix).handle(new RequestContext(prefix),
                    new HttpServer.Request(path.substring(prefix.length())));
        }
        return response == null ? HttpServer.Response.notFound() : response;
    }

    public static void registerHandler(String uriPrefix, Handler handler) {
        handlers.put(uriPrefix, handler);
    }

    public static void unregisterHandler(String uriPrefix) {
        handlers.remove(uriPrefix);
    }

    public static RequestInterceptor getInterceptor() {
        return interceptor;
    }

    public static void setMaxPackagesCacheSize(long capacity) {
        maxPackagesCacheSize = capacity;
        trim();
    }

    public static long getMaxPackagesCacheSize() {
        return maxPackagesCacheSize;
    }

    public static void clearPackages() {
        trim(0, packagesDir);
    }

    public static void setMaxChunksCacheSize(long capacity) {
        maxChunksCacheSize = capacity;
        trim();
    }

    public static long getMaxChunksCacheSize() {
        return maxChunksCacheSize;
    }

    public static void setMaxCacheSize(int megabytes) {
        maxCacheSize = megabytes;
        trim();
    }

    public static int getMaxCacheSize() {
        return maxCacheSize;
    }

    /** How long each remote load waits first, so that loads asked for together go out together. */
    public static void setBatchDelayMillis(int milliseconds) {
        batchDelayMillis = milliseconds;
    }

    public static boolean isCached(String url) {
        return cachedFile(url) != null;
    }

    /** Loads the URL into the packages cache: 0 when it is cached, -1 when it cannot be loaded. */
    public static int loadUri(String fullUrl, boolean isJpgCookie) {
        return load(fullUrl, packagesDir) == null ? -1 : 0;
    }

    /**
     * Rules as a JSON array of {"match": a regular expression for the whole URL, "url": its replacement
     * ($1 ... for groups)}; the interceptor answers a matching request with the rewritten URL from the
     * cache. Returns how many rules were loaded, -1 when the text is not such an array.
     */
    public static int loadRewriteRules(String rules) {
        try {
            JSONArray array = new JSONArray(rules);
            Map<Pattern, String> loaded = new LinkedHashMap<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject rule = array.getJSONObject(i);
                loaded.put(Pattern.compile(rule.getString("match")), rule.getString("url"));
            }
            rewriteRules = loaded;
            return loaded.size();
        } catch (Exception e) {
            return -1;
        }
    }

    private static String fileName(String url) throws Exception {
        return new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"))).toString(16);
    }

    private static File cachedFile(String url) {
        try {
            for (File dir : new File[] {packagesDir, chunksDir}) {
                File file = new File(dir, fileName(url));
                if (file.isFile()) {
                    return file;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    private static File load(String url, File dir) {
        File file = null;
        try {
            file = new File(dir, fileName(url));
            Thread.sleep(batchDelayMillis);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (conn.getResponseCode() != 200) {
                    return null;
                }
                dir.mkdirs();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            if (file != null) {
                file.delete();
            }
            return null;
        }
        trim();
        return file.isFile() ? file : null;
    }

    private static synchronized void trim() {
        trim(maxPackagesCacheSize, packagesDir);
        trim(maxChunksCacheSize, chunksDir);
        trim((long) maxCacheSize << 20, packagesDir, chunksDir);
    }

    /** Deletes the oldest files of the folders until they hold no more than max bytes. */
    private static void trim(long max, File... dirs) {
        List<File> files = new ArrayList<>();
        long total = 0;
        for (File dir : dirs) {
            File[] list = dir == null ? null : dir.listFiles();
            if (list != null) {
                for (File file : list) {
                    files.add(file);
                    total += file.length();
                }
            }
        }
        Collections.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File file : files) {
            if (total <= max) {
                break;
            }
            total -= file.length();
            file.delete();
        }
    }
}
