package com.galsaren.app;

import android.graphics.drawable.Drawable;

/**
 * The app's own icon, shown on its dialogs; set when the application starts.
 */
public final class AppResources {
    public static Drawable icon;
}
