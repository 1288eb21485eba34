/*
 * Shows a dialog fragment where the user searches the element values of a selector and picks one
 * or several of them. Typed text is debounced through a handler. In auto-search mode it is then
 * sent as a paged query, and 25-item blocks are fetched only when the list asks for a row that is
 * not loaded yet; otherwise a preloaded array of elements fills the list. The selected names, ids
 * and objects, the hasResults flag and the list show mode read from the search view together drive
 * both adapters, the click handler and the final submission. A single choice or a submitted query
 * builds a separator-joined string of ids for the search model, and dismissing saves history and
 * cancels any pending search.
 */
package com.ralrerix.android.ui.view.selector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.IntegerRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.StyleResources;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.adapter.StringListAdapter;
import com.ralrerix.android.ui.controller.Commander.OverlayHost;
import com.ralrerix.android.ui.controller.PagedItems;
import com.ralrerix.android.ui.controller.PagedItems.QueryProvider;
import com.ralrerix.android.ui.controller.PagedItems.ResultCallback;
import com.ralrerix.android.ui.controller.PagedItems.SearchQuery;
import com.ralrerix.android.ui.view.selector.CustSearchView.ListShowMode;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setSearchModel has to be called before the view is created, because onCreateView reads
 * multiSelect and nearly every listener calls isAutoSearch, which dereferences the model.
 */
public class SearchViewFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Milliseconds between the last keystroke and the search request; each new keystroke restarts
     * this wait through scheduleSearch.
     */
    private static final int DELAY = 1000;

    // Preloaded results used when the search is not automatic
    Element2[] items = null;
    /**
     * Created in onCreateView or performSearch with block size 25 and 20 when nothing was
     * injected; getObjectAt reads its blocks by index.
     */
    private PagedItems searchLoader;
    /**
     * Built in setupListeners; performSearch returns without searching while it is still null.
     */
    private QueryProvider paramsProvider;
    /**
     * Shared by every search and block request, so a single instance receives the results of all
     * of them.
     */
    private ResultCallback responseCallback;

    /**
     * Serves both the results list and the selected-items list, so each method first checks the
     * show mode to decide which source it reads.
     */
    protected class SearchItemAdapter extends StringListAdapter {
        public SearchItemAdapter(int layoutId, String[] items) {
            super(SearchViewFragment.this.getActivity(), layoutId, items);
        }

        @Override
        public int getCount() {
            // With auto-search results present, the count is the loader's total size, so the list
            // can show rows whose block is not loaded yet; those rows return an empty name and
            // trigger a load in getItem.
            if (isAutoSearch() && searchView.getListShowMode() == CustSearchView.ListShowMode.AUTO_SEARCH) {
                if (hasResults) {
                    return searchLoader.getTotalSize();
                }
            }

            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean isInTablet = MstrApplication.getInstance().isTablet();
            // A fresh row is inflated only when there is nothing to recycle; the type check
            // further down handles recycled views of the wrong kind.
            if (convertView == null) {
                LayoutInflater li = SearchViewFragment.this.getActivity().getLayoutInflater();
                convertView = li.inflate(LayoutRes.search_box_popup_list_item, parent, false);
            }

            // In auto-search mode without results, the only row is a message such as the no-result
            // text set by the handler, so it is drawn as a plain centered TextView and not as a
            // selectable item.
            if (searchView.getListShowMode() == CustSearchView.ListShowMode.AUTO_SEARCH && !hasResults) {
                TextView r = new TextView(getContext());
                r.setGravity(Gravity.CENTER);
                r.setText(getItem(position));
                r.setClickable(false);
                r.setFocusable(true);

                return r;
            }

            // A recycled view may be the plain TextView from the message branch, so anything that
            // is not a LinearLayout is replaced by a newly inflated item layout.
            LinearLayout ll = convertView instanceof LinearLayout ? (LinearLayout) convertView :
                    (LinearLayout) SearchViewFragment.this.getActivity().getLayoutInflater().inflate(LayoutRes.search_box_popup_list_item, parent, false);
            String name = getItem(position);
            boolean isItemSelected = isItemSelected(position);

            // On tablets the row height and both left spacers are taken from tablet dimension
            // resources, overriding the inflated layout values.
            if (isInTablet) {
                ViewGroup.LayoutParams params = ll.getLayoutParams();
                params.height = (int) getResources().getDimension(DimenRes.search_box_selector_dialog_item_height);
                ll.setLayoutParams(params);

                View view = ll.findViewById(ViewIds.item_left_space);
                ViewGroup.LayoutParams lParams = view.getLayoutParams();
                lParams.width = (int) getResources().getDimension(DimenRes.search_box_selector_leftpadding_of_autosearch_in_tablet);
                view.setLayoutParams(lParams);

                view = ll.findViewById(ViewIds.search_box_item_left_space_before_checkbox_or_history_icron);
                lParams = view.getLayoutParams();
                lParams.width = (int) getResources().getDimension(DimenRes.search_box_selctor_leftpaading_of_lefticon_in_tablet);
                view.setLayoutParams(lParams);
            }
            // The checked state is computed by name, so every row whose name is in selectedNames
            // is drawn as checked.
            bindItemView(ll, name, isItemSelected);
            return ll;
        }

        @Override
        public String getItem(int item) {
            if (isAutoSearch()) {
                // Rows of an unloaded block come back as "" from getItemNameAt; requesting that
                // block fills the row later, when onBlockLoaded refreshes the adapter.
                if (hasResults && searchView.getListShowMode() == CustSearchView.ListShowMode.AUTO_SEARCH) {
                    String name = getItemNameAt(item);

                    if (name == null || name.equals("")) {
                        requestPageIfAutoSearch(item);
                    }
                    return name;
                }
            }
            // Outside auto-search results, the row text comes from the string array last passed to
            // setItems.
            return super.getItem(item);
        }
    }

    /**
     * Uses the preloaded array only when not in auto-search mode and the index is in range; in
     * every other case it asks the loader with block size 25, which yields null for a block that
     * has not arrived.
     */
    protected Element2 getItemAt(int index) {
        if (!isAutoSearch() && items != null && index >= 0 && index < items.length) {
            return items[index];
        }
        return getObjectAt(index,
                25);

    }

    private String getItemKeyAt(int index) {
        Element2 elem = getItemAt(index);
        // Null means the element is not available yet or the index is outside the data.
        return elem == null ? null : elem.getElementId();
    }

    private String getItemNameAt(int index) {
        Element2 elem = getItemAt(index);
        // Returns "" rather than null, so callers can treat an unloaded row as empty text.
        return elem == null ? "" : elem.getName();
    }

    /**
     * Block requests are made only while the list is actually showing auto-search results; history
     * and selected-items rows never trigger loading.
     */
    private void requestPageIfAutoSearch(int index) {
        if (isAutoSearch() && searchView.getListShowMode() == CustSearchView.ListShowMode.AUTO_SEARCH) {
            requestPage(index);
        }
    }

    // Loads the block (25 items each) that holds the given position
    private void requestPage(int index) {
        // Integer division maps a position to its block, for example index 57 gives block 2, which
        // covers positions 50 to 74.
        int blockIndex = index / 25;
        searchLoader.requestBlock(MstrApplication.getInstance(), blockIndex, false, responseCallback);
    }

    /**
     * Looks in three places in order: the name-to-id map built for the selected-items list, then
     * the loaded element's id in auto-search mode, then a linear scan of the preloaded array by
     * name. It returns null when none of these matches.
     */
    public String getItemIdAt(int index) {
        if (nameToIdMap != null && !nameToIdMap.isEmpty() && isAutoSearch()) {
            // The map is keyed by display name, so a name present in it wins over the loaded
            // element at that position.
            String name = getItemNameAt(index);

            if (nameToIdMap.containsKey(name)) {
                return nameToIdMap.get(name);
            }
        }

        if (isAutoSearch()) {
            return getItemKeyAt(index);
        }

        // Outside auto-search mode the id is found through the row's name; the scan stops at the
        // first null entry, and with duplicate names it returns the id of the first match.
        String name = resultsAdapter.getItem(index);
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] == null) {
                    break;
                }

                if (items[i].getName().equals(name)) {
                    return items[i].getElementId();
                }
            }
        }

        return null;
    }

    /**
     * Initial content for both adapters when they are created in onCreateView.
     */
    String[] emptyItems;

    /**
     * Rebuilt by showItems in selected-items mode by pairing selectedNames with selectedIds by
     * index, and cleared in persistHistory when the dialog closes.
     */
    HashMap<String, String> nameToIdMap;

    /**
     * Adapter for the search results or history list; the handler and applySearchMode replace its
     * strings.
     */
    SearchItemAdapter resultsAdapter;
    ListView resultsListView;

    /**
     * Set in onAttach to the activity when it is an OverlayHost, otherwise null.
     */
    OverlayHost searchHost;

    // Selected items from resultsAdapter.
    ArrayList<String> selectedNames;
    /**
     * Kept parallel to selectedNames, one id per name in the same order, because showItems pairs
     * them by index. The click handler adds to it without a null check, so setSelectedIds must
     * have run before the first click.
     */
    ArrayList<String> selectedIds;
    /**
     * Elements matching the current selection; applySelection hands this list to the report model
     * as its rows.
     */
    private List<Element2> selectedObjects;
    /**
     * Snapshot of selectedObjects taken on entering selected-items mode, so that an element
     * deselected there can still be found and added back.
     */
    private final List<Element2> selectedObjectsCopy = new ArrayList<>();

    SearchItemAdapter selectedAdapter;
    ListView selectedListView;

    /**
     * Copied from the selector definition in setSearchModel and read when the view is built and on
     * each click.
     */
    boolean multiSelect = false;

    public PagedItems getSearchController() {
        return searchLoader;
    }

    public List<Element2> getSelectedObjects() {
        return selectedObjects;
    }

    public ArrayList<String> getSelectedIds() {
        return selectedIds;
    }

    public void setSearchController(PagedItems searchLoader) {
        this.searchLoader = searchLoader;
    }

    public ArrayList<String> getSelectedNames() {
        return selectedNames;
    }

    public OverlayHost getSearchHost() {
        return searchHost;
    }

    public ArrayList<Element2> getResultObjects() {
        // Only available when a model is set and the fragment is not in auto-search mode; the
        // caller gets the model's element list cast to ArrayList.
        return searchModel != null && !isAutoSearch() ? (ArrayList<Element2>) searchModel.reportModel.getElements() : null;
    }

    public LinkedList<String> getHistoryQueries() {
        return historyQueries;
    }

    public String[] getSearchOptions() {
        return searchModel != null && !isAutoSearch() ? searchModel.getOptions() : null;
    }

    public String getHintText() {
        return searchModel != null ? searchModel.getSearchHintText() : "";
    }

    /**
     * Latest text from the query listener; searchTask sends whatever this holds when it finally
     * runs.
     */
    private String currentQuery = "";

    private LinearLayout resultContainer;

    TextView noResultView;

    /**
     * Runs on the looper of the thread that builds the fragment and carries both the delayed
     * searchTask and the result messages. A message with what 0 keeps the loaded rows; any other
     * value replaces the list with the single no-result string. Both paths refresh the adapter and
     * call showResults.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // This local flag is separate from the field, and only the value passed to showResults
            // depends on it.
            boolean hasResults = true;
            switch (msg.what) {
                case 0:
                    break;
                default:
                    String noResult = getContext().getString(
                            StringResourceIds.NO_RESULT);
                    // The message row is drawn by the adapter's plain TextView branch, because
                    // callers set the hasResults field to false before sending any non-zero
                    // message.
                    resultsAdapter.setItems(new String[]{noResult});

                    hasResults = false;
                    break;
            }

            resultsAdapter.notifyDataSetChanged();
            showResults(hasResults);
        }
    };

    /**
     * Created in setupListeners, posted by scheduleSearch and removed by cancelPendingSearch.
     */
    private Runnable searchTask;

    /**
     * Called from onCreateView after searchView is found, because the last step attaches the query
     * listener to it.
     */
    void setupListeners() {
        searchTask = new Runnable() {

            @Override
            public void run() {
                // Send a new search request.
                searchActive = true;
                Activity a = getActivity();
                performSearch(a, currentQuery, responseCallback);
            }
        };

        // Builds the identity part of each query from the report model; performSearch then adds
        // the data set, control key, pattern and search forms.
        paramsProvider = new QueryProvider() {
            @Override
            public SearchQuery getQuery() {
                SearchQuery query = new SearchQuery();
                final String attributeId = searchModel.reportModel.getAttributeID();
                boolean allZeros = true;
                for (int i = 0; i < attributeId.length(); ++i) {
                    char c = attributeId.charAt(i);
                    if (c != '0') {
                        allZeros = false;
                        break;
                    }
                }
                // An attribute id made only of '0' characters is sent as the literal text
                // "(null)", and any other id is sent unchanged.
                query.attributeID = allZeros ? "(null)"
                        : attributeId;

                final Project selectedProject = searchModel.reportModel.getDocumentSettings()
                        .getProject();
                // Each project-derived field is null when the report settings have no project, and
                // the base URL is also null when the project has no server.
                query.projectID = (selectedProject != null) ? selectedProject
                        .getProjectId() : null;
                query.serverBaseUrl = selectedProject != null
                        && selectedProject.getServer() != null ? selectedProject
                        .getServer().getProjectBaseUrl(true) : null;
                query.IServerName = selectedProject != null ? selectedProject
                        .getSessionName() : null;

                return query;
            }
        };

        // Both methods return early while searchActive is false, so a response that arrives after
        // cancelPendingSearch cannot overwrite the list. User-interface updates go through
        // uiHandler messages.
        responseCallback = new ResultCallback() {

            @Override
            public void onError(String msg) {
                if (!searchActive) {
                    return;
                }

                // The adapter reads this field to choose the message row for the no-result string
                // that the handler is about to set.
                hasResults = false;
                Message m = new Message();
                m.what = 1;
                uiHandler.sendMessage(m);
            }

            @Override
            public void onBlockLoaded(PagedItems loader) {
                if (!searchActive) {
                    return;
                }
                hasResults = true;

                // Refreshes at once so rows of the newly arrived block fill in before the item
                // count is checked.
                resultsAdapter.notifyDataSetChanged();

                String rspJson = loader.getResponseJson();
                JSONObject json;
                boolean handled = false;
                try {
                    // The decision uses only the size of the "items" array in the raw response; a
                    // missing array counts as zero items.
                    json = JsonUtils.parseJson(rspJson);
                    JSONArray itemsArray = json.optJSONArray("items");
                    int count = 0;
                    if (itemsArray != null) {
                        count = itemsArray.length();
                    }

                    Message m = new Message();
                    // A non-empty page sends what 0 and keeps the loaded rows, while an empty one
                    // sends what 1 and switches to the no-result message.
                    if (count > 0) {
                        m.what = 0;
                    } else {
                        m.what = 1;
                        hasResults = false;
                    }
                    uiHandler.sendMessage(m);
                    handled = true;

                } catch (JSONException e) {
                    // A parse failure is logged and ignored here; handled stays false, so the
                    // finally block reports no results.
                    MstrLog.ignoreThrowable(e);
                } finally {
                    // Report no results when the response could not be read
                    if (!handled) {
                        Message m = new Message();
                        m.what = 1;
                        hasResults = false;
                        uiHandler.sendMessage(m);
                    }
                }
            }
        };

        // Typed text drives the debounced search only in auto-search mode; submitting always takes
        // the current selection.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                if (isAutoSearch()) {
                    searchView.setFocusableInTouchMode(true);
                    // Stored before scheduling, because searchTask sends currentQuery and not the
                    // argument.
                    currentQuery = newText;
                    scheduleSearch(newText);
                    // An empty query posts no search, since scheduleSearch skips it, so the result
                    // container is shown directly.
                    if (newText.equals("")) {
                        showResults(true);
                    }
                }
                // Returning false leaves the default SearchView handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // The pending search is cancelled first, so no later response replaces the list
                // while the selection is submitted; submitSelection does not read the index.
                cancelPendingSearch();
                int index = -1;
                submitSelection(index);
                return false;
            }

        });
    }

    public void stopSearch() {
        cancelPendingSearch();
    }

    public void cancelRequest() {
        if (searchLoader != null) {
            // Drops the loader's cached blocks; the loader itself and its query stay as they are.
            searchLoader.clearCache();
        }
    }

    public void resetPopupState() {
        // Dismissing goes through onDismiss, which saves history and stops searching.
        dismiss();
    }

    public boolean isAutoSearch() {
        // Every mode check in this class goes through the model, so it must be set before any
        // listener fires.
        return searchModel.isAutoSearch();
    }

    LinkedList<String> historyQueries;

    boolean historyEnabled = false;

    /**
     * Hides the result container and shows the spinner; showResults hides the spinner again.
     */
    public void showLoading() {
        resultContainer.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);
    }

    public boolean hasSelectionChanged() {
        // Compares names only and ignores order; selectedNames must be non-null here, because its
        // size is read directly.
        String[] selectedElementNames = new String[selectedNames.size()];
        return isSelectionChanged(selectedNames.toArray(selectedElementNames),
                searchModel.getLastSelections());
    }

    HistoryListener historyListener;

    public void setHistoryListener(HistoryListener historyListener) {
        this.historyListener = historyListener;
    }

    SelectionListener selectionListener;

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * With a listener present, pushes the selected objects to the report model as rows and reports
     * names and ids as arrays. The manipulation flag is set whether or not a listener exists.
     */
    public void applySelection() {
        if (selectionListener != null) {
            String[] selectNames = selectedNames.toArray(new String[0]);
            String[] selectIds = selectedIds.toArray(new String[0]);

            searchModel.reportModel.setRows(selectedObjects);

            selectionListener.onSelectionChanged(selectNames, selectIds);
        }

        getSearchModel().setManipulationFromDialogFlag(true);
    }

    private void notifyHistoryCleared() {
        if (historyListener != null) {
            historyListener.onHistoryCleared();
        }
    }

    /**
     * Runs on dismiss: hands the search view's history to the listener, forgets the name-to-id
     * pairs and hides the keyboard.
     */
    private void persistHistory() {
        if (historyListener != null) {
            String[] history = searchView.getHistorySearchQuery().toArray(new String[0]);
            historyListener.onHistorySaved(history);
        }
        if (nameToIdMap != null) {
            nameToIdMap.clear();
        }

        hideKeyboard();
    }

    /**
     * Removes any debounced search not yet sent and clears searchActive, so block callbacks are
     * dropped until the next searchTask run sets it again.
     */
    private void cancelPendingSearch() {
        uiHandler.removeCallbacks(searchTask);
        searchActive = false;
    }

    /**
     * In single-select mode the first name is shown, which needs at least one name. In
     * multi-select mode one selection shows its name, several show the formatted count (for
     * example 3 gives the SELECTED_NUMBER text with 3), and none gives "".
     */
    private String getSelectedText() {
        ArrayList<String> selectNames = selectedNames;
        String str;

        if (!searchModel.selectorDef.isMulti()) {
            str = selectNames.get(0);
        } else if (selectedCount == 1) {
            str = selectNames.get(0);
        } else if (selectedCount > 1) {
            str = String.format(getContext().getString(StringResourceIds.SELECTED_NUMBER),
                    selectedCount);
        } else {
            str = "";
        }
        return str;
    }

    private void showSelectedText() {
        searchView.setQueryText(getSelectedText(), false);

        searchView.requestFocus();
    }

    /**
     * Hides the soft keyboard through the window token of the query text view, so the search view
     * must still be attached.
     */
    private void hideKeyboard() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                searchView.getQueryTextView().getWindowToken(), 0);
    }

    /**
     * Receives the cleared event from onResume and the saved queries from persistHistory.
     */
    public interface HistoryListener {
        void onHistoryCleared();

        void onHistorySaved(String[] history);
    }

    /**
     * Receives the chosen names and ids from applySelection as two arrays in the same order.
     */
    public interface SelectionListener {
        void onSelectionChanged(String[] isNames, String[] selectIds);
    }

    /**
     * Checked by both result callbacks; set by searchTask and cleared by cancelPendingSearch.
     */
    boolean searchActive = true;

    ProgressBar loadingView;

    View paddingView;

    private CustSearchView searchView;

    /**
     * Source of the selector definition, report model, hint text and last selections; nearly every
     * method reads it.
     */
    private SearchSelectorView searchModel;

    public SearchSelectorView getSearchModel() {
        return searchModel;
    }

    public void setSearchModel(SearchSelectorView searchSelectorView) {
        this.searchModel = searchSelectorView;
        // multiSelect is fixed at this point, so a later change in the selector definition is not
        // seen until the model is set again.
        multiSelect = searchModel.selectorDef.isMulti();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host stays null when the attaching activity does not implement OverlayHost.
        if (activity != null && activity instanceof OverlayHost) {
            // Getting the host of current activity.
            searchHost = (OverlayHost) activity;
        } else {
            searchHost = null;
        }
    }

    /**
     * Set by onPause and cleared in onResume and onDestroyView; onResume uses it to switch to the
     * selected list only on a fresh show, not when coming back from a pause.
     */
    boolean wasPaused = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        boolean isInTablet = MstrApplication.getInstance().isTablet();

        SearchFragmentContentLinearLayout rootView = (SearchFragmentContentLinearLayout) inflater
                .inflate(LayoutRes.search_box_selector_fragment, container, false);

        // Lets the custom root layout call back into this fragment.
        rootView.setContainerFragment(this);

        searchView = (CustSearchView) rootView
                .findViewById(ViewIds.searchBoxFragmentSearchContent);
        searchView.setPadding(0, 0, 0, 0);

        if (isInTablet) {
            searchView.setBackground(null);
        }
        // Focuses the inner input box right away so typing starts there.
        searchView.findViewById(ViewIds.search_content_box).requestFocus();

        // Tells the search view whether several values may be chosen, using the flag set by
        // setSearchModel.
        searchView.setIsMultiple(multiSelect);

        resultContainer = (LinearLayout) rootView
                .findViewById(ViewIds.searh_fragment_list_layout);

        paddingView = rootView
                .findViewById(ViewIds.search_box_padding_above_input_text);

        // Must come after searchView is assigned, because setupListeners attaches the query
        // listener to it.
        setupListeners();

        selectedListView = (ListView) rootView.findViewById(ViewIds.used_for_selected_items);
        // Both adapters start from the same initial array and share one click listener; the show
        // mode decides which one a click reads from.
        selectedAdapter = new SearchItemAdapter(LayoutRes.search_box_popup_list_item, emptyItems);
        selectedListView.setAdapter(selectedAdapter);
        selectedListView.setOnItemClickListener(itemClickListener);
        selectedListView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        loadingView = (ProgressBar) rootView
                .findViewById(ViewIds.searchBoxFragmentLoaderView);
        // Tints the spinner with the primary theme color.
        loadingView.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(ColorRes.color_primary_theme), PorterDuff.Mode.SRC_ATOP);
        noResultView = (TextView) rootView
                .findViewById(ViewIds.searchBoxFragmentNoResultView);
        resultsListView = (ListView) rootView.findViewById(ViewIds.searchBoxFragmentListView);

        resultsListView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        resultsAdapter = new SearchItemAdapter(LayoutRes.search_box_popup_list_item, emptyItems);

        resultsListView.setAdapter(resultsAdapter);
        resultsListView.setOnItemClickListener(itemClickListener);

        // On phones the spacer above the input is removed, and the spinner, the no-result text and
        // both lists are pushed down by the same gap below the input.
        if (!isInTablet) {
            paddingView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) loadingView.getLayoutParams();
            params.topMargin = (int) getResources().getDimension(DimenRes.search_box_selector_search_fragment_distance_between_input_and_suggestionList_in_phone);
            loadingView.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) noResultView.getLayoutParams();
            params.topMargin = (int) getResources().getDimension(DimenRes.search_box_selector_search_fragment_distance_between_input_and_suggestionList_in_phone);
            noResultView.setLayoutParams(params);

            int addPadding = (int) getResources().getDimension(DimenRes.search_box_selector_search_fragment_distance_between_input_and_suggestionList_in_phone);
            resultsListView.setPadding(resultsListView.getPaddingLeft(), addPadding, resultsListView.getPaddingRight(),
                    resultsListView.getPaddingBottom());

            selectedListView.setPadding(selectedListView.getPaddingLeft(), addPadding, selectedListView.getPaddingRight(),
                    selectedListView.getPaddingBottom());
        }
        Dialog dialog = getDialog();

        if (dialog != null) {
            // The title feature is requested here because requestFeature must run before the
            // dialog's content view is set, which DialogFragment does after this method returns.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Uses the same 25-item blocks as performSearch when no loader was injected.
        if (getSearchController() == null) {
            setSearchController(new PagedItems(
                    25,
                    20));
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        wasPaused = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Tablets only: the window size is the screen size minus the orientation-specific paddings,
     * for example a 1600-pixel-wide screen with 100-pixel left and right paddings gives a width of
     * 1400.
     */
    private void updateDialogSize() {
        if (!MstrApplication.getInstance().isTablet()) {
            return;
        }
        Dialog dialog = getDialog();

        if (dialog == null) {
            return;
        }

        Configuration config = getResources().getConfiguration();
        // Orientations other than landscape or portrait leave the window size unchanged.
        if (config.orientation != Configuration.ORIENTATION_LANDSCAPE &&
                config.orientation != Configuration.ORIENTATION_PORTRAIT) {
            return;
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int totalWidth = 0, totalHeight = 0;


        switch (config.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                totalWidth = (int) (getResources().getDimension(DimenRes.search_box_selector_dialog_padding_left_land)
                        + getResources().getDimension(DimenRes.search_box_selector_dialog_padding_right_land));
                totalHeight = (int) (getResources().getDimension(DimenRes.search_box_selector_dialog_padding_top_land)
                        + getResources().getDimension(DimenRes.search_box_selector_dialog_padding_bottom_land));

                break;
            case Configuration.ORIENTATION_PORTRAIT:
                totalWidth = (int) (getResources().getDimension(DimenRes.search_box_selector_dialog_padding_left_port)
                        + getResources().getDimension(DimenRes.search_box_selector_dialog_padding_right_port));
                totalHeight = (int) (getResources().getDimension(DimenRes.search_box_selector_dialog_padding_top_port)
                        + getResources().getDimension(DimenRes.search_box_selector_dialog_padding_bottom_port));

                break;

        }

        int areaWidth = screenWidth - totalWidth;
        int areaHeight = screenHeight - totalHeight;

        dialog.getWindow().setLayout(
                areaWidth, areaHeight);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening the dialog fires the history-cleared callback on every resume.
        notifyHistoryCleared();

        searchView.getQueryTextView().requestFocus();

        boolean isDeviceInTablet = MstrApplication.getInstance()
                .isTablet();

        // On a fresh show in selected-items mode the selected list replaces the results list;
        // after a pause the existing visibility is kept.
        if (searchView.getListShowMode() == CustSearchView.ListShowMode.SELECTED_ITEMS && !wasPaused) {
            resultsListView.setVisibility(View.GONE);
            selectedListView.setVisibility(View.VISIBLE);
        }

        // Outside selected-items mode, the focus request and keyboard are posted with a 100 ms
        // delay on the query view, not done immediately.
        if (searchView.getListShowMode() != CustSearchView.ListShowMode.SELECTED_ITEMS) {
            final InputMethodManager inputManager = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            searchView.getQueryTextView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchView.getQueryTextView().requestFocus();
                    inputManager.showSoftInput(searchView.getQueryTextView(), 0);
                }
            }, 100);
        }

        String inputText = searchView.getQueryTextView().getText().toString();

        // The model's hint is set only when the box is empty and the selected-items mode is not
        // showing its own count hint.
        if ((inputText == null || inputText.equals(""))
                && (searchView.getListShowMode() != CustSearchView.ListShowMode.SELECTED_ITEMS)) {
            searchView.setHint(getHintText());
        }
        // The tablet size is recomputed on each resume as well as on configuration changes.
        updateDialogSize();
        if (isDeviceInTablet) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            }
        }

        wasPaused = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // On phones the dialog becomes a transparent full-screen window with the bottom sheet
        // animation; this reads getDialog without a null check.
        if (!MstrApplication.getInstance().isTablet()) {
            Window window = getDialog().getWindow();

            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            //style the window animate
            window.setWindowAnimations(StyleResources.BottomSheetAnimation);

            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

            //setting the type of window that is open to be full screen
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Marks the pause so the next onResume does not switch lists again.
        wasPaused = true;
    }

    public void addHistoryQuery(String query) {
        // Acts on the stored history list.
        addQueryToHistory(query, historyQueries);
    }

    /**
     * Keeps at most 15 queries, oldest first. A repeated query moves to the end. A new one is
     * appended while there are fewer than 15; otherwise the head is dropped first, so 15 entries
     * stay 15.
     */
    public void addQueryToHistory(String query, LinkedList<String> queries) {
        if (queries == null) {
            queries = new LinkedList<>();
        }

        if (queries.contains(query)) {
            queries.remove(query);
            queries.add(query);

        } else if (queries.size() < 15) {
            queries.add(query);

        } else {
            // remove the head query, then add the new query to the end
            queries.remove(0);
            queries.add(query);

        }
    }

    /**
     * True only when both ids are non-null and each has at least one character other than '0'; for
     * example "000" and "A1" give false, while "0A" and "01" give true.
     */
    protected boolean hasNonZeroIds(String lhs, String rhs) {
        if (lhs == null || rhs == null) {
            return false;
        }

        boolean nonRef = false;

        // search for a non-zero char in each id
        for (int i = 0; i < lhs.length(); i++) {
            if (lhs.charAt(i) != '0') {
                nonRef = true;
                break;
            }
        }

        if (!nonRef) {
            return false;
        }

        nonRef = false;
        for (int i = 0; i < rhs.length(); i++) {
            if (rhs.charAt(i) != '0') {
                nonRef = true;
                break;
            }
        }

        return nonRef;
    }

    /**
     * Slides the view in from one view-width to its right while it is disabled, and hides the
     * results list at once; setFillAfter keeps the final position until the animation is cleared
     * on end.
     */
    public void showView(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            TranslateAnimation animation = new TranslateAnimation(
                    view.getWidth(), 0, 0, 0);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    view.setEnabled(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setEnabled(true);
                    view.clearAnimation();
                }
            });

            view.setVisibility(View.VISIBLE);
            resultsListView.setVisibility(View.GONE);

            animation.setDuration(getResources().getInteger(IntegerRes.search_box_fragment_animation_time));
            animation.setFillAfter(true);
            view.startAnimation(animation);
        }
    }

    /**
     * Slides the view out to the right and sets it to GONE right after starting, showing the
     * results list instead. The input stays disabled until the animation ends, and then the
     * keyboard is shown.
     */
    public void hideView(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            TranslateAnimation animation = new TranslateAnimation(0,
                    view.getWidth(), 0, 0);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    searchView.getQueryTextView().setEnabled(false);
                    view.setEnabled(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setEnabled(true);
                    view.clearAnimation();
                    searchView.getQueryTextView().setEnabled(true);

                    InputMethodManager inputManager = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(searchView.getQueryTextView(), 0);
                }
            });

            animation.setDuration(getResources().getInteger(IntegerRes.search_box_fragment_animation_time));
            animation.setFillAfter(true);
            view.startAnimation(animation);

            view.setVisibility(View.GONE);
            resultsListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the ids fail hasNonZeroIds, no request is made and the no-result message is posted.
     * Otherwise the spinner is shown, a query is built from the provider and the model, and the
     * loader starts; results reach responseCallback.
     */
    private void performSearch(Activity activity, String searchPattern, ResultCallback callback) {
        String attributeId = searchModel.reportModel.getAttributeID();
        String dataSetId = searchModel.reportModel.getDataSetId();
        if (!hasNonZeroIds(attributeId, dataSetId)) {
            hasResults = false;
            Message m = new Message();
            m.what = 1;
            uiHandler.sendMessage(m);
        } else {
            showLoading();
            if (getSearchController() == null) {
                setSearchController(new PagedItems(25, 20));
            }
            QueryProvider provider = paramsProvider;
            if (provider == null) {
                return;
            }
            SearchQuery query = provider.getQuery();
            query.dataSetID = dataSetId;
            query.controlKey = searchModel.selectorDef.getControlKey();
            query.searchPattern = searchPattern;
            query.searchFormID = searchModel.reportModel.getSearchForms();
            query.requestFromSearchBoxSelector = true;
            // The query is set on the loader before startSearch, so block requests made while
            // scrolling reuse it.
            getSearchController().setQuery(query);
            getSearchController().startSearch((MstrApplication) activity.getApplication(), callback);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the tablet window size for the new orientation.
        updateDialogSize();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        // History is saved and the keyboard hidden before searching stops; then the model is told
        // the dialog was dismissed.
        persistHistory();
        stopSearch();
        getSearchModel().setDialogDismissLastTimeFlag(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog != null) {
            // Touching outside the dialog does not dismiss it, so closing always goes through
            // selection or explicit dismissal.
            dialog.setCanceledOnTouchOutside(false);
        }

        return dialog;
    }

    /**
     * The spinner is hidden in every case, and the result container is shown so either the rows or
     * the no-result message become visible.
     */
    public void showResults(boolean hasResults) {
        boolean isAutoSearch = isAutoSearch();
        if ((hasResults)
                && ((isAutoSearch && (searchLoader.getTotalSize() > 0 || !getSearchModel().getManipulationFromDialogFlag()))
                || (!isAutoSearch))) {
            resultContainer.setVisibility(View.VISIBLE);
        } else {
            resultContainer.setVisibility(View.VISIBLE);
        }
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Does nothing when the names match the model's last selections regardless of order. An empty
     * id list sends "u;", the 0x1f character and "(All)". Otherwise ids are joined by 0x1e, and in
     * auto-search mode each id is followed by 0x1f and its name, for example ids a and b with
     * names X and Y give a, 0x1f, X, 0x1e, b, 0x1f, Y.
     */
    private void submitSelection(int index) {
        if (hasSelectionChanged()) {
            StringBuffer strBuff = new StringBuffer();
            ArrayList<String> elementIds = selectedIds;
            ArrayList<String> elementNames = selectedNames;

            if (elementIds == null || elementIds.size() <= 0) {
                strBuff.append("u;");
                strBuff.append((char) 0x1f);
                strBuff.append("(All)");
            } else {
                for (int i = 0; i < elementIds.size(); i++) {
                    String elementId = elementIds.get(i);
                    strBuff.append(elementId);

                    if (isAutoSearch()) {
                        strBuff.append((char) 0x1f);
                        strBuff.append(elementNames.get(i));
                    }
                    if (i < elementIds.size() - 1) {
                        strBuff.append("\u001e");
                    }
                }

            }
            // The finished string goes to the model together with its selector definition.
            searchModel.dispatchPopupAnchor(searchModel.selectorDef, strBuff.toString(),
                    searchModel);
        }
    }

    /**
     * Written by the result callbacks, performSearch and applySearchMode, and read by the adapter
     * to choose between loader rows and the message row.
     */
    boolean hasResults = true;

    /**
     * What a click does depends on the show mode. History rows refill the query, auto-search rows
     * toggle or replace the selection, and selected-items rows toggle membership using the
     * snapshot. A single-select choice then submits and dismisses through onItemChosen.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view,
                                int position, long id) {
            if (view != null) {
                // Sends the click event for accessibility services explicitly.
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
            }

            boolean choiceMade = true;
            String selected = null;
            // A history row only refills the query text, puts the cursor at its end and moves the
            // query to the end of the history; no selection happens.
            if (searchView.getListShowMode() == CustSearchView.ListShowMode.HISTORY_QUERYS) {
                choiceMade = false;
                String query = historyQueries.get(position);
                searchView.getQueryTextView().setText(query);
                if (query != null) {
                    searchView.getQueryTextView().setSelection(searchView.getQueryTextView().length());
                }
                addHistoryQuery(query);
            } else {
                if (selectedNames == null) {
                    selectedNames = new ArrayList<String>();
                }

                if (selectedObjects == null) {
                    selectedObjects = new ArrayList<>();
                }

                if (searchView.getListShowMode() != CustSearchView.ListShowMode.SELECTED_ITEMS) {
                    selected = resultsAdapter.getItem(position);
                } else {
                    selected = selectedAdapter.getItem(position);
                }

                // Rows of an unloaded block have empty names, so clicking them does nothing.
                if (selected == null || selected.equals("")) {
                    return;
                }

                if (searchView.getListShowMode() == CustSearchView.ListShowMode.AUTO_SEARCH) {

                    if (multiSelect) {
                        // Multi-select toggles by name; List.remove of an object drops the first
                        // equal entry from each of the three lists.
                        if (!isItemSelected(position)) {
                            selectedNames.add(resultsAdapter.getItem(position));
                            selectedIds.add(getItemIdAt(position));

                            selectedObjects.add(getItemAt(position));
                        } else {
                            selectedNames.remove(resultsAdapter.getItem(position));

                            selectedIds.remove(getItemIdAt(position));
                            selectedObjects.remove(getItemAt(position));
                        }
                        updateSelectedCount();
                        searchView.updateForMode(CustSearchView.ListShowMode.AUTO_SEARCH);
                    } else {    // single selection
                        // Single selection replaces all three lists with the clicked row and
                        // applies it at once; onItemChosen then submits and dismisses.
                        selectedNames.clear();
                        selectedIds.clear();
                        selectedObjects.clear();

                        selectedNames.add(resultsAdapter.getItem(position));
                        selectedIds.add(getItemIdAt(position));

                        selectedObjects.add(getItemAt(position));
                        applySelection();
                    }

                    // With refresh false this only re-notifies the adapter, so the checked marks
                    // update.
                    applySearchMode(CustSearchView.ListShowMode.AUTO_SEARCH, false);
                } else if (searchView.getListShowMode() == CustSearchView.ListShowMode.SELECTED_ITEMS) {
                    boolean isCurrentSelected = isItemSelected(position);
                    String selectedItem = selectedAdapter.getItem(position);
                    // The id comes from the map built when the selected list was shown, and the
                    // element from the snapshot, so a row removed here can be added back with the
                    // same object.
                    String itemId = nameToIdMap.get(selectedItem);
                    Element2 object = null;

                    if (itemId != null) {
                        object = findObjectByKey(selectedObjectsCopy, itemId);
                    }

                    if (isCurrentSelected) {
                        selectedNames.remove(selectedItem);

                        selectedIds.remove(itemId);
                        selectedObjects.remove(object);
                    } else {
                        selectedNames.add(selectedItem);

                        selectedIds.add(itemId);
                        selectedObjects.add(object);
                    }

                    updateSelectedCount();
                    searchView.updateForMode(CustSearchView.ListShowMode.SELECTED_ITEMS);

                    String hint = String.format(getContext().getString(StringResourceIds.SELECTED_NUMBER),
                            selectedCount);
                    searchView.setHint(hint);

                    applySearchMode(CustSearchView.ListShowMode.SELECTED_ITEMS, false);

                    // In single-select mode a choice counts only when exactly one name remains
                    // selected after the toggle.
                    if (!multiSelect) {
                        choiceMade = true;

                        if (selectedCount == 1) {
                            applySelection();
                        } else {
                            choiceMade = false;
                        }
                    }
                }
            }

            if (choiceMade) {
                onItemChosen(position);
            }
        }
    };

    /**
     * Membership is checked by name against selectedNames, so rows with equal names are all shown
     * as selected.
     */
    public boolean isItemSelected(int position) {
        String item = null;
        if (searchView.getListShowMode() != CustSearchView.ListShowMode.SELECTED_ITEMS) {
            item = resultsAdapter.getItem(position);
        } else {
            item = selectedAdapter.getItem(position);
        }

        if (item != null && !item.equals("")) {
            if (selectedNames != null && selectedNames.size() > 0) {
                if (selectedNames.contains(item)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only single-select mode shows the chosen name, submits and closes; multi-select keeps the
     * dialog open.
     */
    private void onItemChosen(int position) {
        if (!searchModel.selectorDef.isMulti()) {
            showSelectedText();

            submitSelection(position);
            resetPopupState();
        }
    }

    /**
     * The names are replaced by the given array, while the objects are reloaded from the report
     * model's current elements rather than derived from the names.
     */
    public void setSelectedNames(String[] selected) {
        if (selectedNames == null) {
            selectedNames = new ArrayList<>();
        }

        selectedNames.clear();
        if (selected != null && selected.length > 0) {
            for (int i = 0; i < selected.length; i++) {
                selectedNames.add(selected[i]);
            }
        }

        if (selectedObjects == null) {
            selectedObjects = new ArrayList<>();
        }

        selectedObjects.clear();
        selectedObjects.addAll(searchModel.reportModel
                .getCurrentElements());

        updateSelectedCount();
    }

    /**
     * Refreshed by updateSelectedCount from selectedNames and read for the multi-select text and
     * hint.
     */
    int selectedCount = 0;

    public void updateSelectedCount() {
        if (selectedNames != null) {
            selectedCount = selectedNames.size();
        } else {
            selectedCount = 0;
        }
    }

    /**
     * Replaces the ids in place, keeping the same list instance that other code may hold.
     */
    public void setSelectedIds(String[] keys) {
        if (selectedIds == null) {
            selectedIds = new ArrayList<>();
        }

        selectedIds.clear();
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                selectedIds.add(keys[i]);
            }
        }
    }

    /**
     * Each call cancels the pending task and posts a new one after DELAY, so typing "a" then "ab"
     * within a second sends only "ab". An empty query posts nothing.
     */
    public void scheduleSearch(String query) {
        cancelPendingSearch();

        if (!query.equals("")) {
            uiHandler.postDelayed(searchTask, DELAY);
        }
    }

    /**
     * Copies the list into the preloaded array; an empty or null list sets it to null, which
     * applySearchMode turns into the no-result message.
     */
    public void setResultObjects(ArrayList<Element2> pageItems) {
        if (pageItems != null && pageItems.size() > 0) {
            items = new Element2[pageItems.size()];

            for (int i = 0; i < pageItems.size(); i++) {
                items[i] = pageItems.get(i);
            }
        } else {
            items = null;
        }
    }

    /**
     * Splits the index into block and offset, for example index 57 with block size 25 gives block
     * 2 and offset 7. Returns null when the block is missing or the offset lies past a short final
     * block.
     */
    protected Element2 getObjectAt(int index, int blockSize) {
        if (blockSize <= 0) {
            return null;
        }

        int blockIndex = index / blockSize;

        List<Element2> data = searchLoader.getBlock(blockIndex);
        Element2 item = null;

        if (data != null) {
            int itemIndex = index % blockSize;
            if (itemIndex < data.size()) {
                item = data.get(itemIndex);
            }
        }
        return item;
    }

    /**
     * Order does not matter: equal lengths are compared as sorted copies, so B,A against A,B is
     * unchanged, and duplicates count. Two nulls are unchanged and exactly one null counts as
     * changed.
     */
    protected boolean isSelectionChanged(String[] currentSelectionName, String[] lastSelectionName) {
        if (currentSelectionName != null && lastSelectionName != null) {
            int lastSelLength = lastSelectionName.length;
            int curSelLength = currentSelectionName.length;
            if (curSelLength != lastSelLength) {
                return true;
            } else {
                if (curSelLength == 0) {
                    return false;
                }

                ArrayList<String> lastSelectionNameArrayList = new ArrayList<>();

                for (int i = 0; i < lastSelLength; i++) {
                    lastSelectionNameArrayList.add(lastSelectionName[i]);
                }

                ArrayList<String> currentSelectionNameArrayList = new ArrayList<>();

                for (int i = 0; i < curSelLength; i++) {
                    currentSelectionNameArrayList.add(currentSelectionName[i]);
                }

                Collections.sort(currentSelectionNameArrayList);
                Collections.sort(lastSelectionNameArrayList);

                return !currentSelectionNameArrayList.equals(lastSelectionNameArrayList);
            }
        } else {
            if (currentSelectionName == null && lastSelectionName == null) {
                return false;
            }

            return true;
        }
    }

    /**
     * With refresh set, the adapter for the current mode is given new strings, and selected-items
     * mode first rebuilds nameToIdMap by pairing names and ids by index. The selected list is then
     * slid in or out according to the mode the view switched from.
     */
    public void showItems(String[] selected, boolean refresh) {
        if (refresh) {
            if (searchView.getListShowMode() == CustSearchView.ListShowMode.SELECTED_ITEMS) {
                if (nameToIdMap == null) {
                    nameToIdMap = new HashMap<>();
                }

                nameToIdMap.clear();

                if (selectedNames != null) {
                    for (int i = 0; i < selectedNames.size(); i++) {
                        // Relies on selectedIds having at least as many entries as selectedNames,
                        // in the same order.
                        nameToIdMap.put(selectedNames.get(i), selectedIds.get(i));
                    }
                }

                selectedAdapter.setItems(selected);
                selectedAdapter.notifyDataSetChanged();
            } else {
                resultsAdapter.setItems(selected);
                resultsAdapter.notifyDataSetChanged();
            }
        }

        if (searchView.getListShowMode() != CustSearchView.ListShowMode.SELECTED_ITEMS) {
            if (searchView.getSwitchMode() == CustSearchView.SwitchMode.FROM_SELECTED_MODE) {
                hideView(selectedListView);
            }

            if (!refresh) {
                resultsAdapter.notifyDataSetChanged();
            }
        } else {
            CustSearchView.SwitchMode mode = searchView.getSwitchMode();
            if ((mode == CustSearchView.SwitchMode.FROM_AUTO_SEACH_MODE) || (mode == CustSearchView.SwitchMode.FROM_HISTORY_MODE)) {
                showView(selectedListView);
            }

            if (!refresh) {
                selectedAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Replaces the history contents while keeping the same list instance.
     */
    public void setHistoryQueries(String[] historySearch) {
        if (historyQueries == null) {
            historyQueries = new LinkedList<>();
        }

        historyQueries.clear();

        if (historySearch != null) {
            if (historySearch.length > 0) {
                for (int i = 0; i < historySearch.length; i++) {
                    historyQueries.add(historySearch[i]);
                }
            }
        }
    }

    /**
     * With refresh set, builds the strings for the mode: preloaded names, or the no-result
     * message, for non-auto-search results; the selection plus a fresh snapshot for selected
     * items; history only when enabled. In true auto-search the array stays empty, because the
     * adapter reads the loader.
     */
    public void applySearchMode(CustSearchView.ListShowMode mode, boolean refresh) {
        String[] selected = new String[0];

        if (refresh) {
            if (mode == CustSearchView.ListShowMode.AUTO_SEARCH && !isAutoSearch()) {
                if (items != null && items.length >= 1) {
                    hasResults = true;

                    selected = new String[items.length];
                    for (int i = 0; i < items.length; i++) {
                        selected[i] = items[i].getName();
                    }
                } else {
                    hasResults = false;

                    String noResult = getContext().getString(
                            StringResourceIds.NO_RESULT);
                    resultsAdapter.setItems(new String[]{noResult});

                    resultsAdapter.notifyDataSetChanged();

                    showResults(false);
                    // The no-result case refreshes the list itself and returns, skipping
                    // showItems.
                    return;
                }
            } else if (mode == CustSearchView.ListShowMode.SELECTED_ITEMS) {
                selected = selectedNames.toArray(new String[0]);

                selectedObjectsCopy.clear();
                selectedObjectsCopy.addAll(selectedObjects);
            } else if (mode == CustSearchView.ListShowMode.HISTORY_QUERYS) {
                if (historyEnabled) {
                    selected = historyQueries.toArray(new String[0]);
                }
            }
        }

        showItems(selected, refresh);
    }

    /**
     * Linear search by element id that returns the first match or null; key must be non-null.
     */
    private Element2 findObjectByKey(List<Element2> elems, String key) {
        Iterator<Element2> itor = elems.iterator();

        while (itor.hasNext()) {
            Element2 o = itor.next();
            if (key.equals(o.getElementId())) {
                return o;
            }
        }

        return null;
    }

    /**
     * Checked rows use the primary theme color for both the name and the checkbox glyph; unchecked
     * rows use the normal text and secondary colors.
     */
    private void bindItemView(View convertView, String hintString, boolean isChecked) {
        int normalTextColor = getResources().getColor(ColorRes.color_primary_text);
        int textColor = normalTextColor;
        if (isChecked) {
            textColor = getResources().getColor(ColorRes.color_primary_theme);
        }

        CheckedTextView checkedTextView = (CheckedTextView) convertView.findViewById(ViewIds.dynamic_element_name);
        highlightMatches(checkedTextView, hintString);
        checkedTextView.setTextColor(textColor);
        checkedTextView.setChecked(isChecked);

        ListShowMode mode = searchView.getListShowMode();
        TextView checkboxTextView = (TextView) convertView.findViewById(ViewIds.selected_check_box);
        if (isChecked) {
            checkboxTextView.setText(StringResourceIds.checkbox_checked_icon);
        } else {
            checkboxTextView.setText(StringResourceIds.checkbox_unchecked_icon);
        }

        int checkboxColor = getResources().getColor(ColorRes.color_secondary_dark);
        if (isChecked) {
            checkboxColor = getResources().getColor(ColorRes.color_primary_theme);
        }
        checkboxTextView.setTextColor(checkboxColor);

        FrameLayout frameLayout = (FrameLayout) convertView.findViewById(ViewIds.icon_layout);
        // The icon area is INVISIBLE rather than GONE for empty names, so the row keeps its layout
        // width.
        if (hintString != null && !hintString.equals("")) {
            frameLayout.setVisibility(View.VISIBLE);
        } else {
            frameLayout.setVisibility(View.INVISIBLE);
        }
        // Checkboxes appear only in the auto-search and selected-items lists, not for history
        // rows.
        if (mode == ListShowMode.AUTO_SEARCH || mode == ListShowMode.SELECTED_ITEMS) {
            checkboxTextView.setVisibility(View.VISIBLE);
        } else {
            checkboxTextView.setVisibility(View.INVISIBLE);
        }
    }

    // Bolds every case-insensitive occurrence of the current input text.
    private void highlightMatches(TextView textView, String str) {
        // For example the text "Banana" with input "an" bolds positions 1 to 3 and 3 to 5. Each
        // search starts after the previous match, so overlapping matches are not bolded twice.
        SpannableStringBuilder sb = new SpannableStringBuilder(str);

        ListShowMode mode = searchView.getListShowMode();
        if (mode != ListShowMode.HISTORY_QUERYS
                && mode != ListShowMode.HISTORY_QUERYS) {
            String keyword = searchView.getCurrentInputText();
            if (null != keyword && (!keyword.equals(""))) {
                String lowerStr = str.toLowerCase();
                String lowerQuery = keyword.toLowerCase();
                int pos = lowerStr.indexOf(lowerQuery, 0);
                while (pos != -1) {
                    sb.setSpan(new StyleSpan(Typeface.BOLD),
                            pos, pos + keyword.length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    pos = lowerStr.indexOf(lowerQuery, pos + keyword.length());
                }
            }
        }

        textView.setText(sb);
    }

    public CustSearchView getSearchView() {
        // Exposes the search view so outside code can read its mode and text.
        return searchView;
    }
}
