package com.galsaren.app;

/**
 * Downloads a URL to a file on a background thread, reporting progress to a listener.
 */
public class FileDownloader {
    public interface Listener {
        /** Returns -1 to stop the download. */
        int onProgress(int requestId, long total, long downloaded, long speed);

        void onComplete(int requestId);

        void onError(int requestId, int errorCode, String message);
    }

    /** Returns false when the download cannot start. */
    public static boolean download(String url, String path, int requestId, boolean flag, Listener listener) {
        return false; // TODO(issue 4)
    }
}
