package com.galsaren.magictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.widget.CheckBox;
import android.widget.ListView;

import com.galsaren.app.Bumper;
import com.galsaren.vpn.AppListActivity;
import com.galsaren.vpn.AppWhitelistStore;
import com.galsaren.vpn.TProxyService;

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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.adapter.LatencyPresenter;
import tunnel.WebsocksTunnel;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnTest.ShadowVpnBuilder.class)
public class VpnTest {
    /** The system side of VpnService.Builder, which Robolectric leaves out: the package check, and an interface that records the apps it allows and its close. */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        static List<String> allowed;
        static boolean closed;
        @RealObject VpnService.Builder builder;

        @Implementation
        protected void verifyApp(String pkg) throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0);
        }

        @Implementation
        protected ParcelFileDescriptor establish() {
            allowed = ReflectionHelpers.getField(ReflectionHelpers.getField(builder, "mConfig"), "allowedApplications");
            closed = false;
            return new ParcelFileDescriptor(new FileDescriptor()) {
                @Override
                public void close() {
                    closed = true;
                }
            };
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    private void install(String pkg, String label, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private ServiceController<TProxyService> startService(String action) {
        return Robolectric.buildService(TProxyService.class, new Intent(app, TProxyService.class).setAction(action)).create().startCommand(0, 1);
    }

    @Test
    public void serviceConnectsForStoredAppsAndServerAndDisconnects() {
        install("tv.one", "One", Manifest.permission.INTERNET);
        AppWhitelistStore store = new AppWhitelistStore(app);
        store.setProxyEnabled(true);
        store.setApps(new HashSet<>(Arrays.asList("tv.one", "tv.not.installed")));
        store.setServerUrl("ws://127.0.0.1:1/a");

        ServiceController<TProxyService> service = startService("xway.vpn.CONNECT");
        assertTrue(TProxyService.IsServiceRunning());
        assertEquals(Arrays.asList("tv.one"), ShadowVpnBuilder.allowed);
        assertEquals("ws://127.0.0.1:1/a", WebsocksTunnel.getServerUrl());
        Bumper.SetWebsocksServerUrl("ws://127.0.0.1:1/b");
        assertEquals("ws://127.0.0.1:1/b", WebsocksTunnel.getServerUrl());

        service.withIntent(new Intent(app, TProxyService.class).setAction("xway.vpn.DISCONNECT")).startCommand(0, 2);
        assertFalse(TProxyService.IsServiceRunning());
        assertFalse(WebsocksTunnel.isRunning());
        assertTrue(ShadowVpnBuilder.closed);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void serviceStaysDownWhileProxyIsDisabled() {
        startService(null);
        assertFalse(TProxyService.IsServiceRunning());
    }

    @Test
    public void appListShowsInternetAppsTogglesAndSavesSetForService() {
        install("tv.beta", "Beta", Manifest.permission.INTERNET);
        install("tv.alpha", "Alpha", Manifest.permission.INTERNET, Manifest.permission.CAMERA);
        install("tv.offline", "Offline", Manifest.permission.CAMERA);
        AppWhitelistStore store = new AppWhitelistStore(app);
        store.setProxyEnabled(true);
        store.savePackages(new HashSet<>(Arrays.asList("tv.beta")));

        ActivityController<AppListActivity> controller = Robolectric.buildActivity(AppListActivity.class).setup();
        ListView list = controller.get().getListView();
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        assertEquals(Arrays.asList("Beta", "Alpha"), Arrays.asList(label(list, 0), label(list, 1)));
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkBox)).isChecked());

        shadowOf(list).performItemClick(1);
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.checkBox)).isChecked());
        shadowOf(list).performItemClick(0);
        controller.pause().stop().destroy();
        assertEquals(new HashSet<>(Arrays.asList("tv.alpha")), new AppWhitelistStore(app).getPackages());

        startService("xway.vpn.CONNECT").destroy();
        assertEquals(Arrays.asList("tv.alpha"), ShadowVpnBuilder.allowed);
    }

    private static String label(ListView list, int i) {
        return ((android.widget.TextView) list.getChildAt(i).findViewById(R.id.label)).getText().toString();
    }

    @Test
    public void latencyColourBands() {
        LatencyPresenter presenter = new LatencyPresenter(null);
        String[] colours = {"#00FF00", "#FFFF00", "#FFFF00", "#FF0000"};
        long[] values = {299, 300, 499, 500};
        for (int i = 0; i < values.length; i++) {
            String text = ReflectionHelpers.callInstanceMethod(presenter, "formatLatency", ClassParameter.from(long.class, values[i]));
            assertEquals("<span style='color:" + colours[i] + ";'>" + values[i] + "ms</span>", text);
        }
    }
}
