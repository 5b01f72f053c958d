package com.galsaren.magictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

import com.galsaren.app.Bumper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;

/** The menus' QR dialogs. The QR's text is read off the op's answer, as a phone reads the QR. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private volatile String qrText;
    private BackendServer backend;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer(0) {
            @Override
            public Response serve(IHTTPSession session) {
                Response r = super.serve(session);
                if (!session.getUri().equals("/api") && !session.getUri().startsWith("/check")) return r;
                try {
                    String body = new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
                    calls.add(session.getUri() + " " + session.getParameters());
                    qrText = new JSONObject(body).optString("qrText", qrText);
                    return newFixedLengthResponse(r.getStatus(), r.getMimeType(), body);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
        backend.start(BackendServer.SOCKET_READ_TIMEOUT, true);
        RuntimeEnvironment.getApplication().getSharedPreferences(Bumper.PREFS, Context.MODE_PRIVATE).edit()
                .putString(Bumper.KEY_SERVER_URL, backend.url()).commit();
        activity = TestApp.launch();
        TestApp.waitFor("the config", () -> calls.size() == 1);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private Dialog open(int menu) {
        activity.findViewById(menu).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        TestApp.waitFor("the QR", () -> d.findViewById(R.id.content_view).isShown()
                && ((ImageView) d.findViewById(R.id.image_qrcode)).getDrawable() != null);
        return d;
    }

    @Test
    public void startupQrScannedClosesTheDialogAndFetchesTheConfigUnderTheNewToken() throws Exception {
        String session = prefs().getString("session", null);
        Dialog d = open(R.id.menu_app);
        HttpURLConnection phone = (HttpURLConnection) new URL(qrText).openConnection();
        assertEquals(200, phone.getResponseCode());
        TestApp.waitFor("the dialog to close", () -> !d.isShowing());
        TestApp.waitFor("the config", () -> calls.get(calls.size() - 1).contains("op=[2100]"));
        String token = prefs().getString("session", null);
        assertNotEquals(session, token);
        String last = calls.get(calls.size() - 1);
        assertTrue(last, last.contains("args=[1|com.galsaren.magictv|") && last.contains("session=[" + token + "]"));
    }

    @Test
    public void installedAppsShowTheirQr() {
        open(R.id.menu_installed);
        assertTrue(qrText, qrText.endsWith("/files/page.html?apps=" + Ui.status(activity).substring(3, 13)));
    }

    @Test
    public void vipCenterStaysUnpaidAndKeepsPolling() {
        Dialog d = open(R.id.menu_settings);
        TestApp.waitFor("two polls", () -> calls.stream().filter(c -> c.startsWith("/check")).count() >= 2);
        assertTrue(d.isShowing());
        d.cancel();
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Bumper.PREFS, Context.MODE_PRIVATE);
    }
}
