/*
 * Keeps the VPN's settings in the private SharedPreferences file "vpn", with one key for each
 * setting. Every setter writes asynchronously through apply. When nothing is stored, the getters
 * return an empty set, an empty URL, mode 0 and false switches. TProxyService reads these values
 * each time it is started.
 */
package com.galsaren.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The VPN's stored settings: the apps it carries, the server URL, the mode and the switches.
 */
public class AppWhitelistStore {
    private final SharedPreferences prefs;

    public AppWhitelistStore(Context context) {
        prefs = context.getSharedPreferences("vpn", Context.MODE_PRIVATE);
    }

    public Set<String> getPackages() {
        // Returns a copy, because the set SharedPreferences returns must not be changed in place;
        // callers may change the copy freely.
        return new HashSet<>(prefs.getStringSet("apps", new HashSet<>()));
    }

    public void savePackages(Set<String> packages) {
        // A copy is stored, so later changes to the caller's set do not change what was saved.
        prefs.edit().putStringSet("apps", new HashSet<>(packages)).apply();
    }

    public void setApps(Set<String> packages) {
        // Writes the set under the same key as savePackages.
        savePackages(packages);
    }

    public String getServerUrl() {
        return prefs.getString("serverUrl", "");
    }

    public void setServerUrl(String url) {
        prefs.edit().putString("serverUrl", url).apply();
    }

    /** 0: only the stored apps go through the VPN; otherwise every app but this one. */
    public int getMode() {
        return prefs.getInt("mode", 0);
    }

    public void setMode(int mode) {
        prefs.edit().putInt("mode", mode).apply();
    }

    public boolean isProxyEnabled() {
        return prefs.getBoolean("proxyEnabled", false);
    }

    public void setProxyEnabled(boolean enabled) {
        prefs.edit().putBoolean("proxyEnabled", enabled).apply();
    }

    public boolean isAutoStart() {
        return prefs.getBoolean("autoStart", false);
    }

    public void setAutoStart(boolean autoStart) {
        prefs.edit().putBoolean("autoStart", autoStart).apply();
    }
}
