package com.galsaren.web;

/**
 * The object a page's script reaches the app through (TODO issue 5).
 */
public abstract class JsBridge {
    public interface Callback {
    }
}
