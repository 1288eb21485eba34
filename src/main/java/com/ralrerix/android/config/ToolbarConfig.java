/*
 * Wraps toolbar JSON and builds its button list from "btns" and its display format from "fmt",
 * creating each on first access and caching it.
 */
package com.ralrerix.android.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ToolbarConfig {

    private List<ButtonConfig> buttons;

    private DisplayFormat format;

    private JSONObject json;

    ToolbarConfig(JSONObject object) {
        json = object;
    }

    public List<ButtonConfig> getButtons() {
        if (buttons == null) {
            buttons = new ArrayList<ButtonConfig>();
            JSONArray array = json.optJSONArray("btns");
            // A missing "btns" array stops the loop at once, giving an empty list.
            for (int i = 0; array != null && i < array.length(); i++) {
                buttons.add(new ButtonConfig(array.optJSONObject(i)));
            }
        }
        return buttons;
    }
    
    public DisplayFormat getFormat() {
        if (format == null) {
            JSONObject node = json.optJSONObject("fmt");
            // Without a "fmt" child, the format reads the toolbar's own keys; for example,
            // {"btns":[]} yields a format over that same object.
            if (node == null) {
                node = json;
            }
            format = new DisplayFormat(node);
        }
        return format;
    }

}
