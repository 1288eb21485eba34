/*
 * Shows the entries of one filter type from the bound popup's filterHelper as a checkable list,
 * with select all and clear all buttons, a delayed text search and a switch that limits the list
 * to checked entries. The adapter picks its rows from selectedItems, searchResults or the helper
 * itself, based on the showSelectedOnly and searching flags. Every toggle is written back through
 * the helper and then reported through popup.onFilterUpdated(mainPanelRow). bindPopup must run
 * before the select and clear buttons are used, and setMainPanelRow must run before any selection
 * changes.
 */
package com.ralrerix.android.dossier.search.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.ralrerix.android.dossier.ui.view.IconFontTextView
import com.ralrerix.android.keyboard.UiThread
import com.ralrerix.android.resources.DimenRes
import com.ralrerix.android.resources.LayoutRes
import com.ralrerix.android.resources.StringResourceIds
import com.ralrerix.android.resources.ViewIds
import com.ralrerix.android.search.filter.MutablePair
import com.ralrerix.android.ui.ScreenUtils

/**
 * The panel is its own TextWatcher for the search box; init registers it last, once the adapter it
 * refreshes exists.
 */
class SearchFilterSubPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), TextWatcher {
    /**
     * 0 selects the type entries and 1 the owner entries; for any other value, select all, clear
     * all and row taps change nothing in the helper.
     */
    private var filterType = 0
    /**
     * A value of 0 in either limit means no limit, since onMeasure only applies values above 0.
     */
    private var maxWidth = 0
    private var maxHeight = 0
    /**
     * True while the edit text is shown; rows come from searchResults only when this is set and
     * the trimmed text is not empty.
     */
    private var searching = false
    /**
     * Mirrors the view-selected switch and takes priority over search in every adapter method.
     */
    private var showSelectedOnly = false
    private var popup: LibrarySearchFilterDialog? = null
    private val adapter: SearchFilterAdapter

    /**
     * Search-related filtered results.
     */
    private val searchResults: MutableList<MutablePair<String, Boolean>> = ArrayList()

    /**
     * Selected items shown while the view-selected switch is on.
     */
    private val selectedItems: MutableList<String> = ArrayList()
    private val checkedIcon: String
    private val uncheckedIcon: String
    private val clickListener: OnClickListener = object : OnClickListener {
        override fun onClick(view: View) {
            handleClick(view)
        }
    }
    /**
     * afterTextChanged posts this with a 250 ms delay and removes any pending post first, so only
     * the last edit in a burst runs a search.
     */
    private val searchRunnable = Runnable { performSearch() }
    private val searchEditText: EditText
    private val searchIcon: IconFontTextView
    private val clearTextIcon: TextView
    private val searchViewSelectedLayout: View
    private val viewSelectedSwitch: Switch
    private val listView: ListView
    private val noResultsView: View
    private val bottomButtons: View

    // Row of the main panel that is passed to the popup on filter updates.
    private var mainPanelRow: View? = null
    /**
     * Each limit replaces only the size and keeps the parent's mode; for example, maxHeight 600
     * under AT_MOST 900 measures as AT_MOST 600.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) { /* Restrict the max width and height. */
        var newWidthMeasureSpec = widthMeasureSpec
        var newHeightMeasureSpec = heightMeasureSpec
        if (maxHeight > 0) {
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec))
        }
        if (maxWidth > 0) {
            newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec))
        }
        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec)
    }

    fun setMainPanelRow(mainPanelRow: View) {
        this.mainPanelRow = mainPanelRow
    }

    fun setMaxHeight(maxHeight: Int) {
        this.maxHeight = maxHeight
    }

    fun setMaxWidth(maxWidth: Int) {
        this.maxWidth = maxWidth
    }

    /**
     * Turning search off also leaves search mode, so the input row is never hidden while the edit
     * text still holds focus and the keyboard.
     */
    private fun setSearchEnabled(enabled: Boolean) {
        if (enabled) {
            val searchLayout = findViewById<View>(ViewIds.library_search_filter_search_input_and_view_selected_layout)
            searchLayout!!.visibility = VISIBLE
        } else {
            if (searching) {
                setSearchMode(false)
                searching = false
            }
            val searchLayout = findViewById<View>(ViewIds.library_search_filter_search_input_and_view_selected_layout)
            searchLayout!!.visibility = GONE
        }
    }

    /**
     * Leaving search mode calls setText(""), which runs afterTextChanged; that clears
     * searchResults and shows the bottom buttons again before the caller resets searching.
     */
    private fun setSearchMode(enabled: Boolean) {
        if (enabled) {
            searchViewSelectedLayout.visibility = GONE
            searchEditText.visibility = VISIBLE
            searchEditText.requestFocus()
            ScreenUtils.showKeyboard(searchEditText)
            searchIcon.text = resources.getString(StringResourceIds.dossier_detail_filter_panel_search_box_icon_back)
        } else {
            searchViewSelectedLayout.visibility = VISIBLE
            searchEditText.visibility = GONE
            searchEditText.clearFocus()
            searchEditText.setText("")
            ScreenUtils.hideKeyboard(context, searchEditText.windowToken)
            searchIcon.text = resources.getString(StringResourceIds.dossier_detail_filter_panel_search_box_icon_search)
        }
    }

    /**
     * Needs a bound popup. Select all is enabled only while some entry is unchecked, and clear all
     * only while some entry is checked.
     */
    private fun updateSelectAllButtons() {
        findViewById<View>(ViewIds.search_filter_sub_panel_select_all)!!.isEnabled = !popup!!.filterHelper.isAllSelected(filterType)
        findViewById<View>(ViewIds.search_filter_sub_panel_clear_all)!!.isEnabled = !popup!!.filterHelper.isNoneSelected(filterType)
    }

    /**
     * Takes a snapshot of the checked labels in helper order. Later toggles only remove labels
     * from it, and nothing happens while no popup is bound.
     */
    private fun refreshSelectedItems() {
        if (popup != null) {
            selectedItems.clear()
            val helper = popup!!.filterHelper
            val size = helper.getItemCount(filterType)
            val indices: MutableList<Int> = ArrayList()
            for (i in 0 until size) {
                val item = helper.getItem(filterType, i)
                if (item.second) {
                    indices.add(i)
                }
            }

            // Produces a list of selected strings.
            selectedItems.addAll(indices
                    .map { helper.getItem(filterType, it).first })
        }
    }

    /**
     * popup and filterType are set first because adapter.count reads them. The count follows the
     * current mode: with the switch on, 25 entries of which 3 are checked give a count of 3, so
     * the search row stays hidden.
     */
    fun bindPopup(popup: LibrarySearchFilterDialog, type: Int) {
        this.popup = popup
        filterType = type
        if (showSelectedOnly) {
            refreshSelectedItems()
        }
        setSearchEnabled(adapter.count >= 20)
        adapter.notifyDataSetChanged()
        updateNoResultsVisibility()
        updateSelectAllButtons()
    }

    /**
     * Tapping the input row enters search mode only when it is not already active and the
     * selected-only view is off. The search icon then acts as back.
     */
    fun handleClick(view: View) {
        val id = view.id
        if (id == ViewIds.library_search_filter_search_input_layout) {
            if (!searching && !showSelectedOnly) {
                setSearchMode(true)
                searching = true
            }
        } else if (id == ViewIds.library_search_filter_search_icon) {
            if (searching) {
                setSearchMode(false)
                searching = false
            }
        } else if (id == ViewIds.library_search_filter_clear_text_icon) {
            searchEditText.setText("")
        } else if (id == ViewIds.search_filter_sub_panel_select_all) {
            var updated = false
            // Filter type 0 works on types, 1 on owners.
            updated = if (filterType == 0) {
                popup!!.filterHelper.setAllTypes(true)
            } else if (filterType == 1) {
                popup!!.filterHelper.setAllOwners(true)
            } else {
                false
            }
            onSelectAllChanged(updated)
        } else if (id == ViewIds.search_filter_sub_panel_clear_all) {
            var updated = false
            updated = if (filterType == 0) {
                popup!!.filterHelper.setAllTypes(false)
            } else if (filterType == 1) {
                popup!!.filterHelper.setAllOwners(false)
            } else {
                false
            }
            onSelectAllChanged(updated)
        }
    }

    private fun updateNoResultsVisibility() {
        noResultsView.visibility = if (adapter.count == 0) VISIBLE else GONE
    }

    /**
     * The argument is not the searching field: callers pass true when the buttons should show,
     * which is on an empty search or when the switch is turned off. The list's bottom margin then
     * equals the button bar height so the last rows stay clear of it.
     */
    private fun updateBottomButtons(searching: Boolean) {
        bottomButtons.visibility = if (searching) VISIBLE else GONE
        val layoutParams = listView.layoutParams
        if (layoutParams is MarginLayoutParams) {
            layoutParams.bottomMargin = if (searching) {
                context.resources.getDimension(DimenRes.library_search_filters_sub_panel_bottom_buttons_height).toInt()
            } else {
                0
            }
        }
        if (searching) {
            updateSelectAllButtons()
        }
    }

    /**
     * Runs the refresh only when the helper reported a change. It needs mainPanelRow to be set
     * whenever a popup is bound.
     */
    private fun onSelectAllChanged(updated: Boolean) {
        if (updated) {
            adapter.notifyDataSetChanged()
            updateNoResultsVisibility()
            popup?.onFilterUpdated(mainPanelRow!!)
            updateSelectAllButtons()
        }
    }

    /**
     * Matches labels by substring, ignoring case; for example, the term "pdf" matches
     * "Report.PDF". A blank term does nothing here, because afterTextChanged already clears the
     * results for it.
     */
    private fun performSearch() {
        val searchTerm = searchEditText.text.toString().trim()
        if (searchTerm.isNotEmpty() && popup != null) {
            searchResults.clear()
            val helper = popup!!.filterHelper
            val indices: MutableList<Int> = ArrayList()
            // Finds matching positions first and then reads their pairs, so each result keeps its
            // label and checked flag.
            for (i in 0 until helper.getItemCount(filterType)) {
                val data = helper.getItem(filterType, i).first
                if (data.contains(searchTerm, true)) {
                    indices.add(i)
                }
            }
            searchResults.addAll(indices
                    .map { helper.getItem(filterType, it) })
            adapter.notifyDataSetChanged()
            updateNoResultsVisibility()
        }
    }

    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * Cancels any pending search first. A blank term clears results at once. Any other term
     * refreshes the adapter right away, which then shows the previous results until the delayed
     * search replaces them, and hides the bottom buttons.
     */
    override fun afterTextChanged(editable: Editable?) {
        clearTextIcon.visibility = if (searchEditText.text.length == 0) GONE else VISIBLE
        val searchTerm = searchEditText.text.toString()
        val emptySearch = searchTerm.trim().isEmpty()
        UiThread.removeCallbacks(searchRunnable)
        if (emptySearch) {
            searchResults.clear()
            adapter.notifyDataSetChanged()
            updateNoResultsVisibility()
        } else {
            adapter.notifyDataSetChanged()
            UiThread.postDelayed(searchRunnable, 250)
        }
        updateBottomButtons(emptySearch)
    }

    /**
     * Row sources in priority order: the selected-only snapshot, then search results while a term
     * is entered, then every helper entry for the filter type.
     */
    inner class SearchFilterAdapter(private val context: Context) : BaseAdapter() {
        override fun getCount(): Int {
            if (showSelectedOnly) {
                return selectedItems.size
            } else if (searching && searchEditText.text.toString().trim().isNotEmpty()) {
                return searchResults.size
            }

            return popup?.filterHelper?.getItemCount(filterType) ?: 0
        }

        /**
         * Returns the position itself; getView reads its data by position rather than through
         * this.
         */
        override fun getItem(position: Int): Any {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Reuses convertView when given. In selected-only mode every row shows the checked icon,
         * since that list holds only checked labels.
         */
        override fun getView(position: Int, convertView: View?, group: ViewGroup?): View {
            val view = convertView ?: LayoutInflater.from(context).inflate(LayoutRes.library_search_filter_search_list_item, group, false)
            val labelTv = view.findViewById<View>(ViewIds.library_search_filter_list_item_text) as TextView
            val checkIcon = view.findViewById<IconFontTextView>(ViewIds.library_search_filter_list_item_checkbox)
            val label: String?
            if (showSelectedOnly) {
                label = selectedItems[position]
                labelTv.text = label
                return view.apply { checkIcon!!.text = checkedIcon }
            } else if (searching && searchEditText.text.toString().trim().isNotEmpty()) {
                val pair = searchResults[position]
                label = pair.first
                labelTv.text = label
                return view.apply { checkIcon!!.text = if (pair.second) checkedIcon else uncheckedIcon }
            }
            val pair = popup!!.filterHelper.getItem(filterType, position)
            label = pair.first
            labelTv.text = label
            return view.apply { checkIcon!!.text = if (pair.second) checkedIcon else uncheckedIcon }
        }
    }

    /**
     * Icons and child views are resolved before the adapter and the listeners that read them; the
     * text watcher is added last.
     */
    init {
        checkedIcon = context.resources.getString(StringResourceIds.checkbox_checked_icon)
        uncheckedIcon = context.resources.getString(StringResourceIds.checkbox_unchecked_icon)
        LayoutInflater.from(context)
                .inflate(LayoutRes.library_search_filter_sub_panel, this, true)
        searchEditText = findViewById<View>(ViewIds.library_search_filter_search_edit_text) as EditText
        searchIcon = findViewById<View>(ViewIds.library_search_filter_search_icon) as IconFontTextView
        clearTextIcon = findViewById<View>(ViewIds.library_search_filter_clear_text_icon) as TextView
        searchViewSelectedLayout = findViewById(ViewIds.library_search_filter_search_view_selected_layout)!!
        viewSelectedSwitch = findViewById<View>(ViewIds.library_search_filter_search_view_selected_switch) as Switch
        listView = findViewById<View>(ViewIds.library_search_filter_search_list) as ListView
        noResultsView = findViewById(ViewIds.no_results_tv)!!
        bottomButtons = findViewById(ViewIds.search_filter_sub_panel_bottom_buttons)!!
        findViewById<View>(ViewIds.search_filter_sub_panel_select_all)!!.setOnClickListener(clickListener)
        findViewById<View>(ViewIds.search_filter_sub_panel_clear_all)!!.setOnClickListener(clickListener)
        findViewById<View>(ViewIds.library_search_filter_search_input_layout)!!.setOnClickListener(clickListener)
        // The panel starts outside search mode, so the edit text is hidden until the input row is
        // tapped.
        searchEditText.visibility = GONE
        searchEditText.background = null
        searchEditText.setPadding(searchEditText.paddingLeft, 0, searchEditText.paddingRight, 0)
        searchIcon.setOnClickListener(clickListener)
        clearTextIcon.setOnClickListener(clickListener)
        // The clear icon shows only while the box holds text; afterTextChanged keeps this in step.
        clearTextIcon.visibility = if (searchEditText.text.length == 0) GONE else VISIBLE
        adapter = SearchFilterAdapter(context)
        listView.adapter = adapter
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            // The new state comes from flipping the row's icon, and the helper is updated by the
            // row's label text rather than by position. In selected-only mode an unchecked row is
            // dropped from the snapshot, so that view never shows unchecked entries.
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val checkbox = view.findViewById<View>(ViewIds.library_search_filter_list_item_checkbox) as IconFontTextView
                val name = (view.findViewById<View>(ViewIds.library_search_filter_list_item_text) as TextView).text.toString()

                // Toggle icon.
                checkbox.text = if (checkbox.text == checkedIcon) uncheckedIcon else checkedIcon
                val active = checkbox.text == checkedIcon
                if (filterType == 0) {
                    popup?.filterHelper?.setTypeSelected(name, active)
                } else if (filterType == 1) {
                    popup?.filterHelper?.setOwnerSelected(name, active)
                }
                if (showSelectedOnly) {
                    selectedItems.remove(name)
                    adapter.notifyDataSetChanged()
                    updateNoResultsVisibility()
                }

                // Reported for every tap, even when the filter type matches neither branch above.
                popup?.onFilterUpdated(mainPanelRow!!)
                updateSelectAllButtons()
            }
        }
        viewSelectedSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            // Turning the switch on takes a fresh snapshot of the checked entries. The bottom
            // buttons show only while it is off.
            override fun onCheckedChanged(compoundButton: CompoundButton?, checked: Boolean) {
                showSelectedOnly = checked
                if (checked) {
                    refreshSelectedItems()
                }
                updateBottomButtons(!checked)
                adapter.notifyDataSetChanged()
                updateNoResultsVisibility()
            }
        })
        searchEditText.addTextChangedListener(this)
    }
}
