/*
 * Helpers that start a BackendServer and save its URL in the app's preferences. They launch
 * MainActivity through its own launcher intent and poll conditions while running the main looper.
 * Call backend() before launch(), so the activity reads the new URL when it starts.
 */
package com.galsaren.magictv;

import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galsaren.app.Bumper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Starts the app as a user would: the backend stand-in on loopback, then the launcher intent. */
public final class TestApp {
    public static BackendServer backend() throws Exception {
        BackendServer server = BackendServer.launch(0);
        Context app = RuntimeEnvironment.getApplication();
        // commit, not apply, so the value is stored before this method returns.
        app.getSharedPreferences(Bumper.PREFS, Context.MODE_PRIVATE).edit()
                .putString(Bumper.KEY_SERVER_URL, server.url()).commit();
        return server;
    }

    public static MainActivity launch() {
        return launch(launcherIntent());
    }

    public static Intent launcherIntent() {
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the launch intent from the app's own package, as a home screen would.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public static MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible before returning
        // it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds; background work finishes meanwhile. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Gives the condition 10 s. It is checked right after each looper pass, so one that
        // already holds returns without sleeping, and a timeout fails with the given description.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // The 20 ms pause lets background threads make progress between looper passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private TestApp() {
    }
}
