/*
 * Drives the library screen's search UI, moving between a quick search layer and a global search
 * layer by adding, showing, hiding or removing their fragments in the activity's fragment manager,
 * and tracking the visible layer in SearchMode. Local results come from LibrarySearchManager
 * through updateSearchResults. Server results arrive through onChanged, since the presenter is a
 * LiveData Observer, and are appended to globalResults. Each result list has its own
 * SearchFilterState, whose owners are rebuilt from the current results, and the filtered getters
 * pass them through SearchSorter. Methods that change fragments first check canShowFragments and
 * skip their work when state is saved or the activity is finishing.
 */
package com.ralrerix.android.dossier.ui.view.librarySearch

import android.view.View
import androidx.lifecycle.Observer
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.cache.LibraryCache
import com.ralrerix.android.cache.FeatureFlags
import com.ralrerix.android.cache.RecentDossierCache
import com.ralrerix.android.search.filter.SearchFilterState
import com.ralrerix.android.search.filter.SearchSorter
import com.ralrerix.android.search.result.BaseResponse
import com.ralrerix.android.adapters.DossierLibraryAdapter
import com.ralrerix.android.dossier.model.DossierItem
import com.ralrerix.android.dossier.model.DossierLink
import com.ralrerix.android.dossier.model.DossierManager
import com.ralrerix.android.dossier.search.model.SearchModel
import com.ralrerix.android.dossier.search.ui.LibrarySearchFilterDialog
import com.ralrerix.android.dossier.search.ui.QuickSearchFragment
import com.ralrerix.android.dossier.search.view.GlobalSearchFragment
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity
import com.ralrerix.android.resources.ViewIds
import com.ralrerix.android.utils.PrivilegeManager

/**
 * The search box is looked up during construction, so the activity's layout must already contain
 * library_search_view when the presenter is created.
 */
class LibrarySearchPresenter(private val libraryActivity: DossierLibraryActivity) : Observer<BaseResponse<SearchModel>> {

    /**
     * NOT_READY means no search has finished for the current text; setSearchQueryText and
     * clearGlobalFilters put their lists back into this state.
     */
    enum class ResultsState {
        NOT_READY,
        HAS_RESULTS,
        NO_RESULTS
    }

    /**
     * updateSearchResults replaces this list with a new one, while setSearchQueryText and
     * removeSearchResult change it in place, so a list taken from getQuickResults is only current
     * until the next search.
     */
    private var quickResults: MutableList<SearchModel> = ArrayList()
    private var quickResultsState = ResultsState.NOT_READY

    private val quickFilterState = SearchFilterState()

    /**
     * onChanged only appends to this list, and getGlobalResults hands out this same mutable list.
     */
    private var globalResults = ArrayList<SearchModel>()
    private var globalResultsState = ResultsState.NOT_READY

    private val globalFilterState = SearchFilterState()

    /**
     * Change it only through setSearchMode, so that the action bar elevation is saved and restored
     * around the GLOBAL mode.
     */
    private var searchMode = SearchMode.NONE

    private val searchBoxView = (libraryActivity.findViewById<View>(ViewIds.library_search_view) as LibrarySearchBoxView).apply {
        listener = this@LibrarySearchPresenter
    }

    private var quickSearchFragment: QuickSearchFragment? = null
    private var globalSearchFragment: GlobalSearchFragment? = null
    private var suggestionFetcher: SearchSuggestionHelper? = null

    private var globalSearchEnabled = false
    /**
     * Search text put back into the box when quick search closes and global search underneath
     * becomes visible again.
     */
    private var pendingQuery: String? = null
    /**
     * Makes the first refreshSearchHistory call clear the collections even when recent history is
     * not enabled.
     */
    private var initialLoad = true

    /** Suggestions cached from fetch, keyed by the search text they were fetched for. */
    private val suggestionCache = mutableMapOf<String, List<String>>()

    /**
     * Only a move into or out of GLOBAL touches the elevation. For example, an elevation of 4 is
     * saved and set to 0 on NONE to GLOBAL, and restored to 4 on GLOBAL to QUICK_ABOVE_GLOBAL,
     * while QUICK to NONE leaves it as it is.
     */
    private fun setSearchMode(mode: SearchMode) {
        if (mode == SearchMode.GLOBAL && searchMode != SearchMode.GLOBAL) {
            savedActionBarHeight = libraryActivity.supportActionBar?.elevation ?: 0f
            libraryActivity.supportActionBar?.elevation = 0f
        } else if (mode != SearchMode.GLOBAL && searchMode == SearchMode.GLOBAL) {
            libraryActivity.supportActionBar?.elevation = savedActionBarHeight
        }
        searchMode = mode
    }

    /**
     * Holds the action bar elevation saved on entering GLOBAL; it stays 0 until GLOBAL is first
     * entered.
     */
    private var savedActionBarHeight = 0f

    /**
     * Works only from NONE or GLOBAL, so the quick fragment is not added a second time while it is
     * already shown.
     */
    fun showQuickSearch() {
        if (!canShowFragments()) return
        if (searchMode == SearchMode.NONE || searchMode == SearchMode.GLOBAL) {
            refreshSearchHistory()

            // A new fragment is built on each show and added on top of the layout, so when coming
            // from GLOBAL the hidden global fragment stays underneath.
            quickSearchFragment = QuickSearchFragment.newInstance(libraryActivity, this)
            val transaction = libraryActivity.supportFragmentManager.beginTransaction()
            transaction.add(ViewIds.dossier_library_layout, quickSearchFragment!!, QUICK_SEARCH_TAG)
            transaction.show(quickSearchFragment!!)
            transaction.commit()

            // The text typed for global search is kept as pendingQuery, so hideQuickSearch can put
            // it back.
            if (searchMode == SearchMode.GLOBAL) {
                setSearchMode(SearchMode.QUICK_ABOVE_GLOBAL)
                if (getSearchText().isNotEmpty()) {
                    pendingQuery = getSearchText()
                }
            } else if (searchMode == SearchMode.NONE) {
                setSearchMode(SearchMode.QUICK)
                setFragmentSearchVisible(true)
            }

            val fragment = libraryActivity.recyclerFragment
            // When the recycler fragment has no dossier list, startSearch receives an empty array.
            searchBoxView.startSearch(fragment.dossierList?.toTypedArray() ?: emptyArray())
        }
    }

    /**
     * Committing a fragment transaction after the state is saved throws IllegalStateException, so
     * every fragment change is guarded by this check.
     */
    private fun canShowFragments() = !libraryActivity.supportFragmentManager.isStateSaved && !libraryActivity.isFinishing

    /**
     * The global fragment is hidden rather than removed, so openSearchForQuery can find it again
     * by tag and show it. Sort order and the owners of both filter states are reset, and true is
     * returned only when GLOBAL was active.
     */
    private fun hideGlobalSearch(): Boolean {
        if (canShowFragments() && searchMode == SearchMode.GLOBAL) {
            val transaction = libraryActivity.supportFragmentManager.beginTransaction()
            globalSearchFragment?.let { transaction.hide(it) }
            transaction.commit()
            setSearchMode(SearchMode.NONE)
            searchBoxView.clearSearch()
            setFragmentSearchVisible(false)
            SearchSorter.resetSortOrder()
            quickFilterState.setOwners(emptyList())
            globalFilterState.setOwners(emptyList())
            return true
        }
        return false
    }

    /**
     * The quick fragment is always removed, because showQuickSearch builds a new one each time.
     * From QUICK the mode returns to NONE; from QUICK_ABOVE_GLOBAL it returns to GLOBAL and the
     * global results are refreshed.
     */
    private fun hideQuickSearch(): Boolean {
        if (canShowFragments() && (searchMode == SearchMode.QUICK || searchMode == SearchMode.QUICK_ABOVE_GLOBAL)) {
            val transaction = libraryActivity.supportFragmentManager.beginTransaction()
            transaction.remove(quickSearchFragment!!)
            transaction.commit()
            quickSearchFragment = null

            if (searchMode == SearchMode.QUICK) {
                setSearchMode(SearchMode.NONE)
                searchBoxView.clearSearch()
                setFragmentSearchVisible(false)
            } else if (searchMode == SearchMode.QUICK_ABOVE_GLOBAL) {
                setSearchMode(SearchMode.GLOBAL)
                searchBoxView.onSearchDone()
                // Read before the let block clears pendingQuery, so the refresh below still knows
                // whether a query was put back.
                val hasPendingQuery = pendingQuery != null
                pendingQuery?.let { pendingQuery ->
                    if (searchBoxView.autoCompleteTextView.text.toString() != pendingQuery) {
                        searchBoxView.autoCompleteTextView.setText(pendingQuery)
                    }
                    this.pendingQuery = null
                }
                // onlyQuery is true only when a pending query was written into the box above.
                globalSearchFragment?.refreshSearch(newQuery = true, onlyQuery = hasPendingQuery)
            }
            return true
        }
        return false
    }

    /**
     * The fragment is found by tag rather than through the field, so one held by the fragment
     * manager is removed even when the field is null. Clearing the field makes openSearchForQuery
     * create a new fragment; when state is saved, nothing changes, including the field.
     */
    private fun removeGlobalSearchFragment() {
        if (canShowFragments()) {
            libraryActivity.supportFragmentManager.findFragmentByTag(GLOBAL_SEARCH_TAG)?.let {
                val transaction = libraryActivity.supportFragmentManager.beginTransaction()
                transaction.remove(it)
                transaction.commit()
            }
            globalSearchFragment = null
        }
    }

    private fun setFragmentSearchVisible(enabled: Boolean) {
        // Header visibility also depends on whether the recycler fragment is in list mode.
        libraryActivity.libraryController.updateHeaderVisibility(enabled, libraryActivity.recyclerFragment.isInListMode)
    }

    fun setPendingQuery(query: String?) {
        pendingQuery = query
    }

    /**
     * Does nothing until onLibraryResume has created the fetcher.
     */
    fun fetchSuggestions() {
        // The text is captured before the request, so the suggestions are cached under the text
        // they were fetched for even if the box changes while the request runs; getSuggestions
        // returns them only when the box holds that trimmed text again.
        val text = getSearchText()
        suggestionFetcher?.fetchSuggestion(text) { items ->
            quickSearchFragment?.onOnlineSuggestionsReceived(items)
            suggestionCache[text] = items.toList()
        }
    }

    fun isGlobalSearchEnabled(): Boolean = globalSearchEnabled

    fun getGlobalResults(): MutableList<SearchModel> = globalResults

    fun getQuickFilterState(): SearchFilterState = quickFilterState

    fun getQuickResults(): List<SearchModel> = quickResults

    fun getQuickResultsState(): ResultsState = quickResultsState

    fun getGlobalFilterState(): SearchFilterState = globalFilterState

    fun getGlobalResultsState(): ResultsState = globalResultsState

    /**
     * Refreshes the search history before quick search is shown.
     */
    fun refreshSearchHistory() {
        // With a non-empty recent list, the recent flag is set and then cleared again below, so
        // the collections are cleared on every call. With an empty list they are cleared only on
        // the first call, through initialLoad.
        val adapter = LibrarySearchManager.getInstance()
        // The elvis operator binds tighter than the comparison, so a null list counts as size 0.
        if (adapter.recentSearches?.size ?: 0 > 0) {
            RecentDossierCache.getInstance().updateCurrent(true)
            RecentDossierCache.getInstance().setRecentEnabled(true)
        }

        val searchHistoryManager = RecentDossierCache.getInstance()

        val recentEnabled = searchHistoryManager.isRecentEnabled()
        if (initialLoad || recentEnabled) {
            adapter.clearCollections()

            initialLoad = false
            if (recentEnabled) {
                RecentDossierCache.getInstance().setRecentEnabled(false)
            }
        }
        // The stored list, with what was just recorded, is what quick search shows.
        adapter.refreshRecentSearches()
    }

    /**
     * Hides search UI in response to a back button press.
     *
     * If a search layer is visible, it is dismissed.
     *
     * @return true if a search mode was active; false otherwise.
     */
    fun handleBackPressed(): Boolean {
        // The mode is read before hiding, so true is returned even when the hide step was skipped
        // because canShowFragments failed.
        val isSearchActive = searchMode != SearchMode.NONE
        when (searchMode) {
            SearchMode.QUICK, SearchMode.QUICK_ABOVE_GLOBAL -> hideQuickSearch()
            SearchMode.GLOBAL -> hideGlobalSearch()
            else -> Unit
        }
        return isSearchActive
    }

    fun resetGlobalSearchView() {
        globalSearchFragment?.refreshAdapters()
    }

    fun updateQuickSearchQuery() {
        quickSearchFragment?.submitSearch(getSearchText())
    }

    /**
     * Resets the global results state and clears the global filters.
     */
    fun clearGlobalFilters() {
        // Only the state and owners are reset; the collected global results stay in the list.
        globalResultsState = ResultsState.NOT_READY

        // Reset filter state
        globalFilterState.setOwners(emptyList())
    }

    // Getter for the quick resource filtered/sorted list
    fun getQuickFilteredResults(): List<SearchModel> {
        // Owner filtering runs first, then sorting; the quick list passes false to the sorter and
        // the global list passes true.
        val filtered = quickFilterState.filterResults(quickResults)
        return SearchSorter.sortResults(filtered, false)
    }

    // Getter for the global resource filtered/sorted list
    fun getGlobalFilteredResults(): List<SearchModel> {
        val filtered = globalFilterState.filterResults(globalResults)
        return SearchSorter.sortResults(filtered, true)
    }

    /**
     * Because && binds tighter than ||, this is GLOBAL or QUICK_ABOVE_GLOBAL, or QUICK on a device
     * that is not a tablet.
     */
    fun isSearchOverlayShown(): Boolean {
        return searchMode == SearchMode.GLOBAL || searchMode == SearchMode.QUICK_ABOVE_GLOBAL ||
                searchMode == SearchMode.QUICK && !MstrApplication.getInstance().isTablet
    }

    /**
     * From GLOBAL this opens quick search above the global layer, moving to QUICK_ABOVE_GLOBAL.
     */
    fun reopenGlobalSearch() {
        if (searchMode == SearchMode.GLOBAL) {
            showQuickSearch()
        }
    }

    fun onLibraryResume() {
        // Suggestions cached before the resume are dropped, so they are fetched again for the next
        // text.
        suggestionCache.clear()

        // Global search is only enabled when login is not required and the feature is on
        val currentServer = MstrApplication.getInstance().serverInfo
        // With no server info, login counts as required, which turns global search off.
        val requiresLogin = currentServer?.requiresLogin() ?: true
        val keepFeatureOn = !requiresLogin && currentServer?.style?.isGlobalSearchEnabled == true
        // When the setting flips, the old global fragment is removed, so the next
        // openSearchForQuery builds a new one.
        if (globalSearchEnabled != keepFeatureOn) {
            removeGlobalSearchFragment()
            globalSearchEnabled = keepFeatureOn
        }

        if (suggestionFetcher == null) {
            suggestionFetcher = SearchSuggestionHelper(this)
        }

        // With no search active, resuming the library opens quick search.
        if (searchMode == SearchMode.NONE) {
            showQuickSearch()
        }
    }

    fun resetQuickSearchUi() {
        quickSearchFragment?.refreshRecentlyViewed()
    }

    /**
     * Quick is hidden first. In QUICK_ABOVE_GLOBAL that moves the mode to GLOBAL, which lets
     * hideGlobalSearch then close the global layer too, so both layers go in one call. Both calls
     * always run, since their results are stored before the || is evaluated.
     */
    fun dismissAllSearch(): Boolean {
        val quickHidden = hideQuickSearch()
        val globalHidden = hideGlobalSearch()
        return quickHidden || globalHidden
    }

    fun setSearchBarsEnabled (enabled: Boolean) {
        quickSearchFragment?.resetAdapterStates(enabled)
        globalSearchFragment?.refreshAdapterData(enabled)
    }

    /**
     * In NONE or GLOBAL nothing happens. QUICK is replaced by global search, and
     * QUICK_ABOVE_GLOBAL closes its quick layer to show the global fragment underneath.
     */
    fun openSearchForQuery(query: String) {
        if (!canShowFragments()) return

        // Keep the search box text in sync with the incoming query while quick search is shown.
        if ((searchMode == SearchMode.QUICK || searchMode == SearchMode.QUICK_ABOVE_GLOBAL) && getSearchText() != query) {
            searchBoxView.autoCompleteTextView.setText(query)
        }

        if (searchMode == SearchMode.QUICK) {
            // Replace quick search with global search.
            globalSearchFragment = globalSearchFragment ?: GlobalSearchFragment.create(libraryActivity, this)
            val transaction = libraryActivity.supportFragmentManager.beginTransaction()
            val currentGlobalSearchFragment = globalSearchFragment!!.apply {
                setSearchQuery(query)
            }
            transaction.remove(quickSearchFragment!!)
            // only add the fragment for the first time.
            if (libraryActivity.supportFragmentManager.findFragmentByTag(GLOBAL_SEARCH_TAG) == null) {
                transaction.add(ViewIds.dossier_library_layout, currentGlobalSearchFragment, GLOBAL_SEARCH_TAG)
            } else {
                transaction.show(currentGlobalSearchFragment)
            }

            transaction.commit()
            // Entering GLOBAL here saves the action bar elevation and sets it to 0.
            setSearchMode(SearchMode.GLOBAL)
            searchBoxView.onSearchDone()
        } else if (searchMode == SearchMode.QUICK_ABOVE_GLOBAL) {
            // Cleared so that hideQuickSearch keeps the text set above and refreshes with
            // onlyQuery false.
            pendingQuery = null
            hideQuickSearch()
        }
    }

    /**
     * Once isSearchOverlayShown has passed, the else branch can only be GLOBAL. QUICK_ABOVE_GLOBAL
     * toggles both fragment views, phone QUICK toggles only the quick view, and GLOBAL toggles the
     * global view and the header.
     */
    fun setGlobalSearchVisible(enabled: Boolean) {
        if (!canShowFragments() || !isSearchOverlayShown()) return

        if (searchMode == SearchMode.QUICK_ABOVE_GLOBAL ||
            searchMode == SearchMode.QUICK && !MstrApplication.getInstance().isTablet
        ) {
            if (searchMode == SearchMode.QUICK_ABOVE_GLOBAL) {
                libraryActivity.supportFragmentManager.findFragmentByTag(GLOBAL_SEARCH_TAG)?.view?.visibility = if (enabled) View.VISIBLE else View.GONE
            }
            libraryActivity.supportFragmentManager.findFragmentByTag(QUICK_SEARCH_TAG)?.view?.visibility = if (enabled) View.VISIBLE else View.GONE
        } else {
            libraryActivity.supportFragmentManager.findFragmentByTag(GLOBAL_SEARCH_TAG)?.view?.visibility = if (enabled) View.VISIBLE else View.GONE
            setFragmentSearchVisible(enabled)
        }
    }

    /**
     * Quick results and owners from the old text are dropped before the new text goes to the
     * fragments, and the state stays NOT_READY until updateSearchResults runs for that text.
     */
    fun setSearchQueryText(newText: String) {
        quickResults.clear()
        quickResultsState = ResultsState.NOT_READY
        // Reset filter state for quick result
        quickFilterState.setOwners(emptyList())
        quickSearchFragment?.onSearchTextChanged(newText)
        globalSearchFragment?.setSearchQuery(newText)
    }

    /**
     * Needs globalSearchFragment to be set. The icon stays disabled until the dialog calls back,
     * so repeated taps do not open more dialogs.
     */
    fun showFilterPopup(filterIcon: View) {
        filterIcon.isEnabled = false

        // Filter targets the filter state of the active tab (local vs global).
        val targetFilterState = if (globalSearchFragment!!.isLocalTabSelected) {
            quickFilterState
        } else {
            globalFilterState
        }

        LibrarySearchFilterDialog(globalSearchFragment!!, filterIcon, targetFilterState) {
            filterIcon.isEnabled = true
        }.show(libraryActivity.supportFragmentManager, FILTER_POPUP_TAG)
    }

    fun updateSearchDossiers(callback: Boolean) {
        val fragment = libraryActivity.recyclerFragment
        searchBoxView.updateFolders(fragment.dossierList?.toTypedArray() ?: emptyArray(), callback)
    }

    fun cancelSuggestionRequests() {
        suggestionFetcher?.cancel()
    }

    // Getter for the search text.
    fun getSearchText(): String = searchBoxView.autoCompleteTextView.text.toString().trim()

    // Getter for the online autocomplete suggestions for the quick search.
    fun getSuggestions(): List<String> = suggestionCache[getSearchText()] ?: listOf()

    fun getResultCount(isLocal: Boolean) = if (isLocal) {
        quickFilterState.getChangeMask()
    } else {
        globalFilterState.getChangeMask()
    }

    /**
     * Results are taken only when they match the current non-empty trimmed box text, so a late
     * call for older text is ignored. For example, a call with "sal" after the box changed to
     * "sales" does nothing.
     */
    fun updateSearchResults(queryText: String) {
        if (getSearchText().isNotEmpty() && getSearchText() == queryText) {
            quickResults = ArrayList(LibrarySearchManager.getInstance().search(queryText))
            quickResultsState = if (quickResults.isEmpty()) ResultsState.NO_RESULTS else ResultsState.HAS_RESULTS

            quickSearchFragment?.onLocalResultsReceived(quickResults)

            // In GLOBAL the local tab of the global fragment also gets the filtered and sorted
            // local results.
            if (searchMode == SearchMode.GLOBAL) {
                globalSearchFragment?.showLocalResults(getQuickFilteredResults())
            }

            // Update filter state with available owners
            val quickOwnerNames = quickResults.map { result -> result.owner.name }
            quickFilterState.setOwners(quickOwnerNames)
        }
    }

    /**
     * Emptying the list moves the state to NO_RESULTS; otherwise the state is left unchanged.
     */
    fun removeSearchResult(model: SearchModel) {
        quickResults.remove(model)
        if (quickResults.size == 0)
            quickResultsState = ResultsState.NO_RESULTS

        globalSearchFragment?.applyFilteredResults(getQuickFilteredResults())
    }

    override fun onChanged(response: BaseResponse<SearchModel>?) {
        if (response != null) {
            // The size before appending tells the fragment where the new items begin. With 20
            // results held and 10 new ones, offset is 20 and the list grows to 30.
            val offset = globalResults.size
            // On error nothing is appended, but owners and state are still recomputed and the
            // error is passed to the fragment with the same offset.
            if (response.error == null) {
                globalResults.addAll(response.data)
            }

            // Update filter state with available owners
            val globalOwnerNames = globalResults.map { result -> result.owner.name }
            globalFilterState.setOwners(globalOwnerNames)
            globalResultsState = if (globalResults.isEmpty()) ResultsState.NO_RESULTS else ResultsState.HAS_RESULTS

            globalSearchFragment?.applyServerResults(response.error, getGlobalFilteredResults(), offset)
        }
    }

    /**
     * Opens a dossier from search results.
     *
     * If the dossier exists in the current library, the user's privileges for it are checked first.
     * Otherwise a temporary `DossierItem` is created from the search result and opened through a link.
     *
     * While quick search is shown, the keyboard is hidden; on tablets quick search is dismissed.
     *
     * @param model the `SearchModel` tapped by the user.
     * @param pageKey the page to open the dossier at.
     */
    fun openSearchResult(model: SearchModel, pageKey: String = "") {
        val library: DossierManager? = LibraryCache.getInstance().getCurrentLibrary()
        // The search result is looked up in the current library by its id and project id.
        var dossierItem: DossierItem? = library?.getItemByKeys(model.id, model.projectId)

        var linkToDossierOpen: DossierLink? = null
        var isDossierAvailable = false
        if (dossierItem == null) {
            // when dossier item does not exist in library, open the dossier via a link.
            // Note: at this point, existence of dossier is not checked.
            isDossierAvailable = true
            val sm = MstrApplication.getInstance().serverInfo
            // For example, server key S, project P and id D give "S/app/P/D".
            val longLink = sm.serverKey + "/app/" + model.projectId + "/" + model.id
            linkToDossierOpen = DossierLink.parse(longLink)
        } else {
            val pm = PrivilegeManager.getInstance() // Used to check the privileges.
            // For dossiers in the library, the privilege check alone decides whether anything
            // opens.
            isDossierAvailable = pm.checkDossierPrivilege(dossierItem)
        }

        if (isDossierAvailable) {
            if (searchMode == SearchMode.QUICK || searchMode == SearchMode.QUICK_ABOVE_GLOBAL) {
                searchBoxView.hideKeyboard()

                if (MstrApplication.getInstance().isTablet) {
                    hideQuickSearch()
                }
            }

            // The result moves to the front of the recently viewed list before the dossier opens.
            LibrarySearchManager.getInstance().recentSearches.remove(model)
            LibrarySearchManager.getInstance().addRecentSearch(model)

            if (dossierItem == null) {
                // A temporary item is filled from the search result because the library has none;
                // pageKey is used only on the library path below.
                dossierItem = DossierItem()
                dossierItem.populateFromSearch(model)
                linkToDossierOpen?.openItem(
                    libraryActivity, dossierItem,
                    MstrApplication.getInstance().serverInfo
                )
            } else {
                DossierLibraryAdapter.launchDossier(libraryActivity, dossierItem, pageKey, 0, null)
            }
        }
    }

    /**
     * Moves: NONE to QUICK and GLOBAL to QUICK_ABOVE_GLOBAL in showQuickSearch; QUICK to GLOBAL
     * and QUICK_ABOVE_GLOBAL to GLOBAL in openSearchForQuery and hideQuickSearch; QUICK or GLOBAL
     * to NONE when that layer is hidden.
     */
    enum class SearchMode {
        NONE, // Search not active
        QUICK, // Quick search shown
        GLOBAL, // Global search shown
        QUICK_ABOVE_GLOBAL // Quick search shown above global search
    }

    /**
     * The fragments are found through these tags, and whether the global tag is present decides
     * between add and show in openSearchForQuery.
     */
    companion object {
        private const val QUICK_SEARCH_TAG = "QuickSearch"
        private const val GLOBAL_SEARCH_TAG = "GlobalSearch"
        private const val FILTER_POPUP_TAG = "searchFilterPopup"
    }
}
