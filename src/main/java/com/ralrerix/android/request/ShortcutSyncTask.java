/*
 * Sends shortcut changes to the server, grouped by project, and on success merges the returned
 * items into the library cache and writes it to disk. The listener receives the server's cached
 * library.
 */
package com.ralrerix.android.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.utils.logging.MstrLog;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ShortcutSyncTask extends BaseRequestTask {

    ArrayList<LibraryCache.ItemChange> shortcuts;

    public ShortcutSyncTask(ArrayList<LibraryCache.ItemChange> shortcuts) {
        this.shortcuts = shortcuts;
    }

    @Override
    protected Call<ResponseBody> createCall(String authToken)
    {
        MstrRestApi restApi = this.buildRetrofit(getProjectInfo()).create(MstrRestApi.class);
        // The value 1 is passed to the endpoint as it stands; the JSON body comes from
        // buildShortcutJson.
        return restApi.searchLibraryShortcuts(this.buildHeaders(authToken), 1, buildRequestBody());
    }

    @Override
    protected boolean checkParameters()
    {
        // Needs a server and at least one change; this keeps the "" fallback in buildShortcutJson
        // from being sent.
        return (super.checkParameters() && (shortcuts != null) && (shortcuts.size() > 0));
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception
    {
        // Sets delivery back on so the listener gets this result.
        deliverResults = true;
        JSONArray shortcuts = new JSONArray(readResponseBody(response));
        // An empty array leaves the cache and the disk copy untouched.
        if(shortcuts.length()>0) {
            ServerConnection server = getServerInfo();
            LibraryCache.getInstance().applyChapters(server, shortcuts);
            LibraryCache.getInstance().writeDossierToDiskCache(server);
        }

        // Uses the serverInfo field directly, not getServerInfo as above.
        return LibraryCache.getInstance().getLibrary(this.serverInfo);
    }

    protected RequestBody buildRequestBody(){
        String content = this.buildShortcutJson();
        // The body is sent as application/json.
        return RequestBody.create(MediaType.parse("application/json"), content);
    }

    /**
     * Builds the JSON object for shortcuts filtering request.
     * The JSON is organized by project:
     * <projects>
     *     <project projectId=... shortcutIds=[...]> ... </project>
     *     ...
     * </projects>
     */
    protected String buildShortcutJson() {
        // Maps each project key to its shortcut ids; iteration order follows the HashMap, not the
        // input order.
        HashMap<String, ArrayList<String>> shortcutsByProject = new HashMap<String, ArrayList<String>>();
        if(this.shortcuts != null && this.shortcuts.size() > 0) {
            for (LibraryCache.ItemChange shortcut: shortcuts) {
                // Only changes that need an action are sent, so a list with none of them gives
                // "[]".
                if(!shortcut.needsAction())
                {
                    continue;
                }
                ArrayList<String> ids;
                // The item's name field is used as the key and written out as projectId.
                String projectName = shortcut.name;
                if (shortcutsByProject.containsKey(projectName)) {
                    ids = shortcutsByProject.get(projectName);
                } else {
                    ids = new ArrayList<String>();
                }
                ids.add(shortcut.id);
                // Example: changes (P1,a), (P1,b) and (P2,c), where c needs no action, give
                // [{"projectId":"P1","shortcutIds":["a","b"]}].
                shortcutsByProject.put(projectName, ids);
            }
            JSONArray request = new JSONArray();
            try {
                for (Map.Entry<String, ArrayList<String>> entry : shortcutsByProject.entrySet()) {
                    JSONObject filteredProject = new JSONObject();
                    filteredProject.put("projectId", entry.getKey());
                    JSONArray ids = new JSONArray();
                    for (String id: entry.getValue()) {
                        ids.put(id);
                    }
                    filteredProject.put("shortcutIds", ids);

                    request.put(filteredProject);
                }
            } catch(JSONException ex) {
                // A JSON error is only logged, and the array built so far is still returned.
                MstrLog.ignoreThrowable(ex);
            }
            return request.toString();
        }

        return "";
    }
}
