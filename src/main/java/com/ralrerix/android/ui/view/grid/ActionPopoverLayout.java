package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralrerix.android.resources.ActionPopoverAttrs;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Action Popover layout.
 */
public class ActionPopoverLayout extends FrameLayout {

    // Constants related with different layout strategy
    public static final int LAYOUTSTRATEGY_STRIP = 1;
    public static final int LAYOUTSTRATEGY_DISPLAY = 2;
    public static final int LAYOUTSTRATEGY_CENTRAL = 4;
    public static final int LAYOUTSTRATEGY_CORNER = 8;

    // Paddings
    private int paddingTop;
    private int paddingBottom;
    private int paddingLeft;
    private int paddingRight;

    // Default anchor area, used by children without an anchor of their own.
    private Rect anchorArea;

    // Default background which will be assigned to the layout
    // child which does not set a background explicitly.
    private Drawable contentBackground = null;

    // For LAYOUTSTRATEGY_DISPLAY related configuration
    private PlacementStrategy placementStrategy;

    // For LAYOUTSTRATEGY_CORNER related configuration
    private CornerPlacer cornerPlacer;

    // Anchor rectangles specified directly with children
    private HashMap<View, Rect> childAnchors = new HashMap<View, Rect>();

    public ActionPopoverLayout(Context context) {
        super(context);
        readAttributes(null, 0);
    }

    public ActionPopoverLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public ActionPopoverLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
    }

    /**
     * Sets anchor specified with children.
     *
     * @param area Anchor rectangle
     * @param child Child added before calling this method. NOTICE: The
     *        child must belong to this layout.
     */
    public void setChildAnchorArea(Rect area, View child) {
        // A child not yet added to this layout is ignored silently, so add the child before
        // calling this. The entry is dropped again when the child is removed.
        if ((child != null) && (area != null) && (child.getParent() == this)) {
            childAnchors.put(child, area);
        }
    }

    /**
     * Sets default anchor which might be overridden by children.
     *
     * @param anchor Anchor rectangle
     */
    public void setAnchorArea(Rect anchor) {
        anchorArea = anchor;
    }

    /**
     * Assigns the background for those without an explicit one.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Every child without its own background gets its own copy of the default Drawable
        // where one can be made. The other addView overloads in ViewGroup funnel into this one.
        if ((contentBackground != null) && (child.getBackground() == null)) {
            Drawable.ConstantState state = contentBackground.getConstantState();
            child.setBackground((state != null) ? state.newDrawable().mutate() : contentBackground);
        }
        super.addView(child, index, params);
    }

    /**
     * Lays out with different strategies based on its children configurations.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int count = getChildCount();

        // Retrieves the safe region.
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();

        Rect safe_area = new Rect();
        safe_area.left = paddingLeft;
        safe_area.right = (r - l) - paddingRight;
        safe_area.top = paddingTop;
        safe_area.bottom = (b - t) - paddingBottom;

        // Lays out those LAYOUTSTRATEGY_STRIP ones first as per the normal practice of FrameLayout
        if (hasNonAnchoredChildren()) {
            super.onLayout(changed, l, t, r, b);
        }

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();

            ActionPopoverLayoutParams lp = (ActionPopoverLayoutParams)child.getLayoutParams();

            Rect proposal = new Rect();

            Rect child_anchor;

            // Anchor priorities: 1.Specified with child / 2.Layout default
            if (childAnchors.containsKey(child) && (childAnchors.get(child) != null)) {
                child_anchor = childAnchors.get(child);
            } else {
                child_anchor = anchorArea;
            }

            // The constant values double as direction codes in displayOrder: 1 top, 2 bottom, 4
            // left, 8 right. hasNonAnchoredChildren() also treats any value other than 2, 4 or 8
            // as a strip child.
            if (lp.layoutStrategy == LAYOUTSTRATEGY_STRIP) {
                // Already laid out by FrameLayout above.
            } else if (lp.layoutStrategy == LAYOUTSTRATEGY_CENTRAL) {
                // LAYOUTSTRATEGY_CENTRAL
                int offset_x = w / 2;
                int offset_y = h / 2;

                int anchor_cx = child_anchor.centerX();
                int anchor_cy = child_anchor.centerY();

                proposal.left = anchor_cx - offset_x;
                proposal.right = proposal.left + w;
                proposal.top = anchor_cy - offset_y;
                proposal.bottom = proposal.top + h;

                positionInBounds(proposal, safe_area, proposal);

                child.layout(proposal.left,
                             proposal.top,
                             proposal.right,
                             proposal.bottom);
            } else if (lp.layoutStrategy == LAYOUTSTRATEGY_CORNER) {
                // LAYOUTSTRATEGY_CORNER
                Rect bounds = new Rect();

                bounds.top = paddingTop + lp.topMargin;
                bounds.left = paddingLeft + lp.leftMargin;
                bounds.bottom = (b - t) - paddingBottom - lp.bottomMargin;
                bounds.right = (r - l) - paddingRight - lp.rightMargin;
                // Margins larger than the available space would invert the bounds; sort() keeps
                // left <= right and top <= bottom before corners are computed.
                bounds.sort();

                // Created lazily, once, and reused for all corner children.
                if (cornerPlacer == null) {
                    cornerPlacer = new NearestCornerPlacer();
                }

                cornerPlacer.place(child_anchor.centerX(),
                                       child_anchor.centerY(),
                                       bounds,
                                       lp.enablePointCenterX,
                                       w,
                                       h,
                                       proposal);

                child.layout(proposal.left,
                             proposal.top,
                             proposal.right,
                             proposal.bottom);
            } else if (lp.layoutStrategy == LAYOUTSTRATEGY_DISPLAY) {
                // LAYOUTSTRATEGY_DISPLAY

                // Flexible placement strategies
                if (placementStrategy == null) {
                    placementStrategy = new DisplayPlacementStrategy();
                }

                Rect[] proposals = placementStrategy.computeRects(child_anchor,
                                                                  lp.displayOrder,
                                                                  w,
                                                                  h,
                                                                  lp.displayPaddings);

                // safe_area is passed in and may be reordered by sort() inside the strategy.
                Rect child_place = placementStrategy.selectRect(proposals, safe_area);

                child.layout(child_place.left, child_place.top, child_place.right,
                             child_place.bottom);
            }
        }
    }

    @Override
    protected ActionPopoverLayoutParams generateDefaultLayoutParams() {
        // Params built here and by the copy constructor keep layoutStrategy at 0. Such children
        // match no branch in onLayout and are placed by FrameLayout only.
        return new ActionPopoverLayoutParams(ActionPopoverLayoutParams.MATCH_PARENT,
                                             ActionPopoverLayoutParams.MATCH_PARENT);
    }

    @Override
    public ActionPopoverLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ActionPopoverLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only what FrameLayout.LayoutParams copies survives. Strategy fields are left at their
        // defaults even when p is already an ActionPopoverLayoutParams.
        return new ActionPopoverLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Guarantees the casts to ActionPopoverLayoutParams in onLayout and hasNonAnchoredChildren
        // succeed.
        return p instanceof ActionPopoverLayoutParams;
    }

    public Rect getAnchorArea() {
        return anchorArea;
    }

    /**
     * Layout behavior related parameters, read from the
     * BaseActionPopover_Layout attributes.
     */
    public static class ActionPopoverLayoutParams extends FrameLayout.LayoutParams {

        // placement strategy.
        public int layoutStrategy;

        // Display strategy related arguments.
        public int[] displayOrder;

        public int[] displayPaddings;

        // Corner strategy related arguments.
        /**
         * In LAYOUTSTRATEGY_CORNER, also considers placing the child at
         * the top center and bottom center of the bounds.
         */
        public boolean enablePointCenterX = false;

        // The defaults are: No gravity, no strategy, and no display order sequence.
        public ActionPopoverLayoutParams(int width, int height) {
            super(width, height);
        }

        public ActionPopoverLayoutParams(ViewGroup.LayoutParams p) {
            super(p);
        }

        // Configure layout strategy and subsequently configurations
        public ActionPopoverLayoutParams(Context c, AttributeSet a) {
            super(c, a);

            TypedArray ar = c.obtainStyledAttributes(a, ActionPopoverAttrs.BaseActionPopover_Layout);

            // Children without the attribute fall back to LAYOUTSTRATEGY_STRIP and are placed by
            // FrameLayout.
            layoutStrategy = ar.getInt(ActionPopoverAttrs.BaseActionPopover_Layout_layoutStrategy,
                                       LAYOUTSTRATEGY_STRIP);

            // Both arrays always have four entries. They are only filled for
            // LAYOUTSTRATEGY_DISPLAY and stay all zero for other strategies.
            displayOrder = new int[4];

            displayPaddings = new int[4];

            if (layoutStrategy == LAYOUTSTRATEGY_DISPLAY) {
                // Sets default value
                displayOrder[0] = ar.getInt(
                    ActionPopoverAttrs.BaseActionPopover_Layout_displayFirst,
                    LAYOUTSTRATEGY_STRIP);

                displayOrder[1] = ar.getInt(
                    ActionPopoverAttrs.BaseActionPopover_Layout_displaySecond,
                    LAYOUTSTRATEGY_DISPLAY);

                displayOrder[2] = ar.getInt(
                    ActionPopoverAttrs.BaseActionPopover_Layout_displayThird,
                    LAYOUTSTRATEGY_CENTRAL);

                displayOrder[3] = ar.getInt(
                    ActionPopoverAttrs.BaseActionPopover_Layout_displayForth,
                    LAYOUTSTRATEGY_CENTRAL * 2);

                // Resets any available values.
                int padding = ar.getDimensionPixelSize(
                    ActionPopoverAttrs.BaseActionPopover_Layout_displayPadding, 0);

                // The shared displayPadding fills all four slots first, then any per-position
                // attribute overrides its slot. For example, displayPadding 8 and
                // secondDisplayPadding 2 give {8, 2, 8, 8}.
                Arrays.fill(displayPaddings, padding);

                if (ar.hasValue(ActionPopoverAttrs.BaseActionPopover_Layout_firstDisplayPadding)) {
                    padding = ar.getDimensionPixelSize(
                        ActionPopoverAttrs.BaseActionPopover_Layout_firstDisplayPadding, 0);

                    displayPaddings[0] = padding;
                }

                if (ar.hasValue(ActionPopoverAttrs.BaseActionPopover_Layout_secondDisplayPadding)) {
                    padding = ar.getDimensionPixelSize(
                        ActionPopoverAttrs.BaseActionPopover_Layout_secondDisplayPadding, 0);

                    displayPaddings[1] = padding;
                }

                if (ar.hasValue(ActionPopoverAttrs.BaseActionPopover_Layout_thirdDisplayPadding)) {
                    padding = ar.getDimensionPixelSize(
                        ActionPopoverAttrs.BaseActionPopover_Layout_thirdDisplayPadding, 0);

                    displayPaddings[2] = padding;
                }

                if (ar.hasValue(ActionPopoverAttrs.BaseActionPopover_Layout_fourthDisplayPadding)) {
                    padding = ar.getDimensionPixelSize(
                        ActionPopoverAttrs.BaseActionPopover_Layout_fourthDisplayPadding, 0);

                    displayPaddings[3] = padding;
                }
            } else if (layoutStrategy == LAYOUTSTRATEGY_CORNER) {
                enablePointCenterX = ar.getBoolean(
                    ActionPopoverAttrs.BaseActionPopover_Layout_enablePointCenterX, false);
            }

            ar.recycle();
        }
    }

    /**
     * Strategy pattern works on the results of LAYOUTSTRATEGY_DISPLAY
     */
    private interface PlacementStrategy {

        /**
         * Strategy pattern
         *
         * @param anchor the anchor rectangle
         * @param sequence positions to try: 1 top, 2 bottom, 4 left, 8 right
         * @param width the width of the popover
         * @param height the height of the popover
         * @param paddings distance from the anchor for each position
         * @return Each possible placement for easier checks.
         */
        public Rect[] computeRects(Rect anchor, int[] sequence,
                int width,
                int height,
                int[] paddings);

        public Rect selectRect(Rect[] candidates, Rect safeRegion);
    }

    /**
     * Content placer
     */
    private interface CornerPlacer {
        void place(int anchorCenterX, int anchorCenterY, Rect bounds,
                   boolean enablePointCenterX,
                   int width, int height,
                   Rect output);
    }

    /**
     * Nearest corner-to-anchor pairs.
     */
    private static class NearestCornerPlacer implements CornerPlacer {

        /**
         * Squared distance avoids a square root and keeps the ordering. Coordinate differences
         * must stay below about 46340 so the int products do not overflow.
         */
        private int squaredDistance(int sx, int sy, int tx, int ty) {
            int x_dist = sx - tx;
            int y_dist = sy - ty;
            return x_dist * x_dist + y_dist * y_dist;
        }

        /**
         * Tries to find a closest place to the anchor.
         */
        @Override
        public void place(int anchorCenterX, int anchorCenterY, Rect bounds,
                          boolean enablePointCenterX,
                          int width, int height,
                          Rect output) {

            if (output == null) {
                return;
            }
            // A negative size or missing bounds collapses the child to an empty rectangle at the
            // origin.
            if ((width < 0) || (height < 0) || (bounds == null)) {
                output.set(0, 0, 0, 0);
                return;
            }

            int offset_x;

            // Starts with the top-left corner
            int min_distance = squaredDistance(anchorCenterX,
                                               anchorCenterY,
                                               bounds.left,
                                               bounds.top);

            ActionPopoverLayout.fitWithin(bounds.left,
                                  bounds.top,
                                  bounds.left + width,
                                  bounds.top + height,
                                  bounds,
                                  output);

            int distance;

            // top center
            if (enablePointCenterX) {
                distance = squaredDistance(anchorCenterX,
                                           anchorCenterY,
                                           bounds.centerX(),
                                           bounds.top);

                if (min_distance > distance) {
                    min_distance = distance;
                    offset_x = width / 2;

                    ActionPopoverLayout.fitWithin(bounds.centerX() - offset_x,
                                          bounds.top,
                                          bounds.centerX() + offset_x,
                                          bounds.top + height,
                                          bounds,
                                          output);
                }
            }
            distance = squaredDistance(anchorCenterX,
                                       anchorCenterY,
                                       bounds.right,
                                       bounds.top);

            if (min_distance > distance) {
                min_distance = distance;
                ActionPopoverLayout.fitWithin(bounds.right - width,
                                      bounds.top,
                                      bounds.right,
                                      bounds.top + height,
                                      bounds,
                                      output);
            }

            distance = squaredDistance(anchorCenterX,
                                       anchorCenterY,
                                       bounds.left,
                                       bounds.bottom);

            if (min_distance > distance) {
                min_distance = distance;
                ActionPopoverLayout.fitWithin(bounds.left,
                                      bounds.bottom - height,
                                      bounds.left + width,
                                      bounds.bottom,
                                      bounds,
                                      output);
            }

            // bottom center
            if (enablePointCenterX) {
                distance = squaredDistance(anchorCenterX,
                                           anchorCenterY,
                                           bounds.centerX(),
                                           bounds.bottom);

                if (min_distance > distance) {
                    min_distance = distance;
                    offset_x = width / 2;

                    ActionPopoverLayout.fitWithin(bounds.centerX() - offset_x,
                                          bounds.bottom - height,
                                          bounds.centerX() + offset_x,
                                          bounds.bottom,
                                          bounds,
                                          output);
                }
            }

            distance = squaredDistance(anchorCenterX,
                                       anchorCenterY,
                                       bounds.right,
                                       bounds.bottom);

            if (min_distance > distance) {
                ActionPopoverLayout.fitWithin(bounds.right - width,
                                      bounds.bottom - height,
                                      bounds.right,
                                      bounds.bottom,
                                      bounds,
                                      output);
            }
        }
    }

    /**
     * According to the display sequence, choose a best one meeting the
     * boundary.
     */
    private static class DisplayPlacementStrategy implements PlacementStrategy {

        private int overlapArea(Rect a, Rect b) {

            int result = 0;

            if ((a == null) || (b == null)) {
                return result;
            }

            // sort() mutates both arguments in place: the candidate and the layout's safe area.
            a.sort();
            b.sort();

            int left = Math.max(a.left, b.left);
            int right = Math.min(a.right, b.right);

            int top = Math.max(a.top, b.top);
            int bottom = Math.min(a.bottom, b.bottom);

            // Rectangles that only touch pass this test but give an area of 0. For example,
            // a.right == b.left yields width 0.
            if ((left > right) || (top > bottom)) {
                return result;
            }

            result = (right - left) * (bottom - top);

            return result;
        }

        /**
         * Choose an rectangle meeting as many display sequence and also
         * lies in the boundary as possible. In case all the candidates
         * lie out of the boundary, choose the most overlapped one and move
         * it to the closest places around.
         */
        @Override
        public Rect selectRect(Rect[] candidates, Rect safeRegion) {
            Rect output = null;

            // Is there any lying completely inside?
            for (Rect candidate : candidates) {
                // Candidates are tried in display-order sequence, and the first one lying wholly
                // inside safeRegion wins. So the order set in XML is a preference list.
                if (safeRegion.contains(candidate)) {
                    output = candidate;

                    return output;
                }
            }

            // Choosing the most overlapped one as output.
            int max_overlap = -1;
            // The -1 sentinel means the first candidate is always taken. Later ones replace it
            // only with a strictly larger overlap, so ties keep the earlier position in the
            // sequence.
            for (Rect candidate : candidates) {
                if (max_overlap == -1) {
                    output = candidate;

                    max_overlap = overlapArea(output, safeRegion);
                } else {
                    int current_overlap = overlapArea(candidate, safeRegion);

                    if (max_overlap < current_overlap) {
                        max_overlap = current_overlap;
                        output = candidate;
                    }
                }
            }

            // Moves output the closest places around
            if (output.left < safeRegion.left) {
                output.offset(safeRegion.left - output.left, 0);
            }

            if (output.right > safeRegion.right) {
                output.offset(safeRegion.right - output.right, 0);
            }

            if (output.top < safeRegion.top) {
                output.offset(0, safeRegion.top - output.top);
            }

            if (output.bottom > safeRegion.bottom) {
                output.offset(0, safeRegion.bottom - output.bottom);
            }

            return output;
        }

        /**
         * Displays on top
         */
        private Rect topPlacement(Rect anchor, int width, int height) {
            Rect result = new Rect();

            result.bottom = anchor.top;
            result.top = result.bottom - height;

            // The float half-width is truncated toward zero on the cast: centerX 50 and width 25
            // give 37.5, so left is 37. Right is derived from left, so the full width is kept.
            float offset_x = width / 2.0F;
            result.left = (int)(anchor.centerX() - offset_x);
            result.right = result.left + width;

            return result;
        }

        /**
         * Displays at bottom.
         */
        private Rect bottomPlacement(Rect anchor, int width, int height) {
            Rect result = new Rect();

            result.top = anchor.bottom;
            result.bottom = result.top + height;

            float offset_x = width / 2.0F;
            result.left = (int)(anchor.centerX() - offset_x);
            result.right = result.left + width;

            return result;
        }

        /**
         * Displays at left.
         */
        private Rect leftPlacement(Rect anchor, int width, int height) {
            Rect result = new Rect();

            result.right = anchor.left;
            result.left = result.right - width;

            float offset_y = height / 2.0F;
            result.top = (int)(anchor.centerY() - offset_y);
            result.bottom = result.top + height;

            return result;
        }

        /**
         * Displays at right.
         */
        private Rect rightPlacement(Rect anchor, int width, int height) {
            Rect result = new Rect();

            result.left = anchor.right;
            result.right = result.left + width;

            float offset_y = height / 2.0F;
            result.top = (int)(anchor.centerY() - offset_y);
            result.bottom = result.top + height;

            return result;
        }

        /**
         * Computes all the possible places where to setup the pop-up
         * strips.
         */
        @Override
        public Rect[] computeRects(Rect anchor, int[] sequence,
                                   int width,
                                   int height,
                                   int[] paddings) {
            if ((sequence == null) || (sequence.length == 0) ||
                    (anchor == null) || (width < 0) || (height < 0)) {
                return null;
            }

            Rect[] result = new Rect[sequence.length];

            for (int i = 0; i < sequence.length; i++) {
                int pos = sequence[i];

                Rect child_place = null;

                int padding;
                // Paddings pair with sequence by index, not by direction. A missing entry counts
                // as 0. Each padding pushes the rectangle away from the anchor.
                if ((paddings != null) && (i < paddings.length)) {
                    padding = paddings[i];
                } else {
                    padding = 0;
                }

                // An unrecognised code leaves a null entry in the result array.
                if (pos == LAYOUTSTRATEGY_STRIP) {
                    // Top of
                    child_place = topPlacement(anchor, width, height);

                    if (child_place != null) {
                        child_place.offset(0, -padding);
                    }
                } else if (pos == LAYOUTSTRATEGY_DISPLAY) {
                    // Bottom of
                    child_place = bottomPlacement(anchor, width, height);

                    if (child_place != null) {
                        child_place.offset(0, padding);
                    }
                } else if (pos == LAYOUTSTRATEGY_CENTRAL) {
                    // Left-hand side of
                    child_place = leftPlacement(anchor, width, height);

                    if (child_place != null) {
                        child_place.offset(-padding, 0);
                    }
                } else if (pos == LAYOUTSTRATEGY_CORNER) {
                    // Right-hand side of
                    child_place = rightPlacement(anchor, width, height);

                    if (child_place != null) {
                        child_place.offset(padding, 0);
                    }
                }

                result[i] = child_place;
            }

            return result;
        }
    }

    /**
     * Trying to fit bounds into the outer rectangle with minimum adjustment
     * to x, y, width and height.
     */
    private static void positionInBounds(Rect bounds, Rect safeRegion, Rect output) {
        if (output == null) {

            return;
        }

        if ((bounds != null) && (safeRegion != null)) {
            fitWithin(bounds.left, bounds.top, bounds.right, bounds.bottom, safeRegion, output);

        } else {
            output.set(0, 0, 0, 0);
        }
    }

    /**
     * Fits the rectangle the safeArea by moving it to the closest places
     * if it lies outside the safeArea.
     *
     * @param safeArea not null
     */
    private static void fitWithin(int x, int y, int right, int bottom, Rect safeArea, Rect output) {
        if (output == null) {
            return;
        }

        if (null == safeArea) {
            output.set(0, 0, 0, 0);
        }

        // The coordinates arrive as plain ints, so output may be the very Rect they were read
        // from. positionInBounds is called that way from onLayout.
        output.set(x, y, right, bottom);

        int width = right - x;
        int height = bottom - y;

        // Each test uses the original x, y, right and bottom, not the adjusted output. A rectangle
        // larger than safeArea on both sides is therefore clipped to it. For example, safe 0..100
        // with x = -10 and right = 150 gives left 0, right 100. One sticking out on a single side
        // keeps its size: x = 80, right = 130 becomes 50..100.
        if (y < safeArea.top) {
            output.top = safeArea.top;
            output.bottom = Math.min(output.top + height, safeArea.bottom);
        }

        if (x < safeArea.left) {
            output.left = safeArea.left;
            output.right = Math.min(output.left + width, safeArea.right);
        }

        if (bottom > safeArea.bottom) {
            output.bottom = safeArea.bottom;
            output.top = Math.max(output.bottom - height, safeArea.top);
        }

        if (right > safeArea.right) {
            output.right = safeArea.right;
            output.left = Math.max(output.right - width, safeArea.left);
        }
    }

    /**
     * Checks if any children doesn't require anchors, i.e. any child whose
     * strategy is none of LAYOUTSTRATEGY_DISPLAY, LAYOUTSTRATEGY_CENTRAL
     * and LAYOUTSTRATEGY_CORNER.
     */
    private boolean hasNonAnchoredChildren() {
        boolean result = false;

        // Stops at the first such child
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            ActionPopoverLayoutParams lp = (ActionPopoverLayoutParams)child.getLayoutParams();

            // Anything other than 2, 4 or 8, including 0 from default params, counts as
            // non-anchored.
            result = !((ActionPopoverLayout.LAYOUTSTRATEGY_DISPLAY == lp.layoutStrategy) ||
                    (ActionPopoverLayout.LAYOUTSTRATEGY_CENTRAL == lp.layoutStrategy) ||
                    (ActionPopoverLayout.LAYOUTSTRATEGY_CORNER == lp.layoutStrategy));
            if (result) {
                break;
            }
        }

        return result;
    }

    /**
     * Reads the <code>contentBackground</code>,
     * <code>anchorLeft/anchorTop</code> and
     * <code>anchorWidth/anchorHeight</code> attributes.
     *
     * @param attrs configuration of anchor
     */
    private void readAttributes(AttributeSet attrs, int defStyle) {
        Context c = getContext();

        TypedArray ar = c.obtainStyledAttributes(attrs,
                                                 ActionPopoverAttrs.BaseActionPopover,
                                                 defStyle,
                                                 0);
        if (ar.hasValue(ActionPopoverAttrs.BaseActionPopover_contentBackground)) {
            contentBackground = ar.getDrawable(
                ActionPopoverAttrs.BaseActionPopover_contentBackground);
        }

        // Anchor rectangle measured from left to right on width axis, and top
        // to bottom on height axis.
        anchorArea = new Rect(0, 0, 0, 0);
        // The anchor is only read when both top and left are present; otherwise it stays an empty
        // rectangle at (0,0). The values are read with getInt, so they are plain integers, not
        // dimensions.
        if (ar.hasValue(ActionPopoverAttrs.BaseActionPopover_anchorTop) &&
                ar.hasValue(ActionPopoverAttrs.BaseActionPopover_anchorLeft)) {

            int left = ar.getInt(ActionPopoverAttrs.BaseActionPopover_anchorLeft, 0);
            int top = ar.getInt(ActionPopoverAttrs.BaseActionPopover_anchorTop, 0);

            // Adjusts non-negative width
            int width = ar.getInt(ActionPopoverAttrs.BaseActionPopover_anchorWidth, 0);
            // A negative width is clamped to 0 rather than flipping the rectangle.
            width = (width >= 0) ? width : 0;

            // Adjusts non-negative height
            int height = ar.getInt(ActionPopoverAttrs.BaseActionPopover_anchorHeight, 0);
            height = (height >= 0) ? height : 0;

            anchorArea = new Rect(left, top, left + width, top + height);
        }

        ar.recycle();

        // Erases outdated children anchors after being detached.
        setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

            @Override
            public void onChildViewAdded(View parent, View child) {
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                if ((parent == ActionPopoverLayout.this) && (childAnchors.containsKey(child))) {
                    childAnchors.remove(child);
                }
            }
        });
    }
}
