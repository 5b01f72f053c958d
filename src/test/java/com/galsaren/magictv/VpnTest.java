/*
 * Tests the VPN path: the proxied tile for unpaid and paid devices, the line picker and its
 * latency probes, TProxyService connect and disconnect, and the app list that edits which apps go
 * through the tunnel. ShadowVpnBuilder records, in static fields, the allowed apps and configure
 * intent of the last establish and whether its descriptor was closed. Those fields persist across
 * tests; each establish resets closed. setUp starts the server and installs com.example.video with
 * INTERNET and a launcher activity, so it can be proxied and then launched.
 */
package com.galsaren.magictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import com.galsaren.app.Bumper;
import com.galsaren.vpn.AppListActivity;
import com.galsaren.vpn.AppWhitelistStore;
import com.galsaren.vpn.TProxyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.adapter.LatencyPresenter;
import app.model.ServerInfo;
import backend.BackendServer;
import tunnel.WebsocksTunnel;

/**
 * Every builder in these tests goes through ShadowVpnBuilder, so establish never needs a real
 * tunnel device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnTest.ShadowVpnBuilder.class)
public class VpnTest {
    /** What Robolectric lacks of VpnService.Builder: the package check; an interface noting its apps, configure intent and close. */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        /**
         * Set by establish from the builder's config and read once the service has started.
         */
        static List<String> allowed;
        /**
         * The PendingIntent the service gave the builder; sending it opens the app list.
         */
        static PendingIntent configure;
        /**
         * Reset to false by each establish, set to true when the service closes the returned
         * descriptor.
         */
        static boolean closed;
        @RealObject VpnService.Builder builder;

        @Implementation
        protected void verifyApp(String pkg) throws PackageManager.NameNotFoundException {
            // Throws NameNotFoundException for packages not installed in the shadow package
            // manager, so an uninstalled package cannot be added. That is why "tv.not.installed"
            // never appears in allowed.
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0);
        }

        @Implementation
        protected ParcelFileDescriptor establish() {
            // mConfig, allowedApplications and configureIntent are the framework's internal field
            // names, read by reflection.
            Object config = ReflectionHelpers.getField(builder, "mConfig");
            allowed = ReflectionHelpers.getField(config, "allowedApplications");
            configure = ReflectionHelpers.getField(config, "configureIntent");
            closed = false;
            // Wraps an unopened FileDescriptor; close only flags closed, so no real descriptor is
            // touched.
            return new ParcelFileDescriptor(new FileDescriptor()) {
                @Override
                public void close() {
                    closed = true;
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestApp.backend();
        install("com.example.video", "Video", Manifest.permission.INTERNET);
        ComponentName main = new ComponentName("com.example.video", "com.example.video.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a launcher activity makes the package launchable, which the paid test needs
        // after connecting.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * nonLocalizedLabel gives the app a label without resources. requestedPermissions decides
     * whether the app list shows it: only INTERNET apps appear.
     */
    private void install(String pkg, String label, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private ServiceController<TProxyService> startService(Intent intent) {
        // Robolectric records started services without running them, so tests run the service
        // here: create, then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(TProxyService.class, intent).create().startCommand(0, 1);
    }

    private ServiceController<TProxyService> connect() {
        return startService(new Intent(app, TProxyService.class).setAction("xway.vpn.CONNECT"));
    }

    private static void click(View view) {
        // Focus first, as a remote would leave it before the click.
        view.requestFocus();
        view.performClick();
    }

    private static void clickProxiedTile(MainActivity activity) {
        Ui.tile(activity.findViewById(R.id.gridView), "海外视频").performClick();
    }

    /**
     * The alert's positive button must lead to the VIP QR dialog. Cancelling it at the end closes
     * the dialog before tearDown.
     */
    @Test
    public void proxiedTileWhileUnpaidOffersVipThroughSettingsDialog() {
        MainActivity activity = TestApp.launch();
        clickProxiedTile(activity);
        TestApp.waitFor("the VIP prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前应用只有VIP会员才能使用，是否立即开通VIP?", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Null-checked because the latest dialog may still be the alert, which has no
        // content_view.
        TestApp.waitFor("the VIP QR", () -> dialogView(R.id.content_view) != null && dialogView(R.id.content_view).isShown());
        ShadowDialog.getLatestDialog().cancel();
    }

    /** A paid device's line picker for the proxied tile. */
    private RecyclerView paidLines(MainActivity activity) {
        TextView status = activity.findViewById(R.id.status_text);
        // Waits for the status line to show the account before reading its number.
        TestApp.waitFor("the account", () -> status.getText().toString().startsWith("账号："));
        // Splitting on full-width colons and whitespace turns "账号：TV123 会员：未开通" into [账号, TV123,
        // 会员, 未开通], so index 1 is the account. It is marked paid on the server before the tile is
        // clicked.
        backend.setPaid(status.getText().toString().split("[：\\s]+")[1], true);
        clickProxiedTile(activity);
        TestApp.waitFor("the line picker", () -> dialogView(R.id.gridView_lines) != null);
        return (RecyclerView) dialogView(R.id.gridView_lines);
    }

    @Test
    public void paidDevicePicksLineGetsConsentStartsServiceAndLaunchesApp() {
        MainActivity activity = TestApp.launch();
        RecyclerView lines = paidLines(activity);
        // Waits until both rows show a probe result. The first line answers with a latency; the
        // second shows the unreachable text.
        TestApp.waitFor("both probes", () -> lines.getChildCount() == 2 && latency(lines, 0).length() > 0 && latency(lines, 1).length() > 0);
        assertTrue(latency(lines, 0).matches("延迟：\\d+ms"));
        assertEquals("无法访问", latency(lines, 1));
        click(lines.getChildAt(0));

        ShadowActivity shadow = shadowOf(activity);
        TestApp.waitFor("the VPN consent", () -> shadow.peekNextStartedActivityForResult() != null);
        // Returns RESULT_OK for the VPN consent request; only then does the app start
        // TProxyService.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TProxyService.class.getName(), started.getComponent().getClassName());
        // Runs the intent the app started, since Robolectric only records it.
        ServiceController<TProxyService> service = startService(started);
        assertTrue(ShadowVpnBuilder.allowed.contains("com.example.video"));
        assertEquals(backend.url().replace("http:", "ws:") + "/tunnel/hk", WebsocksTunnel.getServerUrl());

        // getNextStartedActivity removes each intent it returns, so the loop works through earlier
        // starts until the video app's launch appears.
        TestApp.waitFor("the app's launch", () -> {
            Intent next = shadow.getNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getPackageName().equals("com.example.video");
        });
        service.destroy();
    }

    @Test
    public void serverGoneWhileConnectingOrAskingForLinesSaysSo() {
        MainActivity activity = TestApp.launch();
        RecyclerView lines = paidLines(activity);
        TestApp.waitFor("the lines", () -> lines.getChildCount() == 2);
        // Stopped once the lines are listed. Both connecting to a line and asking for lines again
        // must end in the network-error alert.
        backend.stop();
        click(lines.getChildAt(0));
        Ui.confirm(activity.getString(R.string.str_network_error_tip));
        clickProxiedTile(activity);
        Ui.confirm(activity.getString(R.string.str_network_error_tip));
    }

    @Test
    public void reboundLatencyRowProbesItsOwnServer() {
        // The activity is only built, not set up: it serves as the presenter's context.
        LatencyPresenter presenter = new LatencyPresenter(Robolectric.buildActivity(MainActivity.class).get());
        Presenter.ViewHolder holder = presenter.onCreateViewHolder(new FrameLayout(app));
        TextView latency = holder.view.findViewById(R.id.latency);
        // One holder bound twice. The second bind, to an unreachable server, must end with that
        // server's result in the row, not the first probe's latency.
        presenter.onBindViewHolder(holder, line(backend.url() + "/status/hk"));
        TestApp.waitFor("the first probe", () -> latency.getText().toString().startsWith("延迟："));
        presenter.onBindViewHolder(holder, line(backend.url() + "/status/sg"));
        TestApp.waitFor("the second probe", () -> latency.getText().toString().equals("无法访问"));
    }

    private static ServerInfo line(String url) {
        ServerInfo line = new ServerInfo();
        line.url = url;
        return line;
    }

    private static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static String latency(RecyclerView lines, int i) {
        return ((TextView) lines.getChildAt(i).findViewById(R.id.latency)).getText().toString();
    }

    @Test
    public void autoSelectTakesLowestLatencyElseRecommendedElseFirst() throws Exception {
        MainActivity activity = TestApp.launch();
        // Latencies -1, 300 and 200 give line2, even though line0 is the recommended one.
        assertEquals("line2", autoSelect(activity, 0, -1, 300, 200));
        assertEquals("line1", autoSelect(activity, 1, -1, -1, -1));
        assertEquals("line0", autoSelect(activity, -1, -1, -1, -1));
    }

    /** Shows lines whose probes fail, then gives them these latencies and clicks auto-select. */
    private static String autoSelect(MainActivity activity, int recommended, long... latencies) throws Exception {
        // Lines carry no URL, so their probes fail. A recommended index of -1 marks no line as
        // recommended.
        List<ServerInfo> lines = new ArrayList<>();
        for (int i = 0; i < latencies.length; i++) {
            ServerInfo line = new ServerInfo();
            line.lineId = "line" + i;
            line.recommended = i == recommended;
            lines.add(line);
        }
        String[] chosen = new String[1];
        // LineCallback is nested in MainActivity and reached by name. A dynamic proxy implements
        // it and stores the lineId of the ServerInfo passed as the first argument.
        Class<?> callback = Class.forName(MainActivity.class.getName() + "$LineCallback");
        Object pick = Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[] {callback}, (p, m, args) -> chosen[0] = ((ServerInfo) args[0]).lineId);
        // Calls showLinePicker by reflection with the built lines and the proxy.
        ReflectionHelpers.callInstanceMethod(activity, "showLinePicker", ClassParameter.from(List.class, lines), ClassParameter.from(callback, pick));
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView grid = picker.findViewById(R.id.gridView_lines);
        // Waits for the first and last rows to show a result, so the probes are done before the
        // latencies are set.
        TestApp.waitFor("the probes", () -> grid.getChildCount() == latencies.length
                && latency(grid, 0).length() > 0 && latency(grid, latencies.length - 1).length() > 0);
        // Set after the probes so their results cannot overwrite these values; auto-select reads
        // them when the button is clicked.
        for (int i = 0; i < latencies.length; i++) lines.get(i).latency = latencies[i];
        picker.findViewById(R.id.button_auto_select).performClick();
        // Read right after the click, so a pick that is not synchronous leaves it null.
        return chosen[0];
    }

    @Test
    public void latencyColourBands() {
        LatencyPresenter presenter = new LatencyPresenter(null);
        String[] colours = {"00FF00", "FFFF00", "FFFF00", "FF0000"};
        // Band edges: 299 is green, 300 and 499 yellow, 500 red.
        long[] values = {299, 300, 499, 500};
        for (int i = 0; i < values.length; i++) {
            assertEquals("<span style='color:#" + colours[i] + ";'>" + values[i] + "ms</span>",
                    ReflectionHelpers.callInstanceMethod(presenter, "formatLatency", ClassParameter.from(long.class, values[i])));
        }
    }

    @Test
    public void serviceConnectsForStoredAppsAndANewConfigDisconnectsIt() {
        // The stored set also names a package that is not installed; only tv.one may reach
        // allowed.
        install("tv.one", "One", Manifest.permission.INTERNET);
        AppWhitelistStore store = new AppWhitelistStore(app);
        store.setProxyEnabled(true);
        store.setApps(Set.of("tv.one", "tv.not.installed"));
        store.setServerUrl("ws://127.0.0.1:1/a");

        ServiceController<TProxyService> service = connect();
        assertTrue(TProxyService.IsServiceRunning());
        assertEquals(List.of("tv.one"), ShadowVpnBuilder.allowed);
        assertEquals("ws://127.0.0.1:1/a", WebsocksTunnel.getServerUrl());
        // Changing the URL through Bumper while connected must switch the running tunnel's URL.
        Bumper.SetWebsocksServerUrl("ws://127.0.0.1:1/b");
        assertEquals("ws://127.0.0.1:1/b", WebsocksTunnel.getServerUrl());

        // A fresh launch loads the config, after which the app sends a DISCONNECT intent to the
        // service.
        TestApp.launch();
        Intent[] stop = new Intent[1];
        // Assigning inside the lambda keeps the intent the wait consumed.
        TestApp.waitFor("the disconnect", () -> (stop[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals("xway.vpn.DISCONNECT", stop[0].getAction());
        // Delivers the DISCONNECT intent with start id 2. The service must stop, the tunnel must
        // stop and the established descriptor must be closed.
        service.withIntent(stop[0]).startCommand(0, 2);
        assertFalse(TProxyService.IsServiceRunning());
        assertFalse(WebsocksTunnel.isRunning());
        assertTrue(ShadowVpnBuilder.closed);
    }

    @Test
    public void vpnSettingsOpenAppListWhichShowsInternetAppsTogglesAndSavesSetForService() throws Exception {
        install("tv.beta", "Beta", Manifest.permission.INTERNET);
        install("tv.alpha", "Alpha", Manifest.permission.INTERNET, Manifest.permission.CAMERA);
        // Has no INTERNET permission, so it must be missing from the list.
        install("tv.offline", "Offline", Manifest.permission.CAMERA);
        new AppWhitelistStore(app).setProxyEnabled(true);
        new AppWhitelistStore(app).savePackages(Set.of("tv.beta"));
        // Connecting once records the configure PendingIntent. Sending it must open
        // AppListActivity.
        connect().destroy();
        ShadowVpnBuilder.configure.send();
        Intent configure = shadowOf(app).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), configure.getComponent().getClassName());

        ActivityController<AppListActivity> controller = Robolectric.buildActivity(AppListActivity.class, configure).setup();
        ListView list = controller.get().getListView();
        // Lays out the list's children so getChildAt can return rows.
        shadowOf(list).populateItems();
        // The saved Beta comes first, checked, ahead of Alpha and Video; Offline is absent.
        assertEquals(List.of("Beta", "Alpha", "Video"), List.of(label(list, 0), label(list, 1), label(list, 2)));
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkBox)).isChecked());

        // Clicks Alpha on, then Beta off.
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(0);
        // The saved set is read only after pause, stop and destroy, by which point the choice has
        // been saved.
        controller.pause().stop().destroy();
        assertEquals(Set.of("tv.alpha"), new AppWhitelistStore(app).getPackages());

        // A new connect must use the edited set.
        connect().destroy();
        assertEquals(List.of("tv.alpha"), ShadowVpnBuilder.allowed);
    }

    private static String label(ListView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.label)).getText().toString();
    }
}
