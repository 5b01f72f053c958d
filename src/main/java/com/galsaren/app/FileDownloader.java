/*
 * Streams a URL into a file on the shared background pool. download only parses the URL and queues
 * run; run then reports to the listener on that pool thread, with throttled progress while copying
 * and then onComplete or onError. A listener that answers -1 to onProgress ends the copy, and the
 * partial file is deleted.
 */
package com.galsaren.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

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

    /**
     * Minimum gap between progress reports.
     */
    private static final int PROGRESS_INTERVAL_MS = 200;

    /** Returns false when the download cannot start. {@code flag} is false at every call. */
    public static boolean download(String url, String path, int requestId, boolean flag, Listener listener) {
        URL source;
        try {
            source = new URL(url);
        } catch (MalformedURLException e) {
            return false;
        }
        // Returns before any byte is read; later outcomes arrive only through the listener.
        Background.executor.execute(() -> run(source, new File(path), requestId, listener));
        return true;
    }

    private static void run(URL source, File target, int requestId, Listener listener) {
        HttpURLConnection conn = null;
        boolean stopped = false;
        try {
            conn = (HttpURLConnection) source.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            // Any status but 200 is reported with the HTTP code as errorCode, before the target
            // file is created.
            if (code != HttpURLConnection.HTTP_OK) {
                listener.onError(requestId, code, "HTTP " + code);
                return;
            }
            // -1 when the server sends no length.
            long total = conn.getContentLengthLong();
            long start = System.currentTimeMillis();
            long reported = 0;
            long downloaded = 0;
            try (InputStream input = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                int n;
                // stopped is tested before reading, so no chunk is read after the listener asked
                // to stop.
                while (!stopped && (n = input.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    downloaded += n;
                    long now = System.currentTimeMillis();
                    // reported starts at 0, so the first chunk always reports; downloaded == total
                    // makes the last chunk report too when the length is known.
                    if (now - reported >= PROGRESS_INTERVAL_MS || downloaded == total) {
                        reported = now;
                        // Bytes per second since the start: 400000 bytes after 2000 ms gives
                        // 200000; max(1, ...) avoids dividing by zero when a chunk arrives in the
                        // first millisecond.
                        long speed = downloaded * 1000 / Math.max(1, now - start);
                        stopped = listener.onProgress(requestId, total, downloaded, speed) == -1;
                    }
                }
            }
            if (stopped) {
                target.delete();
                listener.onError(requestId, -1, "stopped");
            } else {
                listener.onComplete(requestId);
            }
        } catch (Exception e) {
            target.delete();
            // Any exception gives code -2; String.valueOf turns a missing message into "null".
            listener.onError(requestId, -2, String.valueOf(e.getMessage()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
