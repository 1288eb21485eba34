package com.ralrerix.android.config;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DisplayModeSettings contains information about supported/active modes.
 */
public class DisplayModeSettings extends SettingsNode {
    /**
     * The modes set may hold values outside this set, but getModeList and isValidMode accept only
     * these.
     */
    private static final ImmutableSet<Integer> validModes = ImmutableSet.of(1, 32, 16);

    private boolean dirty = false;

    private HashSet<Integer> modes = new HashSet<Integer>();

    /**
     * Loading is not a change, so any dirty flag set by update or its setMode calls is cleared
     * here.
     */
    public DisplayModeSettings(JSONObject object) {
        update(object);
        dirty = false;
    }

    private void setPref(boolean deviceMode, int mode) {
        String prefKey = "cm";
        if (deviceMode) {
            prefKey = "dm";
        }
        try {
            // Writes only when the value differs, so setting the same mode leaves dirty unchanged.
            // A missing key compares as 0.
            if (json != null && json.optInt(prefKey, 0) != mode) {
                json.put(prefKey, mode);
                dirty = true;
            }
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    /**
     * Returns the live set, so changes made through it are seen by saveModes.
     */
    public HashSet<Integer> getModes() {
        return modes;
    }

    public List<Integer> getModeList() {
        return FluentIterable.from(modes).filter(new Predicate<Integer>() {
            @Override
            public boolean apply(Integer mode) {
                return validModes.contains(mode);
            }
        }).toList();
    }

    /**
     * Get the display mode. This is the mode that is used to display app.
     * 
     * @return display-mode
     */
    public int getMode() {
        // The current mode falls back to the device mode and then to 1.
        return json != null ? json.optInt("cm", json.optInt("dm", 1)) : 1;
    }

    /**
     * Get the preferred (device) mode.
     * 
     * @return preferred-mode
     */
    public int getDeviceMode() {
        return json != null ? json.optInt("dm", 1) : 1;
    }

    /**
     * Returns true if the current mode is the special mode 8.
     */
    public boolean isSpecialMode() {
        return getMode() == 8;
    }

    /**
     * Returns true if there are no possible modes.
     * 
     * @return hasNoModes
     */
    public boolean hasNoModes() {
        return modes == null || modes.isEmpty();
    }
    
    /**
     * Returns true if usher saml is configured and mode 1048576 is available.
     * 
     * @return usher saml enabled
     */
    public boolean isUsherSaml() {
        if (json == null) {
            return false;
        }
        
        JSONObject saml = json.optJSONObject("saml");
        boolean isUsher = saml != null && saml.optBoolean("isUsher", false);
        return isUsher && modes.contains(1048576);
    }

    /**
     * Write the dirty configuration back to the JSON settings object.
     * 
     * @return whether the JSON settings has been saved or not
     */
    public boolean saveModes() {
        // True if a pref changed since the last save or if the modes array was rewritten. In
        // either case dirty is cleared.
        boolean modified = dirty;

        // write the modes storage only if it exists as part of the configuration.
        if (json != null && json.length() > 0) {
            try {
                JSONArray modesArray = json.optJSONArray("modes");
                Set<Integer> savedModes = new HashSet<Integer>(3);
                if (modesArray != null && modesArray.length() > 0) {
                    for (int i = 0; i < modesArray.length(); i++) {
                        savedModes.add(modesArray.getInt(i));
                    }
                }

                // Compared as sets, so order and duplicates alone cause no rewrite. A stored
                // legacy mode that update dropped makes the sets differ, and the array is
                // rewritten without it.
                if (!savedModes.equals(modes)) {
                    modesArray = new JSONArray();
                    for (Integer dm : modes) {
                        modesArray.put(dm);
                    }

                    json.put("modes", modesArray);
                    modified = true;
                }
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
            }
        }

        // reset the configuration's dirty state
        dirty = false;

        return modified;
    }

    /**
     * Check if a mode is a valid and supported mode.
     */
    public static boolean isValidMode(int mode) {
        return validModes.contains(mode);
    }

    /**
     * Set the preferred (device) mode.
     */
    public void setDeviceMode(int mode) {
        setPref(true, mode);
    }

    /**
     * Set the current app mode.
     */
    public void setMode(int mode) {
        setPref(false, mode);
    }

    public void update(JSONObject object) {
        // Set from the object comparison first. The pref writes below can only turn it on.
        dirty = !JsonUtils.equalObjects(json, object);
        // Read before json is replaced, so the previous current mode survives a reload when the
        // new modes still include it.
        int cm = getMode();
        json = object;
        if (json == null) {
            return;
        }

        JSONArray modesArray = json.optJSONArray("modes");
        if (modesArray != null) {
            // With no modes known before, cm 0 makes the mode be picked again from the new object
            // unless 0 is itself listed.
            if (modes.isEmpty()) {
                cm = 0;
            }

            modes.clear();
            if (modesArray.length() > 0) {
                for (int i = 0; i < modesArray.length(); i++) {
                    // Non-integer entries read as 0 and are kept.
                    int mode = modesArray.optInt(i, 0);
                    // don't add legacy modes
                    if (!isLegacyMode(mode)) {
                        modes.add(mode);
                    }
                }
            }
        }

        // make sure there is always at least one mode
        if (modes.isEmpty()) {
            modes.add(1);
            // The default mode 1 also becomes the current mode.
            cm = 1;
        }

        // Fallback order is the previous mode, then the new object's stored mode, then any member
        // of modes in HashSet order.
        if (!modes.contains(cm)) {
            cm = getMode();
            if (isLegacyMode(cm) || !modes.contains(cm)) {
                cm = modes.iterator().next();
            }
        }

        // Writes only if the stored mode differs, so dirty stays as computed above when it already
        // matches.
        setMode(cm);

        // The device mode must be a non-legacy member of modes. Otherwise it is set to the current
        // mode.
        int dm = getDeviceMode();
        if (isLegacyMode(dm) || !modes.contains(dm)) {
            setDeviceMode(cm);
        }
    }

    private static boolean isLegacyMode(int mode) {
        return mode == 256;
    }
}
