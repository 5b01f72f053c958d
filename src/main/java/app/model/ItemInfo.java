package app.model;

import android.graphics.Bitmap;

public class ItemInfo {
    public String appId, title, imageUrl = "", packageName, schemeUrl, packageNameSchemeUrl, versionName;
    public int versionCode, updateMode, type;
    public Bitmap logo;
    public boolean useAppIcon, visible, proxied, hasApkUrl;

    /**
     * Strings start empty rather than null. logo stays null and hasApkUrl stays false by Java
     * defaults.
     */
    public ItemInfo() {
        this.appId = "";
        this.title = "";
        this.imageUrl = "";
        this.useAppIcon = false;
        this.visible = true;
        this.versionName = "";
        this.packageName = "";
        this.schemeUrl = "";
        this.packageNameSchemeUrl = "";
        this.versionCode = -1;
        this.updateMode = 0;
        this.type = 1000;
        this.proxied = false;
    }
}
