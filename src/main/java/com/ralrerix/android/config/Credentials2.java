/*
 * Wraps a JSON object of login credentials and reads and writes its "lo", "ps", "am" and "oidcas"
 * entries. Getters fall back to an empty string or zero when an entry is missing, and setters
 * swallow any JSON error. The clear methods reset the stored values and report whether anything
 * changed.
 */
package com.ralrerix.android.config;

import org.json.JSONObject;

public class Credentials2 extends SettingsNode {

    public int getAuthMode() {
        try {
            return json.getInt("am");
        } catch (Exception e) {
            return 0;
        }
    }

    public String getOidcAccess() {
            return json.optString("oidcas", "");
    }

    public String getPassword() {
        return json.optString("ps", "");
    }

    public String getLogin() {
        return json.optString("lo", "");
    }

    public void setLogin(String pwd) {
        try {
            json.put("lo", pwd);
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Returns true only if the login or the password was non-empty beforehand; an already empty
     * pair is left untouched and gives false.
     */
    public boolean clearLoginData() {
        boolean isUpdated = false;
        if(!getLogin().isEmpty()) {
            setLogin("");
            isUpdated = true;
        }
        if(!getPassword().isEmpty()) {
            setPassword("");
            isUpdated = true;
        }

        return isUpdated;
    }

    public void setOidcAccess(String access) {
        try {
            json.put("oidcas", access);
        } catch (Exception e) {
            // Do nothing
        }
    }

    public void setPassword(String pwd) {
        try {
            json.put("ps", pwd);
        } catch (Exception e) {
            // Do nothing
        }
    }

    public Credentials2(JSONObject json) {
        this.json = json;
    }

    /**
     * Without a source object, starts from a template with an empty login and password, auth mode
     * 0 and "ow" set to true.
     */
    public Credentials2() {
        try {
            json = new JSONObject("{lo:'',ps:'',am:0,ow:true}");
        } catch (Exception e) {
            // Do nothing
        }
    }

    public boolean clearOidcAccess() {
        boolean isUpdated = false;
        if(!getOidcAccess().isEmpty()) {
            setOidcAccess("");
            isUpdated = true;
        }

        return isUpdated;
    }
}
