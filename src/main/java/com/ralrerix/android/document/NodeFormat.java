/*
 * Wraps a format JSON object. Height, top, left, width and z-index are parsed to integers once in
 * parseJson. Other properties are read live from the held JSON, and toJson returns that same
 * instance, not a copy.
 */
package com.ralrerix.android.document;

import com.ralrerix.android.filter.model.Geometry;

import org.json.JSONObject;

/**
 * Geometry over a CSS-like format object. getZIndex is z-index, getLeft is left and getTop is top.
 */
class NodeFormat implements Geometry {
    private static final long serialVersionUID = -7937725898906623861L;

    private JSONObject formatJSON;

    private int height;
    private int top;
    private int left;
    private int width;
    private int zIndex;

    @Override
    public int getZIndex() {
        return this.zIndex;
    }

    @Override
    public int getLeft() {
        return this.left;
    }

    @Override
    public Geometry getParent() {
        // Each call builds a new NodeFormat from the nested "ttl" object, and returns null when
        // there is none.
        final JSONObject json = formatJSON.optJSONObject("ttl");
        if (json != null) {
            final NodeFormat f = new NodeFormat();
            f.parseJson(json);
            return f;
        }
        return null;
    }

    void parseJson(JSONObject format) {
        this.formatJSON = format;

        // A missing key yields an empty string, which parsePixels turns into 0.
        height = parsePixels(format.optString("height"));
        top = parsePixels(format.optString("top"));
        left = parsePixels(format.optString("left"));
        width = parsePixels(format.optString("width"));
        zIndex = parsePixels(format.optString("z-index"));
    }

    @Override
    public JSONObject toJson() {
        return formatJSON;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public boolean hasProperty(String name) {
        return formatJSON.has(name);
    }

    @Override
    public String getProperty(String name) {
        // An absent property gives null, not the empty string optString would return.
        if (formatJSON.has(name)) {
            return formatJSON.optString(name);
        }
        return null;
    }

    @Override
    public int getTop() {
        return this.top;
    }

    @Override
    public long getLongProperty(String name) {
        // Absent or non-numeric values give 0.
        return formatJSON.optLong(name);
    }

    @Override
    public boolean isSet(String name) {
        // Absent values give false.
        return formatJSON.optBoolean(name);
    }

    public static int parsePixels(String value) {
        int result = 0;
        if (value != null && value.length() != 0) {
            // For example, "12px" and "12" both give 12. Text that is not a whole number, such as
            // "12.5px", makes Integer.valueOf throw NumberFormatException, which escapes
            // parseJson.
            if (value.endsWith("px")) {
                value = value.substring(0, value.length() - 2);
            }
            result = Integer.valueOf(value);
        }

        return result;
    }
}
