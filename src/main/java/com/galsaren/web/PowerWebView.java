package com.galsaren.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView the app shows its pages in (TODO issue 5).
 */
public class PowerWebView extends WebView {
    public PowerWebView(Context context) {
        super(context);
    }

    public PowerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
