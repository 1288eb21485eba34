/*
 * Drives a quick-search panel over the dossier library: with empty search text it shows recent
 * keywords and recently viewed items, and with text it shows suggestions and matching results. The
 * presenter in fragmentDelegate pushes in text changes, results and suggestions, and each path
 * ends in updateVisibility, which decides what the panel shows. Results and suggestions each set a
 * loaded flag, and refreshLocalResults fills the views only once both flags are set. The fragment
 * only works when created through newInstance, which must set ctx and fragmentDelegate before
 * onCreateView runs bindViews. Many methods check isInitialized first, because they can be called
 * before bindViews has run.
 */
package com.ralrerix.android.dossier.search.ui

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.R
import com.ralrerix.android.cache.RecentDossierCache
import com.ralrerix.android.dossier.search.adapter.SearchResultAdapter
import com.ralrerix.android.dossier.search.model.SearchModel
import com.ralrerix.android.dossier.search.persist.RecentSearchStore
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity
import com.ralrerix.android.dossier.ui.view.DefaultImageKitStyle4
import com.ralrerix.android.dossier.ui.view.librarySearch.LibrarySearchPresenter
import com.ralrerix.android.dossier.ui.view.librarySearch.LibrarySearchManager
import com.ralrerix.android.keyboard.UiThread
import com.ralrerix.android.utils.StyleUtils

@SuppressLint("ValidFragment")
class QuickSearchFragment : Fragment() {

    private lateinit var ctx: DossierLibraryActivity
    private lateinit var fragmentDelegate: LibrarySearchPresenter

    private lateinit var recentKeywordsLayout: View
    private lateinit var recentlyViewedLayout: View
    private lateinit var onlineSuggestionView: LibrarySearchSuggestionView
    private lateinit var defaultImgLayout: DefaultImageKitStyle4

    private lateinit var recentKeywordsView: RecentKeywordsView

    private lateinit var recentlyViewedRecyclerView: RecyclerView

    /**
     * Set only by updateVisibility from the presenter's text; refreshLocalResults reads it to
     * decide whether emptiness changes matter, and treats every update as a change while this is
     * false.
     */
    private var hasSearchText: Boolean = false

    private lateinit var lineSeparator: View

    private lateinit var localResultsLayout: View
    private lateinit var localResultsRecyclerView: RecyclerView
    private lateinit var localResultsAdapter: SearchResultAdapter
    /**
     * Set by onLocalResultsReceived and cleared by onSearchTextChanged for non-empty text;
     * refreshLocalResults needs it and onlineResultsLoaded both true.
     */
    private var localResultsLoaded = false
    /**
     * Holds the list passed to onLocalResultsReceived, which refreshLocalResults puts into
     * localResultsAdapter.
     */
    private var onlineResults: List<SearchModel>? = null
    /**
     * Set inside onOnlineSuggestionsReceived's runnable; it pairs with localResultsLoaded as the
     * second gate.
     */
    private var onlineResultsLoaded = false

    private var onlineSuggestionStrings: List<String>? = null

    /**
     * Read once when the fragment is built; the one-or-two-column choice in the setup methods
     * depends on it.
     */
    private val isTablet: Boolean = MstrApplication.getInstance().isTablet
    /**
     * One listener is shared by the root, its inner panel and both clear buttons; handleClick
     * tells them apart by view id.
     */
    private val onClickListener: View.OnClickListener = View.OnClickListener { this.handleClick(it) }

    inner class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, position: Int, parent: RecyclerView) {
            // Only even positions get a right gap, so in a two-column grid the left column
            // (positions 0, 2, 4) is pushed off its neighbour, while positions 1 and 3 get 0.
            outRect.right = if (position % 2 == 0) this.spacing else 0
        }
    }

    /**
     * Created in bindViews before either setup method runs, and shared by both recyclers.
     */
    private lateinit var itemRightSpace: SpacingItemDecoration

    /**
     * Only cleared in clearViewCache; the null-safe call does nothing while it is still null.
     */
    private var viewCache: HashMap<Any, Any>? = null

    private fun setupRecentlyViewedRecycler() {
        if (!this::recentlyViewedRecyclerView.isInitialized) {
            return
        }

        // Phones and tablets in portrait get one column. Only a tablet in landscape gets a
        // two-column grid with the spacing decoration.
        if (!this.isTablet || ctx
                .resources
                .configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            recentlyViewedRecyclerView.removeItemDecoration(itemRightSpace)
            recentlyViewedRecyclerView.layoutManager = LinearLayoutManager(ctx)
        } else {
            recentlyViewedRecyclerView.layoutManager = GridLayoutManager(ctx, 2)
            // Removing before adding means at most one copy of the decoration stays attached when
            // this runs again on each configuration change.
            recentlyViewedRecyclerView.removeItemDecoration(itemRightSpace)
            recentlyViewedRecyclerView.addItemDecoration(itemRightSpace)
        }
        // Each call attaches a new, empty adapter, so callers such as onConfigurationChanged must
        // reload the items afterwards.
        recentlyViewedRecyclerView.adapter = SearchResultAdapter(ctx, fragmentDelegate, true)
    }

    inner class SuggestionClickListener : LibrarySearchSuggestionView.OnSuggestionClickedListener {
        override fun onSuggestionClick(suggestion: String) {
            submitSearch(suggestion)
        }
    }

    inner class KeywordClickListener : RecentKeywordsView.KeywordClickListener {
        override fun onKeywordClick(keyword: String) {
            submitSearch(keyword)
        }
    }

    /**
     * Empty text goes straight back to the recent view. Other text clears both loaded flags, so
     * refreshLocalResults waits for fresh results and suggestions and does not show stale ones.
     */
    fun onSearchTextChanged(newText: String) {
        if (newText.isEmpty()) {
            updateVisibility()
        } else {
            onlineResultsLoaded = false
            // This copies the false just written, so both flags end up false.
            localResultsLoaded = onlineResultsLoaded
        }
    }

    /**
     * Text that trims to nothing is ignored; otherwise the query is stored in the recent keywords
     * before the presenter opens the search.
     */
    fun submitSearch(query: String) {
        val queryText = query.trim()
        if (queryText.isNotEmpty()) {
            RecentSearchStore.addSearch(queryText)
            fragmentDelegate.openSearchForQuery(queryText)
        }
    }

    /**
     * Returns early if bindViews has not yet created the recycler.
     */
    fun refreshRecentlyViewed() {
        if (!this::recentlyViewedRecyclerView.isInitialized) {
            return
        }

        (recentlyViewedRecyclerView.adapter as SearchResultAdapter).setItems(LibrarySearchManager.getInstance().recentSearches)
    }

    /**
     * Only lists that are visible and already hold items are redrawn.
     */
    fun resetAdapterStates(clearStatus: Boolean) {
        if (this::recentlyViewedLayout.isInitialized && recentlyViewedLayout.visibility == View.VISIBLE) {
            val adapter = recentlyViewedRecyclerView.adapter as SearchResultAdapter?
            if (adapter != null && adapter.hasItems()) {
                (recentlyViewedRecyclerView.adapter as SearchResultAdapter).notifyDataSetChanged()
            }
        }

        if (this::localResultsLayout.isInitialized && localResultsLayout.visibility == View.VISIBLE) {
            val adapter = localResultsRecyclerView.adapter as SearchResultAdapter?
            if (adapter != null && adapter.hasItems()) {
                (localResultsRecyclerView.adapter as SearchResultAdapter).notifyDataSetChanged()
            }
        }
    }

    /**
     * The new orientation can switch between list and grid, and the recently viewed adapter is
     * rebuilt, so its items are reloaded right after.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setupRecentlyViewedRecycler()
        setupLocalResultsRecycler()
        (recentlyViewedRecyclerView.adapter as SearchResultAdapter).setItems(LibrarySearchManager.getInstance().recentSearches)
    }

    /**
     * Unlike the suggestions path, this calls refreshLocalResults directly rather than through
     * UiThread.runOnUiThread.
     */
    fun onLocalResultsReceived(datasetResults: List<SearchModel>) {
        localResultsLoaded = true
        onlineResults = datasetResults
        refreshLocalResults()
    }

    /**
     * Depending on the search string types during input, we could receive results or suggestions
     * in a different order.  We may receive empty suggestions, then results quickly after (or
     * no results and an empty suggestion).  This tracks if we have received either to determine
     * when to only refresh the view at the correct timing.
     */
    fun onOnlineSuggestionsReceived(suggestions: List<String>?) {
        // The flag, the stored list and the refresh all run inside one runnable, so they happen
        // together.
        UiThread.runOnUiThread(Runnable {
            onlineResultsLoaded = true
            onlineSuggestionStrings = suggestions
            refreshLocalResults()
        })
    }

    private fun refreshLocalResults() {
        // Whichever side arrives first stops here. For example, results arrive and
        // localResultsLoaded becomes true, but onlineResultsLoaded is still false. When the
        // suggestions arrive, both are true and the refresh goes ahead.
        if (!localResultsLoaded || !onlineResultsLoaded) {
            return
        }

        // Returns early if results arrive before bindViews has created the views.
        if (!this::onlineSuggestionView.isInitialized) {
            return
        }

        // We should only update the full UI if the content changes
        val hasSuggestionsChanged = if (hasSearchText) {
            // This compares old emptiness against new. A null list gives null, which never equals
            // a Boolean. So if the view had no suggestions (false) and the new list is null, false
            // != null counts as a change.
            onlineSuggestionView.hasSuggestions() != onlineSuggestionStrings?.isNotEmpty()
        } else {
            true
        }
        // This is read before setItems below, so it reflects the adapter's previous content.
        val localResultsAdapterHasItems = localResultsAdapter.hasItems()
        val hasResultsChanged = if (hasSearchText) {
            localResultsAdapterHasItems != onlineResults?.isNotEmpty()
        } else {
            true
        }

        // Both the adapter and the suggestion view get the current text from the presenter, not
        // from any stored value.
        localResultsAdapter.setSearchText(fragmentDelegate.getSearchText())
        localResultsAdapter.setItems(onlineResults)

        onlineSuggestionView.updateSuggestions(onlineSuggestionStrings, fragmentDelegate.getSearchText())

        // The visibility pass runs only when a section flips between empty and filled, or whenever
        // there is no search text.
        if (hasSuggestionsChanged || hasResultsChanged) {
            updateVisibility()
        }
    }

    /**
     * Whether any text is present comes from the presenter's current text, and hasSearchText is
     * refreshed here for refreshLocalResults.
     */
    private fun updateVisibility() {
        if (!this::recentKeywordsLayout.isInitialized) {
            return
        }

        val textLen = fragmentDelegate.getSearchText().length
        hasSearchText = textLen > 0
        if (hasSearchText) {
            recentKeywordsLayout.visibility = View.GONE
            recentlyViewedLayout.visibility = View.GONE

            val hasOnlineSuggestions = onlineSuggestionView.hasSuggestions()
            onlineSuggestionView.visibility = if (hasOnlineSuggestions) View.VISIBLE else View.GONE

            // This local shadows the field and reads the adapter from the recycler, which
            // setupLocalResultsRecycler set to that same field.
            val localResultsAdapter = localResultsRecyclerView.adapter as SearchResultAdapter
            val hasResults = localResultsAdapter.hasItems()
            lineSeparator.visibility = if (hasResults) View.VISIBLE else View.GONE
            localResultsLayout.visibility = if (hasResults) View.VISIBLE else View.GONE

            // The placeholder appears only when both suggestions and results are empty, and its
            // message includes the searched text.
            if (hasResults || hasOnlineSuggestions) {
                defaultImgLayout.visibility = View.GONE
            } else {
                defaultImgLayout.visibility = View.VISIBLE
                defaultImgLayout.setImageResourceForImageView(R.drawable.no_search_result)
                defaultImgLayout.setTextForDescription(ctx.getString(R.string.LIBRARY_SEARCH_NO_RESULTS_IN_YOUR_LIBRARY, fragmentDelegate.getSearchText()))
            }
        } else {
            // Suggestions are cleared as well as hidden, so the next hasSuggestions check starts
            // from empty.
            onlineSuggestionView.visibility = View.GONE
            onlineSuggestionView.clearSuggestions()

            lineSeparator.visibility = View.GONE
            localResultsLayout.visibility = View.GONE

            val hasRecentKeywords = recentKeywordsView.hasKeywords()
            recentKeywordsLayout.visibility = if (hasRecentKeywords) View.VISIBLE else View.GONE

            fragmentDelegate.refreshSearchHistory()
            val recentlyViews = LibrarySearchManager.getInstance().recentSearches
            // A null list or a size of 0 both give false.
            val hasRecentViews = recentlyViews?.size?.run { this > 0 } ?: false
            // The adapter is refilled only when there are items; an empty history just hides the
            // layout and leaves the old items in place.
            if (hasRecentViews) {
                val recentAdapter = recentlyViewedRecyclerView.adapter as SearchResultAdapter
                recentAdapter.setItems(recentlyViews)
            }
            recentlyViewedLayout.visibility = if (hasRecentViews) View.VISIBLE else View.GONE

            if (hasRecentKeywords || hasRecentViews) {
                defaultImgLayout.visibility = View.GONE
            } else {
                defaultImgLayout.visibility = View.VISIBLE
                defaultImgLayout.setImageResourceForImageView(R.drawable.initial_search)
                defaultImgLayout.setTextForDescription(ctx.getString(R.string.LIBRARY_SEARCH_START_SEARCH_DOSSIERS_RSD))
            }
        }
    }

    /**
     * Must run after newInstance has set ctx and fragmentDelegate. The adapter and itemRightSpace
     * are created before the setup methods use them, and updateVisibility runs last because it
     * reads every view bound here.
     */
    fun bindViews(rootView: View) {
        // The inner panel's listener matches no branch in handleClick, so taps on it are taken by
        // that view and do not reach the root's listener.
        rootView.findViewById<View>(R.id.the_not_translucent_part)!!.setOnClickListener(onClickListener)
        rootView.setOnClickListener(onClickListener)

        recentKeywordsLayout = rootView.findViewById(R.id.library_search_recent_keywords_layout)!!
        recentlyViewedLayout = rootView.findViewById(R.id.library_search_recently_viewed_layout)!!
        onlineSuggestionView = rootView.findViewById(R.id.library_search_suggestion_view)!!
        localResultsAdapter = SearchResultAdapter(ctx, fragmentDelegate, false)
        onlineSuggestionView.onSuggestionClickedListener = SuggestionClickListener()
        lineSeparator = rootView.findViewById(R.id.dossier_line_separator)!!
        localResultsLayout = rootView.findViewById(R.id.local_results_view)!!
        localResultsRecyclerView = rootView.findViewById(R.id.local_results_recycler_view)!!

        defaultImgLayout = rootView.findViewById(R.id.quick_search_default_img_layout)!!

        recentKeywordsLayout.findViewById<View>(R.id.library_search_clear_recent_keywords_view)!!.setOnClickListener(onClickListener)
        recentKeywordsView = recentKeywordsLayout.findViewById(R.id.library_search_recent_keywords_view)!!
        recentKeywordsView.onKeywordClickListener = KeywordClickListener()

        recentlyViewedLayout.findViewById<View>(R.id.dossier_library_search_history_clear_button)!!.setOnClickListener(onClickListener)
        recentlyViewedRecyclerView = recentlyViewedLayout.findViewById(R.id.recently_viewed_recycler_view)!!

        // Converts 40 dp into pixels for the grid's column gap.
        val space = StyleUtils.roundDpToPx(40f, ctx)
        itemRightSpace = SpacingItemDecoration(space)
        setupRecentlyViewedRecycler()
        setupLocalResultsRecycler()

        updateVisibility()
    }

    private fun setupLocalResultsRecycler() {
        if (!this::localResultsRecyclerView.isInitialized) {
            return
        }

        if (!this.isTablet || ctx
                .resources
                .configuration
                .orientation != Configuration.ORIENTATION_LANDSCAPE) {
            localResultsRecyclerView.removeItemDecoration(itemRightSpace)
            localResultsRecyclerView.layoutManager = LinearLayoutManager(ctx)
        } else {
            localResultsRecyclerView.layoutManager = GridLayoutManager(ctx, 2)
            localResultsRecyclerView.removeItemDecoration(itemRightSpace)
            localResultsRecyclerView.addItemDecoration(itemRightSpace)
        }
        localResultsRecyclerView.adapter = localResultsAdapter
    }

    /**
     * Only the three ids checked below do anything; any other clicked view is ignored.
     */
    private fun handleClick(view: View) {
        val viewId = view.id
        if (viewId == R.id.library_search_clear_recent_keywords_view) {
            RecentSearchStore.clearSearches()
            refreshRecentKeywords()
        } else if (viewId == R.id.dossier_library_search_history_clear_button) {
            LibrarySearchManager.getInstance().clearRecentSearches()
            RecentDossierCache.getInstance().clearRecent(false)
            refreshRecentKeywords()
        } else if (viewId == R.id.the_quick_search_container_layout) {
            fragmentDelegate.handleBackPressed()
        }
    }

    /**
     * Reloads keywords from RecentSearchStore and then recomputes which sections show.
     */
    private fun refreshRecentKeywords() {
        recentKeywordsView.setKeywords(RecentSearchStore.recentSearches)
        updateVisibility()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // An instance the system restores was not built by newInstance: it removes itself, and the
        // presenter adds a new one when search is opened again.
        if (!this::ctx.isInitialized) {
            parentFragmentManager.beginTransaction().remove(this).commit()
            return null
        }
        // Inflates through ctx's inflater without attaching, since the fragment manager adds the
        // returned view to the container.
        val rootView: View? = LayoutInflater.from(ctx)
                .inflate(R.layout.quick_search_layout, container, false)
        bindViews(rootView!!)
        return rootView
    }

    /**
     * This runs after bindViews. If the presenter already has text, its cached results and
     * suggestions are fed back in. That sets both loaded flags, so the restored panel shows
     * content right away.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refreshRecentKeywords()
        if (fragmentDelegate.getSearchText().isNotEmpty()) {
            onLocalResultsReceived(fragmentDelegate.getQuickResults())
            val suggestions = fragmentDelegate.getSuggestions()
            onOnlineSuggestionsReceived(suggestions)
        }
    }

    /**
     * Empties viewCache whenever the view is torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    companion object {

        /**
         * Only this sets ctx and fragmentDelegate, which onCreateView and bindViews read, so only an
         * instance built here shows a view.
         */
        fun newInstance(ctx: DossierLibraryActivity, fragmentDelegate: LibrarySearchPresenter): QuickSearchFragment {
            // Fields are set directly on the instance rather than through an arguments bundle.
            val fragment = QuickSearchFragment()
            fragment.ctx = ctx
            fragment.fragmentDelegate = fragmentDelegate
            return fragment
        }
    }

}
