/*
 * Shows a library search filter panel that mirrors a SearchFilterState as chip rows and switches,
 * with all views built once in the constructor from the host fragment's context. Tapping the type
 * or owner row opens a SearchFilterSubDialog (category 0 or 1), and tapping the update time row
 * opens a DateFilterDialog, both sized and placed from cached anchor bounds. onFilterUpdated then
 * redraws one row. Apply calls clearPending, dismisses, then asks the fragment to apply the search
 * state. Every dismissal runs commitPending and then the parent callback. On tablets the window
 * hangs below the anchor at the top end; on phones it fills the screen.
 */
package com.ralrerix.android.dossier.search.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.dossier.search.view.GlobalSearchFragment
import com.ralrerix.android.resources.DimenRes
import com.ralrerix.android.resources.LayoutRes
import com.ralrerix.android.resources.StringResourceIds
import com.ralrerix.android.resources.StyleResources
import com.ralrerix.android.resources.ViewIds
import com.ralrerix.android.search.filter.SearchFilterState
import com.ralrerix.android.ui.ScreenUtils
import java.text.DateFormat
import java.util.Date

/**
 * Silences the lint check that flags fragments with a non-default constructor; this class takes
 * its collaborators as constructor arguments.
 */
@SuppressLint("ValidFragment")
/**
 * dialog: library search filter panel
 */
class LibrarySearchFilterDialog(globalFragment: GlobalSearchFragment, anchorView: View, filterHelper: SearchFilterState, dismissCallback: () -> Unit): DialogFragment() {

    private val dismissHandler: () -> Unit = dismissCallback // call this to notify parent about dismiss
    private val globalSearchTabFragment: GlobalSearchFragment =
        globalFragment
    private val anchorView: View = anchorView
    val filterHelper = filterHelper // pending changes are committed to this on dismiss
    /**
     * Stays null until computeAnchorBounds runs on a tablet, and is reset to null on a
     * configuration change so it is measured again.
     */
    private var anchorBounds: IntArray? = null
    /**
     * The anchor's distance from the right edge, recorded in onStart and read by
     * computeAnchorBounds to correct for the root view's end padding.
     */
    private var lastAnchorX: Int = 0
    /**
     * Kept so onConfigurationChanged can dismiss whichever sub dialog is open.
     */
    private var subPanelDialog: SearchFilterSubDialog? = null
    private var timeFilterDialog: DateFilterDialog? = null

    /**
     * One shared listener; onViewClicked tells the sources apart by identity.
     */
    private val clickListener = View.OnClickListener { v ->
        onViewClicked(v)
    }
    private val checkedChangeListener = CompoundButton.OnCheckedChangeListener { v, isChecked ->
        onSwitchChanged(v, isChecked)
    }

    // ui widgets
    private val contentView: View
    private val typeFilterLayout: View
    private val ownerFilterLayout: View
    private val lastUpdateTimeFilterLayout: View
    private val inMyLibraryOnlySwitch: SwitchCompat
    private val certifiedOnlySwitch: SwitchCompat
    private val typeCapsuleLayout: CapsuleLayout
    private val ownerCapsuleLayout: CapsuleLayout
    private val updateTimeCapsuleLayout: CapsuleLayout
    private val clearButton: TextView
    private val applyButton: TextView

    /**
     * Each lookup uses !!, so the layout must contain every listed ID or construction throws;
     * onCreateView hands back this same inflated view.
     */
    init {
        val activity = this.globalSearchTabFragment.ctx
        val inflater = LayoutInflater.from(activity)
        contentView = inflater.inflate(LayoutRes.library_search_filters, null)

        typeFilterLayout = contentView.findViewById(ViewIds.library_search_filter_type_layout)!!
        ownerFilterLayout = contentView.findViewById(ViewIds.library_search_filter_owner_layout)!!
        lastUpdateTimeFilterLayout = contentView.findViewById(ViewIds.library_search_filter_last_update_time_layout)!!

        // The three rows reuse one row layout, so each row's children are found inside that row by
        // the same IDs and given their own title.
        typeFilterLayout.findViewById<TextView>(ViewIds.library_search_filter_text)!!.text = activity.getString(StringResourceIds.LIBRARY_SEARCH_FILTER_TYPE)
        ownerFilterLayout.findViewById<TextView>(ViewIds.library_search_filter_text)!!.text = activity.getString(StringResourceIds.LIBRARY_SEARCH_FILTER_OWNER)
        lastUpdateTimeFilterLayout.findViewById<TextView>(ViewIds.library_search_filter_text)!!.text = activity.getString(StringResourceIds.LIBRARY_SEARCH_FILTER_LAST_UPDATE_TIME)
        val inMyLibraryOnlyLayout = contentView.findViewById<View>(ViewIds.library_search_filter_in_my_library_only_layout)
        inMyLibraryOnlyLayout!!.visibility = View.GONE // hidden
        inMyLibraryOnlySwitch = contentView.findViewById(ViewIds.library_search_filter_in_my_library_only_switch)!!
        certifiedOnlySwitch = contentView.findViewById(ViewIds.library_search_filter_certified_only_switch)!!
        // Listeners are attached before refreshFilters sets isChecked, so a value that differs
        // from the default fires onSwitchChanged, which writes the same value back and updates the
        // buttons.
        inMyLibraryOnlySwitch.setOnCheckedChangeListener(checkedChangeListener)
        certifiedOnlySwitch.setOnCheckedChangeListener(checkedChangeListener)

        typeCapsuleLayout = typeFilterLayout.findViewById(ViewIds.library_search_filter_capsule_layout)!!
        ownerCapsuleLayout = ownerFilterLayout.findViewById(ViewIds.library_search_filter_capsule_layout)!!
        updateTimeCapsuleLayout = lastUpdateTimeFilterLayout.findViewById(ViewIds.library_search_filter_capsule_layout)!!
        clearButton = contentView.findViewById(ViewIds.library_search_filter_clear)!!
        // Tablet and phone layouts put the apply button under different IDs.
        applyButton = if (MstrApplication.getInstance().isTablet) {
            contentView.findViewById(ViewIds.library_search_filter_apply)!!
        } else {
            contentView.findViewById(ViewIds.button_prompt_apply)!!
        }
        clearButton.setOnClickListener(clickListener)
        applyButton.setOnClickListener(clickListener)

        typeFilterLayout.setOnClickListener(clickListener)
        ownerFilterLayout.setOnClickListener(clickListener)
        lastUpdateTimeFilterLayout.setOnClickListener(clickListener)
        refreshFilters()
    }

    /**
     * Runs at most once per configuration and only on tablets, so on phones anchorBounds stays null. The
     * cached slots are: [0] right offset for a sub panel, [1] top, [2] height available below, [3]
     * width available to the left.
     */
    private fun computeAnchorBounds() {
        if (anchorBounds == null) {
            val application = MstrApplication.getInstance()
            if (application.isTablet) {
                anchorBounds = IntArray(4).also {
                    calculateAnchorPosition(anchorView, it)
                    // calculateAnchorPosition leaves the anchor's right offset in slot 0, and
                    // adding this dialog's width moves a sub panel past it. Example: offset 40 and
                    // width 400 give 440.
                    it[0] += contentView.width
                    val pad = view?.rootView?.paddingEnd ?: 0
                    // When the anchor sits closer to the right edge than the root's end padding,
                    // the gap is added. Example: padding 24 and lastAnchorX 10 add 14.
                    if (lastAnchorX < pad) {
                        it[0] += (pad - lastAnchorX)
                    }
                    // This local shadows the dialog's contentView field; it is the activity's
                    // content frame, used to measure the remaining space.
                    val contentView = anchorView.rootView.findViewById<View>(android.R.id.content)
                    it[2] = contentView!!.height - it[1]
                    it[3] = contentView!!.width - it[0]
                }
            }
        }
    }

    private fun updateButtonStates() {
        // Clear is enabled while any filter is active; apply is enabled only while there are
        // uncommitted changes.
        clearButton.isEnabled = filterHelper.hasActiveFilter()
        applyButton.isEnabled = filterHelper.hasPendingChanges()
    }

    private fun refreshFilters() {
        updateTypeFilter()
        updateOwnerFilter()
        updateLastUpdateTimeFilter()
        inMyLibraryOnlySwitch.isChecked = filterHelper.isRsdOnly()
        certifiedOnlySwitch.isChecked = filterHelper.isCertifiedOnly()
        updateButtonStates()
    }

    private fun updateOwnerFilter() {
        ownerFilterLayout.findViewById<TextView>(ViewIds.library_search_filter_text_2)!!.text = filterHelper.getOwnerCountLabel()
        val chips = ArrayList<String>()
        // collectSelectedOwners fills chips, and its return value goes to the capsule layout as
        // the total rather than chips.size.
        val total = filterHelper.collectSelectedOwners(chips, 50)
        ownerCapsuleLayout.setDataWithTotal(chips, total)
    }

    private fun updateTypeFilter() {
        typeFilterLayout.findViewById<TextView>(ViewIds.library_search_filter_text_2)!!.text = filterHelper.getTypeCountLabel()
        typeCapsuleLayout.setData(filterHelper.getSelectedTypes())
    }

    private fun updateLastUpdateTimeFilter() {
        val range = filterHelper.getDateRange()
        // Medium date style in the default locale.
        val df = DateFormat.getDateInstance(DateFormat.MEDIUM)
        // Long.MIN_VALUE and Long.MAX_VALUE mark open ends. Both open gives no chip. An open start
        // gives a "before end" label and an open end gives an "after start" label. Otherwise one
        // "start - end" chip is shown.
        val cap = if (range.first == Long.MIN_VALUE && range.second == Long.MAX_VALUE) {
            emptyList<String>()
        } else if (range.first == Long.MIN_VALUE) {
            listOf(globalSearchTabFragment.ctx.getString(StringResourceIds.CALENDAR_SELECTION_LABEL_BEFORE, df.format(Date(range.second))))
        } else if (range.second == Long.MAX_VALUE) {
            listOf(globalSearchTabFragment.ctx.getString(StringResourceIds.CALENDAR_SELECTION_LABEL_AFTER, df.format(Date(range.first))))
        } else {
            listOf(df.format(Date(range.first)) + " - " + df.format(Date(range.second)))
        }
        updateTimeCapsuleLayout.setData(cap)
    }

    private fun onViewClicked(v: View) {
        val context: Context = v.context
        // Clear resets the selections and then redraws every row, both switches and the buttons.
        if (v == clearButton) {
            filterHelper.clearSelections()
            refreshFilters()
        } else if (v == applyButton) {
            // clearPending runs before dismiss, because dismiss leads to onDismiss and its
            // commitPending; the fragment is asked to apply only after that.
            filterHelper.clearPending()
            dismiss()
            globalSearchTabFragment.applySearchState(false)
        } else if (v == typeFilterLayout) {
            // Anchor bounds must exist before the sub panel opens, since computeDialogWidth and
            // computeDialogHeight dereference them on tablets.
            computeAnchorBounds()
            // The row stays highlighted while its sub panel is open.
            v.isSelected = true
            val titleText = v.findViewById<TextView>(ViewIds.library_search_filter_text)!!.text.toString()
            // Category 0 selects the type panel and 1 the owner panel; the row's own title text
            // becomes the panel title.
            showSubPanel(context, v, titleText, 0)
        } else if (v == ownerFilterLayout) {
            computeAnchorBounds()
            v.isSelected = true
            val titleText = v.findViewById<TextView>(ViewIds.library_search_filter_text)!!.text.toString()
            showSubPanel(context, v, titleText, 1)
        } else if (v == lastUpdateTimeFilterLayout) {
            computeAnchorBounds()
            v.isSelected = true
            // The date dialog is shown only from a FragmentActivity, because it needs
            // supportFragmentManager.
            if (context is FragmentActivity) {
                val height = computeDialogHeight(context)
                val width = computeDialogWidth(context, true)
                timeFilterDialog = DateFilterDialog(context, this)
                timeFilterDialog?.also {
                    // The row is passed on so the change can later be reported through
                    // onFilterUpdated for this row.
                    it.setRow(v)
                    it.setAnchor(anchorBounds)
                    it.setSize(width, height)
                }
                timeFilterDialog?.show(context.supportFragmentManager, "searchFilterByTime")
            }
        }
    }

    private fun onSwitchChanged(v: View, isChecked: Boolean) {
        // Switch changes go straight into filterHelper; only the button states are refreshed, not
        // the rows.
        if (v == inMyLibraryOnlySwitch) {
            filterHelper.setRsdOnly(isChecked)
            updateButtonStates()
        } else if (v == certifiedOnlySwitch) {
            filterHelper.setCertifiedOnly(isChecked)
            updateButtonStates()
        }
    }

    /**
     * refreshes the display of the given filter row on this dialog
     */
    fun onFilterUpdated(row: View) {
        // A row that belongs to none of the three filters is ignored.
        if (row == typeFilterLayout) {
            updateTypeFilter()
            updateButtonStates()
        } else if (row == ownerFilterLayout) {
            updateOwnerFilter()
            updateButtonStates()
        } else if (row == lastUpdateTimeFilterLayout) {
            updateLastUpdateTimeFilter()
            updateButtonStates()
        }
    }

    override fun onStart() {
        super.onStart()
        // Window attributes exist only once the dialog has been created, so nothing is adjusted
        // before then.
        val lp = dialog?.window?.attributes
        if (lp != null) {
            val application = MstrApplication.getInstance()
            if (application.isTablet) {
                dialog!!.window!!.setWindowAnimations(StyleResources.PopupWindowAnim)
                dialog!!.window!!.setGravity(Gravity.TOP or Gravity.END)
                lp.width = LayoutParams.WRAP_CONTENT
                lp.height = LayoutParams.WRAP_CONTENT
                // Places the window below the anchor: x is measured from the right edge because
                // gravity is END, and both offsets subtract the root view's padding.
                IntArray(2).also {
                    calculateAnchorPosition(anchorView, it)
                    lp.x = it[0] - (view?.rootView?.paddingEnd?:0)
                    lp.y = it[1] - (view?.rootView?.paddingTop?: 0)
                    // Saved for computeAnchorBounds, which runs later when a row is tapped.
                    lastAnchorX = it[0]
                }
            } else {
                // On phones the dialog fills the screen with a transparent window background and
                // reuses the prompt toolbar: it sets the title, hides reset, and makes back
                // dismiss.
                dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog!!.window!!.setWindowAnimations(StyleResources.fullScreenInOutAnimation)
                lp.width = LayoutParams.MATCH_PARENT
                lp.height = LayoutParams.MATCH_PARENT

                val prompt = view
                if (prompt != null) {
                    view?.findViewById<TextView>(ViewIds.prompt_title)
                        ?.setText(globalSearchTabFragment.ctx.getString(StringResourceIds.FILTERS))
                    view?.findViewById<View>(ViewIds.prompt_reset_button)
                        ?.visibility = View.GONE

                    view?.findViewById<View>(ViewIds.prompt_toolbar)?.elevation = resources.getDimension(DimenRes.popover_first_elevation)
                    view?.findViewById<View>(ViewIds.prompt_back_button)?.setOnClickListener { dismiss() }
                }
            }
            // The dim flag is set with an amount of zero, so nothing behind the window is
            // darkened.
            lp.flags = lp.flags or LayoutParams.FLAG_DIM_BEHIND
            lp.dimAmount = 0.0f
            dialog!!.window!!.attributes = lp
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (MstrApplication.getInstance().isTablet) {
            // on tablets, close any open sub dialog
            subPanelDialog?.dismiss()
            timeFilterDialog?.dismiss()
            // The cached bounds belong to the old layout, so they are dropped and measured again
            // on the next row tap.
            anchorBounds = null
        }
    }

    /**
     * On tablets it uses the maximum height unless the space below the anchor is smaller. Example:
     * content 1200, top 900 and maximum 400 leave 300, so WRAP_CONTENT is returned. On phones it
     * returns MATCH_PARENT.
     */
    private fun computeDialogHeight(activity: FragmentActivity): Int {
        val application = MstrApplication.getInstance()
        if (application.isTablet) {
            var height: Int
            val contentView = activity.findViewById<View>(android.R.id.content)
            height = activity.resources.getDimension(DimenRes.library_search_filter_by_update_time_dialog_max_height_on_tablets).toInt()
            if (contentView!!.height - anchorBounds!![1] < height) {
                height = LayoutParams.WRAP_CONTENT
            }
            return height
        }
        return LayoutParams.MATCH_PARENT
    }

    /**
     * Same rule as the height but against the width left in anchorBounds slot 3. The date dialog
     * and the sub panel each have their own maximum.
     */
    private fun computeDialogWidth(activity: FragmentActivity, isDateFilterDialog: Boolean): Int {
        val application = MstrApplication.getInstance()
        if (application.isTablet) {
            var width: Int
            width = if (isDateFilterDialog) {
                activity.resources.getDimension(DimenRes.library_search_filter_by_update_time_dialog_max_width_on_tablets).toInt()
            } else {
                activity.resources.getDimension(DimenRes.library_search_filter_sub_panel_max_width_on_tablets).toInt()
            }
            if (anchorBounds!![3] < width) {
                width = LayoutParams.WRAP_CONTENT
            }
            return width
        }
        return LayoutParams.MATCH_PARENT
    }

    private fun showSubPanel(context: Context, row: View, title: String, category: Int) {
        if (context is FragmentActivity) {
            val width = computeDialogWidth(context, false)
            subPanelDialog = SearchFilterSubDialog(context, this, category)
            subPanelDialog?.also {
                // The sub panel receives the shared bounds array itself, which is null on phones.
                it.setBounds(anchorBounds)
                it.setWidth(width)
                it.configure(anchorView, row, title)
            }
            subPanelDialog?.show(context.supportFragmentManager, "searchFilterSubPanel")
        }
    }

    /**
     * Runs on every dismissal, including back and apply, so pending changes are always committed
     * before the parent is notified.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        filterHelper.commitPending()
        dismissHandler()
    }

    /**
     * Returns the view built in the constructor; the inflater and container are not used.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return contentView
    }

    companion object {
        /**
         * Writes the anchor's right offset and bottom y into the array. It leaves the array
         * untouched when the anchor is detached or the array has fewer than two slots. Example:
         * root width 1080, anchor x 900 and width 100 give 80.
         */
        fun calculateAnchorPosition(anchorView: View, positions: IntArray) {
            if (anchorView.isAttachedToWindow && positions.size >= 2) {
                anchorView.getLocationInWindow(positions)
                val parent = anchorView.rootView
                // distance from the anchor's right edge to the root view's right edge
                positions[0] = parent.width - (positions[0] + anchorView.width)
                // Moves y from the anchor's top to its bottom, then subtracts the status bar
                // height, but only when the context is a FragmentActivity.
                positions[1] += anchorView.height
                val context = anchorView.context
                if (context is FragmentActivity) {
                    val statusBarHeight = ScreenUtils.getStatusBarHeight(context)
                    positions[1] -= statusBarHeight
                }
            }
        }
    }
}
