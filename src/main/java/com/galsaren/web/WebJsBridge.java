package com.galsaren.web;

import android.app.Activity;

import java.io.File;

import embedded.http.server.HttpServer;

/**
 * The bridge's common calls.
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

    /** The file under the folder at the request's path, or 404. */
    protected HttpServer.Response loadLocalHttpResponse(String folder, HttpServer.Request request) {
        return HttpServer.Response.newFileResponse(new File(folder, request.getUri()));
    }

    /** A bridge that keeps chunks of loaded resources clears them here. */
    public void clearChunksCache() {
    }
}
