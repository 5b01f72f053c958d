/*
 * Runs the VPN as a foreground service. Each start command either tears everything down for the
 * disconnect action, or, when the proxy switch is on and no interface exists yet, builds an
 * interface that routes all IPv4 traffic and passes its descriptor and the stored server URL to
 * WebsocksTunnel. tunFd is the service's only handle on the interface; disconnect closes it and
 * sets it to null, and onDestroy calls disconnect as well. The static running flag records whether
 * a tunnel was started.
 */
package com.galsaren.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import tunnel.WebsocksTunnel;

/**
 * The VPN service: builds the VPN interface for the stored apps and hands it, with the stored
 * server URL, to the tunnel engine. The system's VPN dialog and settings open AppListActivity.
 */
public class TProxyService extends VpnService {
    /**
     * Marked volatile so that a read through IsServiceRunning on another thread sees the latest
     * value.
     */
    private static volatile boolean running = false;
    private ParcelFileDescriptor tunFd;

    public static boolean IsServiceRunning() {
        return running;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The disconnect action stops the service without reading any settings, and
        // START_NOT_STICKY keeps the system from restarting it.
        if (intent != null && "xway.vpn.DISCONNECT".equals(intent.getAction())) {
            disconnect();
            stopSelf();
            return START_NOT_STICKY;
        }
        // "xway.vpn.CONNECT", or a plain start (startForegroundService, or the system restarting it)
        AppWhitelistStore store = new AppWhitelistStore(this);
        // The service enters the foreground before the switch is checked, so a service started
        // through startForegroundService calls startForeground even when it stops straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) showNotification();
        if (!store.isProxyEnabled()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start while connected leaves the existing interface in place. The system
        // restarts a killed service only when autoStart is set, because only then is START_STICKY
        // returned.
        if (tunFd == null) connect(store);
        return store.isAutoStart() ? START_STICKY : START_NOT_STICKY;
    }

    private void connect(AppWhitelistStore store) {
        try {
            Builder builder = new Builder().setSession(getApplicationInfo().loadLabel(getPackageManager()).toString())
                    .setMtu(1500).addAddress(InetAddress.getByName("198.18.0.1"), 32).addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .setConfigureIntent(PendingIntent.getActivity(this, 0, new Intent(this, AppListActivity.class), PendingIntent.FLAG_IMMUTABLE));
            // In mode 0 with an empty stored set, no allowed app is added, and the Builder then
            // applies the VPN to every app.
            if (store.getMode() != 0) {
                builder.addDisallowedApplication(getPackageName());
            } else {
                for (String app : store.getPackages()) {
                    try {
                        // A package that is not installed throws NameNotFoundException and is
                        // skipped; the other packages are still added.
                        builder.addAllowedApplication(app);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
            }
            // establish returns null when the app does not hold the user's VPN consent.
            tunFd = builder.establish();
        } catch (PackageManager.NameNotFoundException | UnknownHostException e) {
        }
        // If building fails (an address error or the app's own package missing) or establish
        // returns null, tunFd stays null. The service then stops without starting the tunnel and
        // without setting running.
        if (tunFd == null) {
            stopSelf();
            return;
        }
        WebsocksTunnel.start(tunFd, store.getServerUrl());
        running = true;
    }

    private void disconnect() {
        // The flag is cleared first, so IsServiceRunning reports false while teardown is still
        // under way.
        running = false;
        if (tunFd != null) {
            // The tunnel engine is stopped before its descriptor is closed, and only when an
            // interface exists.
            WebsocksTunnel.stop();
            try {
                tunFd.close();
            } catch (IOException e) {
            }
            tunFd = null;
        }
        // STOP_FOREGROUND_REMOVE needs API 24; it also removes the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
    }

    private void showNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does nothing more, so this can run on every
        // start command.
        nm.createNotificationChannel(new NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "vpn").setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager())).build());
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }
}
