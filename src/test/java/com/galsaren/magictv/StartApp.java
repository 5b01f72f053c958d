package com.galsaren.magictv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/**
 * The start: runs MainActivity from the launcher intent under Robolectric with the backend
 * stand-in on loopback, prints what the screen shows and saves it to target/screen.png.
 * Run with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendServer backend = TestApp.backend();
        MainActivity activity = TestApp.launch();
        ViewGroup grid = activity.findViewById(R.id.gridView);
        TestApp.waitFor("the grid", () -> grid.getChildCount() > 0);
        View screen = activity.getWindow().getDecorView();
        draw(screen);
        // the icons load on Glide's threads and cross-fade in: a second draw shows them
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        Bitmap bitmap = draw(screen);
        System.out.println("version: " + text(activity, R.id.tv_info));
        System.out.println("status:  " + text(activity, R.id.status_text));
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("tile:    " + ((TextView) grid.getChildAt(i).findViewById(R.id.card_title)).getText());
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen:  target/screen.png");
        backend.stop();
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static CharSequence text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
