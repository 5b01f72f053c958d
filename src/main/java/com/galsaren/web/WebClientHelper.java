/*
 * Forwards a WebView's resource requests and load errors to the Handler given at construction. The
 * same Handler also builds the JsBridge that FullWebViewActivity adds to the page. With a null
 * handler, every request loads normally and errors get WebViewClient's default handling.
 */
package com.galsaren.web;

import android.app.Activity;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands a page's requests and load errors to the app's Handler, which also makes the page's bridge.
 */
public class WebClientHelper extends WebViewClient {
    public interface Handler {
        WebResourceResponse interceptRequest(WebView webView, WebResourceRequest request);

        /** True when the error is dealt with. */
        boolean onError(WebView webView, WebResourceRequest request, WebResourceError error);

        JsBridge createJsBridge(PowerWebView webView, Activity activity, JsBridge.Callback callback);
    }

    private final Handler handler;

    public WebClientHelper(Handler handler) {
        this.handler = handler;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A null result lets the WebView fetch the resource itself, whether there is no handler or
        // the handler leaves the request alone.
        return this.handler == null ? null : this.handler.interceptRequest(view, request);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The default handling runs only when there is no handler or when the handler returns
        // false.
        if (this.handler == null || !this.handler.onError(view, request, error)) {
            super.onReceivedError(view, request, error);
        }
    }
}
