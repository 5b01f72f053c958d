/*
 * Drives MainActivity's grid, input dialogs and alerts for tests. Each helper waits through
 * TestApp.waitFor before touching a view, so callers can click right after an action that opens a
 * dialog asynchronously. setCode and unlockMode chain lockSettings, enter and confirm in the order
 * the app shows its dialogs.
 */
package com.galsaren.magictv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Steps through the app's dialogs: wait for them to show, type, click. */
final class Ui {
    /**
     * Returns only once the adapter holds exactly the given number of tiles, i.e. after the config
     * has loaded.
     */
    static MainActivity launch(int tiles) {
        MainActivity activity = TestApp.launch();
        RecyclerView grid = activity.findViewById(R.id.gridView);
        TestApp.waitFor("the grid", () -> grid.getAdapter().getItemCount() == tiles);
        return activity;
    }

    static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    /** Types the code into the showing input dialog that asks message. */
    static Dialog enter(String message, String code) {
        // The dialog must be showing and its text_message must equal message exactly; a dialog
        // with a different prompt keeps the wait going.
        TestApp.waitFor(message, () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.text_message) instanceof TextView t
                && message.contentEquals(t.getText()));
        Dialog input = ShadowDialog.getLatestDialog();
        type(input, code);
        return input;
    }

    /**
     * Sets the code directly and presses confirm; no key events are sent.
     */
    static void type(Dialog input, String code) {
        ((EditText) input.findViewById(R.id.edit_code)).setText(code);
        input.findViewById(R.id.button_confirm).performClick();
    }

    /** The showing AlertDialog whose message starts with this text. */
    static AlertDialog alert(String message) {
        // Null-checked because no alert may exist yet; a prefix match lets callers pass only the
        // fixed start of a longer message.
        TestApp.waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(message));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void confirm(String message) {
        alert(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The grid's bound item view with this title, focused as the remote leaves it. */
    static View tile(ViewGroup grid, String title) {
        // A one-element array because the lambda cannot assign a local. Only child views currently
        // bound are scanned, and if two match, the later one wins.
        View[] found = new View[1];
        TestApp.waitFor(title, () -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView t = grid.getChildAt(i).findViewById(R.id.card_title);
                if (title.contentEquals(t.getText())) found[0] = grid.getChildAt(i);
            }
            return found[0] != null;
        });
        found[0].requestFocus();
        return found[0];
    }

    static Dialog lockSettings(MainActivity activity, int button) {
        activity.findViewById(R.id.menu_locked).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(button).performClick();
        return settings;
    }

    /**
     * New code, the same code again, then the success alert's positive button.
     */
    static void setCode(MainActivity activity, String code) {
        lockSettings(activity, R.id.button_setting_unlock_code);
        enter("请输入新解锁码", code);
        enter("请再次输入新解锁码", code);
        confirm("解锁码设置成功");
    }

    /**
     * After the current code is entered, the status line's mode suffix shows the switch took
     * effect.
     */
    static void unlockMode(MainActivity activity, String code) {
        lockSettings(activity, R.id.button_uninstall_custom);
        enter("请输入当前解锁码", code);
        TestApp.waitFor("the unlock mode", () -> status(activity).endsWith("当前模式：解锁模式"));
    }

    private Ui() {
    }
}
