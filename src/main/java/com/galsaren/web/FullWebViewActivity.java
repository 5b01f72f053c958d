package com.galsaren.web;

import android.app.Activity;

/**
 * A full-screen page (TODO issue 5).
 */
public class FullWebViewActivity extends Activity {
    public static WebClientHelper.Handler webHandler;
}
