package com.galsaren.app;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * Answers a WebView's request from the app's own cache, or null to let it load.
 */
public interface RequestInterceptor {
    WebResourceResponse intercept(WebView webView, WebResourceRequest request);
}
