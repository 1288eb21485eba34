/*
 * Provides a library search box that debounces typing, runs filtering on its own looper thread and
 * hands the result back to the main thread. Each text change restarts a 300 ms wait. When the wait
 * ends, performSearch sends the trimmed query to SearchThread, which builds the item list from
 * libraryFolders once, filters it by the query's distinct words using a per-query cache, scores
 * the hits, and publishes them in filteredItems and LibrarySearchManager. The thread then forwards
 * the query to resultHandler, which asks the presenter to update results and hides the progress
 * bar. startSearch must run before any search, because performSearch uses the thread it creates.
 */
package com.ralrerix.android.dossier.ui.view.librarySearch;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.NavigationItem;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.dossier.ui.view.filter.CustAutoCompleteTextView;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class LibrarySearchBoxView extends LinearLayout implements View.OnClickListener,
        View.OnFocusChangeListener {

    /**
     * Replaced on every performSearch; the search thread sends to whichever handler is current
     * when a search finishes.
     */
    private Handler resultHandler;

    Context context;
    DossierItem[] libraryFolders;
    ArrayList<NavigationItem> allItems;
    /**
     * Written on the search thread and read on the main thread. Volatile makes each newly
     * swapped-in list visible without locking. It is null until the first non-empty search.
     */
    volatile ArrayList<NavigationItem> filteredItems;
    boolean showingHint;

    CustAutoCompleteTextView searchInput; //auto complete text view
    LinearLayout rootView;
    IconFontTextView clearButton;

    /**
     * Set to 0 when the box is reset or emptied and to 1 by performSearch. updateFolders reruns a
     * search only when this is non-zero.
     */
    public int searchMode = 0;
    ProgressBar progressBar;

    /**
     * Created and started only once, by the first startSearch.
     */
    private SearchThread searchThread = null;

    //id 包含大小写
    HashMap<String, ArrayList<NavigationItem>> cache = new HashMap<String, ArrayList<NavigationItem>>();

    // Looper thread that filters the library items and forwards the result to the main thread.
    private class SearchThread extends Thread{
        /**
         * Assigned on the search thread inside run, so it is still null for a moment after
         * start(); performSearch drops a query while it is null.
         */
        public Handler handler;

        @Override
        public void run() {
            // prepare must come before the Handler below, which binds to this thread's looper.
            Looper.prepare();

            if(handler == null){
                handler = new Handler(Looper.myLooper()){
                    @Override
                    public void handleMessage(Message msg) {
                        // performSearch sends only what == 1. An arg1 of 2 comes from
                        // updateFolders with force set. In that case clearCache runs here, on the
                        // search thread itself, so it acts at once, and loadAllItems then rebuilds
                        // the list from the current folders.
                        if(msg.what == 1){
                            if(msg.arg1 == 2){
                                clearCache();
                            }
                            loadAllItems();

                            String searchText = (String)msg.obj;
                            ArrayList<NavigationItem> results;
                            // Empty text changes neither filteredItems nor the manager, but the
                            // message is still forwarded, so the progress bar is hidden.
                            if(searchText != null && searchText.length() != 0) {
                                // The query is split on single spaces and repeated words are
                                // dropped: "sales q1 sales" is filtered as the two words sales and
                                // q1, joined in the HashSet's order. The joined text is also the
                                // cache key, while scoring gets the raw text.
                                List<String> inputWords = Arrays.asList(searchText.split(" "));
                                results = filterItems(joinWords(inputWords));
                                markMatches(searchText, results);
                                // A new list is filled here and only then published, so
                                // getCurrentFilteredIndices on the main thread never sees it half built.
                                ArrayList<NavigationItem> filtered = new ArrayList<NavigationItem>();
                                if(results != null){
                                    filtered.addAll(results);
                                }
                                filteredItems = filtered;
                                LibrarySearchManager.getInstance().setItems(filteredItems);//更新filter后的NavigationItem
                            }
                        }

                        // only forward once no newer message is waiting in the queue
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                            // MessageQueue is reachable from Looper only on API 23 and later. When
                            // several queries are queued there, only the one handled last, which
                            // finds the queue idle, reaches the main thread. Older versions
                            // forward every query.
                            if(getLooper().getQueue().isIdle())
                                forwardMessage(msg);
                        }else{
                            forwardMessage(msg);
                        }
                    }
                };
            }
            Looper.loop();
        }

        private void forwardMessage(Message msg){
            // The looper recycles msg once handleMessage returns, so its what and obj are copied
            // into a fresh Message. arg1 is not carried over.
            Message m = new Message();
            m.what = msg.what;
            m.obj = msg.obj;
            resultHandler.sendMessage(m);
        }
    }

    private ArrayList<NavigationItem> loadAllItems(){
        // The item list is built once and reused until clearCache sets it back to null. Null
        // folders and empty folder lists add nothing. The folders are read once, as the main
        // thread may set new ones meanwhile.
        if(allItems == null) {
            allItems = new ArrayList<NavigationItem>();
            ArrayList<NavigationItem> items;
            DossierItem[] folders = libraryFolders;
            if (folders != null) {
                for (int i = 0; i < folders.length; i++) {
                    items = folders[i].buildLibraryItems();
                    int fsize = (items != null) ? items.size() : 0;
                    if(fsize > 0) {
                        if (null != allItems){
                            allItems.addAll(items);
                        }

                    }
                }
            }
        }
        return allItems;
    }
    /**
     * Milliseconds of typing pause before a search runs.
     */
    long debounceDelay = 300;
    long lastInputTime = 0;

    /**
     * Created with the constructing thread's looper, which is the UI thread for a view, so the
     * debounce runs there.
     */
    Handler debounceHandler = new Handler();

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {

            // The text is ignored while the box is hidden, but the listener below still receives
            // every change.
            if (getVisibility() == View.VISIBLE) {
                String query = s.toString();
                // Emptied text resets the mode to 0, hides the clear button and progress bar, and
                // restores the hint. No search is scheduled, and the last results stay in
                // filteredItems.
                if (query.length() == 0) {
                    searchMode = 0;
                    clearButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    int hintColor = getResources().getColor(ColorRes.dossier_library_search_text_hint_color);
                    String hint = context.getString(StringResourceIds.SEARCH);
                    showingHint = true;
                    searchInput.setHint(hint);
                    searchInput.setHintTextColor(hintColor);
                } else {
                    scheduleSearch(query);
                }
                }

            if (listener != null) {
                listener.setSearchQueryText(s.toString().trim());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            // Each change removes the pending search before afterTextChanged posts a new one.
            // Typing "abc" with 100 ms between keys therefore runs one search, 300 ms after the
            // "c".
            debounceHandler.removeCallbacks(debounceRunnable);
        }
    };

    private Runnable debounceRunnable = new Runnable() {
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            // After the 300 ms delay this passes unless the wall clock went back.
            if (currentTime > lastInputTime) {
                performSearch(0);
                // This call has no null check, so listener must be set before any text is typed
                // while the box is visible.
                listener.fetchSuggestions();
            }
        }
    };

    public LibrarySearchPresenter listener;

    public void scheduleSearch(String text) {
        // Blank or whitespace-only text schedules nothing and leaves the clear button as it was.
        if ((text == null) || (text.trim().length() == 0)) {
            return;
        }


        lastInputTime = System.currentTimeMillis(); // 更新最后一次输入时间
        debounceHandler.postDelayed(debounceRunnable, debounceDelay); // 重新安排搜索

        //showing clear button, don't care if already showing.
        clearButton.setVisibility(VISIBLE);

    }

    /**
     * All three constructors store the context before initViews, which inflates with it.
     */
    public LibrarySearchBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.initViews();
    }

    public LibrarySearchBoxView(Context context) {
        super(context);
        this.context = context;
        this.initViews();
    }

    public LibrarySearchBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        this.initViews();
    }

    public void setFullScreen(boolean isFullScreen) {

    }

    private void initViews() {
        this.setGravity(Gravity.CENTER_VERTICAL);
        // Inflating with attach set returns the parent passed in, so rootView is this view itself.
        rootView = (LinearLayout) LayoutInflater.from(this.context).inflate(
                LayoutRes.dossier_library_search_view, this, true);

        searchInput = (CustAutoCompleteTextView) rootView.findViewById(ViewIds.library_search_area);
        searchInput.addTextChangedListener(textWatcher);
        searchInput.setBackground(null);
        // A zero height keeps the built-in suggestion dropdown from taking space; results reach
        // the presenter through the listener instead.
        searchInput.setDropDownHeight(0);
        // Lets the back key hide the caret in CustAutoCompleteTextView.
        searchInput.setEnableKeyPremListener(true);
        searchInput.setOnClickListener(this);
        searchInput.setOnFocusChangeListener(this);

        clearButton = (IconFontTextView) rootView.findViewById(ViewIds.cross_in_library);
        clearButton.setOnClickListener(this);

        progressBar = (ProgressBar) rootView.findViewById(ViewIds.library_search_progressbar);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key is consumed only when there is text. With empty text, false
                // leaves the default editor handling in place.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) && (v.getText().length() > 0)){
                    hideKeyboard();
                    if (listener != null) {
                        listener.updateQuickSearchQuery();
                    }
                    return true;
                }

                return false;
            }
        });

        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        // set the init input type without suggestions
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // The filter icon is matched by id in onClick, since no field holds it.
        rootView.findViewById(ViewIds.tv_icon_filter).setOnClickListener(this);


        // The box starts with the progress bar, clear button and filter icon hidden, and the
        // filter icon disabled. onSearchDone shows the icon again.
        resetViews();
    }

    private void resetViews() {
        progressBar.setVisibility(GONE);
        clearButton.setVisibility(GONE);

        View filterIcon = rootView.findViewById(ViewIds.tv_icon_filter);
        filterIcon.setVisibility(GONE);
        filterIcon.setEnabled(false);
    }

    private void focusSearchInput() {
        searchInput.requestFocus();
        searchInput.setCursorVisible(true);
        ScreenUtils.showSoftKeyboard(searchInput);
    }

    public CustAutoCompleteTextView getAutoCompleteTextView() {
        return searchInput;
    }

    public ArrayList<NavigationItem> getCurrentFilteredIndices() {
        return filteredItems;
    }

    public int getSearchMode() {
        return searchMode;
    }

    @Override
    public void onClick(View view) {
        if (view == searchInput) {

            if (listener != null) {
                listener.reopenGlobalSearch();
            }

            searchInput.setCursorVisible(true);
        } else if (view == clearButton) {

            if(listener != null) {
                // The presenter gets the old text before it is erased. setText("") then runs the
                // watcher's empty branch, which resets the mode and the hint while the box is
                // visible.
                listener.setPendingQuery(searchInput.getText().toString());
            }

            searchInput.setText("");
            clearButton.setVisibility(GONE);
            progressBar.setVisibility(GONE);

            focusSearchInput();

            if (listener != null) {
                listener.reopenGlobalSearch();
            }
        } else if (view.getId() == ViewIds.tv_icon_filter) {
            if (listener != null) {
                listener.showFilterPopup(view);
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && v == this.searchInput) {
            if (listener != null) {
                listener.reopenGlobalSearch();
            }
        }
    }

    public void setSearchMode(int searchMode) {
        this.searchMode = searchMode;
    }

    /**
     * Dropping allItems makes the next loadAllItems rebuild from the folders as they are then.
     * Before the thread has a handler, the clear runs directly on the calling thread.
     */
    private void clearCache(){
        // allItems and cache belong to the search thread once it runs: a clear asked from another
        // thread is queued there, so it lands between searches and never during one.
        if(searchThread != null && searchThread.handler != null && Thread.currentThread() != searchThread){
            searchThread.handler.post(this::clearCache);
            return;
        }
        allItems = null;
        if(cache != null){
            cache.clear();
        }

    }

    public void clearSearch(){
        resetViews();

        // Emptying the text goes through the watcher, like the clear button.
        searchInput.setText("");

        hideKeyboard();
    }

    public void onSearchDone() {
        progressBar.setVisibility(GONE);

        View filterIcon = rootView.findViewById(ViewIds.tv_icon_filter);
        filterIcon.setVisibility(VISIBLE);

        //make sure keyboard hided
        hideKeyboard();
    }

    /**
     * The trimmed input is the cache key. A repeated query, such as "sales" twice with no
     * clearCache between, returns the list stored the first time without running the filter again.
     * allItems is loaded before this call.
     */
    private  ArrayList<NavigationItem> filterItems(String userInput){
        ArrayList<NavigationItem> items;
        String id = userInput.trim();
        if(allItems != null && cache != null){
            if(cache.containsKey(id)){
                return cache.get(id);
            }
        }
        items = runFilter(userInput.trim(), allItems);
        cache.put(id, items);
        return items;
    }

    /**
     * With force set, a visible box that is searching reruns the query with arg1 2, which clears
     * and rebuilds on the search thread. Every other case only drops the cache, so the next search
     * rebuilds. The forced rerun requires startSearch to have run.
     */
    public void updateFolders(DossierItem[] libraryFolders, boolean force) {
        this.libraryFolders = libraryFolders;
        if(force){
            if(this.getVisibility() == VISIBLE && searchMode != 0){
                performSearch(2);
            }else{
                clearCache();
            }

        }else{
            clearCache();
        }
    }

    private ArrayList<NavigationItem> runFilter(String userInput, ArrayList<NavigationItem> allItems){
        return LibrarySearchFilter.INSTANCE.filterResults(allItems, userInput);
    }

    /**
     * Each call records a tracking event, marks the box as searching and installs a fresh
     * main-thread result handler before queuing the trimmed query.
     */
    private void performSearch(int forceRefresh) {
        MstrApplication.trackEvent("DossierLibrary", "Search Performed", null, 1);

        this.searchMode = 1;
        resultHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (listener != null) {
                    String expValue = (String)msg.obj;
                    listener.updateSearchResults(expValue);
                }
                // The bar is hidden for every forwarded result, including empty queries and a null
                // listener.
                progressBar.setVisibility(GONE);

            }
        };

        if(searchThread.handler != null){
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = forceRefresh;
            msg.obj = searchInput.getText().toString().trim();
            searchThread.handler.sendMessage(msg);
        }
    }

    // joins the distinct words with single spaces
    private String joinWords(List<String> words){
        StringBuilder sb = new StringBuilder();
        // For example, ["a", "b", "a"] becomes "a b" or "b a", depending on HashSet order.
        for(Object unique : new HashSet(words)){
            sb.append(unique.toString()).append(" ");
        }
        return sb.toString().trim();
    }

    private void markMatches(String searchText, ArrayList<NavigationItem> items){
        LibrarySearchFilter.INSTANCE.scoreResults(items, searchText);
    }

    public void hideKeyboard() {
        this.searchInput.setCursorVisible(false);
        ScreenUtils.hideSoftKeyboard(this.context, this.searchInput.getWindowToken());
    }

    /**
     * The first call starts the looper thread; later calls reuse it.
     */
    public void startSearch(DossierItem[] libraryFolders) {
        // A new folder array takes effect only after clearCache or updateFolders drops the list
        // already built. The thread is created only when none exists.
        searchMode = 0;

        MstrApplication.getInstance().onSearchStarted();

        searchInput.requestFocus();

        View filterIcon = rootView.findViewById(ViewIds.tv_icon_filter);
        filterIcon.setVisibility(GONE);

        focusSearchInput();

        this.libraryFolders = libraryFolders;
        if (searchThread == null) {
            searchThread = new SearchThread();
            searchThread.start();
        }
    }
}
