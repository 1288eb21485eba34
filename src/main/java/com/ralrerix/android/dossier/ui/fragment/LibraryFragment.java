package com.ralrerix.android.dossier.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.adapters.DossierLibraryAdapter;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.cache.LibraryPageManager;
import com.ralrerix.android.cache.LibrarySortFilter;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.DossierManager;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.DeleteDossierTask;
import com.ralrerix.android.request.RenameDossierTask;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.share.ShareHelper;
import com.ralrerix.android.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The library list of DossierLibraryActivity (tag "RecyclerViewFragment"): a card grid and a list
 * of the current server's library items, filled from LibraryCache and refreshed through
 * LibraryPageManager; it also removes and renames items on the server.
 */
public class LibraryFragment extends DossierGridFragment implements PanelListener, LibraryPageManager.LibraryListener {
    public static final float ASPECT_RATIO_9_BY_16 = 9f / 16f;

    public interface RenameResultCallback {
        void notifyRenameResult(boolean success);
    }

    public interface DeleteResultCallback {
        void notifyDeleteResult(boolean success, String errorMsg);
    }

    private final LibraryPageManager pageManager = new LibraryPageManager();
    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    private DossierLibraryAdapter libraryAdapter;
    private ArrayList<DossierItem> dossierList;
    private boolean needsReload = true;
    private boolean inListMode = !MstrApplication.getInstance().isTablet();
    private ServerConnection lastServer;

    private DossierLibraryActivity getLibraryActivity() {
        return (DossierLibraryActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.dossier_library_recycler_fragment, container, false);
        mainRecyclerView = (RecyclerView) rootView.findViewById(ViewIds.dossier_library_recycler_view);
        sideRecyclerView = (RecyclerView) rootView.findViewById(ViewIds.dossier_library_recycler_view_in_list);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(ViewIds.dossier_library_refresh);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    startCacheLoad();
                }
            });
        }
        pageManager.addListener(this);
        rebuildAdapter();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startCacheLoad();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pageManager.removeListener(this);
        pageManager.cancelLoading();
    }

    public View getRootView() {
        return rootView;
    }

    public DossierLibraryAdapter getLibraryAdapter() {
        return libraryAdapter;
    }

    /** The shown list, filtered and sorted again by the current settings once the library is loaded. */
    public ArrayList<DossierItem> getDossierList() {
        DossierManager library = LibraryCache.getInstance().getCurrentLibrary();
        if (dossierList != null && library != null) {
            setDossierList(LibrarySortFilter.getInstance().filterAndSort(library.getVisibleItems().toArray(new DossierItem[0])));
        }
        return dossierList;
    }

    public void setDossierList(DossierItem[] dossiers) {
        this.dossierList = dossiers == null ? null : new ArrayList<DossierItem>(Arrays.asList(dossiers));
    }

    public boolean getNeedsReload() {
        return needsReload;
    }

    public void setNeedsReload(boolean needsReload) {
        this.needsReload = needsReload;
    }

    public boolean isInListMode() {
        return inListMode;
    }

    public void setInListMode(boolean listMode) {
        this.inListMode = listMode;
        rebuildAdapter();
        getLibraryActivity().setRecyclerVisible(dossierList != null);
    }

    public ServerConnection getLastServer() {
        return lastServer;
    }

    public boolean isLoading() {
        return pageManager.isLoading();
    }

    public boolean isRefreshing() {
        return refreshLayout != null && refreshLayout.isRefreshing();
    }

    public void setRefreshing(boolean refreshing) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(refreshing);
        }
    }

    public boolean isShowingDownloads() {
        return getLibraryActivity().getViewMode() != 0;
    }

    /** Builds the adapter again for the current list mode and screen size. */
    public void rebuildAdapter() {
        if (rootView == null || getActivity() == null) {
            return;
        }
        updateGridLayout();
        ArrayList<DossierItem> shown = getDossierList();
        DossierItem[] items = shown == null ? new DossierItem[0] : shown.toArray(new DossierItem[0]);
        libraryAdapter = new DossierLibraryAdapter(getLibraryActivity(), this, items, itemWidth, itemHeight, gridPadding, inListMode, getLibraryActivity());
        DossierManager library = LibraryCache.getInstance().getCurrentLibrary();
        if (library != null) {
            libraryAdapter.setDossiers(library.getFavorites());
        }
        if (inListMode) {
            sideRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            sideRecyclerView.setAdapter(libraryAdapter);
            libraryAdapter.setListView(sideRecyclerView);
        } else {
            mainRecyclerView.setAdapter(libraryAdapter);
            libraryAdapter.setGridView(mainRecyclerView);
            // A header row (no item) spans the whole width of the grid.
            final DossierLibraryAdapter adapter = libraryAdapter;
            mainLayoutManager.setSpanSizeLookup(new androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return adapter.getDossier(position) == null ? mainLayoutManager.getSpanCount() : 1;
                }
            });
        }
        sideRecyclerView.setVisibility(inListMode ? View.VISIBLE : View.GONE);
        mainRecyclerView.setVisibility(inListMode ? View.GONE : View.VISIBLE);
    }

    public void updateAdapterWidth() {
        updateGridLayout();
        if (libraryAdapter != null) {
            libraryAdapter.notifyDataSetChanged();
        }
    }

    /** Shows the library the cache holds for the current server, then asks the server for changes. */
    public void startCacheLoad() {
        ServerConnection server = MstrApplication.getInstance().getServerInfo();
        if (server == null) {
            return;
        }
        lastServer = server;
        LibraryCache.preload(server);
        DossierManager cached = LibraryCache.getInstance().getLibrary(server);
        if (cached != null) {
            setLibraryCollection(cached);
        }
        if (MstrApplication.getInstance().isNetworkReachable()) {
            pageManager.loadLibrary(server, true);
        } else {
            setRefreshing(false);
            if (cached == null) {
                getLibraryActivity().setOfflineVisible(true);
            }
        }
    }

    public void refreshLibrary(boolean clear) {
        if (clear) {
            clearData();
        }
        startCacheLoad();
    }

    /** Shows the cached library again, without asking the server. */
    public void reloadLibrary() {
        DossierManager library = LibraryCache.getInstance().getCurrentLibrary();
        if (library != null) {
            setLibraryCollection(library);
        } else if (libraryAdapter != null) {
            libraryAdapter.notifyDataSetChanged();
        }
    }

    public void refreshDossiers() {
        reloadLibrary();
    }

    public void setLibraryCollection(DossierManager library) {
        if (library == null || getActivity() == null) {
            return;
        }
        DossierItem[] items = LibrarySortFilter.getInstance().filterAndSort(library.getVisibleItems().toArray(new DossierItem[0]));
        setDossierList(items);
        needsReload = true;
        if (libraryAdapter != null) {
            // a group or category on screen stays on screen, with its items as the library now holds them
            String category = libraryAdapter.getCategoryName();
            String title = libraryAdapter.getSearchText();
            libraryAdapter.setDossierArray(items);
            libraryAdapter.setDossiers(library.getFavorites());
            if (category != null) {
                libraryAdapter.showCategory(category, title);
            }
        }
        DossierLibraryActivity activity = getLibraryActivity();
        if (items.length == 0) {
            activity.updateViewVisibility(ViewIds.dossier_library_none, true);
        } else {
            activity.setRecyclerVisible(true);
        }
    }

    public void cancelLoading() {
        pageManager.cancelLoading();
        setRefreshing(false);
    }

    public void showIndicatingBanner() {
        setRefreshing(true);
    }

    public void clearData() {
        dossierList = null;
        if (libraryAdapter != null) {
            libraryAdapter.clearData();
            libraryAdapter.notifyDataSetChanged();
        }
    }

    public void clearLibraryState() {
        cancelLoading();
        lastServer = null;
    }

    public void stopPullRefresh() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(false);
        }
    }

    public void updateRefreshEnabled() {
        if (refreshLayout != null) {
            refreshLayout.setEnabled(MstrApplication.getInstance().isNetworkReachable());
        }
    }

    public void updateServerState() {
        lastServer = MstrApplication.getInstance().getServerInfo();
        updateRefreshEnabled();
    }

    public void disableToolbarIcons() {
        getLibraryActivity().libraryController.updateActionBarIcons(false);
    }

    public void onNetworkConnectivityChanged(boolean online) {
        updateRefreshEnabled();
        if (libraryAdapter != null) {
            libraryAdapter.notifyDataSetChanged();
        }
    }

    public void scrollToTop() {
        RecyclerView view = inListMode ? sideRecyclerView : mainRecyclerView;
        if (view != null) {
            view.scrollToPosition(0);
        }
    }

    public void prepareForDossierOpen() {
        cancelLoading();
        if (libraryAdapter != null) {
            libraryAdapter.cancelUpdate();
        }
    }

    public void showSelectionActionBar() {
        getLibraryActivity().setServerWarningVisible(true, libraryAdapter.getSelectedCount(), libraryAdapter.getTotalCount());
    }

    /** The docked header shows the group of the first visible row; it hides while nothing is listed. */
    public void updateDockedHeader() {
        View header = rootView == null ? null : rootView.findViewById(ViewIds.docked_group_header);
        if (header != null) {
            header.setVisibility(libraryAdapter != null && libraryAdapter.getItemCount() > 0 && libraryAdapter.isCategoryFiltered() ? View.VISIBLE : View.GONE);
        }
    }

    /** Removes the items from the library on the server, then from the list. */
    public void deleteDossiers(List<DossierItem> dossiers, boolean refresh) {
        for (DossierItem dossier : new ArrayList<DossierItem>(dossiers)) {
            removeDossier(dossier, -1, new DeleteResultCallback() {
                @Override
                public void notifyDeleteResult(boolean success, String errorMsg) {
                    if (!success) {
                        ToastUtils.makeText(getActivity(), StringResourceIds.DELETE_FAILED_TITLE, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        // The selection that chose them ends with their removal.
        if (libraryAdapter != null && libraryAdapter.isSelectionMode() && getLibraryActivity() != null) {
            getLibraryActivity().setServerWarningVisible(false, 0, 0);
            onModeChanged(false);
        }
    }

    public void removeDossier(final DossierItem dossier, int position, final DeleteResultCallback callback) {
        DeleteDossierTask task = new DeleteDossierTask(dossier, dossier.getName(), false);
        task.setServerInfo(MstrApplication.getInstance().getServerInfo());
        task.setListener(new BaseRequestTask.EmptyRequestListener() {
            @Override
            public void onRequestSucceeded(BaseRequestTask t, Object result) {
                DossierManager library = LibraryCache.getInstance().getCurrentLibrary();
                if (library != null) {
                    library.removeItem(dossier.getDisplayId());
                    LibraryCache.getInstance().writeDossierToDiskCache(t.getServerInfo());
                }
                // The row goes; no selection is left to update (a removal ends it, see deleteDossiers).
                if (libraryAdapter != null) {
                    libraryAdapter.removeDossier(dossier, true, false);
                }
                if (callback != null) {
                    callback.notifyDeleteResult(true, null);
                }
            }

            @Override
            public void onRequestFailed(BaseRequestTask t, InfrastructureException ex) {
                if (callback != null) {
                    callback.notifyDeleteResult(false, ex == null ? null : ex.errorMessage);
                }
            }
        });
        task.setRunOnMainThread(true);
        task.executeParallel();
    }

    public void renameDossier(final DossierItem dossier, final String newName, final RenameResultCallback callback) {
        RenameDossierTask task = new RenameDossierTask(dossier, newName, false);
        task.setServerInfo(MstrApplication.getInstance().getServerInfo());
        task.setListener(new BaseRequestTask.EmptyRequestListener() {
            @Override
            public void onRequestSucceeded(BaseRequestTask t, Object result) {
                dossier.setName(newName);
                LibraryCache.getInstance().writeDossierToDiskCache(t.getServerInfo());
                if (libraryAdapter != null) {
                    libraryAdapter.notifyDataSetChanged();
                }
                if (callback != null) {
                    callback.notifyRenameResult(true);
                }
            }

            @Override
            public void onRequestFailed(BaseRequestTask t, InfrastructureException ex) {
                if (callback != null) {
                    callback.notifyRenameResult(false);
                }
            }
        });
        task.setRunOnMainThread(true);
        task.executeParallel();
    }

    // ---- LibraryPageManager.LibraryListener ----

    @Override
    public void onStart(ServerConnection library) {
        setRefreshing(true);
    }

    @Override
    public void onError(ServerConnection library, int type, InfrastructureException ex) {
        setRefreshing(false);
        if (getActivity() != null && type != 15) {
            getLibraryActivity().handleLoginError(ex);
        }
    }

    @Override
    public void onLoaded(ServerConnection library, Object data) {
        setRefreshing(false);
        // the loaded library holds its own groups: the drawer lists those, as after a groups load
        onGroupsLoaded(library, data);
    }

    @Override
    public void onFilterTocLoaded(ServerConnection library, Object data) {
        showCollection(data);
    }

    @Override
    public void onGroupsLoaded(ServerConnection library, Object data) {
        showCollection(data);
        if (getActivity() != null && getLibraryActivity().drawerManager != null) {
            getLibraryActivity().drawerManager.getDrawerInfo();
        }
    }

    private void showCollection(Object data) {
        Object collection = data instanceof Map ? ((Map) data).get("LibraryCollection") : data;
        if (collection instanceof DossierManager) {
            setLibraryCollection((DossierManager) collection);
        }
    }

    // ---- PanelListener: the multi-select action bar (share/LibraryClickListener), as in
    // DownloadedFilesAdapter: trash, share, select all, clear selection and the mode switch. ----

    @Override
    public void onStateChanged(boolean expanded, boolean resizable, int panelWidth) {
        if (libraryAdapter != null) {
            libraryAdapter.deleteDossier(false, -1);
        }
    }

    @Override
    public void onExpand() {
        if (libraryAdapter != null) {
            ShareHelper.shareDossiers(MstrApplication.getInstance().getServerInfo(), getActivity(), libraryAdapter.getSelectedDossiers());
        }
    }

    @Override
    public void onCollapse() {
        if (libraryAdapter != null) {
            libraryAdapter.selectAll();
        }
    }

    @Override
    public void onRefresh() {
        if (libraryAdapter != null) {
            libraryAdapter.clearSelectedItems();
        }
    }

    @Override
    public void onModeChanged(boolean isEditMode) {
        if (libraryAdapter != null) {
            libraryAdapter.setSelectionModeEnabled(isEditMode);
        }
    }
}
