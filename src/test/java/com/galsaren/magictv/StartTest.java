package com.galsaren.magictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherIntentOpensMainActivityWithMenusAndVersion() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        for (int id : new int[] {R.id.menu_app, R.id.menu_installed, R.id.menu_settings, R.id.menu_locked}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals("MagicTV v1.0.54", ((TextView) activity.findViewById(R.id.tv_info)).getText().toString());
    }
}
