/*
 * Shows search results in a ViewPager with a local tab and, when the presenter enables global
 * search, a second tab for server results. The presenter supplies result lists and result states;
 * showLocalResults and applyServerResults copy them into two GlobalSearchResultAdapter instances
 * and choose which error or empty layout to show. refreshSearch starts a search pass: it marks the
 * tabs as loading, asks the SearchViewModel for the page at offset 0, and posts the presenter's
 * local results after a short delay. onLoadMore asks for further pages by offset. Tab titles,
 * fonts, sort controls and the filter icon are recomputed after each change. An instance must be
 * built through create, because ctx and fragmentDelegate are set only there.
 */
package com.ralrerix.android.dossier.search.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.R
import com.ralrerix.android.search.filter.SearchSorter
import com.ralrerix.android.search.viewmodel.SearchViewModel
import com.ralrerix.android.dossier.search.adapter.GlobalSearchResultAdapter
import com.ralrerix.android.dossier.search.model.SearchModel
import com.ralrerix.android.dossier.search.ui.FilterIconView
import com.ralrerix.android.dossier.search.ui.GlobalSearchErrorUi
import com.ralrerix.android.dossier.search.ui.SortDialogFragment
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity
import com.ralrerix.android.dossier.ui.view.librarySearch.LibrarySearchPresenter
import com.ralrerix.android.infrastructure.InfrastructureException
import com.ralrerix.android.keyboard.UiThread

/**
 * The main Search Fragment.  Arbitrates between service results for local search and global search.
 */
class GlobalSearchFragment :
        Fragment(),
        LoadMoreRecyclerView.LoadMoreListener,
        ViewPager.OnPageChangeListener {

    companion object {
        /**
         * Sets the host activity and presenter on a new instance. onCreateView removes any
         * instance whose ctx was never set, so only instances built here show anything.
         */
        fun create(ctx: DossierLibraryActivity, fragmentDelegate: LibrarySearchPresenter): GlobalSearchFragment {
            return GlobalSearchFragment().apply {
                this.ctx = ctx
                this.fragmentDelegate = fragmentDelegate
            }
        }
    }

    /**
     * Host activity, set only by create; it supplies strings, inflation, the fragment manager and
     * the filter icon view.
     */
    lateinit var ctx: DossierLibraryActivity
    private lateinit var fragmentDelegate: LibrarySearchPresenter

    /**
     * Root of the inflated layout; every view lookup in this fragment starts here, except for the
     * filter icon, which is found through the activity.
     */
    private var contentView: View? = null
    /**
     * This field and the next stay null until the pager instantiates page 0, so every access to
     * them must tolerate null.
     */
    private var localRecyclerView: RecyclerView? = null
    private var localErrorUi: GlobalSearchErrorUi? = null
    private lateinit var localAdapter: GlobalSearchResultAdapter
    private var globalRecyclerView: LoadMoreRecyclerView? = null
    private var globalErrorUi: GlobalSearchErrorUi? = null
    private lateinit var globalAdapter: GlobalSearchResultAdapter
    /**
     * Offset of the last successful server page, stored by applyServerResults and passed again
     * when applySearchState re-applies the filtered server results.
     */
    private var pendingOffset = 0
    /**
     * Created only when global search is enabled, so loadGlobalResults does nothing while it is
     * null.
     */
    private var viewModel: SearchViewModel? = null
    /**
     * Number of pages and tabs. It starts at 1 and onCreateView sets it to 2 when global search is
     * enabled, before onViewCreated builds the pager and tabs from it.
     */
    private var tabCount = 1

    /**
     * Held until refreshSearch runs; an empty query makes refreshSearch skip both searches.
     */
    private var searchQuery = ""


    /**
     * True only when the pager exists and shows page 0. Before the view exists it is false, so
     * callers then take the global branch.
     */
    val isLocalTabSelected: Boolean
        get() {
            val vpPager = contentView?.findViewById<View>(R.id.global_search_view_pager) as ViewPager?

            return vpPager != null && vpPager.currentItem == 0
        }

    /**
     * The label resource followed by the local result count in parentheses; for example, 12 local
     * results give the label and "(12)".
     */
    private val localTabTitle: String
        get() {
            val count = localAdapter.getData().size
            return "${ctx.getString(R.string.LIBRARY_SEARCH_TAB_MY_LIBRARY)} ($count)"
        }

    /**
     * While the global adapter is expanded, which refreshGlobalTab sets during a load, the count
     * is left out and updateTabView shows a progress bar instead. Otherwise the count is capped:
     * 42 results give "(42)", and 999 or 1500 give "(999+)".
     */
    private val allTabTitle: String
        get() {
            var countText = "0"
            var tabTitle = ""
            if (globalAdapter.isExpanded) {
                tabTitle = ctx.getString(R.string.LIBRARY_SEARCH_TAB_ALL)
            } else {
                val count = globalAdapter.getData().size
                if (count < 999) {
                    countText = count.toString()
                } else if (count >= 999) {
                    countText = "999+"
                }
                tabTitle = "${ctx.getString(R.string.LIBRARY_SEARCH_TAB_ALL)} ($countText)"
            }
            return tabTitle
        }

    /**
     * Builds each page by inflating it straight into the container and returns the recycler's
     * parent as the page object. isViewFromObject compares by identity, so the returned object
     * must be the view that was added to the container. As a side effect it fills the error UI and
     * recycler fields for that page.
     */
    private inner class SearchPagerAdapter : PagerAdapter() {


        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            lateinit var view: ViewParent
            when (position) {
                0 -> {
                    // Inflating with attachToRoot true adds the page to the container, which is
                    // why the following lookups search the container.
                    LayoutInflater.from(ctx).inflate(R.layout.global_search_local_result_recycler_view, container, true)
                    // The local error UI gets the quick filter state and a reference back to this
                    // fragment.
                    localErrorUi = container.findViewById<View>(R.id.local_tab_error_ui) as GlobalSearchErrorUi?
                    localErrorUi?.filterHelper = fragmentDelegate.getQuickFilterState()
                    localErrorUi?.searchFragment = this@GlobalSearchFragment
                    // The layout manager starts locked if the adapter is already marked as
                    // expanded, so a page created during a load matches what refreshLocalTab would
                    // set.
                    localRecyclerView = container.findViewById<View>(R.id.rcyc_local_results) as RecyclerView?
                    localRecyclerView!!.layoutManager = ScrollLockLayoutManager(ctx, localAdapter.isExpanded)
                    localRecyclerView!!.setHasFixedSize(true)
                    localRecyclerView!!.adapter = localAdapter
                    view = localRecyclerView!!.parent
                }

                1 -> {
                    LayoutInflater.from(ctx).inflate(R.layout.global_search_recycler_view, container, true)
                    // Same wiring as page 0, but with the global filter state and the load-more
                    // recycler.
                    globalErrorUi = container.findViewById<View>(R.id.global_tab_error_ui) as GlobalSearchErrorUi?
                    globalErrorUi?.filterHelper = fragmentDelegate.getGlobalFilterState()
                    globalErrorUi?.searchFragment = this@GlobalSearchFragment
                    globalRecyclerView = container.findViewById<View>(R.id.rcyc_global_results) as LoadMoreRecyclerView?
                    globalRecyclerView!!.layoutManager = ScrollLockLayoutManager(ctx, globalAdapter.isExpanded)
                    globalRecyclerView!!.setHasFixedSize(true)
                    globalRecyclerView!!.adapter = globalAdapter
                    // Registers this fragment as the load-more listener, which leads to onLoadMore
                    // and the next server page.
                    globalRecyclerView!!.setLoadMoreListener(this@GlobalSearchFragment)
                    view = globalRecyclerView!!.parent
                }
                else -> throw RuntimeException("position oud of bounds!")
            }
            // The parent is the inflated page root that was attached to the container, and it is
            // what destroyItem later removes.
            return view
        }

        override fun getCount(): Int {
            return tabCount
        }

        override fun isViewFromObject(view: View, o: Any): Boolean {
            return view === o
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        /**
         * Titles come from the tab custom views that setupTabs and updateTabView fill, so the
         * pager supplies none.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return null
        }
    }


    /**
     * Blocks vertical scrolling while locked. refreshGlobalTab and refreshLocalTab lock it for the
     * duration of a load.
     */
    private class ScrollLockLayoutManager(ctx: Context, private var scrollLocked: Boolean) : LinearLayoutManager(ctx) {


        override fun canScrollVertically(): Boolean {
            return super.canScrollVertically() && !scrollLocked
        }

        fun setScrollLocked(locked: Boolean) {
            this.scrollLocked = locked
        }
    }


    /**
     * Set on the root view so that it takes clicks itself; setting a click listener makes the view
     * clickable, so touches do not fall through to whatever lies beneath the fragment.
     */
    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(view: View) {}
    }

    /**
     * The order matters here: the pager adapter reads tabCount, setupTabs needs the pager, and
     * refreshSearch runs last, starting the first search for any query that was stored before the
     * view existed.
     */
    private fun setupViewPager() {
        val viewPager = contentView!!.findViewById<View>(R.id.global_search_view_pager) as ViewPager
        viewPager.addOnPageChangeListener(this)
        viewPager.adapter = SearchPagerAdapter()
        // Keeps the neighbouring page alive, so with at most two pages the recycler and error UI
        // fields stay bound while the user swipes.
        viewPager.offscreenPageLimit = 1

        setupTabs(viewPager)

        val sortLayout = requireView().findViewById<View>(R.id.sort_label_and_icon_layout) as LinearLayout
        // The sort text and icon are disabled while the popup is open. The dialog receives the
        // current tab so it can sort the matching result set.
        sortLayout.setOnClickListener { v ->
            (contentView!!.findViewById<View>(R.id.tv_sort_by_text) as TextView).isEnabled = false
            (contentView!!.findViewById<View>(R.id.tv_sort_icon) as TextView).isEnabled = false
            // Sort controls are enabled again when the popup is closed
            SortDialogFragment(this, v, isLocalTabSelected) {
                (contentView!!.findViewById<View>(R.id.tv_sort_by_text) as TextView).isEnabled = true
                (contentView!!.findViewById<View>(R.id.tv_sort_icon) as TextView).isEnabled = true
            }.show(ctx.supportFragmentManager, "searchSortByPopup")
        }

        refreshSearch()
        updateTabTypefaces()
    }

    /**
     * Returns to the local tab, recomputes both titles from the adapters (which onHiddenChanged
     * has just cleared) and hides any error layouts.
     */
    private fun resetTabs() {
        (contentView!!.findViewById<View>(R.id.global_search_view_pager) as ViewPager).currentItem = 0 // LOCAL tab
        updateTabView(0)
        updateTabView(1)
        if (localErrorUi != null)
            localErrorUi!!.hideAllLayouts()

        if (globalErrorUi != null)
            globalErrorUi!!.hideAllLayouts()
    }

    /**
     * Sorting and filtering are refused for the current tab while its adapter is expanded, that is
     * while loading, or while its error UI shows a layout.
     */
    private val canSortResults: Boolean
        get() {
            if (isLocalTabSelected) {
                if (localAdapter.isExpanded) {
                    return false
                }
                if (localErrorUi != null && localErrorUi!!.hasVisibleLayout()) {
                    return false
                }
            } else {
                if (globalAdapter.isExpanded) {
                    return false
                }
                if (globalErrorUi != null && globalErrorUi!!.hasVisibleLayout()) {
                    return false
                }
            }
            return true
        }

    /**
     * Switch to the GLOBAL tab when global search is enabled and the network is reachable.
     */
    private fun selectGlobalTab() {
        // Does nothing until the view exists, when global search is off, or while the network is
        // unreachable.
        if (contentView != null) {
            if (fragmentDelegate.isGlobalSearchEnabled()) {
                val instance = MstrApplication.getInstance()
                if (instance.isNetworkReachable) {
                    (contentView!!.findViewById<View>(R.id.global_search_view_pager) as ViewPager).currentItem = 1 // GLOBAL tab
                }
            }
        }
    }

    private fun updateFilterIcon() {
        // The filter icon belongs to the activity layout, not to this fragment's view.
        val filterIconText = ctx.findViewById<View>(R.id.tv_icon_filter) as FilterIconView
        filterIconText.isEnabled = canSortResults

        //Set the correct count
        val count = fragmentDelegate.getResultCount(isLocalTabSelected)
        // The count comes from the presenter for whichever tab is current.
        filterIconText.numText = count
    }

    /**
     * The labels come from SearchSorter and differ between the local and server result sets.
     */
    private fun updateSortControls() {
        val nonLocal = !isLocalTabSelected
        (requireView().findViewById<View>(R.id.tv_sort_by_text) as TextView).text = SearchSorter.getSortLabel(nonLocal, ctx)
        (requireView().findViewById<View>(R.id.tv_sort_icon) as TextView).text = SearchSorter.getSortOrderLabel(nonLocal, ctx)

        // The sort labels, the icon and their clickable container share one enabled state.
        val enabled = canSortResults
        (requireView().findViewById<View>(R.id.tv_sort_by_text) as TextView).isEnabled = enabled
        (requireView().findViewById<View>(R.id.tv_sort_icon) as TextView).isEnabled = enabled
        (requireView().findViewById<View>(R.id.sort_label_and_icon_layout) as LinearLayout).isEnabled = enabled
    }

    /**
     * The selected tab's title uses the medium font family and the other titles use the regular
     * one; the family names come from string resources.
     */
    private fun updateTabTypefaces() {
        val tabLayout = contentView?.findViewById<TabLayout>(R.id.global_search_page_tab_layout)
        val viewPager = contentView?.findViewById<ViewPager>(R.id.global_search_view_pager)

        (0 until tabCount).forEach { index  ->
            val tabTitle = tabLayout?.getTabAt(index)?.customView?.findViewById<TextView>(R.id.library_search_tab_title)
            tabTitle?.let {
                // The selected page is compared by index, so both tabs are restyled on every page
                // change.
                val fontId = if(viewPager != null && viewPager.currentItem == index) {
                    R.string.font_family_medium
                } else {
                    R.string.font_family_regular
                }

                val typeface = Typeface.create(ctx.getString(fontId), Typeface.NORMAL)
                it.typeface = typeface
            }
        }

    }

    /**
     * Collapses any open info window in both adapters.
     */
    fun refreshAdapters() {
        localAdapter.collapseInfoWindow()
        globalAdapter.collapseInfoWindow()
    }

    /**
     * Re-runs the global search for the current query without refreshing the local tab.
     */
    fun reloadData() {
        refreshSearch(false)
    }

    /**
     * Rebinds rows only in an adapter that is not loading and has data. It passes
     * showTimeAsRelative on to notifyNetworkChanged.
     */
    fun refreshAdapterData(showTimeAsRelative: Boolean) {
        if (!globalAdapter.isExpanded) {
            if (globalAdapter.getData().size > 0) {
                globalAdapter.notifyDataSetChanged()
                globalAdapter.notifyNetworkChanged(showTimeAsRelative)
            }
        }

        if (!localAdapter.isExpanded) {
            if (localAdapter.getData().size > 0) {
                localAdapter.notifyDataSetChanged()
                localAdapter.notifyNetworkChanged(showTimeAsRelative)
            }
        }
    }

    /**
     * When includeBoth is true, both tabs and the sort controls are refreshed; otherwise only the
     * current tab and the filter icon are refreshed. Server results are skipped while their state
     * is NOT_READY.
     */
    fun applySearchState(includeBoth: Boolean) {
        if (includeBoth || isLocalTabSelected) {
            showLocalResults(fragmentDelegate.getQuickFilteredResults())
        }

        if (fragmentDelegate.isGlobalSearchEnabled() && (includeBoth || !isLocalTabSelected)) {
            if (fragmentDelegate.getGlobalResultsState() != LibrarySearchPresenter.ResultsState.NOT_READY) {
                // Passes no error because these are already fetched results that are only being
                // re-filtered.
                applyServerResults(null, fragmentDelegate.getGlobalFilteredResults(), pendingOffset)
            }
        }

        if (includeBoth) {
            updateSortControls()
        } else {
            updateFilterIcon()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        globalAdapter.AutoLineFeedLayoutManager().requestLayout()
    }

    /**
     * Index 0 is the local tab and 1 the global tab; any other index yields an empty title.
     */
    private fun getTabTitle(tab: Int): String {
        var tabTitle = ""
        if (tab == 0) {
            tabTitle = localTabTitle
        } else if (tab == 1) {
            tabTitle = allTabTitle
        }

        return tabTitle
    }

    /**
     * If the tab does not exist, for example index 1 when tabCount is 1, the safe calls leave
     * everything unchanged.
     */
    private fun updateTabView(tabIndex: Int) {
        val tabLayout = contentView?.findViewById<TabLayout>(R.id.global_search_page_tab_layout)
        val tab = tabLayout?.getTabAt(tabIndex)

        val tabTitle = tab?.customView?.findViewById<TextView>(R.id.library_search_tab_title)
        tabTitle?.text = getTabTitle(tabIndex)

        // Update progress bar
        if (tabIndex == 1 && tabLayout != null) {
            // The global tab shows its progress bar only while the global adapter is expanded,
            // matching the title without a count in allTabTitle.
            val progressBar = tabLayout.getTabAt(tabIndex)?.customView?.findViewById<View>(R.id.search_tab_progressbar)
            progressBar?.visibility = if (globalAdapter.isExpanded) View.VISIBLE else View.GONE
        }
    }

    /**
     * Sets the search query.
     *
     * Calling this method does not do a search by itself.
     * It sets the data up for a pending search.
     *
     * @param query the new search query
     */
    fun setSearchQuery(query: String) {
        this.searchQuery = query
    }

    /**
     * Loads global search results for the current query.
     *
     * Pass an offset of 0 to refresh the list, and a non-zero offset to load
     * additional data.
     *
     * @param offset the offset for the next page
     */
    fun loadGlobalResults(offset: Int) {
        // Runs on the UI thread because LiveData.observe must be called on the main thread. The
        // presenter is the observer and this fragment is the lifecycle owner, so each call adds
        // one more observation.
        UiThread.runOnUiThread(Runnable {
            val liveData = viewModel?.search(searchQuery, offset)
            liveData?.observe(this, fragmentDelegate)
        })
    }

    override fun onHiddenChanged(value: Boolean) {
        super.onHiddenChanged(value)

        // When hidden, the view model and both adapters are cleared and the tabs reset. When shown
        // again, the stored query is searched afresh.
        if (value) {
            viewModel?.clear()
            localAdapter.getData().clear()
            localAdapter.notifyDataSetChanged()
            globalAdapter.getData().clear()
            globalAdapter.notifyDataSetChanged()
            // Setting the same adapter again makes each RecyclerView drop its current item views
            // and bind again from the emptied lists.
            localRecyclerView?.adapter = localAdapter
            globalRecyclerView?.adapter = globalAdapter
            resetTabs()
        } else {
            refreshSearch()
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // An instance the system restores was not built by create: it removes itself, and the
        // presenter adds a new one for the next search.
        if (!this::ctx.isInitialized) {
            // Returning null after removal leaves this instance without a view, so onViewCreated
            // does not run.
            parentFragmentManager.beginTransaction().remove(this).commit()
            return null
        }

        contentView = inflater.inflate(R.layout.fragment_global_search_layout, container, false)

        // The root view takes clicks with a handler that does nothing.
        contentView!!.setOnClickListener(NoOpClickListener)

        // No view model is created without global search, which turns every loadGlobalResults call
        // into a no-op.
        if (fragmentDelegate.isGlobalSearchEnabled()) {
            viewModel = ViewModelProvider(this).get(SearchViewModel::class.java)
        }

        // The third argument is false for the local adapter and true for the global one.
        localAdapter = GlobalSearchResultAdapter(ctx, fragmentDelegate, false)
        globalAdapter = GlobalSearchResultAdapter(ctx, fragmentDelegate, true)
        tabCount = if (fragmentDelegate.isGlobalSearchEnabled()) 2 else 1

        return contentView
    }

    /**
     * Only adjusts the local error layout and title for the current filter outcome; the adapter
     * rows are left as they are.
     */
    fun applyFilteredResults(filteredResults: List<SearchModel>) {
        when (fragmentDelegate.getQuickResultsState()) {
            LibrarySearchPresenter.ResultsState.NO_RESULTS -> localErrorUi?.showEmptySearchResult()
            LibrarySearchPresenter.ResultsState.HAS_RESULTS ->
                if (filteredResults.isEmpty()) {
                    localErrorUi?.showEmptySinceFilters()
                }
             else -> {}
        }
        updateTabView(0)
    }

    /**
     * The view exists from here on, so setupViewPager can call requireView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViewPager()
    }

    /**
     * Each tab gets the custom layout that updateTabView and updateTabTypefaces fill. Tabs are
     * added once per page, so their count matches tabCount.
     */
    private fun setupTabs(viewPager: ViewPager) {
        val tabLayout = contentView!!.findViewById<TabLayout>(R.id.global_search_page_tab_layout)
        for (i in 0 until tabCount) {
            val tab = tabLayout!!.newTab()
            tab.setCustomView(R.layout.library_search_tab_custom_view)
            tabLayout!!.addTab(tab)
            updateTabView(i)
        }

        // With only the local tab there is nothing to choose between, so the selection indicator
        // is hidden.
        if (!fragmentDelegate.isGlobalSearchEnabled()) {
            tabLayout!!.setSelectedTabIndicatorColor(Color.TRANSPARENT)
        }

        // The two listeners keep the tab strip and the pager in sync in both directions.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout!!.setOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(viewPager))
    }

    /**
     * Display the local result list.  This will refresh the list contents
     * and possibly adjust the tab to display the view the user is most
     * likely to want (leave current tab if there are results, switch to GLOBAL
     * the user has no local results).
     *
     * @param localResults lists of [com.ralrerix.android.dossier.search.model.SearchModel] results to display
     */
    fun showLocalResults(localResults: List<SearchModel>) {
        // Just in case the fragment has been destroyed, but still local search results fetched.
        if (!(this::localAdapter.isInitialized) || view == null) {
            return
        }
        // The previous rows are always dropped. HAS_RESULTS with an empty list means filters
        // removed every match, so a different message is shown than for NO_RESULTS.
        localAdapter.getData().clear()

        when (fragmentDelegate.getQuickResultsState()) {
            LibrarySearchPresenter.ResultsState.HAS_RESULTS -> {
                if (localResults.isEmpty()) {
                    localErrorUi?.showEmptySinceFilters()
                } else {
                    localAdapter.getData().addAll(localResults)
                    localAdapter.setQuery(searchQuery)
                    localErrorUi?.hideAllLayouts()
                }
            }

            // If the local tab is still marked as loading when no results arrive, the view moves
            // to the global tab, subject to the checks in selectGlobalTab.
            LibrarySearchPresenter.ResultsState.NO_RESULTS -> {
                if (localAdapter.isExpanded) {
                    selectGlobalTab()
                }
                localErrorUi?.showEmptySearchResult()
            }
            else -> {}
        } // nothing to do on ResultsState.NOT_READY

        // Ends the local loading state and unlocks scrolling, whatever the result state was.
        refreshLocalTab(false)
        updateTabView(0)
    }

    /**
     * Ignored once the fragment is detached. The adapter's rows are replaced by serverResults on
     * every call, including the calls that come from load-more.
     */
    fun applyServerResults(error: InfrastructureException?, serverResults: List<SearchModel>, offset: Int) {
        if (!isAdded) {
            return
        }

        if (fragmentDelegate.isGlobalSearchEnabled()) {
            // The rows are cleared before the error check, so a failed request leaves the global
            // list empty.
            globalAdapter.getData().clear()

            if (error == null) {
                // The offset is stored only on success, so a failed page keeps the earlier value
                // for applySearchState.
                pendingOffset = offset
                globalAdapter.getData().addAll(serverResults)

                when (fragmentDelegate.getGlobalResultsState()) {
                    LibrarySearchPresenter.ResultsState.HAS_RESULTS -> {
                        if (serverResults.isEmpty()) {
                            globalErrorUi?.showEmptySinceFilters()
                        } else {
                            globalErrorUi?.hideAllLayouts()
                        }
                    }

                    LibrarySearchPresenter.ResultsState.NO_RESULTS -> globalErrorUi?.showEmptySearchResult()
                    // nothing to do on ResultsState.NOT_READY
                    else -> {}
                }

            } else if (InfrastructureException.isTimeout(error)) {
                // The error message is chosen in order: timeout first, then offline, and then a
                // generic server error.
                globalErrorUi?.showTimeout()
            } else if (!MstrApplication.getInstance().isNetworkReachable) {
                globalErrorUi?.showOffline()
            } else {
                globalErrorUi?.showServerError()
            }

            // Ends the loading state and tells the recycler that no page load is pending.
            refreshGlobalTab(loading = false, moreData = false) // Show Global Results
            globalRecyclerView?.setLoadingData(false)
        }
    }

    /**
     * newQuery set to false skips the local tab, as reloadData does. onlyQuery set to true skips
     * the server search when the global adapter already holds the same query. empty set to true
     * leaves the local tab out of its loading state.
     */
    fun refreshSearch(newQuery: Boolean = true, onlyQuery: Boolean = false, empty: Boolean = false) {
        // The presenter's global results are cleared even when the query is empty, so onLoadMore
        // would then start again from offset 0.
        fragmentDelegate.getGlobalResults().clear()

        if (searchQuery.isNotEmpty()) {
            if (fragmentDelegate.isGlobalSearchEnabled() &&
                    (searchQuery != globalAdapter.getQuery() || !onlyQuery)) {
                globalAdapter.setQuery(searchQuery)
                fragmentDelegate.clearGlobalFilters()
                // Clears the rows and shows the loading state before page 0 is requested; global
                // filters are reset for the new query.
                refreshGlobalTab(true, false) // Show loading results

                loadGlobalResults(0)
            }

            // Local results come from the presenter and not from a request, so the local tab is
            // only marked as loading and then repainted.
            if (newQuery) {
                if (!empty) {
                    refreshLocalTab(true) // Show loading results
                }
                localErrorUi?.hideAllLayouts()
                // show the previous local results first if there are any
                if (fragmentDelegate.getQuickResultsState() != LibrarySearchPresenter.ResultsState.NOT_READY) {
                    // After a 200 ms delay, the presenter's current filtered local results are
                    // shown, unless their state is still NOT_READY.
                    UiThread.postDelayed(Runnable { showLocalResults(fragmentDelegate.getQuickFilteredResults()) }, 200L)
                }
            }
        }
    }

    /**
     * The adapter's expanded flag and the scroll lock both follow loading. When moreData is true,
     * the existing rows stay visible while the next page loads.
     */
    private fun refreshGlobalTab(loading: Boolean, moreData: Boolean) {
        globalAdapter.setExpanded(loading);

        (globalRecyclerView?.layoutManager as ScrollLockLayoutManager?)?.setScrollLocked(loading)

        if (loading) {
            if (!moreData) {
                globalAdapter.getData().clear();
            }
            globalErrorUi?.hideAllLayouts()
        }

        updateTabView(1)
        // The title, progress bar, rows, filter icon and sort controls are all refreshed, even
        // when nothing is loading.
        globalAdapter.notifyDataSetChanged()

        updateFilterIcon()
        updateSortControls()
    }

    /**
     * Mirrors refreshGlobalTab for the local tab, but never clears rows; showLocalResults replaces
     * them.
     */
    private fun refreshLocalTab(loading: Boolean) {
        localAdapter.setExpanded(loading)
        (localRecyclerView?.layoutManager as ScrollLockLayoutManager?)?.setScrollLocked(loading)

        localAdapter.notifyDataSetChanged()

        updateFilterIcon()
        updateSortControls()
    }

    // LoadMoreRecyclerView.LoadMoreListener
    override fun onLoadMore() {
        // The next offset is the number of global results the presenter holds; for example, 20
        // results so far request the page that starts at offset 20.
        refreshGlobalTab(true, true) // Show loading more results
        loadGlobalResults(fragmentDelegate.getGlobalResults().size)
    }

    // ViewPager.OnPageChangeListener
    override fun onPageSelected(position: Int) {
        // A page change alters which tab's state the sort controls, filter icon and fonts reflect.
        updateSortControls()
        updateFilterIcon()
        updateTabTypefaces()
    }

    // ViewPager.OnPageChangeListener
    override fun onPageScrollStateChanged(state: Int) {

    }

    // ViewPager.OnPageChangeListener
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }
}
