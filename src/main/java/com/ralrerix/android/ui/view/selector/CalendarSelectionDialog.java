/*
 * Shows a non-cancelable dialog without a title bar, in which the user picks a date range either
 * as fixed dates on a static page or as relative offsets on a dynamic page, hosted in a two-page
 * ViewPager with tabs. The caller passes the original range and a listener to the constructor and
 * must call setInitialInfos before show, because show rebuilds the whole layout and reads those
 * offsets to choose the opening page. Both page views report edits through onSelectionChanged.
 * That callback recomputes the title and decides whether Apply is enabled by comparing the current
 * page with the original values, and network callbacks feed into the same check. Apply hands the
 * current page's range to the weakly held listener, while dismiss unregisters network updates and
 * clears the CalendarUtils caches.
 */
package com.ralrerix.android.ui.view.selector;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.StyleResources;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.view.selector.CalendarSelector.DateOffset;
import com.ralrerix.android.utils.NetworkChangeReceiver;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

/**
 * Class for showing calendar selection dialog.
 *
 * This class is implemented by AppCompat's Dialog. However, this dialog doesn't
 * use title bar so that all layout needs to be controlled.
 */
public class CalendarSelectionDialog extends androidx.appcompat.app.AppCompatDialog implements NetworkChangeReceiver.NetworkConnectivityListener, BaseSelectorLayout.NewSelectionListener
{
    /**
     * Used for screen measurements, as the pager's inflater context and as the source of the
     * content view in attachLayoutListener; set to null in dismiss.
     */
    private Activity activity;
    private CharSequence titleText;
    /**
     * Prepended with a single space to every title when showExcludePrefix is set.
     */
    private String excludePrefix;
    /**
     * startCal and endCal hold the original range: they seed both pages and are the baseline for
     * deciding whether the selection has changed.
     */
    private Calendar startCal = Calendar.getInstance();
    private Calendar endCal = Calendar.getInstance();
    /**
     * When true, hour and minute must also match for a selection to count as unchanged.
     */
    private boolean compareTime;
    private boolean showExcludePrefix;
    /**
     * Held weakly so the dialog does not keep the selector reachable; applySelection silently does
     * nothing once it has been collected.
     */
    private WeakReference<CalendarSelector> listenerRef;
    /**
     * Filled only by setInitialDates and passed unchanged to the static page; they stay null if
     * that method is never called.
     */
    private Calendar rangeStartDate;
    private Calendar rangeEndDate;
    private TextView applyButton;
    /**
     * While true, updateApplyButton disables Apply before checking anything else.
     */
    private boolean isOffline;

    /**
     * Initial offsets for each end; a kind other than 0 marks that end as dynamic, which selects
     * the opening page and the way changes are detected.
     */
    private DateOffset startInitInfo;
    private DateOffset endInitInfo;

    /**
     * The listener is registered here and removed only in dismiss.
     */
    CalendarSelectionDialog(Activity activity, Date startDate,
                            Date endDate, CalendarSelector listener,
                            boolean showTime, boolean showExcludePrefix, CharSequence title)
    {
        super(activity);
        // Non-cancelable, so the default back handling does nothing and onBackPressed has to
        // cancel explicitly.
        setCancelable(false);

        excludePrefix = getContext().getString(StringResourceIds.CAL_RANGE_EXCLUDE);
        this.activity = activity;
        startCal.setTime(startDate);
        endCal.setTime(endDate);
        listenerRef = new WeakReference<CalendarSelector>(listener);

        compareTime = showTime;
        this.showExcludePrefix = showExcludePrefix;
        // For a title "Dates" with showExcludePrefix set, the result is the exclude string, a
        // space, then "Dates".
        titleText = showExcludePrefix ? excludePrefix + " " + title : title;

        MstrApplication.getInstance().addNetworkListener(this);
        // Sampled once here; later changes arrive through onNetworkConnectivityChanged.
        isOffline = !(MstrApplication.getInstance().isNetworkReachable());
    }

    @Override
    public void dismiss()
    {
        super.dismiss();

        MstrApplication.getInstance().removeNetworkListener(this);
        activity = null;

        // Closes any popups the pages still show, before the shared month caches they may use are
        // cleared below.
        resetSelectionViews();

        // Calendar util is shared across all views, reset it when the dialog is dismissed
        CalendarUtils.reset();
    }

    @Override
    public void onBackPressed()
    {
        // Because the dialog is non-cancelable, super does not cancel it, so the explicit cancel
        // below is what actually closes it.
        super.onBackPressed();

        cancel();
    }

    @Override
    public void onNetworkConnectivityChanged(boolean connected)
    {
        isOffline = !connected;

        // Either page may not have been instantiated yet, hence the null checks; each receives the
        // same value instantiateItem passes, namely !isOffline.
        if(staticSelectionView != null)
        {
            staticSelectionView.setContentHidden(connected);
        }

        if(dynamicSelectionView != null)
        {
            dynamicSelectionView.setContentHidden(connected);
        }

        updateApplyButton();
    }

    @Override
    public void show()
    {
        // The content is inflated again on every show, so a dialog shown twice gets fresh page
        // views.
        super.show();

        buildView();
    }

    /**** Event handlers ****/
    private View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if(v.getId() == ViewIds.prompt_close_button)
            {
                // Close dismisses without notifying the listener.
                CalendarSelectionDialog.this.dismiss();
            }
            else if(v.getId() == ViewIds.button_prompt_apply)
            {
                // The selection is delivered before dismiss tears down popups and shared caches.
                applySelection();
                CalendarSelectionDialog.this.dismiss();
            }
        }
    };

    private void applySelection()
    {
        CalendarSelector listener = listenerRef != null ? listenerRef.get() : null;
        if(listener != null)
        {
            // The static page sends no dynamic info; the dynamic page sends its offsets alongside
            // the resolved calendars.
            if (viewPager.getCurrentItem() == 0)
            {
                listener.setSelection(staticSelectionView.getStartCal(), staticSelectionView.getEndCal(), null, null);
            }
            else if (viewPager.getCurrentItem() == 1)
            {
                listener.setSelection(dynamicSelectionView.getStartCal(), dynamicSelectionView.getEndCal(), dynamicSelectionView.getStartDynamicDateInfo(), dynamicSelectionView.getEndDynamicDateInfo());
            }
        }
    }

    private void resetSelectionViews()
    {
        if(staticSelectionView != null)
        {
            staticSelectionView.dismissPopup();
        }

        if(dynamicSelectionView != null)
        {
            dynamicSelectionView.dismissPopups();
        }
    }

    private int computePanelHeight()
    {
        int screenHeight = ScreenUtils.getScreenHeight(activity);
        Resources res = getContext().getResources();
        // Both bounds are capped at the screen height so the card never gets taller than the
        // screen.
        int minHeight = Math.min(screenHeight, res.getDimensionPixelSize(DimenRes.prompt_min_panel_height));
        int maxHeight = Math.min(screenHeight, res.getDimensionPixelSize(DimenRes.prompt_max_panel_height));
        int preferredHeight = Math.round(screenHeight * 0.8f); // = 80% of screen
        // Phones fill the height. Otherwise 80% is clamped into [min, max]: for a screen of 1000
        // px with min 400 and max 700, 800 becomes 700.
        preferredHeight = ScreenUtils.isPhone((Context) activity) ? ViewGroup.LayoutParams.MATCH_PARENT : Math.min(maxHeight, Math.max(minHeight, preferredHeight));
        return preferredHeight;
    }

    private int computePanelWidth()
    {
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        // Phones use the full width; other non-expanded screens use the fixed big-panel width as
        // it is.
        if (ScreenUtils.isPhone((Context) activity))
            return screenWidth;
        int preferredWidth = getContext().getResources().getDimensionPixelSize(DimenRes.prompt_big_panel_width);
        if (ScreenUtils.isExpandedScreen(activity))
        {
            int reducedWidth = (int) Math.round(screenWidth * 0.8); // = 80% of screen
            int preferredMaxWidth = getContext().getResources().getDimensionPixelSize(DimenRes.prompt_max_panel_width_when_expanded);

            // Rule 1: Should not exceed 80% of screen width.
            preferredWidth = Math.min(reducedWidth, screenWidth);
            int preferredMinWidth = getContext().getResources().getDimensionPixelSize(DimenRes.prompt_min_panel_width_when_expanded);

            // Rule 2: Should not be narrower than certain width (when expanded).
            preferredWidth = Math.max(preferredWidth, Math.min(preferredMinWidth, screenWidth));

            // Rule 3: Should not be wider than certain width (when expanded).
            preferredWidth = Math.min(preferredMaxWidth, Math.min(preferredWidth, screenWidth));
        }

        return preferredWidth;
    }

    /**** UI ****/
    private View dialogView;
    CalStaticSelectionView staticSelectionView;
    CalDynamicSelectionView dynamicSelectionView;
    private ViewPager viewPager;

    private void buildView()
    {
        // Inflated without a parent, so the card's real size comes from updateCardSize, not from
        // the layout root.
        dialogView = LayoutInflater.from(getContext()).inflate(LayoutRes.cal_selection_layout, null);
        setContentView(dialogView);

        // Initialize panel title and nav buttons
        ((TextView) dialogView.findViewById(ViewIds.prompt_title)).setText(titleText);
        dialogView.findViewById(ViewIds.prompt_back_button).setVisibility(View.GONE);
        dialogView.findViewById(ViewIds.prompt_reset_button).setVisibility(View.GONE);

        // On the first build the pages do not exist yet, so only the card is sized here.
        updateCardSize();

        View closeBtn = dialogView.findViewById(ViewIds.prompt_close_button);
        closeBtn.setVisibility(View.VISIBLE);
        closeBtn.setOnClickListener(buttonClickListener);

        // Display the panel anyway when keyboard pops up
        Window window = getWindow();
        if(null != window)
        {
            // Transparent window background
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Make sure the window is at least as big as the parent (Dialog wrap its content by default)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // Clearing these flags lets the dialog take focus and the soft keyboard.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            // This call replaces the previous mode; ADJUST_RESIZE shrinks the window while the
            // keyboard is up so the panel stays visible.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // Animate up/down when showing/hiding card
            window.getAttributes().windowAnimations = StyleResources.BottomSheetAnimation;
        }

        // Add static and dynamic selector viewPager
        applyButton = (TextView) dialogView.findViewById(ViewIds.button_prompt_apply);
        applyButton.setOnClickListener(buttonClickListener);

        TabLayout tabLayout = (TabLayout) dialogView.findViewById(ViewIds.mode_tab_layout);
        viewPager = (ViewPager) dialogView.findViewById(ViewIds.mode_tab_pager);

        viewPager.setAdapter(new CalendarPagerAdapter(activity));
        tabLayout.setupWithViewPager(viewPager);

        // Both init infos are dereferenced here, so setInitialInfos must have run before show.
        if (startInitInfo.kind != 0
                || endInitInfo.kind != 0)
        {
            // If either end was dynamic, the dialog opens on the dynamic page and shows its icon.
            viewPager.setCurrentItem(1);
            dialogView.findViewById(ViewIds.dynamic_icon_font).setVisibility(View.VISIBLE);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageScrolled(int i, float v, int i2)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // The first switch from a dynamic start to the static page seeds the static view
                // with the dynamic view's resolved range; the flag keeps this from happening
                // again.
                if ((startInitInfo.kind != 0
                        || endInitInfo.kind != 0)
                        && !initialModeApplied)
                {
                    if (position == 0)
                    {
                        staticSelectionView.setSelectedRange(dynamicSelectionView.getStartCal(), dynamicSelectionView.getEndCal());
                        initialModeApplied = true;
                    }
                }

                updateApplyButton();
                updateTitle();
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {

            }
        });

        // This may run before the pager has created its pages, in which case the static branch
        // finds no view and leaves Apply disabled.
        updateApplyButton();
    }

    private void updateCardSize()
    {
        View cardView = dialogView.findViewById(ViewIds.cal_selection_card_view);
        ViewGroup.LayoutParams lp = cardView.getLayoutParams();
        lp.width = computePanelWidth();
        lp.height = computePanelHeight();
        cardView.setLayoutParams(lp);

        if(dynamicSelectionView != null)
        {
            // The dynamic page adapts its own layout after a resize.
            dynamicSelectionView.applyLayoutForDevice();
        }
    }

    /**
     * Once true it stays true for the rest of this dialog instance; buildView does not reset it.
     */
    private boolean initialModeApplied;

    private void updateApplyButton()
    {
        boolean isApplyButtonEnabled = false;

        if (isOffline)
        {
            setApplyEnabled(false);
            return;
        }

        // On the static page, a missing view or a missing start or end keeps Apply disabled.
        if (viewPager.getCurrentItem() == 0)
        {
            if (staticSelectionView != null)
            {
                Calendar calendarStart = staticSelectionView.getStartCal();
                Calendar calendarEnd = staticSelectionView.getEndCal();
                boolean staticValid = calendarStart != null && calendarEnd != null;

                // If the original range had a dynamic end, any complete fixed selection is a
                // change of mode, so it is enough to enable Apply.
                if (startInitInfo.kind != 0 || endInitInfo.kind != 0)
                {
                    isApplyButtonEnabled = staticValid;
                }
                else
                {
                    if (staticValid)
                    {
                        // If start calendar is different with origin new start calendar, apply button is available.
                        // Or if end calendar is different with origin new end calendar, apply button is available.
                        // To do this work, two calendars' time equals is required.
                        boolean isStartCalEqual = matchesSelection(startCal, calendarStart, compareTime);
                        boolean isEndCalEqual = matchesSelection(endCal, calendarEnd, compareTime);
                        isApplyButtonEnabled = !isStartCalEqual || !isEndCalEqual;
                    }
                }
            }
        }
        else
        {
            // A range error on the dynamic page keeps Apply disabled no matter what else changed.
            if (dynamicSelectionView != null && !dynamicSelectionView.isRangeError())
            {
                // The pattern bits encode which ends are dynamic. If that set differs from the
                // initial one (for example, only the start was dynamic and now both are), Apply is
                // enabled at once.
                if (dynamicSelectionView.getDynamicPatternBits() != CalDynamicSelectionView.combinePatternBits(startInitInfo.kind != 0, endInitInfo.kind != 0))
                {
                    isApplyButtonEnabled = true;
                }
                else
                {
                    // Otherwise each end is checked against its own baseline: dynamic ends against
                    // their initial offsets and fixed ends against the original calendars,
                    // stopping at the first difference.
                    if (startInitInfo.kind != 0)
                    {
                        isApplyButtonEnabled |= !dynamicSelectionView.getStartDynamicDateInfo().sameAs(startInitInfo);
                    }
                    if (!isApplyButtonEnabled && endInitInfo.kind != 0)
                    {
                        isApplyButtonEnabled |= !dynamicSelectionView.getEndDynamicDateInfo().sameAs(endInitInfo);
                    }
                    if (!isApplyButtonEnabled && startInitInfo.kind == 0)
                    {
                        // If start calendar is different with origin new start calendar, apply button is available.
                        // To do this work, two calendars' time equals is required.
                        boolean isStartCalEqual = matchesSelection(startCal, dynamicSelectionView.getStartCal(), compareTime);
                        isApplyButtonEnabled |= !isStartCalEqual;
                    }
                    if (!isApplyButtonEnabled && endInitInfo.kind == 0)
                    {
                        // If end calendar is different with origin new end calendar, apply button is available.
                        // To do this work, two calendars' time equals is required.
                        boolean isEndCalEqual = matchesSelection(endCal, dynamicSelectionView.getEndCal(), compareTime);
                        isApplyButtonEnabled |= !isEndCalEqual;
                    }
                }
            }
        }
        setApplyEnabled(isApplyButtonEnabled);
    }

    private void updateTitle()
    {
        // If the current page returns no text, the existing title is kept.
        CharSequence title = null;
        if (viewPager.getCurrentItem() == 0)
        {
            dialogView.findViewById(ViewIds.dynamic_icon_font).setVisibility(View.GONE);
            title = staticSelectionView.getTitleRangeText();
        }
        else if (viewPager.getCurrentItem() == 1)
        {
            dialogView.findViewById(ViewIds.dynamic_icon_font).setVisibility(View.VISIBLE);
            title = dynamicSelectionView.getTitleRangeText();

        }
        if (title != null)
        {
            title = showExcludePrefix ? excludePrefix + " " + title : title;
            ((TextView) dialogView.findViewById(ViewIds.prompt_title)).setText(title);
        }
    }

    /***** ViewPager *****/
    private class CalendarPagerAdapter extends PagerAdapter
    {
        private LayoutInflater inflater;

        CalendarPagerAdapter(Context ctx)
        {
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            BaseSelectorLayout layout = null;

            if (position == 0)
            {
                layout = (BaseSelectorLayout) inflater.inflate(LayoutRes.calendar_static_selection_layout, container, false);
                staticSelectionView = (CalStaticSelectionView) layout;

                // The static page gets the original range plus the optional bounds from
                // setInitialDates.
                staticSelectionView.setup(startCal, endCal, compareTime, showExcludePrefix, rangeStartDate, rangeEndDate, 0);
            }
            else if (position == 1)
            {
                layout = (BaseSelectorLayout) inflater.inflate(LayoutRes.calendar_dynamic_selection_layout, container, false);
                dynamicSelectionView = (CalDynamicSelectionView) layout;

                dynamicSelectionView.initialize(startCal, endCal, compareTime, showExcludePrefix);
                // Offsets are restored after initialize, so the dynamic page starts from the
                // original offsets.
                dynamicSelectionView.restoreDynamicInfo(startInitInfo, endInitInfo);
            }
            else
            {
                throw new RuntimeException("position must be 0 or 1.");
            }

            // Receives the same value that onNetworkConnectivityChanged later passes on changes.
            layout.setContentHidden(!isOffline);
            layout.setOnCalNewSelectionListener(CalendarSelectionDialog.this);
            container.addView(layout);

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Only the view is removed; the dialog field still refers to it.
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            if (position == 0)
                return getContext().getString(StringResourceIds.CALENDAR_MODE_RANGE);
            else if (position == 1)
                return getContext().getString(StringResourceIds.CALENDAR_MODE_DYNAMIC);
            else
                throw new RuntimeException("position oud of bounds!");
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public int getCount()
        {
            // Must stay in step with the two branches in instantiateItem and getPageTitle, which
            // throw for any other position.
            return 2;
        }

    }

    /**
     * Called by the owner; it resizes the card whenever the activity's content view changes layout
     * and also closes any open page popups.
     */
    void attachLayoutListener()
    {
        // Listen to width/height changes of the containing activity to adjust the dialog size
        if(activity != null)
        {
            View container = activity.findViewById(android.R.id.content);
            container.addOnLayoutChangeListener(new ScreenUtils.LayoutChangeListener(container, new ScreenUtils.LayoutChangeListener.LayoutChangeCallback()
            {
                @Override
                public void onLayoutChanged()
                {
                    updateCardSize();
                }
            }));
        }

        resetSelectionViews();
    }

    /***** Helper methods *****/
    void setInitialDates(Date startDate, Date endDate)
    {
        rangeStartDate = Calendar.getInstance();
        rangeStartDate.setTime(startDate);
        rangeEndDate = Calendar.getInstance();
        rangeEndDate.setTime(endDate);
    }

    /**
     * Stored by reference; updateApplyButton compares the dynamic page against these objects.
     */
    void setInitialInfos(DateOffset startInfo, DateOffset endInfo)
    {
        startInitInfo = startInfo;
        endInitInfo = endInfo;
    }

    /**
     * Compares only year, zero-based month and day of month, and returns -1, 0 or 1; time of day
     * is ignored. Example: with the same year and month, day 5 against day 9 returns -1.
     */
    public static int compareDateWithYmd(Calendar one, int year2, int month2, int day2)
    {
        int year1 = one.get(Calendar.YEAR);
        int month1 = one.get(Calendar.MONTH);
        int day1 = one.get(Calendar.DATE);

        if (year1 == year2 && month1 == month2 && day1 == day2)
        {
            return 0;
        }

        if (year1 < year2)
        {
            return -1;
        }
        else if (year1 > year2)
        {
            return 1;
        }

        // year must be same if arrive to here
        if (month1 < month2)
        {
            return -1;
        }
        else if (month1 > month2)
        {
            return 1;
        }

        // month must be same if arrive to here
        if (day1 < day2)
        {
            return -1;
        }
        else
        // day1 > day2
        {
            return 1;
        }
    }

    public static int compareCalendars(Calendar one, Calendar two)
    {
        // DAY_OF_MONTH and DATE are the same Calendar field, so the two calendars are compared by
        // date only.
        return compareDateWithYmd(one, two.get(Calendar.YEAR), two.get(Calendar.MONTH), two.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Seconds and milliseconds never take part, even when compareTime is true.
     */
    private boolean matchesSelection(Calendar leftCal, Calendar rightCal, boolean compareTime)
    {
        boolean result = compareCalendars(leftCal, rightCal) == 0;
        if (!compareTime)
        {
            return result;
        }
        else
        {
            return result && leftCal.get(Calendar.HOUR_OF_DAY) == rightCal.get(Calendar.HOUR_OF_DAY)
                    && leftCal.get(Calendar.MINUTE) == rightCal.get(Calendar.MINUTE);
        }
    }

    private void setApplyEnabled(boolean enabled)
    {
        // applyButton is assigned in buildView, so this works only after the dialog has been
        // shown.
        applyButton.setEnabled(enabled);
    }

    @Override
    public void onSelectionChanged()
    {
        updateApplyButton();
        updateTitle();
    }
}
