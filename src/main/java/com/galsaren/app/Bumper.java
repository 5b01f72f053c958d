package com.galsaren.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The app's link to its backend: sign-in, remote calls, and the device helpers they need.
 */
public class Bumper {
    /** What the app does at the points where sign-in needs it; MainActivity implements it. */
    public interface Host {
        void onInitialized();

        String getBaseDir();

        void openPage(String tag);

        boolean isDebugMode();

        String resolveRoute(String[] routeInfo);

        String resolveLine(String[] routeInfo);

        String resolveUrl(String[] urlArray);
    }

    /** Receives a result code. */
    public interface Callback {
        void onResult(int code);
    }

    public static String recoveryCode = "";

    public static void init(Activity activity, Host host, Callback callback) {
        // TODO(issue 3)
    }

    public static String RemoteCall(int op, String args) {
        return null; // TODO(issue 3)
    }

    public static void setToken(String token) {
    }

    public static int SetActiveCode(String code) {
        return -1;
    }

    public static void clearSession() {
    }

    public static String TryRequest() {
        return "error:-1";
    }

    public static int RetryAtNetworkError() {
        return -1;
    }

    public static int UpdateAPP() {
        return -1;
    }

    public static String[] split(String text, char separator) {
        return text.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1);
    }

    public static Bitmap createQrBitmap(Context context, String text, String title, int width, int height) {
        return null;
    }

    public static Bitmap getAppIcon(Context context, String packageName) {
        return null;
    }

    public static String getAppLabel(Context context, String packageName) {
        return null;
    }

    public static Bitmap loadCached(Context context, String packageName) {
        return null;
    }

    public static String getABIName() {
        return "";
    }

    public static int getScreenWidth() {
        return 0;
    }

    public static int getScreenHeight() {
        return 0;
    }

    public static float getScreenDensity() {
        return 0;
    }

    public static String getDeviceModel() {
        return "";
    }

    // install (issue 4)
    /** Asks every line at once; the index of the first to answer 2xx, or -1 when none does. */
    public static int pickFastestUrl(String[] urls, int connectTimeout, int readTimeout) {
        BlockingQueue<Integer> answers = new LinkedBlockingQueue<>();
        for (int i = 0; i < urls.length; i++) {
            int index = i;
            Background.executor.execute(() -> answers.add(answers(urls[index], connectTimeout, readTimeout) ? index : -1));
        }
        try {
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
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static void installApk(Activity activity, String path, Callback callback) {
        startInstall(activity, path, callback);
    }

    /** Hands the file (in getDownloadDir, shared through the manifest's FileProvider) to the system's package installer; the callback gets 0, or -1 when it cannot start. */
    public static boolean startInstall(Activity activity, String path, Callback callback) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception e) {
            callback.onResult(-1);
            return false;
        }
        callback.onResult(0);
        return true;
    }

    // web (issue 5)
    public static void clearChunksCache(Activity activity) {
    }

    public static void saveImage(Activity activity, String fileName, Bitmap image) {
    }

    // vpn (issue 6)
    public static void SetWebsocksServerUrl(String url) {
    }
}
