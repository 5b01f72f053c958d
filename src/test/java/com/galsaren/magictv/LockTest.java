/*
 * Robolectric tests for the lock settings and for the user's own tile choices. setUp starts a
 * BackendServer, launches MainActivity and keeps its grid. The tests work through Ui helpers that
 * open the lock settings dialog by button, type into code prompts and confirm alerts by message.
 * Hidden and added tiles are checked on screen, in excludes_lock.cfg and includes_lock.cfg in the
 * app's files folder, and again after a relaunch.
 */
package com.galsaren.magictv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.file.Files;
import java.nio.file.Path;

import backend.BackendServer;

/** Lock settings (code, modes, auto lock) and the user's tiles, hidden or added, kept per mode. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private BackendServer backend;
    private MainActivity activity;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.backend();
        activity = Ui.launch(7);
        grid = activity.findViewById(R.id.gridView);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private String file(String name) throws Exception {
        // Reads a file from the app's files folder; a missing file throws, which fails the test.
        return Files.readString(Path.of(activity.getFilesDir().getPath(), name));
    }

    @Test
    public void setAndChangeTheCode() {
        Dialog settings = Ui.lockSettings(activity, R.id.button_setting_unlock_code);
        // 12345 has only five digits, so it is rejected with the six-digit rule. The same input
        // dialog then takes 123456, which must be typed again to confirm.
        Dialog input = Ui.enter("请输入新解锁码", "12345");
        Ui.confirm("解锁码只能由6位数字组成");
        Ui.type(input, "123456");
        Ui.enter("请再次输入新解锁码", "123456");
        Ui.confirm("解锁码设置成功");
        // A successful setting closes the settings dialog.
        assertFalse(settings.isShowing());

        Dialog change = Ui.lockSettings(activity, R.id.button_setting_unlock_code);
        // Once a code exists, the same button's label changes to cancel the code, and entering the
        // current code cancels it.
        assertEquals("取消解锁码", ((TextView) change.findViewById(R.id.textView_set_unlock_code)).getText().toString());
        Ui.enter("请输入当前解锁码", "123456");
        TestApp.waitFor("the code cancelled", () -> !change.isShowing());
        // After the cancel, a new code can be set, and unlock mode accepts that new code.
        Ui.setCode(activity, "654321");
        Ui.unlockMode(activity, "654321");
    }

    @Test
    public void switchModesAndAutoLock() {
        Ui.setCode(activity, "123456");
        Dialog settings = Ui.lockSettings(activity, R.id.button_uninstall_custom);
        // A wrong code shows the error and leaves the settings dialog open.
        Ui.enter("请输入当前解锁码", "000000");
        Ui.confirm("解锁码错误，请检查输入并重试");
        assertTrue(settings.isShowing());
        settings.dismiss();
        Ui.unlockMode(activity, "123456");

        Ui.lockSettings(activity, R.id.button_setting_auto_lock);
        // Turning auto lock on asks for confirmation and then the code. Pressing the button again
        // with the code turns it off, and the status line loses its suffix.
        Ui.confirm("你正在尝试设置自动锁定");
        Ui.enter("请输入当前解锁码", "123456");
        TestApp.waitFor("auto lock on", () -> Ui.status(activity).endsWith("解锁模式(自动锁定)"));
        Ui.lockSettings(activity, R.id.button_setting_auto_lock);
        Ui.enter("请输入当前解锁码", "123456");
        TestApp.waitFor("auto lock off", () -> Ui.status(activity).endsWith("解锁模式"));
        // The normal-mode button changes the mode without asking for a code.
        Ui.lockSettings(activity, R.id.button_install_custom);
        TestApp.waitFor("the normal mode", () -> Ui.status(activity).endsWith("普通模式"));
    }

    @Test
    public void hiddenTileStaysHiddenAfterRestartInItsModeOnly() throws Exception {
        // A long press on the 链接 tile hides it after confirmation, taking the grid from 7 items to
        // 6.
        Ui.tile(grid, "链接").performLongClick();
        Ui.confirm("是否确认隐藏APP[链接]");
        TestApp.waitFor("the tile hidden", () -> grid.getAdapter().getItemCount() == 6);
        // The hidden tile is saved as a bar followed by its id, one per line.
        assertEquals("|link\n", file("excludes_lock.cfg"));
        MainActivity restarted = Ui.launch(6);
        Ui.setCode(restarted, "123456");
        Ui.unlockMode(restarted, "123456");
        // After the relaunch, setting a code and entering unlock mode shows all 7 items, so the
        // hide applies only in the mode where it was made.
        assertEquals(7, ((RecyclerView) restarted.findViewById(R.id.gridView)).getAdapter().getItemCount());
    }

    private RecyclerView picker() {
        // Clicking the 添加应用 tile opens the picker dialog. The helper waits until its list is
        // shown.
        Ui.tile(grid, "添加应用").performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.gridView_apps);
        TestApp.waitFor("the apps", list::isShown);
        return list;
    }

    @Test
    public void hiddenWebTileComesBackFromPickerAndAddedAppIsKeptAndProxied() throws Exception {
        // Registers an installed package with a launcher activity, so the picker lists it next to
        // the hidden tiles.
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        pm.installPackage(game);
        ComponentName main = new ComponentName(game.packageName, "com.example.game.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);

        Ui.tile(grid, "网页").performLongClick();
        Ui.confirm("是否确认隐藏APP[网页]");
        TestApp.waitFor("the tile hidden", () -> grid.getAdapter().getItemCount() == 6);
        // The hidden web tile appears in the picker, and clicking it puts it back in the grid.
        Ui.tile(picker(), "网页").performClick();
        TestApp.waitFor("the tile back", () -> grid.getAdapter().getItemCount() == 7);
        RecyclerView list = picker();
        Ui.tile(list, "音乐");
        Ui.tile(list, "新闻");
        // Ui.tile finds the 音乐 and 新闻 entries; together with the game they make the three items.
        assertEquals(3, list.getAdapter().getItemCount());
        Ui.tile(list, game.packageName).performClick();
        // Each added app is saved by package name, one per line.
        assertEquals("com.example.game\n", file("includes_lock.cfg"));
        TestApp.waitFor("the config", () -> grid.getAdapter().getItemCount() == 8);
        MainActivity restarted = Ui.launch(8);
        // The status text is split on the full-width colon or on whitespace, and its second field
        // is marked as paid on the backend.
        backend.setPaid(Ui.status(restarted).split("[：\\s]+")[1], true);
        Ui.tile(restarted.findViewById(R.id.gridView), game.packageName).performClick();
        // Clicking the added app opens a line picker; the wait lasts until it has laid out both of
        // its lines.
        TestApp.waitFor("the line picker", () -> ShadowDialog.getLatestDialog().findViewById(R.id.gridView_lines) instanceof RecyclerView r && r.getChildCount() == 2);
        View line = ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView_lines)).getChildAt(0);
        line.requestFocus();
        // The first line is focused and then clicked, which leads to the VPN consent activity,
        // started for a result.
        line.performClick();
        TestApp.waitFor("the VPN consent", () -> shadowOf(restarted).peekNextStartedActivityForResult() != null);
    }

    @Test
    public void lockedPickerAsksTheCodeFirst() {
        Ui.setCode(activity, "123456");
        Ui.tile(grid, "添加应用").performClick();
        // With a code set, the picker asks for the current code before it opens.
        Ui.enter("请输入当前解锁码", "123456");
        TestApp.waitFor("the picker", () -> ShadowDialog.getLatestDialog().findViewById(R.id.gridView_apps) != null);
    }
}
