/*
 * Start-up tests, each with its own BackendServer, started in setUp and stopped in tearDown. The
 * first test checks the four menu buttons, the version label, the 7-tile grid, that the background
 * gets replaced, and the status line format. The second pushes a dialogQR entry into the config
 * before launch. It then checks that dialog's tip and the link and picture tiles.
 */
package com.galsaren.magictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
        // The grid fills asynchronously from the fetched config, so the count is polled rather
        // than read once.
        TestApp.waitFor("the grid", () -> grid.getAdapter().getItemCount() == 7);
        String status = ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
        View container = activity.findViewById(R.id.container);
        // The container starts with a plain ColorDrawable; waiting for any other drawable shows
        // the configured background has been applied.
        TestApp.waitFor("the background", () -> !(container.getBackground() instanceof ColorDrawable));
        // Only the account number varies: "TV" followed by one or more digits; the rest of the
        // line must match exactly.
        assertTrue(status, status.matches("账号：TV\\d+ 会员：未开通 当前模式：普通模式"));
    }

    @Test
    public void configQrDialogThenLinkAndPictureTiles() throws Exception {
        // Pushed before launch so the config fetched at start-up includes the dialog. Its qrUrl
        // points back at this server's /files/page.html.
        backend.push("dialogQR", new JSONObject().put("qrUrl", backend.url() + "/files/page.html").put("qrTip", "扫码关注"));
        MainActivity activity = TestApp.launch();
        // The && chain skips a missing dialog, and the instanceof pattern binds t only when the
        // view is a TextView.
        TestApp.waitFor("the config's QR dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.text_qr_view) instanceof TextView t
                && "扫码关注".contentEquals(t.getText()));
        // Dismissed so that the dialog found later is the one opened by the picture tile.
        ShadowDialog.getLatestDialog().dismiss();
        ViewGroup grid = activity.findViewById(R.id.gridView);
        Ui.tile(grid, "链接").performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        // Action and URL are joined into one string so a failure reports both.
        assertEquals(Intent.ACTION_VIEW + " " + backend.url() + "/files/page.html", link.getAction() + " " + link.getDataString());
        Ui.tile(grid, "图片").performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.image_picture));
    }
}
