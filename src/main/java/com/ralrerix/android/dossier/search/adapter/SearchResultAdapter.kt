/*
 * Feeds a RecyclerView with at most four search results, each bound into one dossier-info row.
 * setItems truncates the list and triggers a full rebind. setSearchText only stores lowercased
 * words, which highlight names at the next bind. Each bind stores the row's position in the view
 * tag, and the shared click listener reads that tag to pass the matching model to the presenter.
 * The bind also dims rows that cannot be opened, and swaps between a placeholder icon and the
 * loaded image as icon loading succeeds or fails.
 */
package com.ralrerix.android.dossier.search.adapter

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralrerix.android.MstrApplication
import com.ralrerix.android.R
import com.ralrerix.android.share.DateFormats
import com.ralrerix.android.share.string2Mills
import com.ralrerix.android.share.timeAgo
import com.ralrerix.android.dossier.search.model.SearchModel
import com.ralrerix.android.dossier.ui.view.librarySearch.LibrarySearchPresenter
import com.ralrerix.android.dossier.ui.view.librarySearch.LibrarySearchFilter
import com.ralrerix.android.infrastructure.CacheKey
import com.ralrerix.android.infrastructure.ImageLoader
import com.ralrerix.android.ui.view.LoaderImageView
import com.ralrerix.android.utils.StyleUtils

import java.util.Locale

class SearchResultAdapter : RecyclerView.Adapter<SearchResultAdapter.SearchResultHolder> {
    /**
     * Lowercased words from setSearchText; they are applied only when showPlainTitles is false.
     */
    private var highlightTerms: List<String>
    private val items: MutableList<SearchModel>
    private val context: Context
    private val searchDelegate: LibrarySearchPresenter
    private var showPlainTitles = true // plain names without highlighting or update date
    private val itemClickListener: View.OnClickListener

    constructor(context: Context, searchDelegate: LibrarySearchPresenter) {
        this.highlightTerms = emptyList()
        this.items = ArrayList()
        itemClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                // The tag is written at the end of onBindViewHolder. The range check drops clicks
                // whose stored position no longer fits the current list, for example after
                // setItems has shrunk it.
                val pos = v.tag as Int
                if (pos < 0 || pos >= items.size) {
                    return
                }
                val model = items[pos]
                searchDelegate.openSearchResult(model)
                if (showPlainTitles)
                {
                    searchDelegate.resetQuickSearchUi()
                }
            }
        }
        this.context = context
        this.searchDelegate = searchDelegate
    }

    /**
     * Runs the primary constructor first, so the listener and list exist before the flag is
     * overridden.
     */
    constructor(context: Context, searchDelegate: LibrarySearchPresenter, showPlainTitles: Boolean) : this(context, searchDelegate) {
        this.showPlainTitles = showPlainTitles
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun hasItems(): Boolean {
        return items.size > 0
    }

    fun setSearchText(currentText: String) {
        // Does not notify the adapter, so the new terms show only on rows bound afterwards.
        highlightTerms = LibrarySearchFilter.splitWords(currentText.lowercase(Locale.getDefault())).toList()
    }

    override fun onBindViewHolder(holder: SearchResultHolder, position: Int) {
        val item = items[position]
        // Highlighting uses the primary theme color, and plain mode uses a larger section-title
        // text size.
        holder.nameView?.text = if (showPlainTitles) item.name else StyleUtils.highlightWords(item.name, highlightTerms, context.resources.getColor(R.color.color_primary_theme))
        holder.nameView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, if (showPlainTitles)
            context.resources.getDimension(R.dimen.library_quick_search_section_title_size)
        else
            context.resources.getDimension(R.dimen.library_quick_search_matched_dossier_name_size))
        val regularTF = Typeface.create(context.resources.getString(R.string.font_family_regular), Typeface.NORMAL)
        val lightTF = Typeface.create(context.resources.getString(R.string.font_family_light), Typeface.NORMAL)

        // Owner name: regular typeface on tablet, light otherwise
        holder.ownerView?.text = item.owner.name
        holder.ownerView?.setTypeface(if (MstrApplication.getInstance().isTablet) regularTF else lightTF)

        // Update date: regular typeface on tablet, light otherwise; plain rows (recently viewed) keep no date and show none
        if (!showPlainTitles) {
            // dateModified is parsed with the thread's date format into milliseconds and shown as
            // relative time after " - ". Plain rows skip this and hide the view below.
            holder.updateDateView?.text = " - " + timeAgo(item.dateModified.string2Mills(DateFormats.threadFormats.get()!!))
        }
        holder.updateDateView?.setTypeface(if (MstrApplication.getInstance().isTablet) regularTF else lightTF)
        holder.updateDateView?.visibility = if (showPlainTitles) View.GONE else View.VISIBLE

        // Separator dot: hidden on tablet in landscape, shown otherwise
        holder.separatorView?.visibility = if (MstrApplication.getInstance().isTablet) {
            // Tablets show the dot only in portrait or other non-landscape orientations, while
            // phones always show it.
            if (context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                View.VISIBLE
            } else {
                View.GONE
            }
        } else {
            View.VISIBLE
        }

        // Dim and disable items that cannot be opened (no network and not cached)
        val outValue = TypedValue()
        if (MstrApplication.getInstance().isNetworkReachable || item.isCached()) {
            // Both alpha values come from dimen resources read as floats. The clickable state set
            // here overrides the one set by setOnClickListener until the row is rebound.
            context.resources.getValue(R.dimen.alpha_100, outValue, true)
            holder.itemView.alpha = outValue.float
            holder.itemView.isClickable = true
        } else {
            context.resources.getValue(R.dimen.alpha_60, outValue, true)
            holder.itemView.alpha = outValue.float
            holder.itemView.isClickable = false
        }
        // Starts with the placeholder shown, then detaches the loader's spinner child before the
        // load begins. A successful load reveals the real image, and a failure keeps the
        // placeholder.
        applyItemVisibility(item, holder, true)
        holder.imageView?.setImageURL(item.iconPath)
        holder.imageView?.let {
            it.removeView(holder.imageView?.spinner)
        }
        holder.imageView?.loadImage(item.iconPath, object : ImageLoader.ImageLoadListener {
            override fun onLoaded(cacheKey: CacheKey?, bytes: ByteArray?) {
                applyItemVisibility(item, holder, false)
            }

            override fun onFailure(cacheKey: CacheKey?, err: String?) {
                applyItemVisibility(item, holder, true)
            }
        })
        // Set last, so the click listener always sees the position of this bind.
        holder.itemView.tag = position
    }

    private fun applyItemVisibility(item: SearchModel, holder: SearchResultHolder, isVisible: Boolean) {
        // true shows one placeholder and hides the real image: the RSD placeholder when item.isRSD
        // is set, the default one otherwise. false shows only the real image.
        if (isVisible) {
            if (!item.isRSD) {
                holder.defaultImageView?.visibility = View.VISIBLE
                holder.defaultRsdImageView?.visibility = View.GONE
            } else {
                holder.defaultRsdImageView?.visibility = View.VISIBLE
                holder.defaultImageView?.visibility = View.GONE
            }
            holder.imageView?.visibility = View.GONE
        } else {
            holder.imageView?.visibility = View.VISIBLE
            holder.defaultImageView?.visibility = View.GONE
            holder.defaultRsdImageView?.visibility = View.GONE
        }
    }

    fun setItems(searchResults: List<SearchModel>?) {
        items.clear()
        // With ten results only indexes 0 to 3 are kept. A null list leaves the adapter empty.
        val noOfShownitems = 4
        if (searchResults != null) {
            if (searchResults.size <= noOfShownitems) {
                items.addAll(searchResults)
            } else {
                for (i in 0 until noOfShownitems) {
                    items.add(searchResults[i])
                }
            }
        }
        // A full rebind also refreshes the position tags that clicks depend on.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultHolder {
        val inflater = LayoutInflater.from(parent.context)
        // There is only one view type, so every row uses the dossier-info layout and shares the
        // same click listener.
        return DossierInfoHolder(inflater.inflate(R.layout.library_quick_search_dossier_info, parent, false), itemClickListener)
    }


    /**
     * The view fields are nullable because the subclass fills them by id lookup, and every bind
     * step uses safe calls on them.
     */
    abstract class SearchResultHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imageView: LoaderImageView? = null
        var defaultImageView: ImageView?
        var defaultRsdImageView: ImageView?
        var nameView: TextView? = null
        var ownerView: TextView? = null
        var updateDateView: TextView? = null
        var separatorView: View? = null

        // container views are not kept
        fun setInfoContainer(itemView: View?) {}
        fun setOwnerContainer(itemView: View?) {}

        init {
            defaultImageView = null
            defaultRsdImageView = null
        }
    }


    /**
     * Looks up each row view by id once, when the holder is created, and attaches the adapter's
     * click listener to the whole row.
     */
    class DossierInfoHolder(itemView: View, clickListener: View.OnClickListener) : SearchResultHolder(itemView) {
        init {
            setInfoContainer(itemView.findViewById(R.id.dossier_info))
            imageView = itemView.findViewById(R.id.info_image)
            nameView = itemView.findViewById(R.id.dossier_name)
            defaultImageView = itemView.findViewById(R.id.default_dossier_image) as ImageView?
            defaultRsdImageView = itemView.findViewById(R.id.default_rsd_image)
            setOwnerContainer(itemView.findViewById(R.id.owner_info))
            ownerView = itemView.findViewById(R.id.owner)
            updateDateView = itemView.findViewById(R.id.update_date)
            separatorView = itemView.findViewById(R.id.separator)
            itemView.setOnClickListener(clickListener)
        }
    }

    companion object
}
