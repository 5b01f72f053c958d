package com.galsaren.magictv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 3's steps through the app's dialogs: find them as they show, type, click. */
final class Ui {
    /** The showing custom dialog whose text_message reads message (input and progress dialogs). */
    static Dialog dialog(String message) {
        Dialog[] found = new Dialog[1];
        TestApp.waitFor(message, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView text = d == null ? null : d.findViewById(R.id.text_message);
            found[0] = d;
            return d.isShowing() && text != null && message.contentEquals(text.getText());
        });
        return found[0];
    }

    /** Types the code into the input dialog that asks message and confirms it. */
    static Dialog enter(String message, String code) {
        Dialog d = dialog(message);
        type(d, code);
        return d;
    }

    static void type(Dialog input, String code) {
        ((EditText) input.findViewById(R.id.edit_code)).setText(code);
        input.findViewById(R.id.button_confirm).performClick();
    }

    /** Opens the lock settings from the menu and clicks one of its buttons; the settings dialog. */
    static Dialog lockSettings(MainActivity activity, int button) {
        activity.findViewById(R.id.menu_locked).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(button).performClick();
        return d;
    }

    /** Sets the first unlock code through the lock settings. */
    static void setCode(MainActivity activity, String code) {
        lockSettings(activity, R.id.button_setting_unlock_code);
        enter("请输入新解锁码", code);
        enter("请再次输入新解锁码", code);
        confirm("解锁码设置成功");
    }

    /** Switches to the unlock mode with the code and waits for the status line to tell it. */
    static void unlockMode(MainActivity activity, String code) {
        lockSettings(activity, R.id.button_uninstall_custom);
        enter("请输入当前解锁码", code);
        TestApp.waitFor("the unlock mode", () -> status(activity).contains("当前模式：解锁模式"));
    }

    /** The started activity with its grid filled with count tiles. */
    static MainActivity launch(int count) {
        MainActivity activity = TestApp.launch();
        ViewGroup grid = activity.findViewById(R.id.gridView);
        TestApp.waitFor("the grid", () -> ((androidx.recyclerview.widget.RecyclerView) grid).getAdapter().getItemCount() == count);
        return activity;
    }

    /** The showing AlertDialog whose message reads message. */
    static AlertDialog alert(String message) {
        TestApp.waitFor(message, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.contentEquals(shadowOf(d).getMessage());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks the positive button of the alert that shows message. */
    static void confirm(String message) {
        alert(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The bound item view in the grid that shows this title, focused as a remote would leave it. */
    static View tile(ViewGroup grid, String title) {
        View[] found = new View[1];
        TestApp.waitFor("the tile " + title, () -> {
            grid.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1920, 1080);
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView t = grid.getChildAt(i).findViewById(R.id.card_title);
                if (title.contentEquals(t.getText())) found[0] = grid.getChildAt(i);
            }
            return found[0] != null;
        });
        found[0].requestFocus();
        return found[0];
    }

    /** The status line's text. */
    static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    private Ui() {
    }
}
