package com.galsaren.magictv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import backend.BackendServer;

/** The user's own tiles: hidden ones (excludes_*.cfg) and added ones (includes_*.cfg), per mode. */
@RunWith(RobolectricTestRunner.class)
public class TilesTest {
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
        return Files.readString(Path.of(activity.getFilesDir().getPath(), name));
    }

    @Test
    public void hiddenTileStaysHiddenAfterRestartInItsModeOnly() throws Exception {
        Ui.tile(grid, "链接").performLongClick();
        Ui.confirm("是否确认隐藏APP[链接]");
        TestApp.waitFor("the tile hidden", () -> grid.getAdapter().getItemCount() == 6);
        assertEquals("|link\n", file("excludes_lock.cfg"));
        MainActivity restarted = Ui.launch(6);
        Ui.setCode(restarted, "123456");
        Ui.unlockMode(restarted, "123456");
        assertEquals(7, ((RecyclerView) restarted.findViewById(R.id.gridView)).getAdapter().getItemCount());
    }

    @Test
    public void addedAppIsKeptAfterRestart() throws Exception {
        PackageManager pm = activity.getPackageManager();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(pm).installPackage(game);
        ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addActivityIfNotPresent(main);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);

        Ui.tile(grid, "添加应用").performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.gridView_apps);
        TestApp.waitFor("the apps", list::isShown);
        Ui.tile(list, "音乐");
        Ui.tile(list, "新闻");
        assertEquals(3, list.getAdapter().getItemCount());
        Ui.tile(list, "com.example.game").performClick();
        assertEquals("com.example.game\n", file("includes_lock.cfg"));
        TestApp.waitFor("the config", () -> grid.getAdapter().getItemCount() == 8);
        Ui.tile(Ui.launch(8).findViewById(R.id.gridView), "com.example.game");
    }

    @Test
    public void lockedPickerAsksTheCodeFirst() {
        Ui.setCode(activity, "123456");
        Ui.tile(grid, "添加应用").performClick();
        Ui.enter("请输入当前解锁码", "123456");
        TestApp.waitFor("the picker", () -> ShadowDialog.getLatestDialog().findViewById(R.id.gridView_apps) != null);
    }
}
