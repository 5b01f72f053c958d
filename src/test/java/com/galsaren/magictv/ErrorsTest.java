/*
 * Robolectric tests that run MainActivity's start-up against a local BackendServer and check which
 * alert each failure shows. One test points the server URL at a port that has just been closed,
 * then starts the backend and presses retry. One seeds a stale session. One calls the private
 * handleResult by reflection with each result code. Every test assigns backend, because tearDown
 * stops it without checking for null.
 */
package com.galsaren.magictv;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.galsaren.app.Bumper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.net.ServerSocket;

import backend.BackendServer;

/** Start-up results: the error dialog and its retry, the session reset, and handleResult's codes. */
@RunWith(RobolectricTestRunner.class)
public class ErrorsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file the app reads, so values written here are in place before the
     * app launches.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(Bumper.PREFS, Context.MODE_PRIVATE);
    private BackendServer backend;

    @After
    public void tearDown() {
        // Each test must have assigned backend by this point, or this call throws
        // NullPointerException.
        backend.stop();
    }

    @Test
    public void unreachableServerShowsTheErrorAndRetryReachesIt() throws Exception {
        // Binding port 0 picks a free port. The socket is closed when the block ends, so nothing
        // listens on that port and the app's connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            // commit writes synchronously, so the URL is stored before TestApp.launch runs.
            prefs.edit().putString(Bumper.KEY_SERVER_URL, "http://127.0.0.1:" + closed.getLocalPort()).commit();
        }
        TestApp.launch();
        AlertDialog error = Ui.alert(app.getString(R.string.tip_service_netconn_error));
        // The backend starts only after the error is shown, so only the retry can reach it.
        backend = TestApp.backend();
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.launch(7);
    }

    @Test
    public void staleSessionIsClearedAndTheRefusedTrialEndsInTheErrorDialog() throws Exception {
        backend = TestApp.backend();
        // A session value seeded before launch; the app must clear it during start-up.
        prefs.edit().putString("session", "stale").commit();
        TestApp.launch();
        Ui.alert(app.getString(R.string.str_service_error_unknown));
        // The session key is removed, not just overwritten.
        assertNull(prefs.getString("session", null));
    }

    @Test
    public void handleResultCodes() throws Exception {
        backend = TestApp.backend();
        MainActivity activity = Ui.launch(7);
        Method handle = MainActivity.class.getDeclaredMethod("handleResult", int.class);
        handle.setAccessible(true);
        // Pairs of result code and the string resource of the alert that code must show. -1 and -4
        // share the unknown-error text, and -31 and -30 share the firewall text.
        int[][] dialogs = {{-6, R.string.tip_service_netconn_error}, {-7, R.string.api_full_error},
                {-11, R.string.str_network_error}, {-25, R.string.str_network_4292_error},
                {-26, R.string.str_network_4294_error}, {-31, R.string.tip_service_firewall_open},
                {-1, R.string.str_service_error_unknown}, {-4, R.string.str_service_error_unknown},
                {-22, R.string.tip_not_newest_app_text}, {-30, R.string.tip_service_firewall_open}};
        AlertDialog error = null;
        for (int[] c : dialogs) {
            // The previous alert is dismissed before each call, so Ui.alert matches the dialog
            // raised by this code.
            if (error != null) error.dismiss();
            handle.invoke(activity, c[0]);
            error = Ui.alert(app.getString(c[1]));
        }
        // -30 alone offers no install from the web and cancels rather than exits
        assertFalse(error.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        assertEquals(app.getString(R.string.str_dialog_cancel), error.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        // Codes 9 and -21 make the app fetch the config again and show a dialog with a picture.
        // pictureTipUrl is pushed before each call so that dialog has an image to load.
        for (int code : new int[] {9, -21}) {
            backend.push("pictureTipUrl", backend.url() + "/files/icon.png");
            handle.invoke(activity, code);
            TestApp.waitFor("the config again", () -> ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.image_picture) != null);
            ShadowDialog.getLatestDialog().dismiss();
        }
        // With needUpdate pushed, code 3 ends in the outdated-app alert.
        backend.push("needUpdate", true);
        handle.invoke(activity, 3);
        Ui.alert(app.getString(R.string.tip_not_newest_app_text));
    }
}
