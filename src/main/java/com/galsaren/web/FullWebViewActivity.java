package com.galsaren.web;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.galsaren.app.Bumper;

/**
 * A full-screen page: extra "body" the URL to show, else "type" the page that Bumper.Host.openPage
 * names; "port" the screen orientation (an ActivityInfo.SCREEN_ORIENTATION_* value; 4 follows the
 * sensor). The bridge that webHandler makes is added to the page as JS_NAME.
 */
public class FullWebViewActivity extends Activity implements JsBridge.Callback {
    public static final String JS_NAME = "MagicTV";
    public static WebClientHelper.Handler webHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        this.setRequestedOrientation(intent.getIntExtra("port", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        PowerWebView webView = new PowerWebView(this);
        webView.setId(com.galsaren.app.R.id.wv_web_view);
        this.setContentView(webView);
        if (webHandler != null) {
            webView.addJavascriptInterface(webHandler.createJsBridge(webView, this, this), JS_NAME);
        }
        String body = intent.getStringExtra("body");
        webView.loadUrl(body != null ? body : Bumper.getPageUrl(intent.getIntExtra("type", 0)));
    }
}
