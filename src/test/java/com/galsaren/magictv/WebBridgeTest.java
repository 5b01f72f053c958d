/*
 * Robolectric tests that start MainActivity against a loopback BackendServer and drive a
 * MagicTvJsBridge built for it: local HTTP serving, the package and chunk caches, URL rewriting in
 * the WebView's interceptor, deep links, the batch delay, plugins and saving the account image.
 * startMain launches the app and reads the bridge's local HTTP base, and stop resets the cache
 * limits and batch delay before stopping the backend. restartWith, startedPage and dialogPage
 * follow the app from a pushed config field to the page it opens. serve writes files under the
 * app's files folder and registers them with the bridge, so fetch, LocalHttpLoadURI and intercept
 * can reach them.
 */
package com.galsaren.magictv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.galsaren.web.FullWebViewActivity;
import com.galsaren.web.PowerWebView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    private static final int WEB_VIEW = com.galsaren.app.R.id.wv_web_view;
    private BackendServer backend;
    private MainActivity main;
    private MagicTvJsBridge bridge;
    private String base;

    /**
     * The bridge is built only after launch because it needs the running activity, and base is
     * read from it so every test can form local URLs.
     */
    @Before
    public void startMain() throws Exception {
        backend = TestApp.backend();
        main = TestApp.launch();
        bridge = bridgeOf(main);
        base = bridge.GetLocalHttpURLBase();
    }

    /**
     * ResourceCache.batchDelayMillis is static and the limits are set through the bridge, so
     * without this reset a small limit or a long delay from one test would carry into the next.
     */
    @After
    public void stop() {
        bridge.setMaxPackagesCacheSize(1L << 30);
        bridge.setMaxChunksCacheSize(1L << 30);
        bridge.setMaxCacheSize(2048);
        bridge.BatchRemoteLoadInMills(0);
        backend.stop();
    }

    /**
     * Each call makes a new bridge through the same handler that FullWebViewActivity uses, so the
     * bridge seen here matches the one a page gets; the cast relies on that handler returning a
     * MagicTvJsBridge.
     */
    private static MagicTvJsBridge bridgeOf(MainActivity activity) {
        return (MagicTvJsBridge) FullWebViewActivity.webHandler.createJsBridge(new PowerWebView(activity), activity, null);
    }

    private static ViewGroup tiles(MainActivity activity) {
        ViewGroup grid = activity.findViewById(R.id.gridView);
        // Seven children mean the config's tiles are laid out, which callers treat as the first
        // start having finished.
        TestApp.waitFor("tiles", () -> grid.getChildCount() == 7);
        return grid;
    }

    /** Pushes the field into the next sign-in / config, once the first start has had its own. */
    private void restartWith(String field, String value) {
        // The backend removes a pushed field once a config or sign-in carries it, so pushing only
        // after the first start has settled makes the field reach the relaunch and no later start.
        tiles(main);
        backend.push(field, value);
        main = TestApp.launch();
    }

    private void clickTile(String name) {
        Ui.tile(tiles(main), name).performClick();
    }

    /** The page of the FullWebViewActivity that the app starts next. */
    private PowerWebView startedPage() {
        // peek does not consume the intent while waiting; getNextStartedActivity then takes it, so
        // consecutive calls see the started pages in order.
        TestApp.waitFor("the page", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FullWebViewActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs the full lifecycle, so the web view has loaded its URL before it is
        // returned.
        return Robolectric.buildActivity(FullWebViewActivity.class, started).setup().get().findViewById(WEB_VIEW);
    }

    private static PowerWebView dialogPage() {
        TestApp.waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(WEB_VIEW) != null);
        return ShadowDialog.getLatestDialog().findViewById(WEB_VIEW);
    }

    private static String loaded(PowerWebView page) {
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void broadUrlAndTypeOneTileOpenThePageWithTheBridge() {
        restartWith("broadUrl", backend.url() + "/files/page.html?broad");
        PowerWebView page = startedPage();
        assertEquals(backend.url() + "/files/page.html?broad", loaded(page));
        assertTrue(shadowOf(page).getJavascriptInterface(FullWebViewActivity.JS_NAME) instanceof MagicTvJsBridge);
        // The page's activity follows the sensor, not a fixed orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, ((Activity) page.getContext()).getRequestedOrientation());
        clickTile("网页");
        page = startedPage();
        assertEquals(backend.url() + "/files/page.html", loaded(page));
        assertTrue(shadowOf(page).getJavascriptInterface(FullWebViewActivity.JS_NAME) instanceof MagicTvJsBridge);
    }

    @Test
    public void dialogUrlAndTypeThreeTileShowThePageInADialog() {
        restartWith("dialogUrl", backend.url() + "/files/page.html?dialog");
        assertEquals(backend.url() + "/files/page.html?dialog", loaded(dialogPage()));
        clickTile("公告");
        assertEquals(backend.url() + "/files/page.html", loaded(dialogPage()));
    }

    @Test
    public void signInsPageOpensThePageOfItsType() {
        // A pushed "page" rides on the next sign-in rather than the config; the value 2 becomes
        // the ?type=2 query.
        restartWith("page", "2");
        assertEquals(backend.url() + "/files/page.html?type=2", loaded(startedPage()));
    }

    /** A folder under the app's files with the given files (name, text, ...), served under prefix. */
    private void serve(String prefix, String... files) throws Exception {
        File dir = new File(main.getFilesDir(), prefix);
        dir.mkdirs();
        // Files come as name and text pairs; an odd count makes files[i + 1] throw.
        for (int i = 0; i < files.length; i += 2) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, files[i]))) {
                out.write(files[i + 1].getBytes(UTF_8));
            }
        }
        // The prefix ends in a slash, so base + prefix + name, e.g. base + "site/index.html",
        // addresses a file in dir.
        bridge.registerLocalHttpHandler(prefix, dir.getPath());
    }

    private static String read(InputStream in) throws Exception {
        return new String(in.readAllBytes(), UTF_8);
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Anything but 200 comes back as its status code in text, which lets tests compare with
        // "404".
        return conn.getResponseCode() == 200 ? read(conn.getInputStream()) : String.valueOf(conn.getResponseCode());
    }

    @Test
    public void localHttpHandlerServesItsFolderUntilUnregistered() throws Exception {
        serve("site/", "index.html", "<p>hi</p>");
        assertTrue(base.startsWith("http://127.0.0.1:"));
        assertEquals("<p>hi</p>", fetch(base + "site/index.html"));
        assertEquals("404", fetch(base + "site/none.html"));
        // A path that climbs out of the registered folder must be answered 404 rather than with a
        // file from elsewhere in the app's data.
        assertEquals("404", fetch(base + "site/../../shared_prefs/bumper.xml"));
        bridge.unregisterLocalHttpHandler("site/");
        assertEquals("404", fetch(base + "site/index.html"));
    }

    @Test
    public void loadedUriIsCachedUntilPackagesAreCleared() throws Exception {
        serve("pkg/", "a.js", "var a;");
        String url = base + "pkg/a.js";
        assertFalse(bridge.IsLocalHttpURICached(url));
        // 0 means the file was loaded into the cache; a missing file gives -1, as the last line
        // shows.
        assertEquals(0, bridge.LocalHttpLoadURI(url, false));
        assertTrue(bridge.IsLocalHttpURICached(url));
        bridge.clearPackagesCache();
        assertFalse(bridge.IsLocalHttpURICached(url));
        assertEquals(-1, bridge.LocalHttpLoadURI(base + "pkg/none.js", false));
    }

    @Test
    public void cacheSizesAreSetAndReadAndTheOldestFilesGoPastThem() throws Exception {
        String kb = "x".repeat(1000);
        serve("big/", "1", kb, "2", kb, "3", kb);
        // Three 1000-byte files make 3000 bytes, over both limits; dropping the oldest, file 1,
        // leaves 2000, within both 2500 and 2000, so files 2 and 3 stay.
        bridge.setMaxPackagesCacheSize(2500);
        bridge.setMaxChunksCacheSize(2000);
        assertEquals(2500, bridge.getMaxPackagesCacheSize());
        assertEquals(2000, bridge.getMaxChunksCacheSize());
        for (int i = 1; i <= 3; i++) {
            assertEquals(0, bridge.LocalHttpLoadURI(base + "big/" + i, false));
            // Spacing the loads apart in time lets the oldest be told apart from the others.
            Thread.sleep(20);
        }
        assertFalse(bridge.IsLocalHttpURICached(base + "big/1"));
        assertTrue(bridge.IsLocalHttpURICached(base + "big/2"));
        assertTrue(bridge.IsLocalHttpURICached(base + "big/3"));
        // A limit of 0 leaves room for nothing, so file 3 goes as well.
        bridge.setMaxCacheSize(0);
        assertEquals(0, bridge.getMaxCacheSize());
        assertFalse(bridge.IsLocalHttpURICached(base + "big/3"));
    }

    @Test
    public void rewriteRuleMakesInterceptorAnswerFromCache() throws Exception {
        serve("cdn/", "app.js", "run();");
        // Text that is not a rule array gives -1; the valid one-rule array gives 1.
        assertEquals(-1, bridge.loadRewriteRules("not rules"));
        assertEquals(1, bridge.loadRewriteRules("[{\"match\":\"https://cdn\\\\.example\\\\.com/(.*)\",\"url\":\"" + base + "cdn/$1\"}]"));
        WebResourceResponse first = intercept("https://cdn.example.com/app.js");
        assertEquals("application/javascript", first.getMimeType());
        assertEquals("run();", read(first.getData()));
        // After unregistering, the second intercept can only be answered from the cache, which
        // shows the first response was cached.
        bridge.unregisterLocalHttpHandler("cdn/");
        assertEquals("run();", read(intercept("https://cdn.example.com/app.js").getData()));
        // A URL that no rule matches gets null, so the WebView loads it itself.
        assertNull(intercept("https://other.example.com/app.js"));
        // Clearing chunks removes the rewritten entry, which shows rewritten loads are kept in the
        // chunks cache.
        bridge.clearChunksCache();
        assertFalse(bridge.IsLocalHttpURICached(base + "cdn/app.js"));
    }

    /** What the app's WebView answers a request for the URL with. */
    private WebResourceResponse intercept(String url) {
        // The interceptor is the WebViewClient that a new PowerWebView carries; no page is loaded.
        PowerWebView page = new PowerWebView(main);
        // Only the URL and GET matter to the interceptor here; the other request fields are fixed
        // as not main frame, no redirect, no gesture and no headers.
        return shadowOf(page).getWebViewClient().shouldInterceptRequest(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void deepLinkStartIsThePagesStartupUrl() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("magictv://open?q=game1"));
        ActivityInfo info = main.getPackageManager().resolveActivity(link, 0).activityInfo;
        // Both values go in one string so a mismatch shows both; LAUNCH_MULTIPLE makes each link
        // start a new MainActivity.
        assertEquals(MainActivity.class.getName() + " " + ActivityInfo.LAUNCH_MULTIPLE, info.name + " " + info.launchMode);
        main.startActivity(link);
        MagicTvJsBridge linked = bridgeOf(TestApp.launch(shadowOf(main).getNextStartedActivity()));
        assertEquals("magictv://open?q=game1", linked.getStartupProtocalURL());
        // The app code is the link's scheme, "magictv".
        assertEquals("magictv", linked.getResAppCode());
    }

    @Test
    public void batchDelayIsClampedAndDelaysLoads() {
        // Values are clamped into 0 to 5000 ms: 9000 becomes 5000 and -20 becomes 0.
        bridge.BatchRemoteLoadInMills(9000);
        assertEquals(5000, ResourceCache.batchDelayMillis);
        bridge.BatchRemoteLoadInMills(-20);
        assertEquals(0, ResourceCache.batchDelayMillis);
        bridge.BatchRemoteLoadInMills(300);
        long begin = System.currentTimeMillis();
        // Even a load that fails for a missing file first waits out the 300 ms delay.
        bridge.LocalHttpLoadURI(base + "none", false);
        assertTrue(System.currentTimeMillis() - begin >= 300);
    }

    @Test
    public void pluginIsOverriddenStartedAndItsManagerLoaded() throws Exception {
        // Plugin calls take paths relative to the dfs/ folder, so "dl/chess.bin" names the file
        // served here.
        serve("dfs/dl/", "chess.bin", "plugin");
        assertFalse(bridge.IsPluginDowlnoaded("chess", "1.0"));
        // Starting fails until OverridePluginFile has stored the plugin, and overriding fails for
        // a missing file.
        assertEquals(-1, bridge.StartPlugin("chess", "1.0", "dl/chess.bin", 7L, "key"));
        assertEquals(-1, bridge.OverridePluginFile("chess", "1.0", "dl/none.bin"));
        assertEquals(0, bridge.OverridePluginFile("chess", "1.0", "dl/chess.bin"));
        assertTrue(bridge.IsPluginDowlnoaded("chess", "1.0"));
        assertEquals(0, bridge.StartPlugin("chess", "1.0", "dl/chess.bin", 7L, "key"));
        assertFalse(bridge.tryGetPluginManager("chess"));
        // Loading the manager returns the class name given, after which tryGetPluginManager finds
        // it.
        assertEquals("chess.Manager", bridge.loadPluginManagerByFile("chess", "chess.Manager"));
        assertTrue(bridge.tryGetPluginManager("chess"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveActiveCodeWritesTheAccountJpegToPictures() throws Exception {
        tiles(main);
        bridge.SaveActiveCode("https://example.com/应用.apk");
        // The save is posted to the main looper, so idling it runs the save before the file is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MagicTV账号凭证.jpg");
        byte[] jpeg = java.nio.file.Files.readAllBytes(saved.toPath());
        // A JPEG starts with the bytes FF D8; only the second is checked.
        assertEquals(0xD8, jpeg[1] & 0xFF);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals("500x600", image.getWidth() + "x" + image.getHeight());
        int red = 0; // the account code is drawn in red after "账号恢复码："
        // This 160 by 26 pixel area is where the code is drawn; more than 30 strongly red pixels,
        // red over 180 with green and blue under 90, count as drawn text.
        for (int x = 140; x < 300; x++) {
            for (int y = 198; y < 224; y++) {
                int c = image.getPixel(x, y);
                if (Color.red(c) > 180 && Color.green(c) < 90 && Color.blue(c) < 90) red++;
            }
        }
        assertTrue("red pixels: " + red, red > 30);
        int[] pixels = new int[500 * 600];
        image.getPixels(pixels, 0, 500, 0, 0, 500, 600);
        // ZXing reads the whole 500 by 600 image, and the QR code must hold the URL passed to
        // SaveActiveCode.
        BinaryBitmap qr = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(500, 600, pixels)));
        assertEquals("https://example.com/应用.apk", new QRCodeReader().decode(qr).getText());
        // The saved file must also have been handed to the media scanner so it shows in the
        // gallery.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
    }
}
