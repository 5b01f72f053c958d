package com.galsaren.magictv;

import android.content.Context;

import com.galsaren.app.RequestContext;
import com.galsaren.app.RequestInterceptor;

import embedded.http.server.HttpServer;

/**
 * The app's local HTTP server on loopback and its URL cache on disk (TODO issue 5).
 */
public class ResourceCache {
    /** Serves the requests under one URI prefix. */
    public interface Handler {
        HttpServer.Response handle(RequestContext ctx, HttpServer.Request request);
    }

    public static String getBaseDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/";
    }

    public static String getLocalHttpBaseUrl() {
        return null;
    }

    public static void registerHandler(String uriPrefix, Handler handler) {
    }

    public static void unregisterHandler(String uriPrefix) {
    }

    public static RequestInterceptor getInterceptor() {
        return null;
    }

    public static void setMaxPackagesCacheSize(long capacity) {
    }

    public static long getMaxPackagesCacheSize() {
        return 0;
    }

    public static void clearPackages() {
    }

    public static void setMaxChunksCacheSize(long capacity) {
    }

    public static long getMaxChunksCacheSize() {
        return 0;
    }

    public static void setMaxCacheSize(int megabytes) {
    }

    public static int getMaxCacheSize() {
        return 0;
    }

    public static void setBatchDelayMillis(int milliseconds) {
    }

    public static boolean isCached(String url) {
        return false;
    }

    public static int loadUri(String fullUrl, boolean isJpgCookie) {
        return -1;
    }

    public static int loadRewriteRules(String rules) {
        return -1;
    }
}
