/*
 * Plain stand-in for the native websocks tunnel engine, the code that carries the VPN interface's
 * traffic to the websocks server. Like a device: it holds the interface and the server URL while
 * it runs and carries no traffic.
 */
package tunnel;

import android.os.ParcelFileDescriptor;

public final class WebsocksTunnel {
    private static ParcelFileDescriptor tun;
    private static String serverUrl;

    public static synchronized void start(ParcelFileDescriptor vpnInterface, String url) {
        tun = vpnInterface;
        serverUrl = url;
    }

    /** Hands a new server URL to the running tunnel. */
    public static synchronized void setServerUrl(String url) {
        if (tun != null) serverUrl = url;
    }

    public static synchronized void stop() {
        tun = null;
        serverUrl = null;
    }

    public static synchronized boolean isRunning() {
        return tun != null;
    }

    public static synchronized String getServerUrl() {
        return serverUrl;
    }
}
