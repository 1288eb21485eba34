/*
 * Wraps the JSON that holds a list of server connections under "wsl" and default credentials under
 * "wsdc". ServerConnection objects are built lazily and cached until invalidated. The constructor
 * converts a flat layout: for non-dossier sessions without "wsdc", every top-level entry moves
 * into a new "wsdc" object and "wsl" becomes an empty array. Adding an entry appends JSON and
 * rebuilds the cache. Removing one rewrites "wsl" from the cached entries, renumbers their indexes
 * and passes the session's current server back to selectServer.
 */
package com.ralrerix.android.config;

import java.util.Iterator;

import com.ralrerix.android.utils.logging.MstrLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerList {

    protected JSONObject json;
    private ServerConnection[] entries;

    private ServerConfig session;

    /**
     * Drops the cache and rebuilds it at once, so newly appended JSON gets connection objects.
     */
    private void reload() {
        invalidate();
        getEntries();
    }

    /**
     * Gives null for an out-of-range server index or a missing list; the project index goes to the
     * server unchecked.
     */
    public Project getEntry(int si, int pi) {
        ServerConnection[] servers = getEntries();
        if (servers == null || si >= servers.length){
            return null;
        }
        ServerConnection server = servers[si];
        return server.getProjectAt(pi);
    }

    public void invalidate() {
        entries = null;
    }

    public Credentials2 getCredentials() {
        try {
            return new Credentials2(json.getJSONObject("wsdc"));
        } catch (Exception e) {
            return new Credentials2();
        }
    }

    public JSONObject getCredentialsJson() {
        try {
            return json.getJSONObject("wsdc");
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Synchronized so concurrent callers share one build; a missing "wsl" is logged and leaves
     * null, and if an element is not an object the loop stops with the remaining slots null, which
     * findEntry skips.
     */
    public synchronized ServerConnection[] getEntries() {
        if (entries == null) {
            try {
                JSONArray array = json.getJSONArray("wsl");
                entries = new ServerConnection[array.length()];
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    entries[i] = new ServerConnection(session, array.getJSONObject(i), i);
                }
            } catch (Exception e) {
                MstrLog.ignoreThrowable(e);
            }
        }
        return entries;
    }

    public ServerConnection findEntry(ServerConnection connection) {
        ServerConnection[] servers = getEntries();
        if (servers != null) {
            for (ServerConnection candidate : servers) {
                if (candidate != null && candidate.isSameServer(connection)) {
                    return candidate;
                }
            }
        }
        return null;
    }


    public ServerList(ServerConfig session, JSONObject json) {
        this.json = json;
        this.session = session;
        // Conversion runs only when "wsdc" is absent, so a list already in this layout is kept as
        // it is.
        if (!this.session.isDossier() && !this.json.has("wsdc")) {
            try {
                JSONObject defaultCreds = new JSONObject();
                Iterator<String> keys = this.json.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    defaultCreds.put(key, this.json.get(key));
                    // Removing through the iterator while copying empties the source object, so
                    // afterwards it holds only "wsdc" and "wsl".
                    keys.remove();
                }
                this.json.put("wsdc", defaultCreds);
                this.json.put("wsl", new JSONArray());
            }catch (JSONException e){
                MstrLog.ignoreThrowable(e);
            }
        }
    }

    public ServerList() {
        json = new JSONObject();
    }

    /**
     * Works on the cached entries, so getEntries must have built them first.
     */
    public boolean removeEntry(ServerConnection entry) {
        int i = entry.getIndex();
        if (i >= entries.length || i < 0) {
            return false;
        }

        try {
            JSONArray arr = new JSONArray();
            json.put("wsl", arr);
            // Example: removing index 1 of three entries keeps entries 0 and 2, which become
            // indexes 0 and 1 both in the array and in the rewritten "wsl".
            ServerConnection[] newEntries = new ServerConnection[entries.length - 1];
            int I = 0;

            for (int j = 0; j < entries.length; j++) {
                if (j == i) {
                    continue;
                }
                arr.put(entries[j].json);
                newEntries[I] = entries[j];
                newEntries[I].setIndex(I);
                I++;
            }

            ServerConnection conn = session.getCurrentServer();
            entries = newEntries;
            session.selectServer(conn);
            return true;
        } catch (JSONException e) {
            return false;

        }
    }

    public void addEmptyEntry() {
        addEntry(null);
    }

    public void addEntry(ServerConnection entry) {
        JSONObject entryJson = null;
        if (entry == null) {
            // A null entry appends the default connection JSON.
            entryJson = ServerConnection.defaultConnectionJson();
        } else {
            entryJson = entry.getJson();
        }

        try {
            json.getJSONArray("wsl").put(entryJson);
            // The rebuild gives the new entry a ServerConnection with the next index; a missing
            // "wsl" is silently ignored.
            reload();
        } catch (JSONException e) {
            // Do nothing
        }
    }

}
