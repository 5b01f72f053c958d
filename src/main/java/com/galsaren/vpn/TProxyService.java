package com.galsaren.vpn;

import android.net.VpnService;

/**
 * The VPN service (TODO issue 6).
 */
public class TProxyService extends VpnService {
    public static boolean IsServiceRunning() {
        return false;
    }
}
