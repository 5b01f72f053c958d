package com.galsaren.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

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
    public static int pickFastestUrl(String[] urls, int connectTimeout, int readTimeout) {
        return -1;
    }

    public static String getDownloadDir(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    public static String getStrongHash(String path) {
        return null;
    }

    public static void installApk(Activity activity, String path, Callback callback) {
    }

    public static boolean startInstall(Activity activity, String path, Callback callback) {
        return false;
    }

    // web (issue 5)
    /** Deletes the chunks that ResourceCache keeps (its cache folder "resources/chunks"). */
    public static void clearChunksCache(Activity activity) {
        java.io.File[] files = new java.io.File(activity.getCacheDir(), "resources/chunks").listFiles();
        if (files != null) {
            for (java.io.File file : files) {
                file.delete();
            }
        }
    }

    /** Saves the image as a JPEG in the shared Pictures folder and tells the media scanner. */
    public static void saveImage(Activity activity, String fileName, Bitmap image) {
        java.io.File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
        java.io.File file = new java.io.File(dir, fileName);
        dir.mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (java.io.IOException e) {
            e.printStackTrace();
            return;
        }
        android.media.MediaScannerConnection.scanFile(activity, new String[] {file.getAbsolutePath()}, new String[] {"image/jpeg"}, null);
    }

    // vpn (issue 6)
    public static void SetWebsocksServerUrl(String url) {
    }
}
