/*
 * Fetches the library list, either filtered with "FILTER_TOC" or full with "DEFAULT", and merges
 * it into LibraryCache. parseResponse builds a new DossierManager that carries over the current
 * group map, loads the JSON array into it, and rebuilds its group mappings. It then stores the
 * manager with updateLibrary and keeps the returned changes in folders. Call setFilterToc before
 * the task runs, since createCall and parseResponse both read the flag.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.dossier.model.DossierManager;
import com.ralrerix.android.config.ServerConnection;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Response;

public class FetchTocTask extends BaseRequestTask {
    private boolean filterToc = false;

    private ArrayList<LibraryCache.ItemChange> folders;

    @Override
    protected Call<ResponseBody> createCall(String baseUrl) {
        return buildRetrofit(getProjectInfo()).create(MstrRestApi.class).getLibrary(buildHeaders(baseUrl),filterToc ? new String[]{"FILTER_TOC"}:new String[]{"DEFAULT"});
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        deliverResults = true;
        ServerConnection sInfo = getServerInfo();

        DossierManager currentFolder = LibraryCache.getInstance().getCurrentLibrary();
        DossierManager folder = new DossierManager();
        if (currentFolder != null) {
            // Without a current library the new manager keeps whatever group map it starts with.
            folder.setGroupMap(currentFolder.getGroupMap());
        }
        folder.loadItems(new JSONArray(readResponseBody(response)), sInfo);
        folder.rebuildGroupMappings();

        folders = LibraryCache.getInstance().updateLibrary(sInfo, folder, isFilterToc());

        // The disk cache is written when there are changes, when the fetch was unfiltered, or when
        // the server has no cached session. A filtered fetch with no changes on a cached session
        // skips the write.
        if ((folders != null && folders.size() > 0) || !isFilterToc()
                || !MstrApplication.getInstance().isSessionCached(sInfo)) {
            LibraryCache.getInstance().writeDossierToDiskCache(sInfo);
        }

        return LibraryCache.getInstance().getLibrary(sInfo);
    }


    public void setFilterToc(boolean filterToc) {
        this.filterToc = filterToc;
    }

    public ArrayList<LibraryCache.ItemChange> getFolders() {
        return folders;
    }

    public boolean isFilterToc() {
        return filterToc;
    }
}
