package com.galsaren.vpn;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * The VPN's stored settings (TODO issue 6).
 */
public class AppWhitelistStore {
    public AppWhitelistStore(Context context) {
    }

    public Set<String> getPackages() {
        return new HashSet<>();
    }

    public void savePackages(Set<String> packages) {
    }

    public void setApps(Set<String> packages) {
    }

    public void setServerUrl(String url) {
    }

    public void setMode(int mode) {
    }

    public void setProxyEnabled(boolean enabled) {
    }

    public void setAutoStart(boolean autoStart) {
    }
}
