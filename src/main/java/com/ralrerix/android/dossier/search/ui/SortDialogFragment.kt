/*
 * A dialog that lets the user choose how global search results are sorted. It stores the choice as
 * an integer mode in SearchSorter's shared sort order and asks the search fragment to reapply its
 * state. The constructor inflates the layout, labels each row, attaches one shared listener for
 * row clicks and one for direction toggles, then calls restoreSelection so the views match the
 * stored mode. Row clicks and toggle changes both end in setSortMode, which writes the mode and
 * calls applySearchState(true) while the dialog stays open. onStart shapes the window as a bottom
 * sheet on phones or as a dropdown by the anchor on tablets, and onDismiss runs the caller's
 * callback.
 */
package com.ralrerix.android.dossier.search.ui

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.dossier.search.view.GlobalSearchFragment
import com.ralrerix.android.dossier.ui.view.sortAndFilter.SortToggleButton
import com.ralrerix.android.resources.LayoutRes
import com.ralrerix.android.resources.StringResourceIds
import com.ralrerix.android.resources.StyleResources
import com.ralrerix.android.resources.ViewIds
import com.ralrerix.android.search.filter.SearchSorter

/**
 * The fragment takes constructor arguments and builds its views in that constructor. That
 * requires globalFragment's libraryActivity to be available when the fragment is constructed.
 */
@SuppressLint("ValidFragment")
class SortDialogFragment() : DialogFragment() {
    /**
     * Supplies the context used for inflation and receives applySearchState after every mode
     * change. Only the four-argument constructor sets it, so an instance made through the empty
     * constructor has neither this nor any of the views below.
     */
    private lateinit var globalFragment: GlobalSearchFragment
    private lateinit var anchorView: View
    /**
     * When false, the viewed and added rows are hidden, and restoreSelection shows relevance as
     * checked for stored modes 5, 6, 9 and 10 without changing the stored mode.
     */
    private var showTimeSorts = false
    /**
     * Defaults to a no-op so onDismiss can call it even on an instance built through the empty
     * constructor.
     */
    private var dismissCallback: () -> Unit = {}

    /**
     * Property initializers run before the secondary constructor body, so both listeners exist
     * when the constructor attaches them. One instance serves every row, and onSortItemClick tells
     * rows apart by view id.
     */
    private val itemClickListener = View.OnClickListener { onSortItemClick(it) }
    private val toggleCheckedListener = CompoundButton.OnCheckedChangeListener { button, checked -> onToggleChecked(button, checked) }

    /**
     * Root of the inflated layout. onCreateView returns it, and on tablets onStart casts it to
     * HeightSpecifiedLinearLayout, so the layout root must be of that type.
     */
    private lateinit var contentView: View
    private lateinit var relevanceLayout: View
    private lateinit var popularityLayout: View
    private lateinit var nameLayout: View
    private lateinit var viewedTimeLayout: View
    private lateinit var addedTimeLayout: View
    private lateinit var updatedTimeLayout: View
    private lateinit var relevanceText: TextView
    private lateinit var relevanceRadio: RadioButton
    private lateinit var popularityText: TextView
    private lateinit var popularityRadio: RadioButton
    private lateinit var nameText: TextView
    private lateinit var nameToggle: SortToggleButton
    private lateinit var nameRadio: RadioButton
    private lateinit var viewedTimeText: TextView
    private lateinit var viewedTimeToggle: SortToggleButton
    private lateinit var viewedTimeRadio: RadioButton
    private lateinit var addedTimeText: TextView
    private lateinit var addedTimeToggle: SortToggleButton
    private lateinit var addedTimeRadio: RadioButton
    private lateinit var updatedTimeText: TextView
    private lateinit var updatedTimeToggle: SortToggleButton
    private lateinit var updatedTimeRadio: RadioButton

    constructor(globalFragment: GlobalSearchFragment, anchorView: View, showTimeSorts: Boolean,
                dismissCallback: () -> Unit) : this() {
        this.globalFragment = globalFragment
        this.anchorView = anchorView
        this.showTimeSorts = showTimeSorts
        this.dismissCallback = dismissCallback
        val activity = globalFragment.ctx
        val resources = activity.resources
        // Inflated with no parent, so the dialog window, not a container, decides the root's final
        // size.
        contentView = LayoutInflater.from(activity).inflate(LayoutRes.library_search_sort_layout, null)

        // Every row contains the same item ids for text, toggle and radio, so the lookups below
        // search within one row view rather than in contentView. The !! makes a missing id fail at
        // construction.
        relevanceLayout = contentView.findViewById(ViewIds.library_search_sort_by_relevance_layout)!!
        popularityLayout = contentView.findViewById(ViewIds.library_search_sort_by_popularity_layout)!!
        nameLayout = contentView.findViewById(ViewIds.library_search_sort_by_name_layout)!!
        viewedTimeLayout = contentView.findViewById(ViewIds.library_search_sort_by_viewed_time_layout)!!
        addedTimeLayout = contentView.findViewById(ViewIds.library_search_sort_by_added_time_layout)!!
        updatedTimeLayout = contentView.findViewById(ViewIds.library_search_sort_by_updated_time_layout)!!

        if (!showTimeSorts) {
            viewedTimeLayout.visibility = View.GONE
            addedTimeLayout.visibility = View.GONE
        }
        // The popularity row is always hidden but still wired. A stored mode of 2 still checks its
        // radio.
        popularityLayout.visibility = View.GONE

        relevanceText = relevanceLayout.findViewById(ViewIds.library_search_sort_item_text)!!
        relevanceText.text = resources.getString(StringResourceIds.LIBRARY_SEARCH_SORT_RELEVANCY)
        // Relevance has no direction, so its toggle is hidden and it maps to the single mode 1.
        relevanceLayout.findViewById<View>(ViewIds.library_search_sort_item_toggle)!!.visibility = View.GONE
        relevanceRadio = relevanceLayout.findViewById(ViewIds.library_search_sort_item_radio)!!

        popularityText = popularityLayout.findViewById(ViewIds.library_search_sort_item_text)!!
        popularityText.text = "Popularity"
        popularityLayout.findViewById<View>(ViewIds.library_search_sort_item_toggle)!!.visibility = View.GONE
        popularityRadio = popularityLayout.findViewById(ViewIds.library_search_sort_item_radio)!!

        nameText = nameLayout.findViewById(ViewIds.library_search_sort_item_text)!!
        nameText.text = resources.getString(StringResourceIds.NAME)
        nameToggle = nameLayout.findViewById(ViewIds.library_search_sort_item_toggle)!!
        nameToggle.textOff = resources.getString(StringResourceIds.Z_TO_A)
        // Checked means A to Z, which setNameSort maps to mode 3. Unchecked means Z to A, mode 4.
        nameToggle.textOn = resources.getString(StringResourceIds.A_TO_Z)
        // Reassigns the current state. The checked listener is attached only further down, so this
        // line cannot trigger a sort change.
        nameToggle.isChecked = nameToggle.isChecked
        nameRadio = nameLayout.findViewById(ViewIds.library_search_sort_item_radio)!!

        viewedTimeText = viewedTimeLayout.findViewById(ViewIds.library_search_sort_item_text)!!
        viewedTimeText.text = resources.getString(StringResourceIds.VIEWED)
        viewedTimeToggle = viewedTimeLayout.findViewById(ViewIds.library_search_sort_item_toggle)!!
        // For the time rows, checked means newest first. For example, a checked viewed toggle maps
        // to mode 9 and an unchecked one to mode 10.
        viewedTimeToggle.textOn = resources.getString(StringResourceIds.SORT_BY_NEWEST)
        viewedTimeToggle.textOff = resources.getString(StringResourceIds.SORT_BY_OLDEST)
        viewedTimeToggle.isChecked = viewedTimeToggle.isChecked
        viewedTimeRadio = viewedTimeLayout.findViewById(ViewIds.library_search_sort_item_radio)!!

        addedTimeText = addedTimeLayout.findViewById(ViewIds.library_search_sort_item_text)!!
        addedTimeText.text = resources.getString(StringResourceIds.ADDED)
        addedTimeToggle = addedTimeLayout.findViewById(ViewIds.library_search_sort_item_toggle)!!
        addedTimeToggle.textOn = resources.getString(StringResourceIds.SORT_BY_NEWEST)
        addedTimeToggle.textOff = resources.getString(StringResourceIds.SORT_BY_OLDEST)
        addedTimeToggle.isChecked = addedTimeToggle.isChecked
        addedTimeRadio = addedTimeLayout.findViewById(ViewIds.library_search_sort_item_radio)!!

        updatedTimeText = updatedTimeLayout.findViewById(ViewIds.library_search_sort_item_text)!!
        updatedTimeText.text = resources.getString(StringResourceIds.UPDATED)
        updatedTimeToggle = updatedTimeLayout.findViewById(ViewIds.library_search_sort_item_toggle)!!
        updatedTimeToggle.textOn = resources.getString(StringResourceIds.SORT_BY_NEWEST)
        updatedTimeToggle.textOff = resources.getString(StringResourceIds.SORT_BY_OLDEST)
        updatedTimeToggle.isChecked = updatedTimeToggle.isChecked
        updatedTimeRadio = updatedTimeLayout.findViewById(ViewIds.library_search_sort_item_radio)!!

        relevanceLayout.setOnClickListener(itemClickListener)
        popularityLayout.setOnClickListener(itemClickListener)
        nameLayout.setOnClickListener(itemClickListener)
        viewedTimeLayout.setOnClickListener(itemClickListener)
        addedTimeLayout.setOnClickListener(itemClickListener)
        updatedTimeLayout.setOnClickListener(itemClickListener)

        // These listeners are attached before restoreSelection runs. Any toggle state that
        // restoreSelection changes therefore reaches onToggleChecked after that row's radio is
        // already checked, and the handler writes back the mode that was just read.
        nameToggle.setOnCheckedChangeListener(toggleCheckedListener)
        viewedTimeToggle.setOnCheckedChangeListener(toggleCheckedListener)
        addedTimeToggle.setOnCheckedChangeListener(toggleCheckedListener)
        updatedTimeToggle.setOnCheckedChangeListener(toggleCheckedListener)

        // Runs last, once every row view has been found and labelled.
        restoreSelection()
    }

    /**
     * Reads the shared value on every call. restoreSelection calls it again inside its branches
     * and gets the same mode.
     */
    private fun getSortMode(): Int {
        return SearchSorter.getSortOrder().get()
    }

    // Sort modes: 1 relevance, 2 popularity, 3/4 name, 5/6 added time, 7/8 updated time, 9/10 viewed time
    private fun restoreSelection() {
        // Example: a stored 4 checks the name radio, marks its toggle selected and leaves the
        // toggle unchecked because 4 is not 3, so it shows Z to A. Modes outside 1 to 10 leave
        // every radio unchecked.
        val mode = getSortMode()
        when (mode) {
            1 ->
                relevanceRadio.isChecked = true
            2 ->
                popularityRadio.isChecked = true
            3,
            4 -> {
                nameRadio.isChecked = true
                nameToggle.setIsSelected(true)
                nameToggle.isChecked = getSortMode() == 3
            }
            5,
            6 ->
                if (showTimeSorts) {
                    addedTimeRadio.isChecked = true
                    addedTimeToggle.setIsSelected(true)
                    addedTimeToggle.isChecked = getSortMode() == 5
                } else {
                    relevanceRadio.isChecked = true
                }
            7,
            8 -> {
                // The updated row is never hidden, so modes 7 and 8 need no showTimeSorts check.
                updatedTimeRadio.isChecked = true
                updatedTimeToggle.setIsSelected(true)
                updatedTimeToggle.isChecked = getSortMode() == 7
            }
            9,
            10 ->
                if (showTimeSorts) {
                    viewedTimeRadio.isChecked = true
                    viewedTimeToggle.setIsSelected(true)
                    viewedTimeToggle.isChecked = getSortMode() == 9
                } else {
                    relevanceRadio.isChecked = true
                }
            else -> {}
        }
    }

    /**
     * Resets every radio and every toggle's selected mark, but leaves the toggles' checked state
     * alone. A row selected again later therefore keeps the direction it last showed.
     */
    private fun clearSelection() {
        relevanceRadio.isChecked = false
        popularityRadio.isChecked = false
        nameRadio.isChecked = false
        viewedTimeRadio.isChecked = false
        addedTimeRadio.isChecked = false
        updatedTimeRadio.isChecked = false

        nameToggle.setIsSelected(false)
        viewedTimeToggle.setIsSelected(false)
        addedTimeToggle.setIsSelected(false)
        updatedTimeToggle.setIsSelected(false)
    }

    /**
     * Clicking a row that is already selected does nothing, except relevance when the stored
     * mode is not relevance. Direction changes come only through
     * the toggle. clearSelection runs first so that at most one radio stays checked.
     */
    private fun onSortItemClick(view: View) {
        val id = view.id

        if (id == ViewIds.library_search_sort_by_relevance_layout) {
            // Example: with showTimeSorts false and a stored 9, restoreSelection checked the
            // relevance radio. Clicking relevance still passes this test because the stored mode
            // is not 1, and the click stores 1.
            if (!relevanceRadio.isChecked || getSortMode() != 1) {
                clearSelection()
                relevanceRadio.isChecked = true
                setSortMode(1)
            }
        } else if (id == ViewIds.library_search_sort_by_popularity_layout) {
            if (!popularityRadio.isChecked) {
                clearSelection()
                popularityRadio.isChecked = true
                setSortMode(2)
            }
        } else if (id == ViewIds.library_search_sort_by_name_layout) {
            if (!nameRadio.isChecked) {
                clearSelection()
                nameRadio.isChecked = true
                nameToggle.setIsSelected(true)
                // The mode follows the toggle's current direction. For example, an unchecked name
                // toggle gives mode 4.
                setNameSort(nameToggle.isChecked)
            }
        } else if (id == ViewIds.library_search_sort_by_viewed_time_layout) {
            if (!viewedTimeRadio.isChecked) {
                clearSelection()
                viewedTimeRadio.isChecked = true
                viewedTimeToggle.setIsSelected(true)
                setViewedTimeSort(viewedTimeToggle.isChecked)
            }
        } else if (id == ViewIds.library_search_sort_by_added_time_layout) {
            if (!addedTimeRadio.isChecked) {
                clearSelection()
                addedTimeRadio.isChecked = true
                addedTimeToggle.setIsSelected(true)
                setAddedTimeSort(addedTimeToggle.isChecked)
            }
        } else if (id == ViewIds.library_search_sort_by_updated_time_layout) {
            if (!updatedTimeRadio.isChecked) {
                clearSelection()
                updatedTimeRadio.isChecked = true
                updatedTimeToggle.setIsSelected(true)
                setUpdatedTimeSort(updatedTimeToggle.isChecked)
            }
        }
    }

    /**
     * Each change is stored and applied immediately. The dialog does not wait for dismissal.
     */
    private fun setSortMode(sortOrder: Int) {
        SearchSorter.getSortOrder().set(sortOrder)
        globalFragment.applySearchState(true)
    }

    private fun setAddedTimeSort(checked: Boolean) {
        // Checked, meaning newest, gives 5 and oldest gives 6. The setters below follow the same
        // pattern: the odd mode for checked, the even mode for unchecked.
        setSortMode(if (checked) 5 else 6)
    }

    private fun setNameSort(checked: Boolean) {
        setSortMode(if (checked) 3 else 4)
    }

    private fun setUpdatedTimeSort(checked: Boolean) {
        setSortMode(if (checked) 7 else 8)
    }

    private fun setViewedTimeSort(checked: Boolean) {
        setSortMode(if (checked) 9 else 10)
    }

    override fun onStart() {
        super.onStart()
        // With no dialog there is no window to shape, so the method returns before any layout
        // work.
        if (dialog == null)
            return
        val dialogWindowAttr = dialog!!.window?.attributes ?: return
        val app = MstrApplication.getInstance()
        val isTablet = app.isTablet

        // The close button shows on phones and tablets alike. It is wired here because the view
        // is available only after onCreateView.
        view?.findViewById<View>(ViewIds.library_search_sort_popup_close)?.setOnClickListener { dismiss() }
        if (!isTablet) {
            // On phones the window spans the full width at the bottom with a transparent
            // background, so only the content's own background shows.
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog!!.window!!.setGravity(Gravity.BOTTOM)
            dialog!!.window!!.setWindowAnimations(StyleResources.BottomSheetAnimation)
            dialogWindowAttr.width = ViewGroup.LayoutParams.MATCH_PARENT
            dialogWindowAttr.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            // With TOP and END gravity, the window's x offset counts inward from the end edge and
            // y counts down from the top. screenLoc is used as those offsets, less the root view's
            // end and top padding.
            dialog!!.window!!.setGravity(Gravity.TOP or Gravity.END)
            dialog!!.window!!.setWindowAnimations(StyleResources.PopupWindowAnim)
            dialogWindowAttr.width = ViewGroup.LayoutParams.WRAP_CONTENT
            dialogWindowAttr.height = ViewGroup.LayoutParams.WRAP_CONTENT

            val screenLoc = IntArray(2)
            LibrarySearchFilterDialog.calculateAnchorPosition(anchorView, screenLoc)

            dialogWindowAttr.x = screenLoc[0] - (view?.rootView?.paddingEnd ?: 0)
            dialogWindowAttr.y = screenLoc[1] - (view?.rootView?.paddingTop ?: 0)

            /* Limit the dropdown to the space between the anchor and the bottom of the content area */
            val activityHeight = anchorView.rootView.findViewById<View>(android.R.id.content)!!.height
            // Example: a content height of 1200, an anchor y of 200 and a bottom padding of 16
            // give a maximum height of 984.
            val maxHeight = (activityHeight - screenLoc[1]) - (view?.rootView?.paddingBottom ?: 0)

            val dropdownLayout = contentView as HeightSpecifiedLinearLayout
            dropdownLayout.setMaxHeight(maxHeight)
        }
        // Dimming is enabled with an amount of 0, so the content behind the dialog is not
        // darkened. The attributes are assigned back so the window applies the new size, position
        // and flags.
        dialogWindowAttr.flags = dialogWindowAttr.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        dialogWindowAttr.dimAmount = 0f
        dialog!!.window!!.attributes = dialogWindowAttr
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after every dismissal, including the self-dismiss in onCreateView, where it is
        // still the default no-op.
        dismissCallback()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view inflated at construction is returned. The container and saved state are
        // ignored. An instance the system makes anew was not built with the search: it dismisses
        // itself, and the sort label opens a new one.
        if (!this::contentView.isInitialized) {
            // Dismissing while allowing state loss lets a recreated instance close even after its
            // state has been saved.
            dismissAllowingStateLoss()
            return null
        }
        return contentView
    }

    /**
     * A toggle change stores its direction's mode at once, but only when that row's radio is
     * checked.
     */
    private fun onToggleChecked(button: CompoundButton, checked: Boolean) {
        // Flipping the toggle of an unselected row changes only what that toggle shows. The new
        // direction is stored when the row is clicked, because onSortItemClick reads the toggle
        // then.
        if (button == nameToggle && nameRadio.isChecked) {
            setNameSort(checked)
        } else if (button == viewedTimeToggle && viewedTimeRadio.isChecked) {
            setViewedTimeSort(checked)
        } else if (button == addedTimeToggle && addedTimeRadio.isChecked) {
            setAddedTimeSort(checked)
        } else if (button == updatedTimeToggle && updatedTimeRadio.isChecked) {
            setUpdatedTimeSort(checked)
        }
    }
}
