/*
 * A horizontal strip of year columns sits between two arrow images: the outer layout inflates
 * them, pins the arrows to its left and right edges and places the strip between them. When the
 * finger lifts, a polling loop waits for the scroll to settle, then snaps to a column, colours it
 * and tells listeners. Arrow clicks step the selected year by one through the same selection path.
 * Listeners hear of a change before the new year is stored, and an internal listener dims
 * whichever arrow sits at the first or last year. Column width depends on whether the screen is
 * wider than tall and is recomputed shortly after each size change.
 */
package com.ralrerix.android.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;

import java.util.ArrayList;

public class CalendarYearPickerView extends RelativeLayout {

    public CalendarYearPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inflated layout must hold an ImageView under each arrow id and a
        // SimpleCalendarYearPickerView under the inner id, all with RelativeLayout params, or the
        // casts and param calls in initViews throw.
        initViews();
    }

    /**
     * Scroll strip that holds the selected year, its colouring, the column width and the listener
     * list; every route that changes the selection ends in applySelectedIndex.
     */
    public static class SimpleCalendarYearPickerView extends HorizontalScrollView {

        /**
         * Static, so shared by all instances: five columns when the screen is wider than tall,
         * three otherwise.
         */
        private static int wideColumnCount = 5;
        private static int narrowColumnCount = 3;

        /**
         * Milliseconds between scroll-position polls; a scroll counts as settled when two polls
         * this far apart see the same position.
         */
        private int scrollSettleDelay = 100;
        /**
         * Direction of the last observed movement, true when scroll X did not grow between polls;
         * scrollXToIndex reads it to choose its rounding.
         */
        boolean scrolledLeft = true;

        protected ArrayList<OnYearChangeListener> yearChangeListeners;

        private Runnable scrollMonitorRunnable;
        private Runnable scrollToSelectedRunnable;
        private Runnable layoutRunnable;

        private int lastScrollX;
        private int lastScrollY;

        /**
         * Stays -1 until the first applySelectedIndex that gets past its guards.
         */
        private int selectedYear = -1;
        private int selectedColor;
        private int unselectedColor;

        /**
         * Width of one year column in pixels; multiplied by an index it gives that column's scroll
         * offset.
         */
        private int itemWidth;
        private int viewWidth;
        private int visibleColumns;
        private int pickerHeight;

        private int startYear;
        private int endYear;

        private LinearLayout container;
        private View leftIndicator;
        private View rightIndicator;

        private ArrayList<TextView> yearViews;
        private boolean enabled = true;

        public SimpleCalendarYearPickerView(Context context, AttributeSet attrs) {
            super(context, attrs);
            Resources r = context.getResources();
            selectedColor = r.getColor(ColorRes.color_secondary_theme);
            unselectedColor = r.getColor(ColorRes.prompt_font_color_grey);

            r.getDimensionPixelSize(DimenRes.year_picker_font_size);
            pickerHeight = r.getDimensionPixelSize(DimenRes.year_picker_height);
            initLayout();
        }

        public int getSelectYear() {
            return selectedYear;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // Column widths are recomputed shortly after the size change
            viewWidth = w;
            // Removing before posting means a burst of size changes leads to one width update, 100
            // ms after the last one.
            removeCallbacks(layoutRunnable);
            postDelayed(layoutRunnable, 100);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Returning false while disabled swallows every touch, so the strip cannot be dragged;
            // setEnabled keeps this flag in step.
            if (!enabled)
                return false;

            if (ev.getAction() == MotionEvent.ACTION_UP) {
                // Polling starts on finger lift because a fling can keep the strip moving after
                // the touch ends.
                startScrollMonitor();
            }
            return super.onTouchEvent(ev);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            this.enabled = enabled;
        }

        /**
         * Each listener gets, in registration order, the index, the year count endYear - startYear
         * + 1 and the year; with startYear 2000, endYear 2010 and index 3 that is year 2003 of 11.
         */
        private void notifyYearChanged(int index, boolean smoothScroll) {
            int year = indexToYear(index);
            if (yearChangeListeners != null) {
                for (int i = 0; i < yearChangeListeners.size(); i++) {
                    yearChangeListeners.get(i).onYearChanged(this, index,
                            endYear - startYear + 1, year, smoothScroll);
                }
            }
        }

        private void updateColumnWidth() {
            // The context must be an Activity or this cast throws ClassCastException.
            Activity a = (Activity) getContext();
            visibleColumns = ScreenUtils.getScreenWidth(a) > ScreenUtils.getScreenHeight(a) ? wideColumnCount
                    : narrowColumnCount;
            // Example: a 1000 px wide view in landscape gives 5 columns of 200 px and outerWidth 5
            // / 2 * 200 = 400; in portrait it gives 3 columns of 333 px and outerWidth 333.
            int width = viewWidth / visibleColumns;
            // Nothing is redone when the width is unchanged, so repeated size callbacks with the
            // same width cost only this check.
            if (itemWidth != width) {
                itemWidth = width;
                int outerWidth = visibleColumns / 2 * itemWidth;
                ViewGroup.LayoutParams params;
                params = leftIndicator.getLayoutParams();
                params.width = outerWidth;
                params.height = 2;
                leftIndicator.setLayoutParams(params);

                if (yearViews != null) {
                    for (int i = 0; i < yearViews.size(); i++) {
                        yearViews.get(i).setWidth(itemWidth);
                    }
                }

                // The right indicator receives the very same LayoutParams object as the left, so
                // both share one width and a 2 px height.
                rightIndicator.setLayoutParams(params);

                container.requestLayout();
                // After a width change the old scroll offset points at the wrong column, so the
                // selected year is scrolled back into place once the relayout has run.
                removeCallbacks(scrollToSelectedRunnable);
                postDelayed(scrollToSelectedRunnable, 100);
            }
        }

        public void startScrollMonitor() {
            // The starting position is stored so the first poll has something to compare against.
            lastScrollX = getScrollX();
            lastScrollY = getScrollY();
            removeCallbacks(scrollMonitorRunnable);
            postDelayed(scrollMonitorRunnable, scrollSettleDelay);
        }

        protected void initLayout() {
            setScrollContainer(false);
            setHorizontalScrollBarEnabled(false);
            setOverScrollMode(View.OVER_SCROLL_NEVER);

            container = new LinearLayout(getContext());
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setGravity(Gravity.CENTER);
            leftIndicator = new View(getContext());
            leftIndicator.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, 2));

            rightIndicator = new View(getContext());
            rightIndicator.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, 2));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            addView(container, params);

            scrollMonitorRunnable = new Runnable() {
                @Override
                public void run() {
                    int newScrollX = getScrollX();
                    int newScrollY = getScrollY();
                    // The same position on two polls in a row means the strip has come to rest.
                    if (lastScrollX - newScrollX == 0
                            && lastScrollY - newScrollY == 0) {
                        // Scroll stopped. Adjust scroll to a year.
                        snapToNearestYear();
                    } else {
                        // A scroll X that shrank or stayed the same counts as leftward movement.
                        scrolledLeft = newScrollX <= lastScrollX;
                        lastScrollX = getScrollX();
                        lastScrollY = getScrollY();
                        // Each poll posts the next one until the movement stops.
                        postDelayed(scrollMonitorRunnable, scrollSettleDelay);
                    }
                }
            };
            layoutRunnable = new Runnable() {

                @Override
                public void run() {
                    updateColumnWidth();
                }
            };
            scrollToSelectedRunnable = new Runnable() {
                @Override
                public void run() {
                    scrollToSelected();
                }
            };
        }

        protected void snapToNearestYear() {
            // The column is chosen from the current offset and the last direction, then applied
            // with an animated scroll.
            int index = scrollXToIndex(getScrollX());
            applySelectedIndex(index, true);
        }

        public void selectYear(int year, boolean smoothScroll) {
            // Years outside the range become out-of-range indices, which selectIndex ignores.
            selectIndex(year - startYear, smoothScroll);
        }

        public Integer indexToYear(int index) {
            return startYear + index;
        }

        private void applySelectedIndex(int index, boolean smoothScroll) {
            // Before the first layout the container has no width, so nothing is selected or
            // recorded here; the size-change path later calls scrollToSelected.
            if (yearViews == null || container.getWidth() == 0)
                return;

            if (index < 0 || index >= yearViews.size())
                return;

            // Listeners run before selectedYear is updated, so getSelectYear inside a callback
            // still returns the previous year; they are skipped when a snap lands back on the year
            // already selected.
            if (yearChangeListeners != null
                    && startYear + index != selectedYear)
                notifyYearChanged(index, smoothScroll);
            // The previous year's text is greyed only if its index lies inside the list.
            int oldIndex = selectedYear - startYear;
            if (oldIndex >= 0 && oldIndex < yearViews.size())
                yearViews.get(oldIndex).setTextColor(unselectedColor);

            // An offset of index * itemWidth brings the chosen column to the strip's left scroll
            // edge.
            smoothScrollTo(index * itemWidth, pickerHeight);
            selectedYear = startYear + index;
            yearViews.get(index).setTextColor(selectedColor);
        }

        private void scrollToSelected() {
            // Same zero-width guard as applySelectedIndex; a negative index, such as when nothing
            // is selected yet, leaves the scroll untouched.
            if (container.getWidth() == 0)
                return;

            int index = selectedYear - startYear;
            if (index >= 0) {
                scrollTo(index * itemWidth, pickerHeight);
                yearViews.get(index).setTextColor(selectedColor);
            }
        }

        protected int scrollXToIndex(int x) {
            // Moving left truncates to the column the offset falls in; moving right first adds
            // half a column, rounding to the nearest one. With itemWidth 200 and x 550, left gives
            // 550 / 200 = 2 and right gives (550 + 100) / 200 = 3.
            if (scrolledLeft) {
                return (int) Math.floor(x / itemWidth);
            } else {
                return (int) Math.ceil((x + itemWidth / 2) / itemWidth);
            }
        }

        public void selectIndex(int index, boolean smoothScroll) {
            if (yearViews == null)
                return;

            if (index < 0 || index >= yearViews.size())
                return;

            // Picking the year already selected does nothing: no scroll and no listener call.
            if (index == selectedYear - startYear)
                return;

            applySelectedIndex(index, smoothScroll);
        }

        public void addOnYearChangeListener(OnYearChangeListener listener) {
            // The list is created on first use, and duplicates are not filtered, so a listener
            // added twice fires twice.
            if (yearChangeListeners == null) {
                yearChangeListeners = new ArrayList<OnYearChangeListener>();
            }
            yearChangeListeners.add(listener);
        }

    }

    /**
     * Called on each selection change with the index, the total year count, the year and whether
     * the change asked for a smooth scroll.
     */
    public interface OnYearChangeListener {
        void onYearChanged(SimpleCalendarYearPickerView picker, int index,
                int totalCount, int year, boolean smoothScroll);
    }

    private ImageView leftArrow;
    private ImageView rightArrow;
    private SimpleCalendarYearPickerView yearPicker;

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Walks the whole subtree so the arrows and the inner strip, whose touch flag is kept by
        // its own setEnabled, are all switched.
        setEnabledRecursive(enabled, this);
    }

    public void setOnYearChangeListener(OnYearChangeListener listener) {
        yearPicker.addOnYearChangeListener(listener);
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(
                LayoutRes.calendar_year_picker_view, this, true);
        leftArrow = (ImageView) findViewById(ViewIds.date_time_year_left_arrow);
        LayoutParams leftParam = (LayoutParams) leftArrow.getLayoutParams();
        leftParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftArrow.setLayoutParams(leftParam);
        leftArrow.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // At the first year the new index is out of range and selectIndex ignores it; the
                // right arrow behaves the same at the last year.
                yearPicker.selectYear(yearPicker.getSelectYear() - 1, true);
            }
        });

        rightArrow = (ImageView) findViewById(ViewIds.date_time_year_right_arrow);
        LayoutParams rightParam = (LayoutParams) rightArrow.getLayoutParams();
        rightParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightArrow.setLayoutParams(rightParam);
        rightArrow.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                yearPicker.selectYear(yearPicker.getSelectYear() + 1, true);
            }
        });
        yearPicker = (SimpleCalendarYearPickerView) findViewById(ViewIds.date_time_year_inner_picker_view);
        LayoutParams centerParams = (RelativeLayout.LayoutParams) yearPicker
                .getLayoutParams();
        // These rules keep the strip between the two arrows, so its width is whatever the arrows
        // leave free.
        centerParams.addRule(RelativeLayout.RIGHT_OF,
                ViewIds.date_time_year_left_arrow);
        centerParams.addRule(RelativeLayout.LEFT_OF,
                ViewIds.date_time_year_right_arrow);
        yearPicker.setLayoutParams(centerParams);

        OnYearChangeListener listener = new OnYearChangeListener() {

            @Override
            public void onYearChanged(SimpleCalendarYearPickerView picker,
                    int index, int totalCount, int year, boolean smoothScroll) {
                // With 5 years, index 0 dims left and enables right, index 4 dims right and
                // enables left, and index 2 enables both; with one year both arrows are dimmed.
                if (index == 0) {
                    dimArrow(leftArrow);
                }
                if (index == totalCount - 1) {
                    dimArrow(rightArrow);
                }
                if (index > 0) {
                    enableArrow(leftArrow);
                }
                if (index < totalCount - 1) {
                    enableArrow(rightArrow);
                }
            }
        };
        // Registered while the view is being built, so it runs before any listener added through
        // setOnYearChangeListener.
        yearPicker.addOnYearChangeListener(listener);
    }

    private void enableArrow(ImageView arrow) {
        arrow.setEnabled(true);
        // The animation starts only when the alpha differs, so repeated calls do not restart it;
        // dimArrow does the same at 0.5.
        if (arrow.getAlpha() != 1f) {
            arrow.animate().alpha(1f).setDuration(250).start();
        }
    }

    private void setEnabledRecursive(boolean enabled, ViewGroup viewGroup) {
        if (viewGroup == null)
            return;
        // Every child is switched first, then each ViewGroup child is walked too, so nested views
        // at any depth are covered.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            viewGroup.getChildAt(i).setEnabled(enabled);
            if (viewGroup.getChildAt(i) instanceof ViewGroup) {
                setEnabledRecursive(enabled, (ViewGroup) viewGroup.getChildAt(i));
            }
        }
    }

    private void dimArrow(ImageView arrow) {
        // The arrow is disabled at once while the fade to half opacity takes 250 ms, so clicks
        // stop before it looks dimmed.
        arrow.setEnabled(false);
        if (arrow.getAlpha() != .5f) {
            arrow.animate().alpha(.5f).setDuration(250).start();
        }
    }
}
