package com.galsaren.app;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pool that runs network work off the UI thread.
 */
public final class Background {
    public static final ExecutorService executor = Executors.newCachedThreadPool();
}
