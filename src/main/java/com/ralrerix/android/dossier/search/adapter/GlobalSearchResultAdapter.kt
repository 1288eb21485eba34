/*
 * Shows global search results as cards in a RecyclerView, each with a title highlighted by the
 * query words, a description, the time since modification, the owner, an icon and an expandable
 * list of matched units. The outer adapter binds cards and can pad the list with placeholder rows,
 * while the inner SearchUnitAdapter and AutoLineFeedLayoutManager lay out one card's units as
 * wrapping chips capped at a few rows. Clicks go to the LibrarySearchPresenter, which opens a
 * result or a unit's page. The info window created from a card is kept in a field so that later
 * network-change and collapse calls reach the one shown last.
 */
package com.ralrerix.android.dossier.search.adapter

import android.content.Context
import android.content.res.Configuration
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.R
import com.ralrerix.android.cache.LibraryCache
import com.ralrerix.android.share.DateFormats
import com.ralrerix.android.share.string2Mills
import com.ralrerix.android.share.timeAgo
import com.ralrerix.android.dossier.search.model.SearchModel
import com.ralrerix.android.dossier.search.model.Unit
import com.ralrerix.android.dossier.ui.view.IconFontTextView
import com.ralrerix.android.dossier.ui.view.infowindow.InfoWindowFragment
import com.ralrerix.android.dossier.ui.view.librarySearch.LibrarySearchPresenter
import com.ralrerix.android.dossier.ui.view.librarySearch.LibrarySearchFilter
import com.ralrerix.android.infrastructure.CacheKey
import com.ralrerix.android.infrastructure.ImageLoader
import com.ralrerix.android.keyboard.UiThread
import com.ralrerix.android.ui.view.LoaderImageView
import com.ralrerix.android.utils.StyleUtils
import kotlin.math.max

class GlobalSearchResultAdapter(
    private val context: AppCompatActivity,
    private val searchDelegate: LibrarySearchPresenter,
    private val cachedOnly: Boolean
) : RecyclerView.Adapter<GlobalSearchResultAdapter.ResultViewHolder>() {

    companion object {
        /**
         * Maps a unit's tp value to the icon string shown beside it; any tp not listed falls back
         * to R.string.icon_rsd in SearchUnitAdapter.
         */
        private val iconMap = mapOf(
            4 to R.string.metrics_icon,
            12 to R.string.attributes_icon,
            14096 to R.string.icon_chapter_text,
            14097 to R.string.icon_page_text,
            14098 to R.string.viz_headers_icon
        )
    }

    /**
     * 20dp converted to pixels once in init and reused by bindUnits as the card's vertical
     * padding.
     */
    private val padding: Int
    /**
     * Live backing list for the cards; getData hands out this same instance, so outside changes
     * need a notify call to show.
     */
    private val data = mutableListOf<SearchModel>()
    private var query = ""
    /**
     * Lower-cased query split into words, used only to highlight matches in card titles; set by
     * setQuery.
     */
    private var searchWords = listOf<String>()

    /**
     * Holds the info window opened last; it stays unset until showInfoWindow first runs, so each
     * method that reads it checks isInitialized first.
     */
    private lateinit var infoWindow: InfoWindowFragment

    // when set, the list reports a fixed count of items and fills the rest with placeholders
    private var expanded = false

    val isExpanded: Boolean
        get() = expanded

    init {
        padding = StyleUtils.roundDpToPx(20f, context)
    }

    /**
     * Sets isShowingRelated on the current info window, and does nothing if none has been opened
     * yet.
     */
    fun collapseInfoWindow() {
        if (::infoWindow.isInitialized) {
            infoWindow.isShowingRelated = true
        }
    }

    fun getData(): MutableList<SearchModel> = data

    /**
     * When expanded, the count is fixed at 30 whatever data holds: with 12 results, positions 12
     * to 29 become placeholders, and with more than 30 only the first 30 are shown.
     */
    override fun getItemCount(): Int = if (expanded) 30 else data.size

    /**
     * Type 2 marks a placeholder row past the end of data and type 1 a real card;
     * onCreateViewHolder and onBindViewHolder both branch on these values.
     */
    override fun getItemViewType(position: Int): Int = if (position >= data.size) 2 else 1

    /**
     * Only stores the words; cards already bound keep their old highlighting until they are bound
     * again.
     */
    fun setQuery(value: String) {
        query = value
        val search = value.toLowerCase()
        searchWords = LibrarySearchFilter.splitWords(search).toList()
    }

    fun notifyNetworkChanged(networkAvailable: Boolean) {
        if (::infoWindow.isInitialized) {
            infoWindow.onNetworkConnectivityChanged(networkAvailable)
        }
    }

    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
    }

    /**
     * Lays out children left to right and wraps to a new row when the next child would pass the
     * view's width, stopping after a set number of rows.
     */
    inner class AutoLineFeedLayoutManager : RecyclerView.LayoutManager() {

        init {
            isAutoMeasureEnabled = true
        }

        override fun generateDefaultLayoutParams() = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.WRAP_CONTENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )

        override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
            val tablet = MstrApplication.getInstance().isTablet
            // Three rows on a phone in portrait, two on a tablet or in landscape.
            val maxLines =
                if (tablet || context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 2 else 3
            removeAllViews()

            detachAndScrapAttachedViews(recycler!!)
            var offsetX = 0
            var offsetY = 0
            var lines = 0
            var lineHeight = 0
            // Example with width 300 and children 120 wide: children 0 and 1 sit at x 0 and 120,
            // and child 2 needs 240 + 120 > 300, so it wraps to x 0 on the next row; the first
            // child that would start row maxLines + 1 ends the loop.
            for (i in 0 until itemCount) {
                val child = recycler.getViewForPosition(i)
                val lp = child.layoutParams as RecyclerView.LayoutParams
                measureChild(child, 0, 0)
                val childWidth = getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin
                val childHeight = getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin
                // lineHeight is the tallest child measured so far, and a wrap moves offsetY down
                // by that amount.
                lineHeight = max(lineHeight, childHeight)

                if (offsetX + childWidth > width) {
                    lines += 1
                    // lines counts wraps, so with maxLines 3 the third wrap breaks out and no
                    // later child is placed.
                    if (lines >= maxLines) break
                    offsetX = 0
                    offsetY += lineHeight
                    addView(child)
                    layoutDecorated(
                        child,
                        offsetX + lp.leftMargin,
                        offsetY + lp.topMargin,
                        offsetX + childWidth - lp.rightMargin,
                        offsetY + childHeight - lp.bottomMargin
                    )
                } else {
                    addView(child)
                    layoutDecorated(
                        child,
                        offsetX + lp.leftMargin,
                        offsetY + lp.topMargin,
                        offsetX + childWidth - lp.rightMargin,
                        offsetY + childHeight - lp.bottomMargin
                    )
                }
                offsetX += childWidth
            }
        }
    }

    /**
     * Binds one SearchModel's units as chips inside the card's unit list; one instance is created
     * per card bind.
     */
    inner class SearchUnitAdapter(private val context: Context,
                                  private val model: SearchModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.layout_search_result_units_expanded, parent, false)
            return UnitViewHolder(view)
        }

        override fun getItemCount(): Int = model.units.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val unit = model.units[position]
            val iconRes = iconMap[unit.tp] ?: R.string.icon_rsd
            val unitName = holder.itemView.findViewById<TextView>(R.id.tv_unit)
            unitName!!.text = buildHighlightedName(unit)
            val icon = holder.itemView.findViewById<IconFontTextView>(R.id.tv_icon_unit_expand)
            icon!!.text = context.getString(iconRes)
            // The click listener is only attached when the network is reachable and the unit has a
            // pageKey, and it opens the result at that page.
            if (MstrApplication.getInstance().isNetworkReachable && unit.pageKey.isNotEmpty()) {
                holder.itemView.setOnClickListener {
                    searchDelegate.openSearchResult(model, unit.pageKey)
                }
            }
        }

        /**
         * Colours each highlight range of the unit name with the theme colour; Android's setSpan
         * throws if startIdx or endIdx lies outside the name.
         */
        fun buildHighlightedName(unit: Unit): SpannableString {
            val highlightColor = context.resources.getColor(R.color.color_primary_theme)
            val spanString = SpannableString(unit.name)
            unit.highlights.forEach { highlight ->
                spanString.setSpan(ForegroundColorSpan(highlightColor), highlight.startIdx, highlight.endIdx, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }

            return spanString
        }

    }

    inner class UnitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun getQuery() = query

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
        val resId =
            if (viewType == 2) R.layout.layout_global_search_result_place_holder else R.layout.layout_global_search_results_card
        return ResultViewHolder(LayoutInflater.from(context).inflate(resId, parent, false))
    }

    override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
        // Placeholder rows have nothing to bind.
        if (getItemViewType(position) == 2) return
        val model = data[position]
        // A recycled holder may have been left expanded, so the arrow and the hidden unit list are
        // reset on every bind.
        holder.itemView.findViewById<IconFontTextView>(R.id.tv_icon_expand)!!.text = context.getString(R.string.down_arrow)
        holder.itemView.findViewById<RecyclerView>(R.id.rcyc_search_units)!!.visibility = View.GONE
        val tvAlpha24 = TypedValue()
        val tvAlpha16 = TypedValue()
        context.resources.getValue(R.dimen.alpha_100, tvAlpha24, true)
        context.resources.getValue(R.dimen.alpha_60, tvAlpha16, true)
        // The unit list is fully opaque when the network is reachable and uses the alpha_60 value
        // when it is not.
        holder.itemView.findViewById<RecyclerView>(R.id.rcyc_search_units)!!.alpha =
            if (MstrApplication.getInstance().isNetworkReachable) tvAlpha24.float else tvAlpha16.float
        // Reads the unit list's visibility before flipping it: the arrow is set to up when the
        // list was hidden, and then the list is shown, and the reverse when it was visible.
        val clickListener = View.OnClickListener {
            holder.itemView.findViewById<IconFontTextView>(R.id.tv_icon_expand)!!.text =
                context.getString(if (holder.itemView.findViewById<RecyclerView>(R.id.rcyc_search_units)!!.visibility == View.GONE) R.string.up_arrow else R.string.down_arrow)
            holder.itemView.findViewById<RecyclerView>(R.id.rcyc_search_units)!!.visibility =
                if (holder.itemView.findViewById<RecyclerView>(R.id.rcyc_search_units)!!.visibility == View.GONE) View.VISIBLE else View.GONE
        }
        holder.itemView.findViewById<TextView>(R.id.tv_matched_icons)!!.setOnClickListener(clickListener)
        holder.itemView.findViewById<IconFontTextView>(R.id.tv_icon_expand)!!.setOnClickListener(clickListener)
        holder.itemView.setOnClickListener {
            searchDelegate.openSearchResult(model)
        }
        holder.itemView.findViewById<IconFontTextView>(R.id.tv_icon_info)!!.setOnClickListener {
            showInfoWindow(model)
        }
        // Reads as reachable || (!cachedOnly && isCached()), so offline a card stays enabled only
        // if this adapter is not in cached-only mode and the model is cached.
        if (MstrApplication.getInstance().isNetworkReachable || !cachedOnly && model.isCached()) {
            holder.itemView.findViewById<ConstraintLayout>(R.id.global_search_results_item)!!.alpha = tvAlpha24.float
            holder.itemView.isClickable = true
        } else {
            holder.itemView.findViewById<ConstraintLayout>(R.id.global_search_results_item)!!.alpha = tvAlpha16.float
            holder.itemView.isClickable = false
        }

        // The default image for the model's kind is shown before the icon load starts, so a slow
        // or failed load never leaves an empty slot.
        applyImageVisibility(model, holder, true)

        holder.getInfoImage()?.loadImage(model.iconPath, object : ImageLoader.ImageLoadListener {
            override fun onLoaded(key: CacheKey?, bytes: ByteArray?) {
                applyImageVisibility(model, holder, false)
            }

            override fun onFailure(key: CacheKey?, message: String?) {
                applyImageVisibility(model, holder, true)
            }
        })

        val tvTitle = holder.itemView.findViewById<TextView>(R.id.tv_result_title)
        tvTitle!!.text = StyleUtils.highlightWords(model.name, searchWords, context.resources.getColor(R.color.color_primary_theme))
        val tvDescription = holder.itemView.findViewById<TextView>(R.id.tv_result_describe)
        tvDescription!!.visibility = if (model.description.isEmpty()) View.GONE else View.VISIBLE
        tvDescription!!.text = model.description
        holder.itemView.findViewById<TextView>(R.id.tv_time)!!.text =
            timeAgo(model.dateModified.string2Mills(DateFormats.threadFormats.get()!!))
        holder.itemView.findViewById<TextView>(R.id.tv_author)!!.text = model.owner.name
        bindUnits(holder, model)
        holder.itemView.findViewById<IconFontTextView>(R.id.tv_icon_certified)!!.visibility =
            if (model.isCertified()) View.VISIBLE else View.GONE
    }

    /**
     * Without units the card hides the divider, the matched count and the arrow and gets equal top
     * and bottom padding; with units the bottom padding is dropped and the count row closes the
     * card.
     */
    private fun bindUnits(holder: ResultViewHolder, model: SearchModel) {
        if (model.units.isEmpty()) {
            holder.itemView.findViewById<IconFontTextView>(R.id.tv_icon_expand)!!.visibility = View.GONE
            holder.itemView.findViewById<View>(R.id.view_divider)!!.visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_matched_icons)!!.visibility = View.GONE
            holder.itemView.findViewById<ConstraintLayout>(R.id.global_search_results_item)!!
                .setPadding(0, padding, 0, padding)
        } else {
            holder.itemView.findViewById<ConstraintLayout>(R.id.global_search_results_item)!!
                .setPadding(0, padding, 0, 0)
            holder.itemView.findViewById<View>(R.id.view_divider)!!.visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tv_matched_icons)!!.visibility = View.VISIBLE
            holder.itemView.findViewById<IconFontTextView>(R.id.tv_icon_expand)!!.visibility = View.VISIBLE
            val matchedStr =
                context.resources.getString(R.string.MATCHED_CONTENT, model.units.size)
            holder.itemView.findViewById<TextView>(R.id.tv_matched_icons)!!.text = matchedStr

            // A new layout manager and unit adapter are set on every bind, so a recycled holder
            // never shows a previous model's units.
            holder.itemView.findViewById<RecyclerView>(R.id.rcyc_search_units)!!.layoutManager =
                AutoLineFeedLayoutManager()
            holder.itemView.findViewById<RecyclerView>(R.id.rcyc_search_units)!!.adapter =
                SearchUnitAdapter(holder.itemView.context, model)
            (holder.itemView.findViewById<RecyclerView>(R.id.rcyc_search_units)!!.adapter as SearchUnitAdapter).notifyDataSetChanged()
        }
    }

    /**
     * In cached-only mode the window shows the search result itself (type 5); otherwise it shows
     * the matching library item (type 4).
     */
    private fun showInfoWindow(model: SearchModel) {
        // type 4 shows the library item's info, type 5 the search result's own
        val infoType = if (cachedOnly) 5 else 4
        if (infoType == 4) {
            val library = LibraryCache.getInstance().currentLibrary
            // Returns without opening a window when there is no current library or no item matches
            // the model's id and project id.
            val item = library?.getItemByKeys(model.id, model.projectId) ?: return
            infoWindow = InfoWindowFragment()
            infoWindow.initialize(null, context, infoType, item)
            infoWindow.show(context.supportFragmentManager, "InfoWindowFromSearch")
            // On a successful delete the card is removed from the list, the presenter drops the
            // result, and the window is closed if it is still attached.
            infoWindow.setDeleteListener(object : InfoWindowFragment.DeleteListener {
                override fun onDeleteStart() {
                }

                override fun onDeleteResult(deleted: Boolean): Boolean {
                    if (deleted) {
                        // The rest runs on the UI thread because it touches the adapter and the
                        // fragment manager.
                        UiThread.runOnUiThread(object : Runnable {
                            override fun run() {
                                data.remove(model)
                                notifyDataSetChanged()
                                searchDelegate.removeSearchResult(model)
                                if (context.supportFragmentManager
                                        .findFragmentByTag("InfoWindowFromSearch") != null) {
                                    infoWindow.closeInfoWindow()
                                }
                            }
                        })
                        // true is returned when the delete succeeded and false otherwise.
                        return true
                    }
                    return false
                }
            })
        } else {
            infoWindow = InfoWindowFragment()
            infoWindow.initialize(null, context, infoType, model)
            infoWindow.show(context.supportFragmentManager, "InfoWindowFromSearch")
        }
    }

    /**
     * While loading or after a failure, the default image for the model's kind is shown and the
     * real icon is hidden; once the icon has loaded, only the icon is visible.
     */
    private fun applyImageVisibility(model: SearchModel, holder: ResultViewHolder, isLoading: Boolean) {
        if (isLoading) {
            if (!model.isRSD) {
                holder.getDefaultDossierImage()?.visibility = View.VISIBLE
                holder.getDefaultRsdImage()?.visibility = View.GONE
            } else {
                holder.getDefaultRsdImage()?.visibility = View.VISIBLE
                holder.getDefaultDossierImage()?.visibility = View.GONE
            }
            holder.getInfoImage()?.let {
                it.visibility = View.GONE
            }
        } else {
            holder.getInfoImage()?.let {
                it.visibility = View.VISIBLE
            }
            holder.getDefaultDossierImage()?.visibility = View.GONE
            holder.getDefaultRsdImage()?.visibility = View.GONE
        }
    }

    /**
     * Looks up the three image views once when the holder is created; each getter returns null
     * when the inflated layout has no view with that id, and callers use safe calls for that case.
     */
    inner class ResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun getInfoImage(): LoaderImageView? {
            return infoImage
        }

        fun getDefaultDossierImage(): View? {
            return defaultDossierImage
        }

        fun getDefaultRsdImage(): View? {
            return defaultRsdImage
        }

        private val infoImage: LoaderImageView? = itemView.findViewById(R.id.info_image)
        private val defaultDossierImage: View? = itemView.findViewById(R.id.default_dossier_image)
        private val defaultRsdImage: View? = itemView.findViewById(R.id.default_rsd_image)

    }
}
