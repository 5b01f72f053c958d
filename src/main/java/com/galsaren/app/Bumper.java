/*
 * Static client for the app's backend. init stores the activity and host, then signs in on the
 * background pool. Sign-in settles serverUrl, taken from the saved setting and possibly replaced
 * by the host's resolvers, and a session token that later requests post from the "bumper"
 * preferences. Requests are form-encoded POSTs that yield JSON or null, and -6 stands for an
 * unreachable server. Alongside are device queries, QR and app-icon helpers, a self-update that
 * downloads and installs an APK, and cache and image housekeeping.
 */
package com.galsaren.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.galsaren.magictv.MagicTVApplication;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import app.adapter.ImagePresenter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import tunnel.WebsocksTunnel;

/**
 * The app's link to its backend: sign-in, remote calls, and the device helpers they need.
 */
public class Bumper {
    /** What the app does at the points where sign-in needs it; MainActivity implements it. */
    public interface Host {
        /**
         * Called on the sign-in thread once the server accepts the device, before any start page
         * opens.
         */
        void onInitialized();

        String getBaseDir();

        void openPage(String tag);

        /**
         * When true, each posted path and its encoded form go to the log.
         */
        boolean isDebugMode();

        /**
         * The three resolve methods each get the stored server URL in a one-element array and may
         * return a replacement, or null to keep it.
         */
        String resolveRoute(String[] routeInfo);

        String resolveLine(String[] routeInfo);

        String resolveUrl(String[] urlArray);
    }

    /** Receives a result code. */
    public interface Callback {
        void onResult(int code);
    }

    /**
     * Set from the sign-in answer; stays empty until a sign-in succeeds.
     */
    public static String recoveryCode = "";

    /** The setting that names the backend server; it points at this machine by default. */
    public static final String PREFS = "bumper";
    public static final String KEY_SERVER_URL = "server_url";
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8600";

    /**
     * Set by init; prefs, the screen queries and sign-in all read it, so init must run before
     * them.
     */
    private static Context appContext;
    private static Activity activity;
    private static Host host;
    /**
     * The server every post goes to, fixed by signIn and read by postText and getPageUrl.
     */
    private static String serverUrl;

    public static void init(Activity activity, Host host, Callback callback) {
        Bumper.activity = activity;
        Bumper.appContext = activity.getApplicationContext();
        Bumper.host = host;
        // Sign-in runs on the shared pool, so the callback gets its code on that thread, not the
        // UI thread.
        Background.executor.execute(() -> callback.onResult(signIn()));
    }

    /** Signs the device in with the server; returns 3 when signed in, else an error code. */
    private static int signIn() {
        String url = prefs().getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
        String[] urls = {url};
        // The array initializer calls all three resolvers before any answer is used, each with the
        // same array, and the last non-null answer wins: a resolveLine answer replaces a
        // resolveRoute one, which replaces a resolveUrl one.
        for (String resolved : new String[] {host.resolveUrl(urls), host.resolveRoute(urls), host.resolveLine(urls)}) {
            if (resolved != null) url = resolved;
        }
        serverUrl = url;
        // The stored session, or "" on first run, is sent along with the persistent device id.
        JSONObject obj = post("/signin", "device", deviceId(), "session", prefs().getString("session", ""),
                "app", MagicTVApplication.appCode);
        // -6 covers no answer, an HTTP error status and a body that is not JSON, since post folds
        // all of them into null.
        if (obj == null) return -6;
        // A missing "result" field reads as -1, so only an explicit 3 counts as signed in.
        int result = obj.optInt("result", -1);
        if (result == 3) {
            // The server's new session replaces the stored one, so later posts carry it.
            setToken(obj.optString("session"));
            recoveryCode = obj.optString("recoveryCode", "");
            MagicTVApplication.downloadFileUri = obj.optString("downloadUrl", null);
            host.onInitialized();
            String page = obj.optString("page", "");
            // Opening a page touches views, so it is posted to the UI thread while the rest stays
            // on this one.
            if (page.length() > 0) activity.runOnUiThread(() -> host.openPage(page));
        }
        return result;
    }

    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String deviceId() {
        // A random UUID is made on first use and saved, so the same id goes out at every later
        // sign-in and trial request.
        String id = prefs().getString("device", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs().edit().putString("device", id).apply();
        }
        return id;
    }

    /** Posts the form to the server; the JSON answer, or null when the server cannot be reached. */
    private static JSONObject post(String path, String... form) {
        String body = postText(path, form);
        try {
            return body == null ? null : new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String postText(String path, String... form) {
        StringBuilder query = new StringBuilder();
        try {
            // form holds key, value pairs, so its length must be even; values are URL-encoded and
            // keys are not, e.g. ("device", "a b") gives "device=a+b".
            for (int i = 0; i < form.length; i += 2) {
                if (i > 0) query.append('&');
                query.append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + path).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Writing the body turns the request into a POST.
            conn.getOutputStream().write(query.toString().getBytes(StandardCharsets.UTF_8));
            if (host != null && host.isDebugMode()) Log.d("Bumper", path + " " + query);
            // For a status of 400 or more getInputStream throws an IOException, so that case also
            // ends in null.
            try (InputStream in = conn.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Sends op and its '|'-joined args with the session; the server's JSON text, or null. */
    public static String RemoteCall(int op, String args) {
        // Unlike post, the answer comes back as raw text, unparsed.
        return postText("/api", "op", String.valueOf(op), "args", args, "session", prefs().getString("session", ""));
    }

    public static void setToken(String token) {
        prefs().edit().putString("session", token).apply();
    }

    /** Activates the account code with the server; ":" clears the stored code. */
    public static int SetActiveCode(String code) {
        // ":" is handled on the device alone: the stored code is removed and 0 returned without
        // contacting the server.
        if (code.equals(":")) {
            prefs().edit().remove("code").apply();
            return 0;
        }
        JSONObject obj = post("/activate", "code", code, "session", prefs().getString("session", ""));
        if (obj == null) return -6;
        int result = obj.optInt("result", -1);
        // Only a non-negative result keeps the code, so a rejected code leaves the earlier one in
        // place.
        if (result >= 0) prefs().edit().putString("code", code).apply();
        return result;
    }

    public static void clearSession() {
        prefs().edit().remove("session").apply();
    }

    /** Asks the server for a trial: "success:CODE", or "error:N". */
    public static String TryRequest() {
        JSONObject obj = post("/trial", "device", deviceId());
        if (obj == null) return "error:-6";
        int result = obj.optInt("result", -1);
        // Example: result -3 gives "error:-3"; result 0 with code "X" gives "success:X"; a missing
        // code field gives "success:".
        return result < 0 ? "error:" + result : "success:" + obj.optString("code");
    }

    public static int RetryAtNetworkError() {
        // Runs on the calling thread, unlike init, and reads the saved server setting and the
        // resolvers again.
        return signIn();
    }

    /**
     * Downloads the app itself from its download address (given at sign-in) and hands it to the
     * installer: 0 when the installer started, -11 when the download failed, -1 when it could not start.
     */
    public static int UpdateAPP() {
        // The file goes in the cache folder, where startInstall's FileProvider reaches it.
        String path = getDownloadDir(activity) + "/temporary.apk";
        // A one-element array lets the listener write the result; it starts at -11, so an
        // unstartable or failed download reports that.
        int[] result = {-11};
        CountDownLatch done = new CountDownLatch(1);
        boolean started = FileDownloader.download(MagicTVApplication.downloadFileUri, path, 0, false, new FileDownloader.Listener() {
            @Override
            public int onProgress(int requestId, long total, long downloaded, long speed) {
                // Returning 0 never asks the downloader to stop.
                return 0;
            }

            @Override
            public void onComplete(int requestId) {
                // installApk calls back synchronously, so result holds 0 or -1 before the latch
                // opens.
                installApk(activity, path, (code) -> result[0] = code);
                done.countDown();
            }

            @Override
            public void onError(int requestId, int errorCode, String message) {
                done.countDown();
            }
        });
        try {
            if (started) {
                // Blocks the calling thread until the download completes or fails.
                done.await();
            }
        } catch (InterruptedException e) {
        }
        // If the wait is interrupted, whatever result holds is returned, -11 unless the install
        // already ran.
        return result[0];
    }

    public static String[] split(String text, char separator) {
        // Quoting makes the separator literal, and limit -1 keeps trailing empties: split("a|b|",
        // '|') gives "a", "b", "".
        return text.split(Pattern.quote(String.valueOf(separator)), -1);
    }

    /** A QR code of the text at the given size. */
    public static Bitmap createQrBitmap(Context context, String text, String title, int width, int height) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            // Row-major: pixel (x, y) sits at y * width + x, black where the matrix bit is set.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            // null when the text cannot be encoded at the given size.
            return null;
        }
    }

    /** An installed package's icon, or null. */
    public static Bitmap getAppIcon(Context context, String packageName) {
        try {
            // Any failure, such as a package that is not installed, ends in null.
            return ImagePresenter.toBitmap(context.getPackageManager().getApplicationIcon(packageName));
        } catch (Exception e) {
            return null;
        }
    }

    /** An installed package's label, or null. */
    public static String getAppLabel(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap loadCached(Context context, String packageName) {
        return getAppIcon(context, packageName);
    }

    public static String getABIName() {
        // The first entry is the ABI the device prefers.
        return Build.SUPPORTED_ABIS[0];
    }

    public static int getScreenWidth() {
        return appContext.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return appContext.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getScreenDensity() {
        return appContext.getResources().getDisplayMetrics().density;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    // install
    /** Asks every line at once; the index of the first to answer 2xx, or -1 when none does. */
    public static int pickFastestUrl(String[] urls, int connectTimeout, int readTimeout) {
        // Each probe runs on the shared pool and posts its index, or -1 when it failed, to this
        // queue.
        BlockingQueue<Integer> answers = new LinkedBlockingQueue<>();
        for (int i = 0; i < urls.length; i++) {
            int index = i;
            Background.executor.execute(() -> answers.add(answers(urls[index], connectTimeout, readTimeout) ? index : -1));
        }
        try {
            // Takes one answer per URL, so it stops after urls.length failures and an empty array
            // returns -1 at once. Example: with three URLs where the second answers first, 1
            // returns without waiting, while the other probes run on and post to a queue no one
            // reads.
            for (int i = 0; i < urls.length; i++) {
                int index = answers.take();
                if (index >= 0) {
                    return index;
                }
            }
        } catch (InterruptedException e) {
        }
        return -1;
    }

    private static boolean answers(String url, int connectTimeout, int readTimeout) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            // Sends the GET and waits for the status, bound by both timeouts.
            int code = conn.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static String getDownloadDir(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    /** The file's MD5 as lower-case hex, or null when it cannot be read. */
    public static String getStrongHash(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md5.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                // Each digest byte becomes two hex digits, so the result has 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static void installApk(Activity activity, String path, Callback callback) {
        // Drops startInstall's boolean; the callback still gets the code.
        startInstall(activity, path, callback);
    }

    /** Hands the file (in getDownloadDir, shared through the manifest's FileProvider) to the system's package installer; the callback gets 0, or -1 when it cannot start. */
    public static boolean startInstall(Activity activity, String path, Callback callback) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority is the package name plus ".fileprovider", which must match the
            // provider in the manifest, or getUriForFile throws and the callback gets -1.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI; NEW_TASK starts it in its
            // own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception e) {
            callback.onResult(-1);
            return false;
        }
        // The callback runs on the calling thread before the method returns.
        callback.onResult(0);
        return true;
    }

    // web
    /** Deletes the chunks that ResourceCache keeps (its cache folder "resources/chunks"). */
    public static void clearChunksCache(Activity activity) {
        // listFiles returns null when the folder does not exist, so then nothing is deleted; only
        // plain entries of this folder are removed.
        File[] files = new File(activity.getCacheDir(), "resources/chunks").listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** Saves the image as a JPEG in the shared Pictures folder and tells the media scanner. */
    public static void saveImage(Activity activity, String fileName, Bitmap image) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, fileName);
        // Made before the stream opens, since FileOutputStream needs the folder to exist.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 on the 0 to 100 scale.
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write returns before the scan, so the media scanner is told only of written
            // files.
            return;
        }
        MediaScannerConnection.scanFile(activity, new String[] {file.getAbsolutePath()}, new String[] {"image/jpeg"}, null);
    }

    /** The server's page of that type, which Host.openPage names. */
    public static String getPageUrl(int type) {
        // serverUrl is set by signIn; before any sign-in the result starts with "null".
        return serverUrl + "/files/page.html?type=" + type;
    }

    // vpn
    public static void SetWebsocksServerUrl(String url) {
        WebsocksTunnel.setServerUrl(url);
    }
}
