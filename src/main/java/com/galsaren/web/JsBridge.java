package com.galsaren.web;

/**
 * The object a page's script reaches the app through; FullWebViewActivity adds it to the page under
 * FullWebViewActivity.JS_NAME.
 */
public abstract class JsBridge {
    /** What the page's activity gives its bridge. */
    public interface Callback {
    }
}
