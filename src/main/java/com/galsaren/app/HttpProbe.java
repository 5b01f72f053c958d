/*
 * Runs one blocking HTTP request on the calling thread and passes its status and body to the
 * callback before returning.
 */
package com.galsaren.app;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP requests that call back, on the calling thread, with the response code and body
 * (-1 and null when the server cannot be reached).
 */
public class HttpProbe {
    public interface Callback {
        void onResponse(int code, String body);
    }

    public static void get(String url, Callback callback) {
        request(url, false, 10000, 10000, callback);
    }

    public static void request(String url, boolean post, int connectTimeout, int readTimeout, Callback callback) {
        int code;
        String body;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            if (post) {
                conn.setDoOutput(true);
                // Opening and closing the output stream sends a POST with an empty body.
                conn.getOutputStream().close();
            }
            code = conn.getResponseCode();
            // Below 400 the body comes from the input stream, otherwise from the error stream,
            // which may be null and then gives "".
            try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                body = in == null ? "" : new String(Bumper.readAll(in), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = -1;
            body = null;
        }
        // Reached after success and failure alike, so the callback runs once per call.
        callback.onResponse(code, body);
    }
}
