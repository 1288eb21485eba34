/*
 * Relative layout that skips RelativeLayout's rule solving when every size is known from layout
 * params alone. onMeasure decides on each pass whether the fast path applies, measures children
 * with exact specs and records the choice in a flag. onLayout reads that flag, so a layout must
 * follow a measure of the same kind. The fast path sizes itself from its own params, replacing
 * match-parent with the parent's layout-param size, and pins each child to the top-left padding
 * plus margins.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that measures and places children straight from their layout params when every
 * size is fixed or match-parent and no child sets any rule.
 */
@SuppressWarnings("deprecation")
public class SimplifiedRelativeLayout extends RelativeLayout {

    /**
     * Set by each onMeasure; tells onLayout whether to place children itself or delegate to
     * RelativeLayout.
     */
    private boolean laidOutSimplified = false;

    /**
     * When true, canUseSimplified returns false at once, so the standard RelativeLayout path is
     * used.
     */
    private boolean simplifiedDisabled = false;

    public SimplifiedRelativeLayout(Context context) {
        super(context);
    }

    /**
     * Reused buffer for the resolved width and height, filled by resolveSizes in both measure and
     * layout.
     */
    private int[] measuredSize = new int[2];

    /**
     * Copies own width and height from layout params into result, replacing match-parent with the
     * parent's layout-param size, not its measured size. Example: own params MATCH_PARENT x 48
     * inside a parent with params 320 x 200 give 320 x 48. parentLayoutParams stays null when the
     * parent is not a ViewGroup; canUseSimplified only admits match-parent when the parent is a
     * ViewGroup with concrete sizes.
     */
    private void resolveSizes(int[] result) {
        ViewGroup.LayoutParams newLayoutParams = getLayoutParams();
        ViewGroup.LayoutParams parentLayoutParams = null;

        ViewParent parent = getParent();

        if (parent instanceof ViewGroup) {
            parentLayoutParams = ((ViewGroup) parent)
                    .getLayoutParams();
        }

        result[0] = newLayoutParams.width;
        result[1] = newLayoutParams.height;
        if (isMatchParent(result[0])) {
            result[0] = parentLayoutParams.width;
        }
        if (isMatchParent(result[1])) {
            result[1] = parentLayoutParams.height;
        }
    }

    // The simplified path applies only when the sizes are fixed and no child uses relative rules.
    private boolean canUseSimplified() {
        if (simplifiedDisabled) {
            return false;
        }
        boolean parentIsExactly = false;
        boolean parentIsExactlyWidth = false;
        boolean parentIsExactlyHeight = false;
        boolean hasExactly = false;
        boolean isMatchParentWidth = false;
        boolean isMatchParentHeight = false;
        boolean ret = false;

        int childCount = getChildCount();

        ViewParent parent = getParent();

        if (parent instanceof ViewGroup) {
            ViewGroup.LayoutParams parentLayoutParams = ((ViewGroup) parent)
                    .getLayoutParams();
            // Only the parent's layout params are checked, so a parent whose own params are
            // match-parent or wrap-content disables the fast path whenever this view uses
            // match-parent.
            parentIsExactlyWidth = isConcreteSize(parentLayoutParams.width);
            parentIsExactlyHeight = isConcreteSize(parentLayoutParams.height);
            parentIsExactly = parentIsExactlyWidth && parentIsExactlyHeight;
        }

        ViewGroup.LayoutParams newLayoutParams = getLayoutParams();
        if (isConcreteSize(newLayoutParams.width) && isConcreteSize(newLayoutParams.height)) {
            hasExactly = true;
        } else {
            isMatchParentWidth = isMatchParent(newLayoutParams.width);
            isMatchParentHeight = isMatchParent(newLayoutParams.height);
        }

        // Accepted when both own sizes are concrete, or each own size is concrete or match-parent
        // and both of the parent's layout-param sizes are concrete.
        ret = hasExactly || (parentIsExactly && (isConcreteSize(newLayoutParams.width) || isMatchParentWidth) 
                && (isConcreteSize(newLayoutParams.height) || isMatchParentHeight));
        
        if (ret) {
            // Each child must set no rules and use only concrete or match-parent sizes; the first
            // failing child ends the scan.
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) child 
                        .getLayoutParams();
                int[] rules = lp.getRules();
                if (rules != null && rules.length > 0) {
                    for (int j = 0; j < rules.length; j++) {
                        // Any rule that is set, a TRUE verb or an anchor id, needs
                        // RelativeLayout's own placement.
                        if (rules[j] != 0) {
                            ret = false;
                            break;
                        }
                    }
                    if (!ret) {
                        break;
                    }
                }

                // Wrap-content on either side rejects the fast path. Example: a child of 100 x
                // WRAP_CONTENT fails all four cases.
                if (!((isMatchParent(lp.width) && isConcreteSize(lp.height)) 
                        || (isMatchParent(lp.height) && isConcreteSize(lp.width)) 
                        || (isMatchParent(lp.width) 
                                && isMatchParent(lp.height)) 
                        || (isConcreteSize(lp.width) && isConcreteSize(lp.height)))) {
                    ret = false;
                    break;
                }
            }
        }

        return ret;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Trusts the flag from the latest onMeasure; the fast path ignores l, t, r and b and
        // places children from the resolved sizes.
        if (laidOutSimplified) {
            int childCount = getChildCount();

            // Sizes are resolved again from the current params rather than read from the measured
            // dimensions.
            resolveSizes(measuredSize);

            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) child 
                        .getLayoutParams();
                // Fixed sizes place the child at padding plus leading margin, spanning its param
                // width and height; trailing margins play no part. Example: paddingLeft 8,
                // leftMargin 4, width 100 give left 12 and right 112.
                int childLeft = getPaddingLeft() + lp.leftMargin;
                int childTop = getPaddingTop() + lp.topMargin;
                int childRight = childLeft + lp.width;
                int childBottom = childTop + lp.height;

                // Match-parent stretches to the resolved size minus trailing padding and margin.
                // Example: resolved width 320, paddingRight 8, rightMargin 4 give right 308.
                if (isMatchParent(lp.width)) {
                    childLeft = getPaddingLeft() + lp.leftMargin;
                    childRight = measuredSize[0] - getPaddingRight() - lp.rightMargin;
                }
                if (isMatchParent(lp.height)) {
                    childTop = getPaddingTop() + lp.topMargin;
                    childBottom = measuredSize[1] - getPaddingBottom() - lp.bottomMargin;
                }
                // Inverted bounds are only logged at verbose level; the child is still laid out
                // with them.
                if (childRight < childLeft || childBottom < childTop) {
                    Log.v(VIEW_LOG_TAG,"May be invalid layout parameter in SimpleRelativeLayout");
                }

                child.layout(childLeft, childTop, childRight, childBottom);

            }
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Recomputed on every measure, so changes to params, rules or children between passes are
        // picked up.
        boolean simple = canUseSimplified();
        
        int childCount = getChildCount();

        if (simple) {
            resolveSizes(measuredSize);

            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) child 
                        .getLayoutParams();
                
                // Concrete sizes become EXACTLY specs of the param value; match-parent values are
                // replaced just below.
                int widthMeasureSpecf = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
                int heightMeasureSpecf = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
                
                // Available width is the resolved width minus both paddings and both margins, the
                // same span onLayout assigns.
                if (isMatchParent(lp.width)) {
                    widthMeasureSpecf = MeasureSpec.makeMeasureSpec(measuredSize[0] 
                            - getPaddingLeft() - getPaddingRight() - lp.leftMargin 
                            - lp.rightMargin, MeasureSpec.EXACTLY);
                }
                if (isMatchParent(lp.height)) {
                    heightMeasureSpecf = MeasureSpec.makeMeasureSpec(measuredSize[1] 
                            - getPaddingTop() - getPaddingBottom() - lp.topMargin 
                            - lp.bottomMargin, MeasureSpec.EXACTLY);
                }
                child.measure(widthMeasureSpecf, heightMeasureSpecf);
            }
            // Own size comes from the resolved params, ignoring the incoming specs.
            setMeasuredDimension(measuredSize[0], measuredSize[1]);
            laidOutSimplified = true;
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            laidOutSimplified = false;
        }
    }

    /**
     * Takes effect at the next measure, since the check runs only in onMeasure.
     */
    public void setDisableSimplified(boolean disable) {
        simplifiedDisabled = disable;
    }

    /**
     * Every value other than the two special constants counts as a pixel size, zero included.
     */
    private boolean isConcreteSize(int l) {
        return l != LayoutParams.MATCH_PARENT
                && l != LayoutParams.WRAP_CONTENT;
    }

    private boolean isMatchParent(int l) {
        return l == LayoutParams.MATCH_PARENT;
    }
}
