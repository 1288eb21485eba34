/*
 * Lists the downloaded pdf and mstr files of the current library as a grid or as a list, and shows
 * an empty state when there are none. Loading runs on a background thread through TaskExecutor: it
 * collects cached file records, or records built from matching library items, sorts them newest
 * first and hands them to the adapter on the UI thread. One DownloadedFilesAdapter backs both
 * recycler views, and setEditMode shows the side list in edit mode and the main grid otherwise.
 * onCreateView must run first, because the views, the adapter and the item size are set up there.
 */
package com.ralrerix.android.dossier.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.cache.FileManager;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.adapters.DossierLibraryAdapter;
import com.ralrerix.android.adapters.DownloadedFilesAdapter;
import com.ralrerix.android.dossier.collaboration.cache.CollaborationCacheHelper;
import com.ralrerix.android.dossier.model.CacheRecord;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.DossierManager;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.view.DefaultImageKitStyle1;
import com.ralrerix.android.ui.ScreenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dedicated fragment for managing downloaded files.
 */
public class DownloadedFilesFragment extends DossierGridFragment {
    private View rootView;
    private FrameLayout emptyView;
    private DefaultImageKitStyle1 emptyImageView;
    private DownloadedFilesAdapter downloadAdapter;
    /**
     * Last filter passed to setFilter; reloadIfNeeded applies it again.
     */
    private int currentFilter = 0;

    /**
     * File suffixes scanned, in this order; the same list is passed to the adapter.
     */
    private List<String> fileTypes = Arrays.asList(new String[]{"pdf", "mstr"});

    private void loadDownloadedFiles() {
        //Load data on a background thread
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Called on the background thread, before collection starts.
                downloadAdapter.onFilesUpdated(fileTypes);

                // Collected off the main thread; only the adapter update is posted back.
                final List<CacheRecord> files = collectDownloadedFiles();
                UiThread.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //Set file data on the main thread for adapter updating
                        downloadAdapter.setFiles(files);
                        // A null or empty result shows the empty state, unless the fragment has
                        // left its activity meanwhile.
                        if (getContext() != null) {
                            showEmptyState(files == null || files.size() == 0);
                        }
                    }
                });
            }
        });
    }

    /**
     * Use file manager to get downloaded file results
     */
    private List<CacheRecord> collectDownloadedFiles() {
        List<CacheRecord> allFiles = new ArrayList<>();
        DossierManager currentLibrary = LibraryCache.getInstance().getCurrentLibrary();
        ArrayList<DossierItem> libraryItems = currentLibrary == null ? null : currentLibrary.getItems();

        for (String type : fileTypes) {
            HashMap<String, File> mstrPaths = FileManager.listFilesBySuffix(type);

            //Pair-up the library item and the cached file (project id and target id form the key)
            HashMap<String, DossierItem> itemsFileMap = buildFileMap(libraryItems);
            String serverKeyMstr = MstrApplication.getInstance().getServerInfo().computeKey();

            for (Map.Entry<String, File> csvItem : mstrPaths.entrySet()) {
                File file = csvItem.getValue();
                // A cached model for this server key comes first. Without one, a record is built
                // only when a library item matches, so files that have neither are left out.
                CacheRecord info = CollaborationCacheHelper.getCachedModel(serverKeyMstr, file.getPath());
                //Uses shared file info as primary source, fallback to creating new info if null
                if (info == null) {
                    DossierItem item = itemsFileMap.get(csvItem.getKey());
                    //Has matching library item.
                    if (item != null) {
                        info = FileManager.getInstance().createFileInfo(item, file, type);
                        allFiles.add(info);
                    }
                } else {
                    allFiles.add(info);
                }
            }
        }
        //Newest first by timestamp
        Collections.sort(allFiles, new Comparator<CacheRecord>() {
            @Override
            public int compare(CacheRecord o1, CacheRecord o2) {
                // The arguments are swapped to sort in descending order, so created times 10 and
                // 20 come out as 20, then 10.
                return Double.compare(o2.createdTime, o1.createdTime);
            }
        });
        return allFiles;
    }

    public void refreshData() {
        // Recomputes the grid sizing only; the file list is not reloaded.
        updateGridLayout();
    }

    public void updateDownloadView() {
        // initialized also serves as the edit-mode flag set in setEditMode, so the column count
        // reaches the adapter only in edit mode.
        if (initialized) {
            int columns = ScreenUtils.getGridColumns((Context) getActivity());
            downloadAdapter.setSortMode(columns); //update dynamically
        }
    }

    public void setFilter(int value) {
        currentFilter = value;
        applyFilter(value);
    }

    public void applyFilter(int value) {
        // The value is not used here; each call reloads the full list.
        loadDownloadedFiles();
    }

    public void setEditMode(boolean isEditMode) {
        // The recycler views are used below without checks, so onCreateView must have run before
        // this is called.
        this.initialized = isEditMode;
        if (downloadAdapter != null) {
            downloadAdapter.setSelectAllEnabled(isEditMode);
            if (isEditMode) {
                updateDownloadView();
            }
        }
        // Both views share one adapter, so switching shows the same data in the other layout.
        sideRecyclerView.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        mainRecyclerView.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
    }

    public void showEmptyState(boolean show) {
        if (show) {
            emptyView.setVisibility(View.VISIBLE);
            // getResources needs the fragment to be attached, which is why loadDownloadedFiles
            // checks getContext before calling this.
            emptyImageView.setTextForTitle(getResources().getString(R.string.DOSSIER_NO_DOWNLOADS_FILES));
            emptyImageView.setTextForDescription(getResources().getString(R.string.DOSSIER_NO_DOWNLOAD_FILES_SUBINFO));
            emptyImageView.setImageDrawableForImageView(ResourcesCompat.getDrawable(getResources(), R.drawable.dossier_no_downloads, null));
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    public DownloadedFilesAdapter getAdapter() {
        return downloadAdapter;
    }

    public void reloadIfNeeded() {
        // A hidden fragment skips the reload.
        if (!isHidden()) {
            setFilter(currentFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Before app initialization no view is returned, and the adapter and views stay null.
        if (!MstrApplication.isAppInitialized()) {
            return null;
        }

        rootView = inflater.inflate(R.layout.downloaded_file_manage_layout, container, false);

        mainRecyclerView = (RecyclerView) rootView.findViewById(R.id.downloaded_file_recycler_view);
        sideRecyclerView = (RecyclerView) rootView.findViewById(R.id.downloaded_file_recycler_list_view);

        //Configure empty view
        emptyView = (FrameLayout) rootView.findViewById(R.id.dossier_files_none);
        emptyImageView = (DefaultImageKitStyle1) emptyView.findViewById(R.id.dossier_type_none);

        // Runs before the adapter is created so that itemWidth and itemHeight are set when passed
        // to it.
        updateGridLayout();

        downloadAdapter = new DownloadedFilesAdapter(getActivity(), fileTypes, itemWidth, itemHeight);
        mainRecyclerView.setAdapter(downloadAdapter);
        sideRecyclerView.setAdapter(downloadAdapter);

        // On phones, start in edit mode
        if (!MstrApplication.getInstance().isTablet()) {
            // Phones start with the side list shown and the grid hidden.
            setEditMode(true);
        }
        // Only the side list gets dividers.
        sideRecyclerView.addItemDecoration(new DossierLibraryAdapter.DividerDecoration(getActivity()));

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        FragmentActivity activity = getActivity();
        // Acts only when the fragment becomes visible and is not being removed.
        if (activity != null && !isRemoving() && !isHidden) {
            // An existing callback is kept; the activity is registered only when no callback is
            // set and it is a DossierLibraryActivity.
            if (DossierDownloadManager.getInstance().getCallback() == null && activity instanceof DossierLibraryActivity) {
                DossierDownloadManager.getInstance().setCallback((DossierLibraryActivity) activity);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Build a mapping of user's library items.
     *
     * @return library items keyed by project id and target id
     */
    private HashMap<String, DossierItem> buildFileMap(List<DossierItem> listItems) {
        // Items with the same project and target id overwrite each other, so the last one wins; a
        // null list gives an empty map.
        HashMap<String, DossierItem> ret = new HashMap<>(24);
        if (listItems != null) {
            for (DossierItem item : listItems) {
                //Use id to pair-up the information
                ret.put(item.getProjectID() + "_" + item.getTargetID(), item);
            }
        }
        return ret;
    }
}
