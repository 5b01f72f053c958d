/*
 * Robolectric tests for downloading, installing and updating the apps behind grid tiles. Each test
 * starts a BackendServer; the tiles come from its config or from JSON pushed through launch. The
 * helpers press alert buttons by message, wait for the ACTION_VIEW installer intent on the
 * FileProvider URI of download/temporary.apk, and read that file back to see which APK was
 * fetched. The last tests call MainActivity's private formatSize and handleResult by reflection,
 * and call the static ensureApkInstalled directly.
 */
package com.galsaren.magictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.galsaren.app.Bumper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // The backend starts before each test, so every launch finds a server.
        backend = TestApp.backend();
        // FileProvider keeps each authority's roots in a static map: drop the last test's (its data dir is gone)
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Starts the app with the config's tiles, or with these in their place. */
    private MainActivity launch(String tilesJson) throws Exception {
        // With null, the config's own tiles are kept.
        if (tilesJson != null) backend.push("apps", new JSONArray(tilesJson));
        return TestApp.launch();
    }

    private static String tile(String id, int updateMode) {
        // Builds a JSON array with one tile. The id is also the tile's name and the suffix of
        // package com.example.<id>, and the tile offers an APK at version 2.0.0. As the tests use
        // it, updateMode 1 lets the user skip an update and 2 requires it.
        return "[{\"id\":\"" + id + "\",\"type\":0,\"name\":\"" + id + "\",\"packageName\":\"com.example." + id
                + "\",\"hasApkUrl\":true,\"versionName\":\"2.0.0\",\"updateMode\":" + updateMode + "}]";
    }

    private static void click(MainActivity activity, String title) {
        // Ui.tile finds the grid item by the title it shows.
        Ui.tile(activity.findViewById(R.id.gridView), title).performClick();
    }

    /** Presses a button of the alert dialog that shows this message. */
    private static void answer(String message, int button) {
        // Polls until the newest alert shows exactly this message, so an older alert still on
        // screen is never the one pressed.
        TestApp.waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    private static Intent installer(MainActivity activity) {
        // peek only looks, and getNextStartedActivity then consumes the intent, so the next call
        // waits for a new start.
        TestApp.waitFor("the installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The APK is handed over as a content URI under the fileprovider authority, always under
        // the fixed name temporary.apk.
        assertEquals("content://com.galsaren.magictv.fileprovider/download/temporary.apk", intent.getData().toString());
        return intent;
    }

    private static String downloaded(MainActivity activity) throws Exception {
        // Decodes the downloaded file as UTF-8 text so its body can be compared as a string.
        return new String(Files.readAllBytes(new File(Bumper.getDownloadDir(activity), "temporary.apk").toPath()), "UTF-8");
    }

    @Test
    public void missingAppDownloadsFromTheLineThatAnswersWithProgressThenInstalls() throws Exception {
        MainActivity activity = launch(null);
        // 影视播放器 is a tile from the backend config.
        click(activity, "影视播放器");
        answer("尚未安装该App，是否立即下载并安装该应用？", AlertDialog.BUTTON_POSITIVE);
        // line 1 of 2 is down: the other is chosen. Step the UI one task at a time to see each progress text.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The loop has a ten-second limit. Each pass runs one queued main-thread task, or sleeps 5
        // ms when the queue is empty, so the loop stops on the first task that shows the dialog
        // with its progress bar.
        long end = System.currentTimeMillis() + 10000;
        while (!(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.progress_download) != null)) {
            if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
            assertTrue(System.currentTimeMillis() < end);
        }
        Dialog download = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        ((TextView) download.findViewById(R.id.text_message)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { texts.add(s.toString()); }
        });
        installer(activity);
        assertEquals("Stand-in APK of com.example.player 2.0.0\n", downloaded(activity));
        int last = texts.size() - 1;
        // The second-to-last text reports 41 of 41 bytes at 100.00%; 41 is the length of the file
        // body checked above, counting its newline. The last text is the completion message.
        assertTrue(texts.toString(), texts.get(last - 1).startsWith("(41Bytes/41Bytes,100.00%,"));
        assertEquals("文件下载完成", texts.get(last));
        // 10000 is ZzHorizontalProgressBar.MAX, a full bar.
        assertEquals(10000, ((ZzHorizontalProgressBar) download.findViewById(R.id.progress_download)).getProgress());
    }

    @Test
    public void appWithoutDownloadOrServerSaysSo() throws Exception {
        // With updateMode 0, the radio tile's package is not installed, so clicking it offers a
        // download.
        MainActivity activity = launch(tile("radio", 0));
        click(activity, "radio");
        answer("尚未安装该App，是否立即下载并安装该应用？", AlertDialog.BUTTON_POSITIVE);
        // The backend has no download for radio, so the app says it cannot install it
        // automatically, and no installer starts.
        answer("该APP无法自动下载安装，请手动下载安装后重试", AlertDialog.BUTTON_POSITIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Once the backend is stopped, the same attempt cannot reach the server and shows the
        // network error tip instead.
        backend.stop();
        click(activity, "radio");
        answer("尚未安装该App，是否立即下载并安装该应用？", AlertDialog.BUTTON_POSITIVE);
        answer(activity.getString(R.string.str_network_error_tip), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void failedDfsDownloadFallsBackToTheLines() throws Exception {
        // dfs://apps/music.apk is not under the local base: the download line serves it
        MainActivity activity = launch(tile("music", 0));
        click(activity, "music");
        answer("尚未安装该App，是否立即下载并安装该应用？", AlertDialog.BUTTON_POSITIVE);
        installer(activity);
        assertEquals("Stand-in APK of com.example.music\n", downloaded(activity));
    }

    @Test
    public void olderInstalledAppMayOrMustUpdate() throws Exception {
        // Installs version 1.9, older than the 2.0.0 the tiles offer, so opening the tile asks
        // about an update.
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.player";
        pkg.versionName = "1.9";
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = pkg.packageName;
        main.activityInfo.name = "Main";
        MainActivity activity = launch(null);
        shadowOf(activity.getPackageManager()).installPackage(pkg);
        // A launcher intent for the package now resolves to Main, so the installed app can be
        // opened.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg.packageName), main);

        // updateMode 1: declining opens the installed app
        click(activity, "影视播放器");
        answer("当前APP可以更新，是否下载并安装新版本？", AlertDialog.BUTTON_NEGATIVE);
        // The lambda needs an effectively final variable, because activity is assigned again
        // below.
        MainActivity first = activity;
        TestApp.waitFor("the app", () -> shadowOf(first).peekNextStartedActivity() != null);
        assertEquals("com.example.player", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // updateMode 2: the update is downloaded and installed
        activity = launch(tile("player", 2));
        click(activity, "player");
        answer("当前APP必须更新才能进入，是否立即更新？", AlertDialog.BUTTON_POSITIVE);
        installer(activity);
        assertEquals("Stand-in APK of com.example.player 2.0.0\n", downloaded(activity));
    }

    @Test
    public void updateDialogAndInstallFromWebFetchTheAppFromItsDownloadAddress() throws Exception {
        MainActivity activity = Ui.launch(7);
        Method handleResult = MainActivity.class.getDeclaredMethod("handleResult", int.class);
        handleResult.setAccessible(true);
        // -22 shows the outdated-app alert; confirming it downloads the app's own package.
        handleResult.invoke(activity, -22);
        answer(activity.getString(com.galsaren.app.R.string.tip_not_newest_app_text), AlertDialog.BUTTON_POSITIVE);
        installer(activity);
        assertEquals("Stand-in APK of com.galsaren.magictv\n", downloaded(activity));
        File apk = new File(Bumper.getDownloadDir(activity), "temporary.apk");
        // The file is removed so the next path has to download it again.
        apk.delete();
        handleResult.invoke(activity, -6);
        answer(activity.getString(com.galsaren.app.R.string.tip_service_netconn_error), AlertDialog.BUTTON_NEUTRAL);
        shadowOf(Looper.getMainLooper()).runOneTask(); // the button's click
        // The file is still absent right after the neutral button's click runs, so the download
        // finishes in a later task; the installer wait below lets it complete.
        assertFalse(apk.exists());
        installer(activity);
    }

    @Test
    public void sizesAndVersionsCompareAsShown() throws Exception {
        Method formatSize = MainActivity.class.getDeclaredMethod("formatSize", long.class);
        formatSize.setAccessible(true);
        // Below 1024 the size is shown in plain bytes. 1536 / 1024 gives 1.50KB, and 2097152 /
        // 1048576 gives 2.00MB, always with two decimals.
        assertEquals("1023Bytes", formatSize.invoke(null, 1023L));
        assertEquals("1.50KB", formatSize.invoke(null, 1536L));
        assertEquals("2.00MB", formatSize.invoke(null, 2097152L));
        // The activity is built but never created; compareVersions needs none of its lifecycle.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // As asserted: a missing part counts as less (1.2 < 1.2.1) or as equal to zero (1.2.0 =
        // 1.2); parts compare as numbers (10 > 9); and 2.0.0-beta is lower than 2.0.1.
        assertEquals(-1, activity.compareVersions("1.2", "1.2.1"));
        assertEquals(0, activity.compareVersions("1.2.0", "1.2"));
        assertEquals(1, activity.compareVersions("1.10", "1.9.9"));
        assertEquals(-1, activity.compareVersions("2.0.0-beta", "2.0.1"));
    }

    @Test
    public void ensureApkInstalledChecksSizeAndHash() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        String url = backend.url() + "/download/1/player.apk";
        // downLine is used only where no download should succeed: once with the right file already
        // present, and last, where its download fails.
        String downLine = backend.url() + "/download/2/player.apk";
        File target = new File(Bumper.getDownloadDir(activity), "temporary.apk");

        // as the error dialog calls it (no size): downloaded and installed unchecked
        assertEquals(1, MainActivity.ensureApkInstalled(activity, url, "", "", 0));
        Intent install = installer(activity);
        // The installer intent grants read permission on the content URI, so the installer can
        // open the file.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String md5 = Bumper.getStrongHash(target.getPath());
        // The strong hash is a 32-character string.
        assertEquals(32, md5.length());
        int size = (int) target.length();

        // a file already there of the right size and hash is installed without downloading
        assertEquals(1, MainActivity.ensureApkInstalled(activity, downLine, md5, "", size));
        installer(activity);

        // a download whose hash matches neither is not installed
        assertEquals(-11, MainActivity.ensureApkInstalled(activity, url, "00", "11", size));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the alternative hash is enough
        target.delete();
        // The alternative hash still matches when it is upper-cased.
        assertEquals(1, MainActivity.ensureApkInstalled(activity, url, "00", md5.toUpperCase(), size));
        installer(activity);

        // of the wrong size it is dropped and fetched again; a failed download returns -11
        assertEquals(-11, MainActivity.ensureApkInstalled(activity, downLine, md5, "", size + 1));
        assertFalse(target.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
