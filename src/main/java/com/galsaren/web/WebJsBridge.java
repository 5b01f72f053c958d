package com.galsaren.web;

import android.app.Activity;

import embedded.http.server.HttpServer;

/**
 * The bridge's common calls (TODO issue 5).
 */
public class WebJsBridge extends JsBridge {
    protected final PowerWebView webView;
    protected final Activity activity;
    protected final Callback callback;

    public WebJsBridge(PowerWebView webView, Activity activity, Callback callback) {
        this.webView = webView;
        this.activity = activity;
        this.callback = callback;
    }

    protected HttpServer.Response loadLocalHttpResponse(String folder, HttpServer.Request request) {
        return null;
    }

    public void clearChunksCache() {
    }
}
