package com.galsaren.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The WebView the app shows its pages in: scripts and storage on, its requests and load errors handed
 * to FullWebViewActivity.webHandler.
 */
public class PowerWebView extends WebView {
    public PowerWebView(Context context) {
        super(context);
        this.init();
    }

    public PowerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    private void init() {
        WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        this.setWebViewClient(new WebClientHelper(FullWebViewActivity.webHandler));
    }
}
