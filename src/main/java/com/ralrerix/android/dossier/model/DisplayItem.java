/*
 * Mutable holder for what a list row shows: an icon drawable, a name, a description, a subtitle
 * and a url, each null until its setter runs.
 */
package com.ralrerix.android.dossier.model;

import android.graphics.drawable.Drawable;

public class DisplayItem {
    private Drawable icon;
    private String name;
    private String description;
    private String subtitle;
    /**
     * Kept as a plain string; nothing here checks its form.
     */
    private String url;

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getDescription() {
        return description;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getUrl() {
        return url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
