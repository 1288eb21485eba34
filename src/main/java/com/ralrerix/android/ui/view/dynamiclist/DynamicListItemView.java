/*
 * Provides the base row view for a dynamic list: it inflates a header, then on each refresh sets
 * the title, a width-fitted summary, an error line and the header's height and padding from the
 * attached DataItem. Subclasses pick the header layout and the summary strings. The summary is
 * filled in a pre-draw pass, once the header width is known, placing values left to right and then
 * dropping values or narrowing the first one beside a '+n' count of hidden values. validate turns
 * the item's validation outcome into an error string and reports it to the prompt listener;
 * revalidate also shows it.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.answers.AnswerBase;
import com.ralrerix.android.answers.AnswerControl;
import com.ralrerix.android.answers.EntryFormatter;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.model.DataItem;

import java.util.List;

abstract public class DynamicListItemView extends LinearLayout
{
    /**
     * Set only through setDataItem. validate tolerates null here, but updateHeader and
     * isAttributeOrCalendar dereference it.
     */
    private DataItem dataItem;
    /**
     * Set by validate and cleared by clearError; updateErrorMessage shows it through
     * getErrorMessageString, which subclasses may override.
     */
    protected String errorMessage;
    /**
     * Receives the outcome of each validate call, with this view as the source.
     */
    protected AnswerBase.ValueChangeListener promptValidationListener;

    /**
     * The header is inflated and added during construction, so a subclass's inflateHeaderView
     * override runs before that subclass's own constructor body and field initializers.
     */
    public DynamicListItemView(Context a_context)
    {
        super(a_context);
        addView(inflateHeaderView());
    }

    protected View inflateHeaderView()
    {
        // The cast requires the context to be an Activity. Inflating with attachToRoot false gives
        // the header this layout's params but leaves adding it to the constructor.
        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();

        return inflater.inflate(getHeaderLayoutResource(), this, false);
    }

    /**
     * The order matters because updateHeaderLayout reads the visibility that setSummaryView and
     * updateErrorMessage have just set; only the summary text itself is filled later, in the
     * pre-draw pass. Nothing happens when the layout has no header view.
     */
    protected void updateHeader()
    {
        View header = findViewById(ViewIds.dynamic_list_item_header);
        if (header == null) {return;}

        TextView titleTextView = (TextView)header.findViewById(ViewIds.dynamic_list_item_name);
        if (titleTextView != null)
        {
            DataItem item = getDataItem();
            titleTextView.setText(item.getTitle());
        }

        List<String> summaryTextList = getSummaryString();
        setSummaryView(summaryTextList);

        updateErrorMessage();

        updateHeaderLayout();
    }

    /**
     * Only hides the error line; the header padding and height mode set by updateHeaderLayout stay
     * as they were until the next refresh.
     */
    public void clearError()
    {
        errorMessage = null;
        View errorMessageTextView = findViewById(ViewIds.dynamic_list_item_error_message);
        if (errorMessageTextView != null)
        {
            errorMessageTextView.setVisibility(View.GONE);
        }
    }

    public void refresh()
    {
        updateHeader();
    }

    /**
     * A null or empty message hides the line instead of showing a blank one.
     */
    protected void updateErrorMessage()
    {
        String errorString = getErrorMessageString();
        TextView errorMessageTextView = (TextView)findViewById(ViewIds.dynamic_list_item_error_message);
        if (errorMessageTextView != null)
        {
            if (isNullOrEmpty(errorString))
            {
                errorMessageTextView.setVisibility(View.GONE);
            } else
            {
                errorMessageTextView.setVisibility(View.VISIBLE);
                errorMessageTextView.setText(errorString);
            }
        }
    }

    public DataItem getDataItem()
    {
        return dataItem;
    }

    protected String getErrorMessageString()
    {
        return errorMessage;
    }

    protected int getHeaderLayoutResource()
    {
        return LayoutRes.dynamic_list_item_header;
    }

    /**
     * The default null means the base row shows no summary.
     */
    protected List<String> getSummaryString()
    {
        return null;
    }

    /**
     * The summary is hidden for null, an empty list, or a single null or empty string; a list of
     * two empty strings is still shown.
     */
    protected void setSummaryView(final List<String> summaryText)
    {
        View summaryContainerView = findViewById(ViewIds.dynamic_list_item_summary);
        if (!(summaryContainerView instanceof LinearLayout))
        {
            return;
        }

        final LinearLayout summaryView = (LinearLayout)summaryContainerView;
        if (summaryView != null)
        {
            if (summaryText == null || summaryText.size() <= 0 ||
                (summaryText.size() == 1 && (summaryText.get(0) == null || summaryText.get(0).isEmpty())))
            {
                summaryView.setVisibility(View.GONE);
            } else
            {
                summaryView.setVisibility(View.VISIBLE);
                // Filling waits for the next pre-draw so the header has been laid out and
                // fillSummaryText can read its width. Each call registers its own one-shot
                // listener with that call's list, and returning true lets the frame draw.
                ViewTreeObserver.OnPreDrawListener layoutChangeListener = new ViewTreeObserver.OnPreDrawListener()
                {
                    public boolean onPreDraw()
                    {
                        fillSummaryText(summaryView, summaryText);
                        ViewTreeObserver vto = getViewTreeObserver();
                        vto.removeOnPreDrawListener(this);

                        return true;
                    }
                };

                ViewTreeObserver vto = summaryView.getViewTreeObserver();
                vto.addOnPreDrawListener(layoutChangeListener);
            }
        }
    }

    /**
     * True only for the AttributeElement and Calendar item types; the data item must already be
     * set.
     */
    public boolean isAttributeOrCalendar()
    {
        boolean isAttrOrCal = false;
        DataItem.DataItemType type = getDataItem().getType();
        switch (type)
        {
            case AttributeElement:
            case Calendar:
                isAttrOrCal = true;
                break;
            default:
                break;
        }
        return isAttrOrCal;
    }

    /**
     * Base defaults; RangeSliderItemView returns false here and from isSingleValue.
     */
    public boolean isEditable()
    {
        return true;
    }

    public boolean isSingleValue()
    {
        return true;
    }

    /**
     * Validation runs first so that refresh shows the message it just set.
     */
    public void revalidate()
    {
        validate();
        refresh();
    }

    /**
     * A missing data item, or one that is neither an EntryFormatter nor an AnswerControl, counts
     * as valid. An item implementing both takes the EntryFormatter branch because that branch is
     * tested first.
     */
    public boolean validate()
    {
        boolean valid = true;
        errorMessage = null;

        DataItem dataItem = getDataItem();
        if (dataItem != null)
        {
            Resources r = getContext().getResources();
            if (dataItem instanceof EntryFormatter)
            {
                EntryFormatter ef = (EntryFormatter)dataItem;
                // The formatter checks the item's current display text, and its enabled flag is
                // used as the validity.
                AnswerBase.ValidationInfo valInfo = ef.getValidationInfo(dataItem.getDisplayText(getContext()));
                valid = valInfo.enabled;
                if (valid)
                {
                    errorMessage = null;
                }
                else
                {
                    switch (valInfo.valueError)
                    {
                        case EnumLessThanDefinedMinValue:
                        case EnumLessThanDataTypeMinValue:
                            errorMessage = r.getString(StringResourceIds.VALUE_TOO_SMALL);
                            break;
                        case EnumGreaterThanDefinedMaxValue:
                        case EnumGreaterThanDataTypeMaxValue:
                            errorMessage = r.getString(StringResourceIds.VALUE_TOO_BIG);
                            break;
                        case EnumNoAnswerInRequired:
                            errorMessage = r.getString(StringResourceIds.ANSWER_REQUIRED);
                            break;
                        // Here and in the AnswerControl branch, any other error leaves the item
                        // invalid but with no message, so updateErrorMessage keeps the error line
                        // hidden.
                        default:
                            errorMessage = null;
                    }
                }
            }
            else if (dataItem instanceof AnswerControl)
            {
                AnswerControl ac = (AnswerControl)dataItem;
                AnswerBase.ValidationResult valResult = ac.validate(ac.getAnswers());
                valid = valResult.valid;
                if (valid)
                {
                    errorMessage = null;
                }
                else {
                    switch (valResult.error) {
                        case EnumAnswerTooFew:
                            // The result's start and end supply the counts for the at-least and
                            // at-most messages.
                            errorMessage = r.getString(StringResourceIds.SELECT_SOME_AT_LEAST, valResult.start);
                            break;
                        case EnumAnswerTooMany:
                            errorMessage = r.getString(StringResourceIds.CAN_ADD_SOME_AT_MOST, valResult.end);
                            break;
                        case EnumNoAnswerInRequired:
                            errorMessage = r.getString(StringResourceIds.ANSWER_REQUIRED);
                            break;
                        default:
                            errorMessage = null;
                    }
                }
            }
        }

        // The listener is called for valid results too, not only for failures.
        if (promptValidationListener != null)
        {
            promptValidationListener.onValueChanged(this, valid);
        }

        return valid;
    }

    /**
     * A configuration change alters the header width, so the summary is rebuilt once the new
     * layout is done. A new layout-change listener is added on each change.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        requestLayout();

        addOnLayoutChangeListener(new ScreenUtils.LayoutChangeListener(this, new ScreenUtils.LayoutChangeListener.LayoutChangeCallback()
        {
            @Override
            public void onLayoutChanged()
            {
                setSummaryView(getSummaryString());
                invalidate();
            }
        }));
    }

    public void setDataItem(DataItem dataItem)
    {
        this.dataItem = dataItem;
    }

    public void setPromptValidationListener(AnswerBase.ValueChangeListener listener)
    {
        promptValidationListener = listener;
    }

    /**
     * Trims the children past the first valuesCount. Scanning from that index, it removes
     * non-ellipsis views until childCount minus valuesCount have gone or the end is reached, keeps
     * ellipsis views, and returns the last ellipsis it passed, or null. With children [v,v,v,e,v]
     * and two values it removes the third v, keeps e, removes the last v and returns e. Nothing
     * changes when there are no extra children.
     */
    private TextView reuseTextViews(ViewGroup summaryContainerView, int valuesCount, int childCount)
    {
        if (summaryContainerView != null && childCount > valuesCount && valuesCount < summaryContainerView.getChildCount())
        {
            childCount = Math.min(summaryContainerView.getChildCount(), childCount);
            valuesCount = Math.max(0, valuesCount);
            int remaining = childCount - valuesCount;
            int i = valuesCount;
            TextView currentTextView = null;
            while (remaining > 0 && i < summaryContainerView.getChildCount())
            {
                View child = summaryContainerView.getChildAt(i);
                if (child.getId() == ViewIds.dossier_ellipsis_text)
                {
                    currentTextView = (TextView) child;
                    i++;
                } else
                {
                    summaryContainerView.removeView(summaryContainerView.getChildAt(i));
                    remaining--;
                }
            }

            return currentTextView;
        }
        return null;
    }

    /**
     * Reuses referenceTextView only when it already has viewId and sits in this container, making
     * it visible again. Otherwise it inflates layoutId and inserts the new view at index, shifting
     * later children right. Returns null only for a null container.
     */
    private TextView obtainTextView(ViewGroup summaryContainerView, int index, int viewId, int layoutId, View referenceTextView)
    {
        if (summaryContainerView == null)
        {
            return null;
        }
        TextView currentTextView;

        if (referenceTextView != null && referenceTextView.getId() == viewId && referenceTextView.getParent() == summaryContainerView)
        {
            currentTextView = (TextView)referenceTextView;
            currentTextView.setVisibility(View.VISIBLE);
            // Restore the layout's own width, which an earlier fill may have changed
            ViewGroup.LayoutParams reusedParams = currentTextView.getLayoutParams();
            // A throwaway inflation of layoutId is done just to read the width the layout
            // declares.
            reusedParams.width = LayoutInflater.from(getContext()).inflate(layoutId, summaryContainerView, false).getLayoutParams().width;
            currentTextView.setLayoutParams(reusedParams);
        }
        else
        {
            // inflate a new view
            LayoutInflater inflater = LayoutInflater.from(getContext());
            currentTextView = (TextView)inflater.inflate(layoutId, summaryContainerView, false);
            summaryContainerView.addView(currentTextView, index);
        }

        return currentTextView;
    }

    /**
     * Values are placed one at a time, and the whole container is measured unconstrained after
     * each. The first value that reaches maxWidth stops the loop and is itself counted in
     * valuesCount. Requires a header view and MarginLayoutParams on the container.
     */
    private void fillSummaryText(LinearLayout currentView, List<String> textList)
    {
        MarginLayoutParams margins = (MarginLayoutParams) currentView.getLayoutParams();
        View headerView = findViewById(ViewIds.dynamic_list_item_header);
        // For a 400px header with 16px padding on each side and 8px container margins on each
        // side, this gives 400 - 32 - 16 = 352.
        int maxWidth = headerView.getWidth() - headerView.getPaddingLeft() - headerView.getPaddingRight() - margins.leftMargin - margins.rightMargin;

        // Remove foreign views and hide the reusable summary views
        for (int i = 0; i < currentView.getChildCount(); ++i)
        {
            View childView = currentView.getChildAt(i);

            if (childView.getId() == ViewIds.dossier_highlighted_text || childView.getId() == ViewIds.dossier_ellipsis_text)
            {
                childView.setVisibility(View.GONE);
            } else
            {
                // Removing shifts later children left, so i steps back to revisit the same index.
                currentView.removeView(currentView.getChildAt(i));
                --i;
            }
        }

        // Start reusing TextViews
        int viewWidthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                viewHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        boolean widthExceeded = false;
        int valuesCount = 0;
        for (int i = 0; i < textList.size(); ++i)
        {
            // The child already at position i is offered for reuse; if it is not a highlighted
            // text, a new one is inserted at i instead.
            View reusableView = currentView.getChildCount() > i ? currentView.getChildAt(i) : null;
            TextView currentTextView = obtainTextView(currentView, i, ViewIds.dossier_highlighted_text, LayoutRes.dossier_highlighted_text, reusableView);
            ++valuesCount;

            currentTextView.setText(textList.get(i));
            currentView.measure(viewWidthSpec, viewHeightSpec);
            if (currentView.getMeasuredWidth() >= maxWidth)
            {
                widthExceeded = true;
                break;
            }
        }
        // Removes leftover children past the placed values, except ellipsis views, and returns one
        // of those for reuse below. When every value fits, a kept ellipsis stays GONE from the
        // first pass.
        TextView currentTextView = reuseTextViews(currentView, valuesCount, currentView.getChildCount());

        // For example, 5 values that overflow at the second leave 3 hidden.
        int remaining = textList.size() - valuesCount;
        if (valuesCount == 1 && widthExceeded)    // Only one text value needs to be partially shown
        {
            View textView = currentView.getChildAt(0);

            // If multiple values, add the ellipsis.
            if (textList.size() != 1)
            {
                // With 5 values and the first too wide, the ellipsis reads '+4', and the first
                // value is narrowed to maxWidth minus the ellipsis width and its own right margin.
                currentTextView = obtainTextView(currentView, valuesCount, ViewIds.dossier_ellipsis_text, LayoutRes.dossier_ellipsis_text, currentTextView);
                currentTextView.setText("+" + remaining);

                currentView.measure(viewWidthSpec, viewHeightSpec);
                MarginLayoutParams textViewLP = (MarginLayoutParams) textView.getLayoutParams();
                textViewLP.width = maxWidth - currentTextView.getMeasuredWidth() - textViewLP.rightMargin;
                currentView.updateViewLayout(textView, textViewLP);
            } else
            {
                textView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            }
        } else if (widthExceeded)    // Shows at least two items
        {
            currentTextView = obtainTextView(currentView, valuesCount, ViewIds.dossier_ellipsis_text, LayoutRes.dossier_ellipsis_text, currentTextView);
            currentTextView.setText("+" + remaining);
            // valuesCount now includes the ellipsis, so after each decrement below, index
            // valuesCount - 1 is the value just before the ellipsis.
            ++valuesCount;

            // Drop values until the summary fits, keeping at least one value and the ellipsis
            currentView.measure(viewWidthSpec, viewHeightSpec);
            // Example: 6 values that overflow at the third give three values and '+3'. Each pass
            // drops the value before the ellipsis and raises the count, to '+4' and then '+5', and
            // stops at one value plus the ellipsis.
            while (currentView.getMeasuredWidth() > maxWidth && valuesCount > 2)
            {
                --valuesCount;
                ++remaining;
                currentView.removeViewAt(valuesCount - 1);
                currentTextView.setText("+" + remaining);
                currentView.measure(viewWidthSpec, viewHeightSpec);
            }
            // When even one value plus the ellipsis overflows, the first value is narrowed as in
            // the single-value case.
            if (valuesCount == 2 && currentView.getMeasuredWidth() > maxWidth)
            {
                View textView = currentView.getChildAt(0);

                MarginLayoutParams textViewLP = (MarginLayoutParams) textView.getLayoutParams();
                textViewLP.width = maxWidth - currentTextView.getMeasuredWidth() - textViewLP.rightMargin;
                currentView.updateViewLayout(textView, textViewLP);
            }
        }
    }

    private boolean isNullOrEmpty(String text)
    {
        boolean isNull = false;

        if (text == null || text.length() == 0)
        {
            isNull = true;
        }

        return isNull;
    }

    /**
     * Widens the touch target for the child to at least threshold pixels and to the full parent
     * height, through a TouchDelegate on the parent, so a later call on the same parent replaces
     * an earlier one. The work is posted so the hit rect is read after layout. Nothing happens if
     * the child is null or its parent is not a ViewGroup.
     */
    protected void expandTouchArea(final View child, final int threshold, final boolean clipToFrame)
    {
        // give the touch area a minimum size for better reacting
        ViewParent parent = child == null ? null : child.getParent();
        if (parent != null && parent instanceof ViewGroup)
        {
            final ViewGroup group = (ViewGroup)parent;
            group.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Rect childRect = new Rect();
                    child.getHitRect(childRect);

                    int addToRight = 0;
                    int addToLeft = 0;
                    if (childRect.width() < threshold)
                    {
                        // The shortfall is split evenly; integer division drops a pixel when the
                        // shortfall is odd.
                        addToRight = addToLeft = (threshold - childRect.width()) / 2;
                        if (clipToFrame)
                        {
                            // Clipping moves padding that would cross an edge to the other side,
                            // capped by the room there. Example: threshold 48 and a child 20 wide
                            // at left 10 give 14 on each side; left would reach -4, so left gets
                            // 10 and right gets min(room, 48 - 10 - 20) = 18, for 48 in total.
                            if (childRect.left - addToLeft < 0)
                            {
                                addToLeft = childRect.left;
                                addToRight = Math.max(0, Math.min(group.getWidth() - childRect.right, threshold - childRect.left - childRect.width()));
                            }
                            if (childRect.right + addToRight > group.getWidth())
                            {
                                addToRight = group.getWidth() - childRect.right;
                                addToLeft = Math.max(0, Math.min(childRect.left, threshold - addToRight - childRect.width()));
                            }
                        }
                    }
                    // Vertically the target always spans the whole parent, whatever the threshold.
                    childRect.top = 0;
                    childRect.left -= addToLeft;
                    childRect.bottom = group.getHeight();
                    childRect.right += addToRight;

                    group.setTouchDelegate(new TouchDelegate(childRect, child));
                }
            });
        }
    }

    /**
     * Uses a wrapped height with the resource paddings while the error line or the summary shows,
     * and otherwise a fixed single-line height with no vertical padding. Nothing changes unless
     * the summary container is a LinearLayout and the error view exists.
     */
    protected void updateHeaderLayout()
    {
        View headerView = findViewById(ViewIds.dynamic_list_item_header);

        View errorMessageTextView = findViewById(ViewIds.dynamic_list_item_error_message);
        View summaryContainerView = findViewById(ViewIds.dynamic_list_item_summary);
        if (summaryContainerView != null && summaryContainerView instanceof LinearLayout && errorMessageTextView != null)
        {
            ViewGroup.LayoutParams headerViewParams = headerView.getLayoutParams();

            if (errorMessageTextView.getVisibility() == View.VISIBLE || summaryContainerView.getVisibility() == View.VISIBLE)
            {
                headerViewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                headerView.setPadding(headerView.getPaddingLeft(),
                        getResources().getDimensionPixelSize(DimenRes.prompt_dynamic_list_item_ae_top_padding),
                        headerView.getPaddingRight(),
                        getResources().getDimensionPixelSize(DimenRes.prompt_dynamic_list_item_ae_bottom_padding));
            }
            else
            {
                headerViewParams.height = getResources().getDimensionPixelSize(DimenRes.prompt_dynamic_list_item_ae_single_height);
                headerView.setPadding(headerView.getPaddingLeft(), 0, headerView.getPaddingRight(), 0);
            }
        }
    }
}
