package app.model;

import android.graphics.Bitmap;

public class ItemInfo {
    public String name, title, imageUrl = "", description, tag, category, group;
    public int position, index, timeoutMs;
    public Bitmap logo;
    public boolean cached, visible, pinned, selected;

    /**
     * Strings start empty rather than null. logo stays null and selected stays false by Java
     * defaults.
     */
    public ItemInfo() {
        this.name = "";
        this.title = "";
        this.imageUrl = "";
        this.cached = false;
        this.visible = true;
        this.group = "";
        this.description = "";
        this.tag = "";
        this.category = "";
        this.position = -1;
        this.index = 0;
        this.timeoutMs = 1000;
        this.pinned = false;
    }
}
