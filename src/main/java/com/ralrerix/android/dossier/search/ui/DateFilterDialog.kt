/*
 * Lets the user filter by date through three ViewPager tabs (before a date, between two dates,
 * after a date). Each choice is written to mainPopup.filterHelper.setDateRange, with
 * Long.MIN_VALUE and Long.MAX_VALUE as open bounds, and then mainPopup.onFilterUpdated is called
 * with the row from setRow. ModePagerAdapter builds the three CalStaticSelectionView pages from
 * the stored range. The middle page also gets shortcut buttons that compute Calendar ranges and
 * push them into it, and a PopupWindow of three pickers edits the last/next X shortcut. Callers
 * chain setSize, setRow and setAnchor before showing, and onStart then sizes the window.
 */
package com.ralrerix.android.dossier.search.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.R
import com.ralrerix.android.ui.view.LabelSource
import com.ralrerix.android.ui.view.PickerView
import com.ralrerix.android.ui.view.selector.BaseSelectorLayout
import com.ralrerix.android.ui.view.selector.CalDynamicSelectionView
import com.ralrerix.android.ui.view.selector.CalModeButton
import com.ralrerix.android.ui.view.selector.CalStaticSelectionView
import java.util.Calendar

/**
 * Needs a Context for resources and the owning LibrarySearchFilterDialog, whose filterHelper holds
 * the range as a pair of epoch milliseconds.
 */
@SuppressLint("ValidFragment")
class DateFilterDialog : DialogFragment {

    /**
     * Shortcut buttons on the range page, found in bindViews; they stay null until
     * ModePagerAdapter instantiates page 1.
     */
    private var mtdButton: CalModeButton? = null
    private var qtdButton: CalModeButton? = null
    private var ytdButton: CalModeButton? = null
    private var lastXDayButton: CalModeButton? = null
    /**
     * Child of lastXDayButton; a click on it opens the picker popup whether or not last X is
     * chosen.
     */
    private var downArrow: View? = null
    /**
     * Open last/next X picker, or null; set in showPopup and cleared by its own dismiss listener
     * or by onDismiss.
     */
    private var popup: PopupWindow? = null

    /**
     * Unit code for the last/next X shortcut: 0 days, 1 weeks, 2 months, 3 quarters, 4 years,
     * matching the unit picker positions and the branches of applyLastXRange and updateLabel.
     */
    private var lastXUnit: Int = 0
    /**
     * Set by every shortcut just before it pushes a range into rangePage; applyPageSelection reads
     * and resets it to decide whether the chosen shortcut button keeps its highlight.
     */
    private var rangeChanged: Boolean = false

    private var cache: HashMap<Any, Any>? = null

    /**
     * Inflated in onCreateView; onStart casts it to HeightSpecifiedLinearLayout to cap its size on
     * tablets.
     */
    private var rootLayout: View? = null
    /**
     * Row in the parent filter list, passed to onFilterUpdated and deselected when the dialog
     * closes. applyPageSelection dereferences it with !!, so setRow must come before any selection
     * is applied.
     */
    private var selectedRow: View? = null
    private var pager: ViewPager? = null

    /**
     * Pages 0, 1 and 2 of the pager, assigned in ModePagerAdapter.instantiateItem.
     */
    private var beforePage: CalStaticSelectionView? = null
    private var rangePage: CalStaticSelectionView? = null
    private var afterPage: CalStaticSelectionView? = null

    /**
     * Tablet placement from setAnchor: offsets from the top-right corner, plus the size caps used
     * when width or height is WRAP_CONTENT.
     */
    private var yOffset: Int = 0
    private var xOffset: Int = 0
    private var maxHeight: Int = 0
    private var maxWidth: Int = 0

    private var todayButton: CalModeButton? = null
    private var yesterdayButton: CalModeButton? = null
    /**
     * The six shortcut buttons; selectButton leaves only the given one chosen and clearChosen
     * leaves none.
     */
    private val modeButtons: ArrayList<CalModeButton> = ArrayList(6)

    /**
     * true looks back from today (last X), false forward (next X); mirrors the first popup picker,
     * where position 0 means last.
     */
    private var isLast = true

    /**
     * Unit count for last/next X, 1 to 999 as the number picker offers (position + 1). It starts
     * at 7, so with unit 0 and isLast the first label comes from LAST_N_DAYS with 7.
     */
    private var amount = 7

    /**
     * Picker labels, read once in the constructor and handed out by setupPickers.
     */
    private val lastLabel: String
    private val nextLabel: String

    private val daysLabel: String
    private val weeksLabel: String
    private val monthsLabel: String
    private val quartersLabel: String
    private val yearsLabel: String

    private val context: Context
    /**
     * Window size used only on tablets; the default WRAP_CONTENT makes onStart cap rootLayout with
     * maxHeight and maxWidth instead.
     */
    private var width: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    private var height: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    val appContext: Context
        get() = context
    /**
     * Owner of the date range: its filterHelper reads and writes it, and its onFilterUpdated is
     * called after each applied change.
     */
    val mainPopup: LibrarySearchFilterDialog

    /**
     * Shared by all three pages; it applies the page the pager currently shows, not necessarily
     * the page that fired.
     */
    private val selectionListener: BaseSelectorLayout.NewSelectionListener =
        object : BaseSelectorLayout.NewSelectionListener {
            override fun onSelectionChanged() {
                applyPageSelection(pager!!.currentItem)
            }
        }

    /**
     * Shared by the six shortcut buttons and the last X arrow. A fixed shortcut recomputes only
     * when it is not already chosen, so tapping the active one again does nothing. The last X
     * button opens the picker when already chosen and otherwise reapplies the stored last X
     * settings. Any button not yet chosen then becomes the only chosen one.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            if (v is CalModeButton && modeButtons.contains(v)) {
                if (v === todayButton && !v.isChosen) {
                    shiftRange(0, 0)
                } else if (v === yesterdayButton && !v.isChosen) {
                    shiftRange(-1, -1)
                } else if (v === mtdButton && !v.isChosen) {
                    selectMonthToDate(true)
                } else if (v === qtdButton && !v.isChosen) {
                    selectMonthToDate(false)
                } else if (v === ytdButton && !v.isChosen) {
                    selectYearToDate()
                } else if (v === lastXDayButton) {
                    if (lastXDayButton!!.isChosen) {
                        lastXDayButton!!.animateArrowDown()
                        showPopup()
                    } else {
                        applyLastXRange()
                    }
                }
                if (!v.isChosen) {
                    selectButton(v)
                }
            } else if (v === downArrow) {
                if (lastXDayButton!!.isChosen) {
                    lastXDayButton!!.animateArrowDown()
                    showPopup()
                } else {
                    lastXDayButton!!.setSpinTextColor(
                        appContext.resources.getColor(R.color.color_primary_theme)
                    )
                    lastXDayButton!!.animateArrowDown()
                    showPopup()
                }
            }
        }
    }

    constructor(ctx: Context, mainPopup: LibrarySearchFilterDialog) : super() {
        this.context = ctx
        this.mainPopup = mainPopup
        lastLabel = context.resources.getString(R.string.CALENDAR_LAST)
        nextLabel = context.resources.getString(R.string.CALENDAR_NEXT)
        daysLabel = context.resources.getString(R.string.DAYS)
        weeksLabel = context.resources.getString(R.string.WEEKS)
        monthsLabel = context.resources.getString(R.string.MONTHS)
        quartersLabel = context.resources.getString(R.string.QUARTERS)
        yearsLabel = context.resources.getString(R.string.YEARS)
    }

    /**
     * Year to date: January 1 (month 0, since Calendar months start at zero) of this year through
     * today. set(year, month, date) keeps the time of day from getInstance, so both ends carry the
     * current clock time.
     */
    private fun selectYearToDate() {
        val newStart = Calendar.getInstance()
        val newEnd = Calendar.getInstance()

        val today = Calendar.getInstance()
        newStart.set(today[Calendar.YEAR], 0, 1)
        newEnd.set(today[Calendar.YEAR], today[Calendar.MONTH], today[Calendar.DATE])

        rangeChanged = true
        rangePage!!.setSelectedRange(newStart, newEnd)
    }

    /**
     * Builds the last/next X range from isLast, amount and lastXUnit and pushes it into rangePage.
     * It relies on Calendar leniency: day or month fields pushed below 1 or past the month's end
     * roll into neighbouring months, and DAY_OF_MONTH 0 means the last day of the previous month.
     * An unknown unit throws.
     */
    private fun applyLastXRange() {
        val today = Calendar.getInstance()

        val startCal = Calendar.getInstance()
        val endCal = Calendar.getInstance()
        when (lastXUnit) {
            // Days: last X ends yesterday and starts amount days back, while next X runs from
            // tomorrow for amount days. With amount 7 and today the 10th, last gives the 3rd to
            // the 9th and next gives the 11th to the 17th.
            0 -> if (isLast) {
                startCal[Calendar.DAY_OF_MONTH] = startCal[Calendar.DAY_OF_MONTH] - amount
                endCal[Calendar.DAY_OF_MONTH] = endCal[Calendar.DAY_OF_MONTH] - 1
            } else {
                startCal[Calendar.DAY_OF_MONTH] = startCal[Calendar.DAY_OF_MONTH] + 1
                endCal[Calendar.DAY_OF_MONTH] = endCal[Calendar.DAY_OF_MONTH] + amount
            }
            1 -> if (isLast) {
                // Last X weeks ends on the final day of the previous full week. startDays is the
                // number of days since the week's first day, plus one. With Sunday first and today
                // a Wednesday, (4 - 1 + 7) % 7 + 1 = 4, so end is the previous Saturday, and for
                // amount 1 the start (end - 6) is the Sunday before it.
                val week = today[Calendar.DAY_OF_WEEK]
                val startDays = ((week - today.firstDayOfWeek + 7) % 7 + 1)
                endCal[today[Calendar.YEAR], today[Calendar.MONTH]] = today[Calendar.DATE]
                endCal[Calendar.DAY_OF_MONTH] = endCal[Calendar.DAY_OF_MONTH] - startDays
                startCal[endCal[Calendar.YEAR], endCal[Calendar.MONTH]] = endCal[Calendar.DATE]
                startCal[Calendar.DAY_OF_MONTH] =
                    startCal[Calendar.DAY_OF_MONTH] - amount * 7 + 1
            } else {
                // Days until the next first day of week. With Sunday first and today a Wednesday:
                // (1 - 4 + 6) % 7 + 1 = 4, so the start is next Sunday. The end is start + amount * 7
                // - 1, so amount 1 ends on the following Saturday.
                val endDays = ((today.firstDayOfWeek - today[Calendar.DAY_OF_WEEK] + 6) % 7 + 1)
                startCal[today[Calendar.YEAR], today[Calendar.MONTH]] = today[Calendar.DATE]
                startCal[Calendar.DAY_OF_MONTH] = startCal[Calendar.DAY_OF_MONTH] + endDays
                endCal[startCal[Calendar.YEAR], startCal[Calendar.MONTH]] =
                    startCal[Calendar.DATE]
                endCal[Calendar.DAY_OF_MONTH] =
                    endCal[Calendar.DAY_OF_MONTH] + amount * 7 - 1
            }
            // Months and quarters share computeRange, which reads isLast and amount directly.
            2 -> computeRange(startCal, endCal, today, true)
            3 -> computeRange(startCal, endCal, today, false)
            // Last X years: end starts as January 1 of this year and is copied into start before
            // DAY_OF_MONTH 0 turns it into December 31 of last year. For amount 2 in year Y this
            // gives January 1 of Y-2 to December 31 of Y-1.
            4 -> if (isLast) {
                endCal[today[Calendar.YEAR], 0] = 1
                startCal[endCal[Calendar.YEAR], endCal[Calendar.MONTH]] = endCal[Calendar.DATE]
                startCal[Calendar.YEAR] = startCal[Calendar.YEAR] - amount
                endCal[Calendar.DAY_OF_MONTH] = 0
            } else {
                startCal[today[Calendar.YEAR] + 1, 0] = 1
                endCal[startCal[Calendar.YEAR], startCal[Calendar.MONTH]] = startCal[Calendar.DATE]
                endCal[Calendar.YEAR] = endCal[Calendar.YEAR] + amount
                endCal[Calendar.DAY_OF_MONTH] = 0
            }
            else -> throw RuntimeException("unknown last x unit: $lastXUnit")
        }

        // The flag is set first, so any selection callback this triggers keeps the last X button
        // highlighted.
        rangeChanged = true
        rangePage!!.setSelectedRange(startCal, endCal)
    }

    /**
     * Finds the shortcut buttons inside rangePage, which must already be set; instantiateItem
     * therefore calls this right after assigning page 1.
     */
    private fun bindViews() {
        val view = rangePage!!
        todayButton = view.findViewById(R.id.shortcut_today_button)
        yesterdayButton = view.findViewById(R.id.shortcut_yesterday_button)
        mtdButton = view.findViewById(R.id.shortcut_mtd_button)
        qtdButton = view.findViewById(R.id.shortcut_qtd_button)
        ytdButton = view.findViewById(R.id.shortcut_ytd_button)
        lastXDayButton = view.findViewById(R.id.shortcut_last_x_day_button)
        downArrow = lastXDayButton!!.findViewById(R.id.down_arrow)

        modeButtons.add(todayButton!!)
        modeButtons.add(yesterdayButton!!)
        modeButtons.add(mtdButton!!)
        modeButtons.add(qtdButton!!)
        modeButtons.add(ytdButton!!)
        modeButtons.add(lastXDayButton!!)

        for (button in modeButtons) {
            button.setOnClickListener(clickListener)
        }

        lastXDayButton!!.setOnArrowClickListener(clickListener)
    }

    /**
     * Unchooses every shortcut; applyPageSelection calls it when the range changes without a
     * shortcut.
     */
    private fun clearChosen() {
        for (button in modeButtons) {
            button.isChosen = false
        }
    }

    /**
     * Sets the last X button text for the current direction, unit and amount. Amount 1 uses the
     * singular string, and any other amount uses the plural string formatted with it. An unknown
     * unit sets null text. This needs lastXDayButton, so it runs only after bindViews.
     */
    private fun updateLabel() {
        val resources = context.resources
        val label: String?
        when (lastXUnit) {
            0 -> label = if (isLast) {
                if (amount == 1) {
                    resources.getString(R.string.LAST_1_DAY)
                } else {
                    resources.getString(R.string.LAST_N_DAYS, amount)
                }
            } else {
                if (amount == 1) {
                    resources.getString(R.string.NEXT_1_DAY)
                } else {
                    resources.getString(R.string.NEXT_N_DAYS, amount)
                }
            }
            1 -> label = if (isLast) {
                if (amount == 1) {
                    resources.getString(R.string.LAST_1_WEEK)
                } else {
                    resources.getString(R.string.LAST_N_WEEKS, amount)
                }
            } else {
                if (amount == 1) {
                    resources.getString(R.string.NEXT_1_WEEK)
                } else {
                    resources.getString(R.string.NEXT_N_WEEKS, amount)
                }
            }
            2 -> label = if (isLast) {
                if (amount == 1) {
                    resources.getString(R.string.LAST_1_MONTH)
                } else {
                    resources.getString(R.string.LAST_N_MONTH, amount)
                }
            } else {
                if (amount == 1) {
                    resources.getString(R.string.NEXT_1_MONTH)
                } else {
                    resources.getString(R.string.NEXT_N_MONTHS, amount)
                }
            }
            3 -> label = if (isLast) {
                if (amount == 1) {
                    resources.getString(R.string.LAST_1_QUARTER)
                } else {
                    resources.getString(R.string.LAST_N_QUARTERS, amount)
                }
            } else {
                if (amount == 1) {
                    resources.getString(R.string.NEXT_1_QUARTER)
                } else {
                    resources.getString(R.string.NEXT_N_QUARTERS, amount)
                }
            }
            4 -> label = if (isLast) {
                if (amount == 1) {
                    resources.getString(R.string.LAST_1_YEAR)
                } else {
                    resources.getString(R.string.LAST_N_YEARS, amount)
                }
            } else {
                if (amount == 1) {
                    resources.getString(R.string.NEXT_1_YEAR)
                } else {
                    resources.getString(R.string.NEXT_N_YEARS, amount)
                }
            }
            else -> label = null
        }
        lastXDayButton!!.setText(label)
    }

    /**
     * Opens the last/next X picker under lastXDayButton. An existing popup is dismissed first,
     * which runs its listener and commits its values before the new popup replaces it. The pickers
     * start at the current settings: direction 0 for last, number position amount - 1, and unit
     * position lastXUnit.
     */
    private fun showPopup() {
        if (popup != null) {
            popup!!.dismiss()
        }
        popup = PopupWindow()
        val layout = LayoutInflater.from(context).inflate(
            R.layout.last_x_days_picker_layout,
            null
        )
        val lastOrNextPicker = layout.findViewById<PickerView>(R.id.last_or_next_picker)
        val number = layout.findViewById<PickerView>(R.id.number_picker)
        val unit = layout.findViewById<PickerView>(R.id.unit_picker)
        setupPickers(lastOrNextPicker!!, number!!, unit!!)
        lastOrNextPicker.setSelection(if (isLast) 0 else 1)
        number.setSelection(amount - 1)
        unit.setSelection(lastXUnit)
        popup!!.contentView = layout
        popup!!.width = WindowManager.LayoutParams.WRAP_CONTENT
        popup!!.height = WindowManager.LayoutParams.WRAP_CONTENT
        popup!!.isOutsideTouchable = true
        popup!!.isFocusable = true
        popup!!.setBackgroundDrawable(context.getDrawable(R.drawable.date_picker_popup_bg))
        popup!!.elevation = 30f
        // Closing the popup by an outside tap, the back key or a new showPopup is where picker
        // values are committed. The positions become isLast, amount and lastXUnit, the label is
        // updated, the button is chosen and the range applied. The listener then detaches itself
        // and clears popup.
        popup!!.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                isLast = lastOrNextPicker!!.selectedPosition == 0
                amount = number!!.selectedPosition + 1
                lastXUnit = unit!!.selectedPosition

                updateLabel()

                selectButton(lastXDayButton!!)
                lastXDayButton!!.setSpinTextColor(Color.WHITE)
                lastXDayButton!!.animateArrowUp()
                applyLastXRange()

                popup!!.setOnDismissListener(null)
                popup = null
            }
        })
        // The popup is anchored END|TOP, so x is a margin from the right edge. A root 1080 wide
        // with the button at x 700 and 200 wide gives 180. The margin is raised to at least the
        // root's end padding, and y places the popup just below the button. Nothing is shown while
        // the fragment has no view.
        val loc = IntArray(2)
        lastXDayButton!!.getLocationInWindow(loc)
        val rootView = view?.rootView
        if (rootView != null) {
            var rightMargin = rootView.width - loc[0] - lastXDayButton!!.width
            if (rightMargin < rootView.paddingEnd) {
                rightMargin = rootView.paddingEnd
            }
            popup!!.showAtLocation(
                lastXDayButton!!,
                Gravity.END or Gravity.TOP,
                rightMargin,
                loc[1] + lastXDayButton!!.height
            )
        }
    }

    /**
     * Places and sizes the dialog window, returning early if there is no window. On tablets the
     * window is pinned to the top-right at the setAnchor offsets less the root padding. Elsewhere
     * it fills the screen, and the toolbar gets a title, loses reset and apply, and keeps only a
     * back button that dismisses.
     */
    override fun onStart() {
        super.onStart()

        val params = dialog?.window?.attributes ?: return

        val application = MstrApplication.getInstance()

        if (application.isTablet) {
            dialog!!.window!!.setWindowAnimations(R.style.PopupWindowAnim)
            dialog!!.window!!.setGravity(Gravity.END or Gravity.TOP)
            params.width = width
            params.height = height
            params.x = (xOffset - (view?.rootView?.paddingEnd ?: 0))
            params.y = (yOffset - (view?.rootView?.paddingTop ?: 0))

            // Only a wrapping dimension gets a cap; rootLayout must be a
            // HeightSpecifiedLinearLayout for these casts.
            if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                (rootLayout as HeightSpecifiedLinearLayout).setMaxHeight(
                    (maxHeight - (view?.rootView?.paddingBottom ?: 0))
                )
            }
            if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                (rootLayout as HeightSpecifiedLinearLayout).setMaxWidth(
                    (maxWidth - (view?.rootView?.paddingStart ?: 0))
                )
            }
        } else {
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog!!.window!!.setWindowAnimations(R.style.fullScreenInOutAnimation)
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.MATCH_PARENT
            view?.findViewById<TextView>(R.id.prompt_title)?.text =
                    context.getString(R.string.LIBRARY_SEARCH_FILTER_LAST_UPDATE_TIME)
            view?.findViewById<View>(R.id.prompt_reset_button)?.visibility = View.GONE
            view?.findViewById<View>(R.id.button_prompt_apply)?.visibility = View.GONE
            view?.findViewById<View>(R.id.prompt_toolbar)?.elevation =
                    context.resources.getDimension(R.dimen.popover_first_elevation)
            view?.findViewById<View>(R.id.prompt_back_button)?.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        dismiss()
                    }
                }
            )
        }

        // FLAG_DIM_BEHIND with dimAmount 0 keeps the dim flag set but leaves the content behind at
        // full brightness.
        params.flags = params.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        params.dimAmount = 0.0f
        dialog!!.window!!.attributes = params
    }

    /**
     * Detaches the popup's dismiss listener before closing it, so closing the dialog neither
     * commits picker values nor applies a last X range. The row from setRow is then deselected.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (popup != null) {
            popup!!.setOnDismissListener(null)
            popup!!.dismiss()
            popup = null
        }
        if (selectedRow != null) {
            selectedRow!!.isSelected = false
        }
    }

    /**
     * passes in 0, 0 for shift amounts to set the start and end dates to today.
     * passes in -1, -1 to set the start and end dates to yesterday.
     */
    private fun shiftRange(startShiftAmount: Int, endShiftAmount: Int) {
        // Despite the names, today becomes the start (today plus startShiftAmount) and yesterday
        // becomes the end (today plus endShiftAmount).
        val today = Calendar.getInstance()
        val yesterday = Calendar.getInstance()
        today[Calendar.DAY_OF_MONTH] = today[Calendar.DAY_OF_MONTH] + startShiftAmount
        yesterday[Calendar.DAY_OF_MONTH] = yesterday[Calendar.DAY_OF_MONTH] + endShiftAmount

        rangeChanged = true
        rangePage!!.setSelectedRange(today, yesterday)
    }

    /**
     * Writes the selection of page pos to filterHelper and tells mainPopup. Before uses
     * (Long.MIN_VALUE, end), range needs both ends, and after uses (start, Long.MAX_VALUE). A page
     * without the needed date writes nothing and skips onFilterUpdated.
     */
    private fun applyPageSelection(pos: Int) {
        var shouldUpdate = true
        when (pos) {
            0 -> if (beforePage!!.endCal != null) {
                mainPopup.filterHelper.setDateRange(
                    Long.MIN_VALUE,
                    beforePage!!.endCal!!.timeInMillis
                )
            } else {
                shouldUpdate = false
            }
            1 -> if (rangePage!!.startCal != null) {
                if (rangePage!!.endCal != null) {
                    mainPopup.filterHelper.setDateRange(
                        rangePage!!.startCal!!.timeInMillis,
                        rangePage!!.endCal!!.timeInMillis
                    )
                    // A range change not flagged by a shortcut came from the calendar itself, so
                    // no shortcut stays highlighted. The flag is cleared either way for the next
                    // change.
                    if (!rangeChanged) {
                        clearChosen()
                    }
                    rangeChanged = false
                } else {
                    shouldUpdate = false
                }
            } else {
                shouldUpdate = false
            }
            2 -> if (afterPage!!.startCal != null) {
                mainPopup.filterHelper.setDateRange(
                    afterPage!!.startCal!!.timeInMillis,
                    Long.MAX_VALUE
                )
            } else {
                shouldUpdate = false
            }
            else -> shouldUpdate = false
        }
        if (shouldUpdate) {
            mainPopup.onFilterUpdated(selectedRow!!)
        }
    }

    /**
     * Month to date starts on the 1st of the current month. Quarter to date starts on the 1st of
     * the month CalDynamicSelectionView.quarterStartMonth returns for the current month. Both end
     * today.
     */
    private fun selectMonthToDate(monthToDate: Boolean) {
        val newStart = Calendar.getInstance()
        val newEnd = Calendar.getInstance()

        val today = Calendar.getInstance()
        newStart.set(
            today[Calendar.YEAR],
            if (monthToDate) today[Calendar.MONTH] else CalDynamicSelectionView.quarterStartMonth(
                today[Calendar.MONTH]
            ),
            1
        )
        newEnd.set(today[Calendar.YEAR], today[Calendar.MONTH], today[Calendar.DATE])

        rangeChanged = true

        rangePage!!.setSelectedRange(newStart, newEnd)
    }

    /**
     * Tablet window size, returned for chaining; WRAP_CONTENT in either dimension turns on the
     * matching cap from setAnchor.
     */
    fun setSize(width: Int, height: Int): DateFilterDialog {
        this.width = width
        this.height = height
        return this
    }

    fun setRow(row: View): DateFilterDialog {
        selectedRow = row
        return this
    }

    /**
     * Reads four values: x offset, y offset, max height, max width. A null anchor leaves all four
     * at zero, and an array shorter than four throws.
     */
    fun setAnchor(anchor: IntArray?): DateFilterDialog {
        if (anchor != null) {
            xOffset = anchor[0]
            yOffset = anchor[1]
            maxHeight = anchor[2]
            maxWidth = anchor[3]
        }
        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootLayout = inflater.inflate(
            R.layout.library_search_filter_by_update_time_layout,
            container
        )
        val tabs = rootLayout?.findViewById<TabLayout>(
            R.id.filter_by_update_time_tab_layout
        )
        pager = rootLayout?.findViewById(R.id.filter_by_update_time_tab_pager)
        // Keeps all three pages alive, so beforePage, rangePage and afterPage stay instantiated
        // for applyPageSelection.
        pager!!.offscreenPageLimit = 2
        pager!!.adapter = ModePagerAdapter(context)
        tabs!!.setupWithViewPager(pager)
        val range = mainPopup.filterHelper.getDateRange()
        // Opens on the tab that matches the stored range. Both bounds set selects range (1), an
        // open start selects before (0), and anything else selects after (2). A range open at both
        // ends therefore opens on before.
        var firstTab: Int
        firstTab = if (range.first != Long.MIN_VALUE && range.second != Long.MAX_VALUE) {
            1
        } else if (range.first == Long.MIN_VALUE) {
            0
        } else {
            2
        }
        pager!!.currentItem = firstTab
        // Added after currentItem is set, so opening the dialog does not rewrite the filter;
        // switching tabs later applies the new page at once.
        pager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                applyPageSelection(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        return rootLayout
    }

    /**
     * Shared by months (step 1) and quarters (step 3). For last X, end is the 1st of the current
     * or quarter start month, start is amount steps earlier, and end's day 0 moves it to the
     * previous month's last day. With today in month M and 2 months, that is the 1st of M-2 to the
     * end of M-1. For next X the range runs from the 1st of M+1 to the end of M+2.
     */
    private fun computeRange(start: Calendar, end: Calendar, today: Calendar, isMonth: Boolean) {
        val monthsStepSize = if (isMonth) 1 else 3
        if (isLast) {
            end[today[Calendar.YEAR], if (isMonth) today[Calendar.MONTH] else CalDynamicSelectionView.quarterStartMonth(
                today[Calendar.MONTH]
            )] = 1
            // start is copied before end's day is changed, so it still counts from the 1st.
            start[end[Calendar.YEAR], end[Calendar.MONTH]] = end[Calendar.DATE]
            start[Calendar.MONTH] = start[Calendar.MONTH] - amount * monthsStepSize
            end[Calendar.DAY_OF_MONTH] = 0
        } else {
            start[today[Calendar.YEAR], if (isMonth) today[Calendar.MONTH] else CalDynamicSelectionView.quarterStartMonth(
                today[Calendar.MONTH]
            )] = 1
            start[Calendar.MONTH] = start[Calendar.MONTH] + monthsStepSize
            end[start[Calendar.YEAR], start[Calendar.MONTH]] = start[Calendar.DATE]
            end[Calendar.MONTH] = end[Calendar.MONTH] + amount * monthsStepSize
            end[Calendar.DAY_OF_MONTH] = 0
        }
    }

    /**
     * Does nothing if the button is already chosen; otherwise it becomes the only chosen shortcut.
     */
    private fun selectButton(button: CalModeButton) {
        if (!button.isChosen) {
            button.isChosen = true
            for (b in modeButtons) {
                if (b !== button) {
                    b.isChosen = false
                }
            }
        }
    }

    /**
     * Fills the three popup pickers: direction (last or next), number (1 to 999) and unit (days to
     * years). Positions match isLast, amount - 1 and lastXUnit, and asking a picker for a label
     * outside its count throws.
     */
    private fun setupPickers(
        lastOrNextPicker: PickerView,
        number: PickerView,
        unit: PickerView
    ) {
        lastOrNextPicker.setAdapter(object : LabelSource {
            override fun getLabel(pos: Int): String {
                return when (pos) {
                    0 -> lastLabel
                    1 -> nextLabel
                    else -> throw RuntimeException("pos should be 0 or 1")
                }
            }

            override fun getLimit(): Int =
                R.layout.date_picker_item

            override fun getCount(): Int {
                return 2
            }
        })

        number.setAdapter(NumberPickerAdapter())

        unit.setAdapter(object : LabelSource {
            override fun getLabel(pos: Int): String {
                return when (pos) {
                    0 -> daysLabel
                    1 -> weeksLabel
                    2 -> monthsLabel
                    3 -> quartersLabel
                    4 -> yearsLabel
                    else -> throw RuntimeException("pos out of bounds")
                }
            }

            override fun getLimit(): Int =
                R.layout.date_picker_item

            override fun getCount(): Int {
                return 5
            }
        })
    }

    fun clearCache() {
        if (cache != null) cache!!.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    /**
     * Builds the before, range and after pages; each is seeded from the current filterHelper range
     * and reports through selectionListener.
     */
    private inner class ModePagerAdapter constructor(
        ctx: Context
    ) : PagerAdapter() {
        private val inflater: LayoutInflater = LayoutInflater.from(ctx)

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = inflater.inflate(
                R.layout.calendar_static_selection_layout,
                container,
                false
            ) as CalStaticSelectionView
            // Open bounds become null, so a page missing its date leaves that side unset and jumps
            // to today.
            val range = mainPopup.filterHelper.getDateRange()
            val startCal = toCalendar(range.first)
            val endCal = toCalendar(range.second)
            when (position) {
                0 -> {
                    page.setup(null, endCal, false, false, null, null, 1)
                    beforePage = page
                    if (endCal == null) {
                        page.goToToday()
                    }
                }
                // Range page: the shortcut row is inserted at child index 1 with the custom button
                // hidden and side margins of half the row height, so a 48 px row gets 24 px on
                // each side. bindViews and updateLabel follow rangePage's assignment because both
                // need it.
                1 -> {
                    val shortcutLayout = LayoutInflater.from(appContext).inflate(
                        R.layout.cal_dynamic_shortcuts_layout, page, false
                    )
                    shortcutLayout.findViewById<View>(R.id.custom_button)!!.visibility =
                            View.GONE
                    val sh = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, appContext.resources
                            .getDimension(R.dimen.cal_dynamic_selection_shortcuts_layout_height)
                            .toInt()
                    )
                    sh.marginStart = sh.height / 2
                    sh.marginEnd = sh.marginStart
                    page.addView(shortcutLayout, 1, sh)
                    if (startCal != null && endCal != null) {
                        page.setup(
                            startCal,
                            endCal,
                            false,
                            false,
                            null,
                            null,
                            0
                        )
                    } else {
                        page.setup(
                            null, null, false, false, null, null,
                            0
                        )
                    }
                    page.setAutoSelectWhenRevert(true)
                    rangePage = page
                    bindViews()
                    updateLabel()
                    if (startCal == null || endCal == null) {
                        page.goToToday()
                    }
                }
                2 -> {
                    page.setup(startCal, null, false, false, null, null, 2)
                    afterPage = page
                    if (startCal == null) {
                        page.goToToday()
                    }
                }
            }
            page.setOnCalNewSelectionListener(selectionListener)
            container.addView(page)
            return page
        }

        /**
         * Long.MIN_VALUE and Long.MAX_VALUE mark open bounds and map to null; any other value
         * becomes a Calendar at that instant.
         */
        private fun toCalendar(ms: Long): Calendar? {
            return if (ms != Long.MIN_VALUE && ms != Long.MAX_VALUE) {
                Calendar.getInstance().apply {
                    timeInMillis = ms
                }
            } else null

        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            return 3
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        /**
         * Tab titles that the TabLayout picks up through setupWithViewPager.
         */
        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> appContext.resources
                    .getString(R.string.CALENDAR_MODE_BEFORE)
                1 -> appContext.resources
                    .getString(R.string.CALENDAR_MODE_RANGE)
                2 -> appContext.resources
                    .getString(R.string.CALENDAR_MODE_AFTER)
                else -> throw RuntimeException("position oud of bounds!")
            }
        }
    }

    /**
     * Labels 1 to 999 for positions 0 to 998, so amount is always position + 1.
     */
    private class NumberPickerAdapter : LabelSource {
        override fun getLabel(pos: Int): String {
            return (pos + 1).toString()
        }

        override fun getLimit(): Int =
            R.layout.date_picker_item

        override fun getCount(): Int {
            return 999
        }
    }

}
