/*
 * Tests the three menu QR dialogs against a local BackendServer that notes every /api and /check
 * request and keeps the latest qrText from the JSON replies. setUp starts that server, saves its
 * URL as the app's server URL and launches the activity, waiting for the 7-tile grid. open clicks
 * a menu and waits for the QR image to appear. Each test then uses the captured qrText, or the
 * recorded calls, to check what the app did next.
 */
package com.galsaren.magictv;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;

import com.galsaren.app.Bumper;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;

/** The menus' QR dialogs. A QR's text is read off the answer the app got, as a phone reads the QR. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    /**
     * The same preference file TestApp writes. It holds the server URL and the "session" token the
     * first test compares.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences(Bumper.PREFS, Context.MODE_PRIVATE);
    /**
     * Written on the server's request threads and read on the test thread, so it needs a
     * concurrent list. Each entry is the URI, a space, then the parameter map, whose values print
     * in brackets, e.g. "op=[2100]".
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server thread sets it and the test thread reads it.
     */
    private volatile String qrText;
    private BackendServer backend;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer(0) {
            @Override
            public Response serve(IHTTPSession session) {
                Response r = super.serve(session);
                // matches tests the whole URI, so only "/api" itself and paths under "/check/" are
                // inspected. All other paths are served untouched.
                if (!session.getUri().matches("/api|/check/.*")) return r;
                try {
                    String body = new String(r.getData().readAllBytes(), "UTF-8");
                    calls.add(session.getUri() + " " + session.getParameters());
                    // The fallback keeps the previous QR text when a reply carries no qrText key.
                    qrText = new JSONObject(body).optString("qrText", qrText);
                    return newFixedLengthResponse(r.getStatus(), r.getMimeType(), body);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
        backend.start(BackendServer.SOCKET_READ_TIMEOUT, true);
        // commit writes synchronously, so the URL is in place before the activity starts and reads
        // it.
        prefs.edit().putString(Bumper.KEY_SERVER_URL, backend.url()).commit();
        activity = Ui.launch(7);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * The QR text is taken from whichever matching reply came last before the image appears.
     */
    private Dialog open(int menu) {
        activity.findViewById(menu).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        TestApp.waitFor("the QR", () -> ((ImageView) d.findViewById(R.id.image_qrcode)).getDrawable() != null);
        assertTrue(d.findViewById(R.id.content_view).isShown());
        return d;
    }

    @Test
    public void startupQrScannedClosesAndFetchesTheConfigUnderTheNewToken() throws Exception {
        String session = prefs.getString("session", null);
        Dialog d = open(R.id.menu_app);
        ((HttpURLConnection) new URL(qrText).openConnection()).getResponseCode();
        TestApp.waitFor("the dialog to close", () -> !d.isShowing());
        // Polls the newest call only, so the test passes once the op=[2100] request is the latest
        // recorded.
        TestApp.waitFor("the config", () -> calls.get(calls.size() - 1).contains("op=[2100]"));
        String token = prefs.getString("session", null), last = calls.get(calls.size() - 1);
        assertNotEquals(session, token);
        // The config request must carry the token that replaced the one saved before the scan.
        assertTrue(last, last.contains("args=[1|com.galsaren.magictv|") && last.contains("session=[" + token + "]"));
    }

    @Test
    public void installedAppsShowTheirQr() {
        open(R.id.menu_installed);
        // Takes the text after the first "apps=" in the QR and expects the status line to contain
        // it. If there is no "apps=", the index throws and the test fails.
        assertTrue(qrText, Ui.status(activity).contains(qrText.split("apps=")[1]));
    }

    @Test
    public void vipCenterStaysUnpaidAndPollsUntilClosed() throws Exception {
        Dialog d = open(R.id.menu_settings);
        TestApp.waitFor("two polls", () -> polls() >= 2);
        assertTrue(d.isShowing());
        d.cancel();
        long polls = polls();
        // Drives the main looper for about 5 s in 20 ms steps, giving the cancelled dialog time to
        // poll again if it still could.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) ShadowLooper.idleMainLooper();
        assertTrue(polls() <= polls + 1); // only a poll already under way
    }

    private long polls() {
        return calls.stream().filter(c -> c.startsWith("/check")).count();
    }
}
