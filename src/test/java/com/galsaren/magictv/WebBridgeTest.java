package com.galsaren.magictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.galsaren.app.Bumper;
import com.galsaren.web.FullWebViewActivity;
import com.galsaren.web.PowerWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    private MainActivity main;
    private MagicTvJsBridge bridge;
    private String base;

    @Before
    public void startMain() {
        Context app = RuntimeEnvironment.getApplication();
        main = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        bridge = bridgeOf(main);
        base = bridge.GetLocalHttpURLBase();
    }

    @After
    public void resetLimits() {
        bridge.setMaxPackagesCacheSize(1L << 30);
        bridge.setMaxCacheSize(2048);
        bridge.BatchRemoteLoadInMills(0);
    }

    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MagicTvJsBridge bridgeOf(MainActivity activity) {
        return (MagicTvJsBridge) FullWebViewActivity.webHandler.createJsBridge(new PowerWebView(activity), activity, null);
    }

    /** A folder under the app's files with the given files (name, text, ...), served under prefix. */
    private File serve(String prefix, String... files) throws Exception {
        File dir = new File(main.getFilesDir(), prefix);
        dir.mkdirs();
        for (int i = 0; i < files.length; i += 2) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, files[i]))) {
                out.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        bridge.registerLocalHttpHandler(prefix, dir.getPath());
        return dir;
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        return conn.getResponseCode() == 200 ? read(conn.getInputStream()) : String.valueOf(conn.getResponseCode());
    }

    @Test
    public void localHttpHandlerServesItsFolderUntilUnregistered() throws Exception {
        serve("site/", "index.html", "<p>hi</p>");
        assertTrue(base.startsWith("http://127.0.0.1:"));
        assertEquals("<p>hi</p>", fetch(base + "site/index.html"));
        assertEquals("404", fetch(base + "site/none.html"));
        bridge.unregisterLocalHttpHandler("site/");
        assertEquals("404", fetch(base + "site/index.html"));
    }

    @Test
    public void cacheSizesAreSetAndRead() {
        bridge.setMaxPackagesCacheSize(3_000_000L);
        bridge.setMaxChunksCacheSize(2_000_000L);
        bridge.setMaxCacheSize(7);
        assertEquals(3_000_000L, bridge.getMaxPackagesCacheSize());
        assertEquals(2_000_000L, bridge.getMaxChunksCacheSize());
        assertEquals(7, bridge.getMaxCacheSize());
    }

    @Test
    public void loadedUriIsCachedUntilPackagesAreCleared() throws Exception {
        serve("pkg/", "a.js", "var a;");
        String url = base + "pkg/a.js";
        assertFalse(bridge.IsLocalHttpURICached(url));
        assertEquals(0, bridge.LocalHttpLoadURI(url, false));
        assertTrue(bridge.IsLocalHttpURICached(url));
        bridge.clearPackagesCache();
        assertFalse(bridge.IsLocalHttpURICached(url));
        assertEquals(-1, bridge.LocalHttpLoadURI(base + "pkg/none.js", false));
    }

    @Test
    public void cacheDropsOldestFilesPastItsLimits() throws Exception {
        String kb = "x".repeat(1000);
        serve("big/", "1", kb, "2", kb, "3", kb);
        bridge.setMaxPackagesCacheSize(2500);
        for (int i = 1; i <= 3; i++) {
            assertEquals(0, bridge.LocalHttpLoadURI(base + "big/" + i, false));
            Thread.sleep(20);
        }
        assertFalse(bridge.IsLocalHttpURICached(base + "big/1"));
        assertTrue(bridge.IsLocalHttpURICached(base + "big/2"));
        assertTrue(bridge.IsLocalHttpURICached(base + "big/3"));
        bridge.setMaxCacheSize(0);
        assertFalse(bridge.IsLocalHttpURICached(base + "big/3"));
    }

    @Test
    public void rewriteRuleMakesInterceptorAnswerFromCache() throws Exception {
        serve("cdn/", "app.js", "run();");
        assertEquals(-1, bridge.loadRewriteRules("not rules"));
        assertEquals(1, bridge.loadRewriteRules("[{\"match\":\"https://cdn\\\\.example\\\\.com/(.*)\",\"url\":\"" + base + "cdn/$1\"}]"));
        PowerWebView page = new PowerWebView(main);
        WebResourceResponse first = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request("https://cdn.example.com/app.js"));
        assertEquals("application/javascript", first.getMimeType());
        assertEquals("run();", read(first.getData()));
        bridge.unregisterLocalHttpHandler("cdn/");
        assertEquals("run();", read(shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request("https://cdn.example.com/app.js")).getData()));
        assertNull(shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request("https://other.example.com/app.js")));
        bridge.clearChunksCache();
        assertFalse(bridge.IsLocalHttpURICached(base + "cdn/app.js"));
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void deepLinkStartIsThePagesStartupUrl() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("magictv://open?q=game1"));
        assertEquals(MainActivity.class.getName(), main.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        MagicTvJsBridge linked = bridgeOf(start(link));
        assertEquals("magictv://open?q=game1", linked.getStartupProtocalURL());
        assertEquals("magictv", linked.getResAppCode());
    }

    @Test
    public void batchDelayIsClampedAndDelaysLoads() {
        bridge.BatchRemoteLoadInMills(9000);
        assertEquals(5000, ResourceCache.batchDelayMillis);
        bridge.BatchRemoteLoadInMills(-20);
        assertEquals(0, ResourceCache.batchDelayMillis);
        bridge.BatchRemoteLoadInMills(300);
        long begin = System.currentTimeMillis();
        bridge.LocalHttpLoadURI(base + "none", false);
        assertTrue(System.currentTimeMillis() - begin >= 300);
    }

    @Test
    public void pluginIsOverriddenStartedAndItsManagerLoaded() throws Exception {
        serve("dfs/dl/", "chess.bin", "plugin");
        assertFalse(bridge.IsPluginDowlnoaded("chess", "1.0"));
        assertEquals(-1, bridge.StartPlugin("chess", "1.0", "dl/chess.bin", 7L, "key"));
        assertEquals(-1, bridge.OverridePluginFile("chess", "1.0", "dl/none.bin"));
        assertEquals(0, bridge.OverridePluginFile("chess", "1.0", "dl/chess.bin"));
        assertTrue(bridge.IsPluginDowlnoaded("chess", "1.0"));
        assertEquals(0, bridge.StartPlugin("chess", "1.0", "dl/chess.bin", 7L, "key"));
        assertFalse(bridge.tryGetPluginManager("chess"));
        assertEquals("chess.Manager", bridge.loadPluginManagerByFile("chess", "chess.Manager"));
        assertTrue(bridge.tryGetPluginManager("chess"));
    }

    @Test
    public void saveActiveCodeWritesTheAccountJpegToPictures() throws Exception {
        Bumper.recoveryCode = "R-1234";
        bridge.SaveActiveCode("https://example.com/app.apk");
        shadowOf(Looper.getMainLooper()).idle();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MagicTV账号凭证.jpg");
        byte[] jpeg = java.nio.file.Files.readAllBytes(saved.toPath());
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        Bitmap image = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(500, image.getWidth());
        assertEquals(600, image.getHeight());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
    }
}
