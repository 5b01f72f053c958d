package com.galsaren.magictv;

import android.app.Application;

import androidx.core.content.ContextCompat;

import com.galsaren.app.AppResources;

public class MagicTVApplication extends Application {
    /** The code under which the server knows this app's resources. */
    public static String appCode = "magictv";
    public static String appName;
    /** Where the app itself can be downloaded; handed out by the server at sign-in. */
    public static String downloadFileUri;

    @Override
    public void onCreate() {
        super.onCreate();
        appName = getString(R.string.app_name);
        AppResources.icon = ContextCompat.getDrawable(this, R.drawable.ic_app);
    }
}
