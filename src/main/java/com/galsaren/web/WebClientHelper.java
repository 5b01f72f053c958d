package com.galsaren.web;

import android.app.Activity;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * Hands a page's requests, load errors and bridge to the app (TODO issue 5).
 */
public class WebClientHelper {
    public interface Handler {
        WebResourceResponse interceptRequest(WebView webView, WebResourceRequest request);

        boolean onError(WebView webView, WebResourceRequest request, WebResourceError error);

        JsBridge createJsBridge(PowerWebView webView, Activity activity, JsBridge.Callback callback);
    }
}
