package com.galsaren.magictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void startSignsInAndFillsTheGridFromTheConfig() {
        MainActivity activity = TestApp.launch();
        for (int id : new int[] {R.id.menu_app, R.id.menu_installed, R.id.menu_settings, R.id.menu_locked}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals("MagicTV v1.0.54", ((TextView) activity.findViewById(R.id.tv_info)).getText().toString());
        RecyclerView grid = activity.findViewById(R.id.gridView);
        TestApp.waitFor("the grid", () -> grid.getAdapter().getItemCount() == 7);
        String status = ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
        View container = activity.findViewById(R.id.container);
        TestApp.waitFor("the background", () -> !(container.getBackground() instanceof ColorDrawable));
        assertTrue(status, status.matches("账号：TV\\d+ 会员：未开通 当前模式：普通模式"));
    }
}
