/*
 * A RecyclerView that lists up to five search suggestions for the current query and restyles the
 * words in each suggestion that match the query. updateSuggestions stores the query, and the query
 * setter turns it into lowercase words. It then refills the shared suggestions list and creates
 * the adapter on the first call. The adapter reads that list and queryWords while binding rows,
 * and it sends row clicks to onSuggestionClickedListener. onMeasure sets the view's height from
 * the suggestion count times the height of the first row.
 */
package com.ralrerix.android.dossier.search.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralrerix.android.R
import com.ralrerix.android.dossier.ui.view.librarySearch.LibrarySearchFilter
import com.ralrerix.android.utils.StyleUtils

import java.util.Locale

class LibrarySearchSuggestionView @JvmOverloads constructor(context: Context,
                                  attrs: AttributeSet? = null,
                                  defStyleAttr: Int = 0) :
        RecyclerView(context, attrs, defStyleAttr) {
    /**
     * The adapter reads this list directly, so it is changed in place and the adapter is notified
     * afterwards.
     */
    val suggestions = ArrayList<String>()
    var query: String = ""
        set(value) {
            field = value
            // The query is lowercased with the default locale before it is split, so the words
            // passed to styleWords are lowercase.
            val filterString = LibrarySearchFilter.splitWords(value.lowercase(Locale.getDefault()))
            queryWords = filterString.toList()
        }
    private var queryWords: List<String> = emptyList()
    var onSuggestionClickedListener: OnSuggestionClickedListener? = null

    init {
        layoutManager = LinearLayoutManager(context)
    }

    /**
     * After the normal measure pass, the height is replaced by the number of suggestions times the
     * height of the first child. For example, 3 suggestions with 48px rows give a height of 144.
     * With no children, the height from the normal pass is kept.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)
        if (childCount > 0) {
            val width = measuredWidth
            val itemHeight = getChildAt(0).measuredHeight
            setMeasuredDimension(width, suggestions.size * itemHeight)
        }
    }

    fun clearSuggestions() {
        suggestions.clear()
        // The adapter is null until the first updateSuggestions call, and in that case the safe
        // call skips the notification.
        adapter?.notifyDataSetChanged()
    }

    fun hasSuggestions(): Boolean {
        return suggestions.size > 0
    }

    /**
     * A null list leaves the view with no suggestions, and the query is still updated.
     */
    fun updateSuggestions(suggestions: List<String>?, currentText: String) {
        this.query = currentText
        this.suggestions.clear()
        if (suggestions != null) {
            // Drops null and empty entries before the cap is applied, so these entries do not use
            // up any of the slots.
            var rawList = suggestions.filter { s -> !s.isNullOrEmpty() }
            // Keeps the first MAX_SUGGESTION_COUNT entries in their order. For example, 8 entries
            // that are not empty are reduced to the first 5.
            if (rawList.size <= MAX_SUGGESTION_COUNT) {
                this.suggestions.addAll(rawList)
            } else {
                for (i in 0 until MAX_SUGGESTION_COUNT) this.suggestions.add(rawList[i])
            }
        }

        // Notify item changed
        if (adapter == null) {
            // Setting the adapter the first time shows the current list, and later calls only
            // notify the existing adapter.
            adapter = SuggestionAdapter()
        } else {
            (adapter as? SuggestionAdapter)?.notifyDataSetChanged()
        }
    }

    interface OnSuggestionClickedListener {
        fun onSuggestionClick(suggestion: String)
    }

    private class SuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private inner class SuggestionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(
                    R.layout.library_search_suggest_item, parent, false) as View
            return SuggestionViewHolder(view)
        }

        override fun getItemCount(): Int {
            return suggestions.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Rows after the first show the suggestion with the query words styled by StyleUtils.
            // The first row shows the plain text in the light typeface.
            if (position > 0) {
                val styledText: TextView = holder.itemView.findViewById<TextView>(R.id.library_suggestion_item_text)!!
                val suggestion = suggestions[position]
                val lightFontName = context.resources.getString(R.string.font_family_light)
                styledText.text = StyleUtils.styleWords(suggestion, queryWords, lightFontName, Typeface.NORMAL)
            } else {
                holder.itemView.findViewById<TextView>(R.id.library_suggestion_item_text)!!.text = suggestions[position]
                holder.itemView.findViewById<TextView>(R.id.library_suggestion_item_text)!!.typeface = Typeface.create(
                    context.resources.getString(R.string.font_family_light), Typeface.NORMAL
                )
            }
            // The listener is set again on each bind, and it reads the suggestion at the bound
            // position when the row is clicked.
            holder.itemView.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View) {
                    if (onSuggestionClickedListener != null) {
                        val suggestion = suggestions[position]
                        onSuggestionClickedListener!!.onSuggestionClick(suggestion)
                    }
                }
            })
        }
    }

    companion object {
        /**
         * The maximum number of suggestions kept by updateSuggestions.
         */
        private const val MAX_SUGGESTION_COUNT = 5
    }
}
