package com.galsaren.app;

/**
 * Plain HTTP requests that call back with the response code and body.
 */
public class HttpProbe {
    public interface Callback {
        void onResponse(int code, String body);
    }

    public static void get(String url, Callback callback) {
        request(url, false, 10000, 10000, callback);
    }

    public static void request(String url, boolean post, int connectTimeout, int readTimeout, Callback callback) {
        // TODO(issue 3)
    }
}
