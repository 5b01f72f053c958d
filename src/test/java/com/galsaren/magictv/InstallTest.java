package com.galsaren.magictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.galsaren.app.Bumper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private static File write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    @Test
    public void sizesAndVersionsCompareAsShown() throws Exception {
        Method formatSize = MainActivity.class.getDeclaredMethod("formatSize", long.class);
        formatSize.setAccessible(true);
        assertEquals("1023Bytes", formatSize.invoke(null, 1023L));
        assertEquals("1.50KB", formatSize.invoke(null, 1536L));
        assertEquals("2.00MB", formatSize.invoke(null, 2097152L));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        assertEquals(-1, activity.compareVersions("1.2", "1.2.1"));
        assertEquals(0, activity.compareVersions("1.2.0", "1.2"));
        assertEquals(1, activity.compareVersions("1.10", "1.9.9"));
    }

    @Test
    public void ensureApkInstalledChecksSizeAndHash() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        File source = write(new File(activity.getFilesDir(), "source.apk"), "the new app");
        String md5 = Bumper.getStrongHash(source.getPath());
        assertEquals(32, md5.length());
        File target = new File(Bumper.getDownloadDir(activity), "temporary.apk");
        int size = (int) source.length();

        // a download whose hash matches neither is not installed
        assertEquals(-11, MainActivity.ensureApkInstalled(activity, source.getPath(), "00", "11", size));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the alternative hash is enough
        assertEquals(1, MainActivity.ensureApkInstalled(activity, source.getPath(), "00", md5.toUpperCase(), size));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        Uri uri = install.getData();
        assertEquals("content://com.galsaren.magictv.fileprovider/download/temporary.apk", uri.toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("the new app", new String(java.nio.file.Files.readAllBytes(target.toPath()), "UTF-8"));

        // a file already there of the right size and hash is installed without downloading
        write(target, "an older build");
        String staleHash = Bumper.getStrongHash(target.getPath());
        assertEquals(1, MainActivity.ensureApkInstalled(activity, "/missing.apk", staleHash, "", (int) target.length()));
        assertEquals(uri, shadowOf(activity).getNextStartedActivity().getData());

        // of the wrong size it is dropped and fetched again; a failed download returns -11
        assertEquals(-11, MainActivity.ensureApkInstalled(activity, "/missing.apk", staleHash, "", size));
        assertFalse(target.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
