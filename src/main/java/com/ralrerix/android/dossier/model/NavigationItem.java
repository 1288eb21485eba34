/*
 * One node of a navigation tree for dossier content, holding display strings, a type code, an
 * order among siblings, a parent link and the selected and favorite flags. The constructor stores
 * type, key, category, title, label, subtitle, summary, owner name, owner id and dossier key, and
 * takes the favorite flag from its last argument; path, icon, order, parent and selection are set
 * later through setters. Two items are equal when their key, type, label, title, summary, dossier
 * key, subtitle and favorite flag match and both have or both lack a parent, and hashCode mixes
 * the same values.
 */
package com.ralrerix.android.dossier.model;

import java.util.Arrays;
import java.util.List;

/**
 * Navigation data structure for all components of dossier item.
 *
 */
public class NavigationItem {
    /**
     * TYPE_LIST is a fixed-size view backed by this array, so an element written into TYPES shows
     * up in TYPE_LIST.
     */
    public static Integer[] TYPES = {5, 6, 7};
    public static List<Integer> TYPE_LIST = Arrays.asList(NavigationItem.TYPES);

    private String key;
    private String groupName;
    private String title;
    private String label;
    private String category;
    private String subtitle;
    private String summary;
    private String path;
    private String iconUrl;
    private String parentPath;
    private String ownerName;        // dossier name
    private String dossierKey;
    private int order;  // for defining order under the same parent
    private NavigationItem parent;
    /**
     * Written by both setSelected and setCertified, so the last call wins.
     */
    private boolean selected = false;
    private int type;  // 2 for a chapter
    private String ownerId;
    private boolean favorite;

    /**
     * The favorite field takes the value of clickable.
     */
    public NavigationItem(int type, String key, String category, String title,
                          String label, String hostUrl, String serverName,
                          int serverPort, int pageIndex,
                          String subtitle, String summary,
                          String ownerName, String name,
                          String ownerId, String dossierKey, boolean clickable) {
        this.type = type;
        this.key = key;
        this.category = category;
        this.title = title;
        this.label = label;
        this.subtitle = subtitle;
        this.summary = summary;
        this.ownerName = ownerName;
        this.ownerId = ownerId;
        this.dossierKey = dossierKey;
        this.favorite = clickable;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Returns ownerName. The parentPath field is read through getViewDate.
     */
    public String getOwnerName() {
        return ownerName;
    }

    public String getKey() {
        return key;
    }

    public String getOwnerId() {
        return ownerId;
    }

    /**
     * Requires the exact NavigationItem class, so a subclass instance is never equal to a plain
     * item.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) { return false; }
        if (NavigationItem.class != obj.getClass()) { return false; }
        final NavigationItem other = (NavigationItem) obj;

        // Each text field matches when both are null or both are non-null and equal. The
        // non-short-circuit & still calls equals when this side is null, which returns false
        // rather than throwing. Parents count only by being present on both sides or absent on
        // both, matching the 1 or 0 that hashCode adds.
        if (
                ((other.key == null && this.key == null)
                        || other.key != null && this.key != null & other.key.equals(this.key))
                && (other.type == this.type)
                && ((other.label == null && this.label == null)
                        || other.label != null && this.label != null & other.label.equals(this.label))
                && (other.title == null && this.title == null
                        || other.title != null && this.title != null & other.title.equals(this.title))
                && (other.summary == null && this.summary == null
                        || other.summary != null && this.summary != null & other.summary.equals(this.summary))
                && (other.dossierKey == null && this.dossierKey == null
                        || other.dossierKey != null && this.dossierKey != null & other.dossierKey.equals(this.dossierKey))
                && (other.parent == null && this.parent == null
                        || other.parent != null && this.parent != null & (other.dossierKey == null || other.dossierKey.equals(this.dossierKey)))
                && (other.subtitle == null && this.subtitle == null
                        || other.subtitle != null && this.subtitle != null & other.subtitle.equals(this.subtitle))
                && (other.favorite == this.favorite)
            )
            return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 31 and adds the next field's hash, with 0 for null. For example,
        // with a null key and type 2, the result is 2 after the second step; int overflow simply
        // wraps around.
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + type;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (summary != null ? summary.hashCode() : 0);
        result = 31 * result + (dossierKey != null ? dossierKey.hashCode() : 0);
        result = 31 * result + (parent != null ? 1 : 0);
        result = 31 * result + (subtitle != null ? subtitle.hashCode() : 0);
        result = 31 * result + (favorite ? 1 : 0);
        return result;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public NavigationItem getParent() {
        return parent;
    }

    public String getLabel() {
        return label;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getViewDate() {
        return parentPath;
    }

    public int getOrder() {
        return order;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Chapter passes the dossier's update, view and shared-by times here. The third argument
     * overwrites the same iconUrl field that setImageUrl sets.
     */
    public void setLocation(String thePath, String parentPath, String iconUrl) {
        path = thePath;
        this.parentPath = parentPath;
        this.iconUrl = iconUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.iconUrl = imageUrl;
    }

    /** The certified flag is kept as the item's selected state, which the search model reads. */
    public void setCertified(boolean certified) {
        this.selected = certified;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getDossierKey() {
        return dossierKey;
    }

    public void setParent(NavigationItem parent) {
        this.parent = parent;
    }

    /**
     * Shares the selected field with setCertified.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
