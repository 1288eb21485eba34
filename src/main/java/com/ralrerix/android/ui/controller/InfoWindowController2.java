/*
 * Positions and animates a PopoverView inside a host container, either pointing at an anchor
 * rectangle or, when anchorless, without a tip. show() stores the anchor view, rectangle and
 * flags, finds the activity and host container if missing, and calls showPopover. showPopover
 * creates the popover and calls computeAnchorTip. That method measures the popover, picks a tip
 * side with chooseAnchorTip and fitsAnchorTip, places the frame with placePopover, and clips it
 * with shrinkToFit; the frame, tip and anchor point then go to PopoverView.show. playAnimation
 * picks a scale-and-translate, flip or slide animator from the popup mode. The popover reference,
 * the showing and animating flags, and lastWidth and lastHeight are shared by these paths;
 * hostContainer, and slideBounds in the modes that read it, must be set before positioning runs.
 */
package com.ralrerix.android.ui.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.ralrerix.android.filter.model.InfoWindow.WindowPosition;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.view.PopoverView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Popover controller class.
 */
public class InfoWindowController2 {
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private List<View> overlayViews;

    /**
     * Holds -1 until computeAnchorTip first copies width and height into it; shrinkToFit then
     * replaces it with the clipped size, so getLastSizeRect reports the size last actually laid
     * out.
     */
    private int lastWidth = -1;

    private int lastHeight = -1;

    /**
     * Stored by setCallback only; no method shown here reads it.
     */
    private ViewController callback;

    /**
     * Read by updatePopoverPosition in slide mode and by computeAnchorTip in default mode with
     * anchorFlags 0, so it must be set before either path runs or dereferencing it fails.
     */
    private Rect slideBounds;

    private PopoverListener listener;

    /**
     * Requested size; shrinkToFit subtracts the overflow from it to get the clipped size it
     * reports, and updateSize replaces it before re-laying out.
     */
    private int width;

    private int height;

    private View contentView;

    /**
     * Tracked apart from the private showing flag; isVisible returns this value, not whether the
     * popover is on screen.
     */
    private boolean shown;

    private boolean pinned;

    /**
     * When true, updatePopoverPosition returns at once, getCenterX and getCenterY fall back to the
     * screen centre, and ensurePopover and updateSize refresh the popover instead of computing a
     * tip.
     */
    private boolean anchorless;

    private boolean compactLayout;
    /**
     * Written only by setPopupWidth and setPopupHeight; no positioning or animation code shown
     * here reads them.
     */
    private int slideWidth, slideHeight;

    /**
     * Gates tailOffsetX and tailOffsetY in createSlideAnimator: with it false both offsets count
     * as 0 and the slide covers the full width or height.
     */
    private boolean tailEnabled = false;

    private int tailOffsetX = 0;

    private int tailOffsetY = 0;

    public int getTailOffsetX() {
        return tailOffsetX;
    }

    public int getTailOffsetY() {
        return tailOffsetY;
    }

    public Rect getLastSizeRect() {
        return new Rect(0, 0, lastWidth, lastHeight);
    }

    public Rect getSizeRect() {
        return new Rect(0, 0, width, height);
    }

    public List<View> getOverlayViews() {
        return overlayViews;
    }

    public PopoverView getPopover() {
        return popover;
    }

    public PopupMode getPopupMode() {
        return popupMode;
    }

    public WindowPosition getPosition() {
        return position;
    }

    public boolean isVisible() {
        return isShown();
    }

    public boolean isAnchorless() {
        return anchorless;
    }

    public void setAnchorless(boolean anchorless) {
        this.anchorless = anchorless;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public View getContentView() {
        return contentView;
    }

    public String getTag() {
        return tag;
    }

    public boolean isTailEnabled() {
        return tailEnabled;
    }

    private String tag;

    private boolean suppressed;

    public boolean isSuppressed() {
        return suppressed;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Created lazily by ensurePopover or showPopover and set to null by hidePopover, so getPopover
     * returns null after any dismiss until the next show.
     */
    private PopoverView popover;
    private Activity activity;


    /**
     * use this listener to receive events about the popover controller.
     *
     * @see PopoverListener#onPopoverHidden(InfoWindowController2)
     * @see PopoverListener#onPopoverClipped(Rect,InfoWindowController2)
     */
    public interface PopoverListener {

        /**
         * called when the popover has been dismissed.
         *
         * @param popoverController
         *            the dismissed popover controller
         */
        void onPopoverHidden(InfoWindowController2 popoverController);

        /**
         * called when the popover was clipped to fit the screen and then
         * resized.
         *
         * @param clippedBounds
         *            new clipped visible bounds, will always be equal to or
         *            less than the original bounds after clipping to avoid the
         *            usable window bounds.
         * @param popoverController
         *            the affected controller
         */
        void onPopoverClipped(Rect clippedBounds, InfoWindowController2 popoverController);
    }

    public void setListener(PopoverListener listener) {
        this.listener = listener;
    }

    /**
     * Implements both callbacks as empty methods, so it can stand where a listener is required but
     * no reaction is wanted.
     */
    public static class NoOpPopoverListener implements PopoverListener {
        @Override
        public void onPopoverHidden(InfoWindowController2 popoverController) {
        }

        @Override
        public void onPopoverClipped(Rect clippedBounds, InfoWindowController2 popoverController) {
        }
    }

    /**
     * Side the popover's tip points toward the anchor; None is what computeAnchorTip returns for
     * non-default popup modes and for default mode with no anchor flags.
     */
    public enum AnchorTipDirection {
        EnumAnchorTipPointingNone(0), /*
                                         * Used when popover is not
										 * anchored
										 */
        EnumAnchorTipPointingUp(1), EnumAnchorTipPointingDown(2), EnumAnchorTipPointingLeft(3), EnumAnchorTipPointingRight(
                4);

        private int value;

        private AnchorTipDirection(int value) {
            this.value = value;
        }
    }

    /**
     * Chooses the animator in playAnimation and the layout rule in updatePopoverPosition; Default
     * has no animator and keeps the computed anchor placement.
     */
    public enum PopupMode {
        EnumPopupModeTypeDefault(1),
        EnumPopupModeTypeFlipUp(2),
        EnumPopupModeTypePopup(3),
        EnumPopupModeTypeSlide(4);

        private int value;

        private PopupMode(int value) {
            this.value = value;
        }

        /**
         * Linear scan over the constants; a value with no match, such as 5, returns null rather
         * than throwing.
         */
        public static PopupMode fromValue(int value) {
            PopupMode[] arr = PopupMode.values();

            for (int i = 0; arr != null && i < arr.length; i++) {
                if (arr[i].getValue() == value) {
                    return arr[i];
                }
            }

            return null;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Default mode is the only one in which computeAnchorTip picks and places a tip.
     */
    private PopupMode popupMode = PopupMode.EnumPopupModeTypeDefault;

    /**
     * Decides which screen edge slide mode pins to and which axis createSlideAnimator moves along.
     */
    private WindowPosition position = WindowPosition.EnumRWInfoWindowPositionRight;

    // the duration of popup animation.
    private long animDuration = 300L;

    /**
     * Stored and returned only; no placement code here reads it.
     */
    private int anchorOffset;

    /**
     * Set true only when PopoverView.show reports completion and cleared by hidePopover, so while
     * it is true popover is non-null; dismiss and dismissUnpinned do nothing while it is false.
     */
    private boolean showing;

    /**
     * True from the start of showPopover until its completion callback, letting
     * updatePopoverPosition act during the show animation before showing turns true.
     */
    private boolean animating;

    private View anchorView;

    private Rect anchorRect;

    /**
     * Bit mask read by toAnchorTipDirections: 1 Up, 2 Down, 4 Left, 8 Right; 0 in default mode
     * means no anchor, and the frame is placed at slideBounds instead.
     */
    private int anchorFlags;

    /**
     * Each entry is another bit mask; its tips, filtered by anchorFlags, become chooseAnchorTip
     * candidates in list order, so earlier entries win.
     */
    private ArrayList<Integer> allowedAnchorFlags;

    /**
     * Base for anchor and container coordinates; show looks it up only while it is null, so a
     * value given to setHostContainer is kept.
     */
    private ViewGroup hostContainer;

    /**
     * activity may be null here; show then takes it from the anchor view's context when that
     * context is an Activity.
     */
    public InfoWindowController2(Activity activity, View contentView, int width, int height) {
        this.contentView = contentView;
        this.width = width;
        this.height = height;
        this.activity = activity;
    }

    /**
     * Centre from the RelativeLayout margins, e.g. leftMargin 100 and width 300 give 250; layout
     * params must be RelativeLayout.LayoutParams or the cast throws. Returns 0 when there is no
     * popover.
     */
    private int getCenterX() {

        PopoverView popover = getPopover();

        int centerX = 0;

        if (popover == null) {
            return centerX;
        }

        if (!isAnchorless()) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getPopover().getLayoutParams();

            if (lp != null) {
                centerX = lp.leftMargin + lp.width / 2;
            }
        }

        // Covers anchorless mode, missing layout params and a non-positive result by using half
        // the screen width, e.g. 540 on a 1080-pixel screen.
        if (centerX <= 0) {
            centerX = ScreenUtils.getScreenWidth(getActivity()) / 2;
        }


        return centerX;

    }

    /**
     * Same rule as getCenterX on the vertical axis, e.g. topMargin 200 and height 400 give 400.
     */
    private int getCenterY() {
        PopoverView popover = getPopover();

        int centerY = 0;

        if (popover == null) {
            return centerY;
        }

        if (!isAnchorless()) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getPopover().getLayoutParams();

            if (lp != null) {
                centerY = lp.topMargin + lp.height / 2;
            }
        }

        // Falls back to half the usable height from ScreenUtils, not the raw screen height,
        // matching the height updatePopoverPosition centres within.
        if (centerY <= 0) {
            centerY = ScreenUtils.getUsableHeight(getActivity(), true) / 2;
        }

        return centerY;

    }

    /**
     * Update poup view's layout for popup animation
     */
    private void updatePopoverPosition() {
        // Anchorless popovers are never moved by margins here.
        if (isAnchorless()) {
            return;
        }

        // Acts only while showing or mid-show, so setSlideBounds on a hidden popover just stores
        // the bounds until playAnimation calls this again.
        if (showing || animating) {
            if (getPopover() == null || getPopover().getLayoutParams() == null) {
                return;
            }
            android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) getPopover()
                    .getLayoutParams();
            PopoverView popoverView = getPopover();
            PopupMode popupMode = getPopupMode();
            int screenWidth = ScreenUtils.getScreenWidth(getActivity());
            int screenHeight = ScreenUtils.getUsableHeight(getActivity(), true);

            if (popupMode != PopupMode.EnumPopupModeTypeDefault) {
                // if the popup view is shown in dialog mode, then it should be
                // posititioned at the center of the screen
                if (popupMode == PopupMode.EnumPopupModeTypePopup) {
                    // Popup and FlipUp both centre the popover, e.g. screen width 1080 and width
                    // 600 give leftMargin 240; in Default mode the margins are left as they are.
                    lp.leftMargin = (screenWidth - lp.width) / 2;
                    lp.topMargin = (screenHeight - lp.height) / 2;
                } else if (popupMode == PopupMode.EnumPopupModeTypeFlipUp) {
                    lp.leftMargin = (screenWidth - lp.width) / 2;
                    lp.topMargin = (screenHeight - lp.height) / 2;
                } else if (popupMode == PopupMode.EnumPopupModeTypeSlide) {
                    // Largest margins that keep the popover fully on screen; slideBounds is capped
                    // by them, e.g. usable height 1800, height 600 and slideBounds.top 1500 give
                    // topMargin 1200.
                    int right = screenWidth - lp.width;
                    int bottom = screenHeight - lp.height;

                    // The popover is pinned flush to the edge named by the position, and the other
                    // axis follows slideBounds within the cap.
                    switch (getPosition()) {
                        case EnumRWInfoWindowPositionLeft:
                            lp.leftMargin = 0;
                            lp.topMargin = Math.min(slideBounds.top, bottom);
                            break;
                        case EnumRWInfoWindowPositionRight:
                            lp.leftMargin = right;
                            lp.topMargin = Math.min(slideBounds.top, bottom);
                            break;
                        case EnumRWInfoWindowPositionTop:
                            lp.leftMargin = Math.min(slideBounds.left, right);
                            lp.topMargin = 0;
                            break;
                        case EnumRWInfoWindowPositionBottom:
                            lp.leftMargin = Math.min(slideBounds.left, right);
                            lp.topMargin = bottom;
                            break;
                        default:
                            break;
                    }
                }
            }

            // Runs for every mode that gets past the guards, Default included, so gravity and a
            // fresh layout pass are applied even when no margin changed.
            popoverView.getBackgroundContainerView().setGravity(Gravity.TOP);
            popoverView.requestLayout();
        }
    }

    public int getAnchorOffset() {
        return anchorOffset;
    }

    /**
     * Convert anchor flags to anchor tip directions array
     *
     * @param anchorFlags anchor flags
     * @return array of anchor tip directions
     */
    private ArrayList<AnchorTipDirection> toAnchorTipDirections(int anchorFlags) {
        // The result order is always Left, Right, Down, Up whatever the bit order; e.g. flags 5
        // (4|1) give [Left, Up], 0 gives an empty list, and bits above 8 are ignored.
        ArrayList<AnchorTipDirection> anchorTips = new ArrayList<AnchorTipDirection>(1);
        if ((anchorFlags & 4) != 0) {
            anchorTips.add(AnchorTipDirection.EnumAnchorTipPointingLeft);
        }
        if ((anchorFlags & 8) != 0) {
            anchorTips.add(AnchorTipDirection.EnumAnchorTipPointingRight);
        }
        if ((anchorFlags & 2) != 0) {
            anchorTips.add(AnchorTipDirection.EnumAnchorTipPointingDown);
        }
        if ((anchorFlags & 1) != 0) {
            anchorTips.add(AnchorTipDirection.EnumAnchorTipPointingUp);
        }
        return anchorTips;
    }

    /**
     * Tears down without notifying the listener; unlike dismiss it also removes a popover that
     * exists but is not yet showing.
     */
    void dismissWithAnimation(boolean animate) {
        hidePopover(false, animate);
    }

    /**
     * Pinned popovers survive this call; the listener is notified when it does hide.
     */
    public void dismissUnpinned() {
        if (showing && !isPinned()) {
            hidePopover(true, true);
        }
    }

    /**
     * The popover must exist, from ensurePopover or show, before calling this.
     */
    public void reset() {
        popover.refreshTitle();
    }

    public void dismiss() {
        if (showing) {
            hidePopover(true, true);
        }
    }

    /**
     * Reuses an existing popover; only anchorless popovers are refreshed, because anchored ones
     * get their layout from computeAnchorTip during show.
     */
    public void ensurePopover() {
        if (popover == null) {
            popover = new PopoverView(activity, this);

        }
        if (anchorless && popover != null) {
            popover.refresh();
        }
    }

    /**
     * anchorFlags uses the bit layout of toAnchorTipDirections; onShown runs from the popover's
     * show completion, before showing becomes true.
     */
    void show(View anchorView, Rect anchorRect, int anchorFlags, boolean animate, final Runnable onShown) {
        if (showing) {
            // hide the current popover without animation first
            hidePopover(false, false);
        }

        // Stored before showPopover so computeAnchorTip and createPopupAnimator see the new
        // anchor.
        this.anchorView = anchorView;
        this.anchorRect = anchorRect;
        this.anchorFlags = anchorFlags;

        // An activity already set, from the constructor or setActivity, is never replaced by the
        // anchor's context.
        if (activity == null) {
            if (anchorView != null) {
                if (anchorView.getContext() instanceof Activity) {
                    activity = (Activity) anchorView.getContext();
                }
            }
        }

        if (hostContainer == null) {
            if (activity != null) {
                Window window = activity.getWindow();
                // The container is the view with ViewIds.content_container inside the window's
                // content view, cast to ViewGroup; if either lookup finds nothing, hostContainer
                // is not set.
                hostContainer = (ViewGroup) (window.findViewById(android.R.id.content))
                        .findViewById(ViewIds.content_container);
            }
        }

        showPopover(animate, onShown);
    }

    /**
     * Create slide animator for the popover view.
     *
     * @param popupContainer
     *            the popover container.
     * @param isShowing
     *            whether is showing or hiding
     * @return animator set
     */
    private AnimatorSet createSlideAnimator(View popupContainer, boolean isShowing) {
        // Starts from the measured popover size; positive layout-param sizes override it, so a
        // fixed layout size sets the slide distance.
        int width = getPopover().getPopoverWidth();
        int height = getPopover().getPopoverHeight();

        ViewGroup.LayoutParams lp = getPopover().getLayoutParams();
        if (lp != null) {
            if (lp.width > 0) {
                width = lp.width;
            }

            if (lp.height > 0) {
                height = lp.height;
            }
        }

        WindowPosition wp = getPosition();
        // Tail offsets count only when the tail is enabled; otherwise the full width or height is
        // used below.
        int tailOffsetX = isTailEnabled() ? getTailOffsetX() : 0;
        int tailOffsetY = isTailEnabled() ? getTailOffsetY() : 0;

        int leftOffset = 0;
        int topOffset = 0;

        // With no tail the popover slides its whole width, e.g. width 400 gives Left position -400
        // to 0.
        if (tailOffsetX <= 0){
            leftOffset = width;
        } else {
            // With a tail, the slide covers only tailOffsetX plus PopoverView.getTipInset,
            // capped at width. It passes 4 for a Left position, 8 for Right, and 0 otherwise.
            leftOffset = Math.min(width,
                    tailOffsetX + PopoverView.getTipInset(wp == WindowPosition.EnumRWInfoWindowPositionLeft ?
                            4 :
                            (wp == WindowPosition.EnumRWInfoWindowPositionRight ?
                                    8 :
                                    0)));
        }

        if (tailOffsetY <= 0){
            topOffset = height;
        } else {
            topOffset = Math.min(height,
                tailOffsetY + PopoverView.getTipInset(wp == WindowPosition.EnumRWInfoWindowPositionTop ?
                        1 :
                        (wp == WindowPosition.EnumRWInfoWindowPositionBottom ?
                                2 :
                                0)));
        }

        // Rounded current translation, so a popover interrupted mid-slide resumes from where it is
        // rather than jumping back off screen.
        int translationX = Math.round(popupContainer.getTranslationX());
        int translationY = Math.round(popupContainer.getTranslationY());

        ObjectAnimator translate = null;
        // Showing with the container already displaced outward animates back to 0; otherwise it
        // slides from fully off screen to leftOffset - width, e.g. width 400 and leftOffset 120
        // give -400 to -280, leaving 120 pixels visible. Hiding always moves from the current spot
        // to fully off screen.
        switch (wp) {
            case EnumRWInfoWindowPositionLeft:
                if (isShowing) {
                    if (translationX < 0){
                        translate = ObjectAnimator.ofFloat(popupContainer, "translationX", translationX, 0);
                    } else {
                        translate = ObjectAnimator.ofFloat(popupContainer, "translationX", -width, leftOffset - width);
                    }
                } else {
                    translate = ObjectAnimator.ofFloat(popupContainer, "translationX", translationX, -width);
                }
                break;

            case EnumRWInfoWindowPositionRight:
                if (isShowing) {
                    if (translationX > 0){
                        translate = ObjectAnimator.ofFloat(popupContainer, "translationX", translationX, 0);
                    } else {
                        translate = ObjectAnimator.ofFloat(popupContainer, "translationX", width, width - leftOffset);
                    }
                } else {
                    translate = ObjectAnimator.ofFloat(popupContainer, "translationX", translationX, width);
                }
                break;

            case EnumRWInfoWindowPositionTop:
                if (isShowing) {
                    if (translationY < 0){
                        translate = ObjectAnimator.ofFloat(popupContainer, "translationY", translationY, 0);
                    } else {
                        translate = ObjectAnimator.ofFloat(popupContainer, "translationY", -height, topOffset - height);
                    }
                } else {
                    translate = ObjectAnimator.ofFloat(popupContainer, "translationY", translationY, -height);
                }
                break;

            case EnumRWInfoWindowPositionBottom:
                if (isShowing) {
                    if (translationY > 0){
                        translate = ObjectAnimator.ofFloat(popupContainer, "translationY", translationY, 0);
                    } else {
                        translate = ObjectAnimator.ofFloat(popupContainer, "translationY", height, height - topOffset);
                    }
                } else {
                    translate = ObjectAnimator.ofFloat(popupContainer, "translationY", translationY, height);
                }
                break;
        }
        // translate is assigned only for the four side positions, so the position must be one of
        // them when this runs.
        translate.setDuration(animDuration);

        AnimatorSet animSet = new AnimatorSet();
        animSet.play(translate);

        return animSet;
    }

    /** The info window's sliding-in width (0 when it has none); the popover keeps the size it was made with. */
    public void setPopupWidth(int width) {
        this.slideWidth = width;
    }

    /** The info window's sliding-in height (0 when it has none). */
    public void setPopupHeight(int height) {
        this.slideHeight = height;
    }

    public boolean isCompactLayout() {
        return compactLayout;
    }

    public void setCompactLayout(boolean compactLayout) {
        this.compactLayout = compactLayout;
    }

    /**
     * A full-screen popup has no anchor tip and no tail.
     */
    public void prepareFullScreen() {
        // Anchorless makes later positioning skip tip work, and ensurePopover then refreshes the
        // popover.
        this.anchorless = true;
        this.tailEnabled = false;
        ensurePopover();
    }

    public void setTailEnabled(boolean tailEnabled) {
        this.tailEnabled = tailEnabled;
    }

    public void setTailOffsetX(int tailOffsetX) {
        this.tailOffsetX = tailOffsetX;
    }

    public void setTailOffsetY(int tailOffsetY) {
        this.tailOffsetY = tailOffsetY;
    }

    public void setSlideBounds(Rect slideBounds) {
        this.slideBounds = slideBounds;
        // Repositions at once only if showing or animating; otherwise the bounds wait for the next
        // show.
        updatePopoverPosition();
    }

    /**
     * Compute anchor rect
     *
     * @param hostContainer
     *            container view group to use as the base for the tail lookups
     *
     * @return anchor rect
     */
    private Rect computeAnchorRect(ViewGroup hostContainer) {
        // Result is in hostContainer coordinates, or empty when there is no anchor or the anchor
        // is outside the container.
        Rect adjustedAnchorRect = new Rect();
        if (anchorRect != null && anchorView != null) {
            if (ScreenUtils.isViewInGroup(hostContainer, anchorView)) {
                adjustedAnchorRect.set(anchorRect);
                // Translates the rect from anchor coordinates to container coordinates, e.g.
                // (0,0,100,50) in a view at (200,300) gives (200,300,300,350); the anchor's scroll
                // is then added back.
                hostContainer.offsetDescendantRectToMyCoords(anchorView, adjustedAnchorRect);
                adjustedAnchorRect.offset(anchorView.getScrollX(), anchorView.getScrollY());
                Rect screenRect = new Rect(0, 0, hostContainer.getWidth(), hostContainer.getHeight());
                // Clipped to the container only when they overlap; an anchor wholly off the
                // container keeps its full rect.
                if (Rect.intersects(adjustedAnchorRect, screenRect)) {
                    adjustedAnchorRect.intersect(screenRect);
                }
            }
        }

        return adjustedAnchorRect;
    }

    /**
     * Set the popover tag.
     *
     * @param tag
     *            tag for the popover
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Create popup animator for the popup view
     *
     * @param popupContainer popup view
     * @param isShowing whether the popup view is shown or hidden
     * @return animator set
     */
    private AnimatorSet createPopupAnimator(View popupContainer, boolean isShowing) {
        // Looks the container up again from the activity instead of using the hostContainer field.
        View mContentView = getActivity().findViewById(android.R.id.content);
        final ViewGroup hostContainer = (ViewGroup) mContentView.findViewById(ViewIds.content_container);

        Rect anchorViewOffset = new Rect();
        Rect popupContainerOffset = new Rect();

        // Offsetting an empty rect yields the anchor view's origin in container coordinates.
        if (ScreenUtils.isViewInGroup(hostContainer, anchorView)) {
            hostContainer.offsetDescendantRectToMyCoords(anchorView, anchorViewOffset);
        }

        // offsetRectIntoDescendantCoords converts from the container into the animated view's
        // coordinates; anchorless popovers use popupContainer itself, anchored ones the background
        // container view.
        if (isAnchorless()) {
            if (ScreenUtils.isViewInGroup(hostContainer, popupContainer)) {
                hostContainer.offsetRectIntoDescendantCoords(popupContainer, popupContainerOffset);
            }
        } else {
            if (ScreenUtils.isViewInGroup(hostContainer, getPopover().getBackgroundContainerView())) {
                hostContainer.offsetRectIntoDescendantCoords(getPopover().getBackgroundContainerView(),
                        popupContainerOffset);
            }
        }
        // Anchor rect moved by both offsets, so its centre and size give the point and scale the
        // popover grows from.
        Rect popoverRect = new Rect(anchorRect);
        popoverRect.offset(anchorViewOffset.left + popupContainerOffset.left, anchorViewOffset.top
                + popupContainerOffset.top);
        int centerX = popoverRect.left + popoverRect.width() / 2;
        int centerY = popoverRect.top + popoverRect.height() / 2;

        // Start scale is anchor size over popover size, e.g. a 100-wide anchor and 400-wide
        // popover give scaleX 0.25, animating to 1 when showing and back to 0.25 when hiding.
        float scaleX = (float) popoverRect.width() / getPopover().getPopoverWidth();
        float scaleY = (float) popoverRect.height() / getPopover().getPopoverHeight();
        AnimatorSet animSet = new AnimatorSet();
        List<Animator> animators = new ArrayList<Animator>();

        ObjectAnimator scale;
        if (isShowing) {
            scale = ObjectAnimator.ofFloat(popupContainer, "scaleX", scaleX, 1f);
        } else {
            scale = ObjectAnimator.ofFloat(popupContainer, "scaleX", 1f, scaleX);
        }
        scale.setDuration(animDuration);
        animators.add(scale);

        if (isShowing) {
            scale = ObjectAnimator.ofFloat(popupContainer, "scaleY", scaleY, 1f);
        } else {
            scale = ObjectAnimator.ofFloat(popupContainer, "scaleY", 1f, scaleY);
        }

        scale.setDuration(animDuration);
        animators.add(scale);

        ObjectAnimator translate;
        if (isShowing) {
            // Translation starts at the anchor centre minus the popover centre from getCenterX, so
            // the popover appears to grow out of the anchor.
            translate = ObjectAnimator.ofFloat(popupContainer, "translationX", centerX - getCenterX(), 0f);
        } else {
            translate = ObjectAnimator.ofFloat(popupContainer, "translationX", 0f, centerX - getCenterX());
        }
        translate.setDuration(animDuration);
        animators.add(translate);

        if (isShowing) {
            translate = ObjectAnimator.ofFloat(popupContainer, "translationY", centerY - getCenterY(), 0f);
        } else {
            translate = ObjectAnimator.ofFloat(popupContainer, "translationY", 0f, centerY - getCenterY());
        }
        translate.setDuration(animDuration);
        animators.add(translate);

        animSet.playTogether(animators);
        return animSet;
    }

    public void setCallback(ViewController callback) {
        this.callback = callback;
    }

    /**
     * Set anchor offset
     *
     * @param offset
     *            anchor offset
     */
    public void setAnchorOffset(int offset) {
        anchorOffset = offset;
    }

    public void setHostContainer(ViewGroup hostContainer) {
        this.hostContainer = hostContainer;
    }

    public void setAllowedAnchorFlags(ArrayList<Integer> flags) {
        allowedAnchorFlags = flags;
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    public void setAnchorRect(Rect anchorRect) {
        this.anchorRect = anchorRect;
    }

    public void setPopupMode(PopupMode popupMode) {
        this.popupMode = popupMode;
    }

    public void setOverlayViews(List<View> overlayViews) {
        this.overlayViews = overlayViews;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setPosition(WindowPosition position) {
        this.position = position;
    }

    /**
     * Showing repositions first so the animators read the final margins.
     */
    public void playAnimation(View animView, boolean isShowing, final Runnable onEnd) {
        if (isShowing) {
            updatePopoverPosition();
        }

        AnimatorSet a = null;
        PopupMode popupMode = getPopupMode();
        // Default mode gets no animator, so onEnd runs synchronously below.
        if (popupMode == PopupMode.EnumPopupModeTypePopup) { // popup view
            a = createPopupAnimator(animView, isShowing);
        } else if (popupMode == PopupMode.EnumPopupModeTypeFlipUp) { // flip
            // view
            // animator
            a = createFlipAnimator(animView, isShowing);
        } else if (popupMode == PopupMode.EnumPopupModeTypeSlide) {
            a = createSlideAnimator(animView, isShowing);
        }

        // All four listener methods must be implemented for Animator.AnimatorListener; only the
        // end callback does work.
        if (a != null) {
            a.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                // Android also calls onAnimationEnd after cancel, so onEnd runs for cancelled
                // animations too.
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (onEnd != null) {
                        onEnd.run();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            a.start();
        } else {
            // Keeps the contract that onEnd runs exactly once even when nothing animates.
            if (onEnd != null) {
                onEnd.run();
            }
        }
    }

    /**
     * Builds the popover if needed, computes its frame and tip, and lets PopoverView.show run the
     * display; flags change only when it reports completion.
     */
    private void showPopover(boolean animated, final Runnable complete) {
        // Marked before the popover is shown so updatePopoverPosition can act during the show
        // animation.
        animating = true;

        if (popover == null) {
            popover = new PopoverView(activity, this);
        }

        Point point = new Point();
        Rect rect = new Rect();

        // computeAnchorTip fills rect and point as outputs and needs hostContainer non-null.
        AnchorTipDirection direction = computeAnchorTip(hostContainer, rect, point);
        popover.show(hostContainer, rect, direction, point, animated, new Runnable() {
            @Override
            public void run() {
                if (complete != null) {
                    complete.run();
                }

                // The caller's completion runs first; until then dismiss and dismissUnpinned still
                // ignore this popover.
                InfoWindowController2.this.showing = true;
                animating = false;
            }
        });
    }

    /**
     * Clears popover on both paths; only a showing popover may animate out or notify the listener.
     */
    private void hidePopover(boolean notifyListeners, boolean animated) {
        if (showing) {
            showing = false;
            // The listener hears about the hide before the popover is dismissed.
            if (notifyListeners && listener != null) {
                listener.onPopoverHidden(this);
            }

            popover.dismiss(animated);
            popover = null;
        } else if (popover != null) {
            popover.dismiss(false);
            popover = null;
        }
    }

    /**
     * New size is stored even when hidden and is used by the next computeAnchorTip or shrinkToFit.
     */
    public void updateSize(int width, int height, boolean animated) {
        this.width = width;
        this.height = height;

        // When showing, popover is non-null, so the anchored branch can use it without a null
        // check.
        if (showing || anchorless) {
            Point point = new Point();
            Rect rect = new Rect();

            AnchorTipDirection direction = AnchorTipDirection.EnumAnchorTipPointingNone;
            // Anchored popovers recompute tip and frame and reattach; anchorless ones only
            // refresh.
            if (!anchorless) {
                direction = computeAnchorTip(hostContainer, rect, point);
                popover.attachToContainer(hostContainer, rect, direction, point, animated);
            } else if (popover != null) {
                popover.refresh();
            }
        }
    }

    /**
     * Select higher prior anchor tip from candidates for a popover with given
     * width, height and anchor rect
     *
     * @param candidates
     *            candidate anchor tips
     * @param validAnchorTips
     *            valid anchor tips
     * @param width
     *            width
     * @param height
     *            height
     * @param anchorRect
     *            anchor rect
     * @param screenRect
     *            screen rect
     * @return selected anchor tip direction
     */
    private AnchorTipDirection chooseAnchorTip(ArrayList<AnchorTipDirection> candidates,
                                               ArrayList<AnchorTipDirection> validAnchorTips, int width, int height, Rect anchorRect, Rect screenRect) {
        // try to fit it within the avaliable candidates first
        AnchorTipDirection tipDir = AnchorTipDirection.EnumAnchorTipPointingNone;
        // Stage one keeps the first candidate that fits, so the order of allowedAnchorFlags
        // decides among fitting tips.
        boolean hasMatchedCandidate = false;
        for (AnchorTipDirection candidate : candidates) {
            if (candidate != AnchorTipDirection.EnumAnchorTipPointingNone) {
                hasMatchedCandidate = fitsAnchorTip(candidate, width, height, anchorRect, screenRect);
                if (hasMatchedCandidate) {
                    tipDir = candidate;
                    break;
                }
            }
        }

        if (!hasMatchedCandidate) {
            // try the valid tips in a fixed order
            AnchorTipDirection[] candidateCalcOrder = null;
            // Stage two uses vertical-first order when the first candidate is Up or Down,
            // otherwise horizontal-first; an empty candidate list gives horizontal-first.
            if (candidates.size() >= 1
                    && (candidates.get(0) == AnchorTipDirection.EnumAnchorTipPointingDown || candidates.get(0) == AnchorTipDirection.EnumAnchorTipPointingUp)) {
                // DULR
                candidateCalcOrder = new AnchorTipDirection[]{AnchorTipDirection.EnumAnchorTipPointingDown,
                        AnchorTipDirection.EnumAnchorTipPointingUp, AnchorTipDirection.EnumAnchorTipPointingLeft,
                        AnchorTipDirection.EnumAnchorTipPointingRight};
            } else {
                // LRDU
                candidateCalcOrder = new AnchorTipDirection[]{AnchorTipDirection.EnumAnchorTipPointingLeft,
                        AnchorTipDirection.EnumAnchorTipPointingRight, AnchorTipDirection.EnumAnchorTipPointingDown,
                        AnchorTipDirection.EnumAnchorTipPointingUp};
            }

            // Only tips present in validAnchorTips are tried, and each must still pass
            // fitsAnchorTip.
            AnchorTipDirection tipDirIt = AnchorTipDirection.EnumAnchorTipPointingNone;
            for (int i = 0; i < candidateCalcOrder.length; ++i) {
                tipDirIt = candidateCalcOrder[i];
                if (validAnchorTips.contains(tipDirIt)
                        && fitsAnchorTip(tipDirIt, width, height, anchorRect, screenRect)) {
                    tipDir = tipDirIt;
                    break;
                }
            }

            if (tipDir == AnchorTipDirection.EnumAnchorTipPointingNone) {
                // room between the anchor rect and each screen edge
                int outLeft = screenRect.right - anchorRect.right;
                int outRight = anchorRect.left - screenRect.left;
                int outUp = anchorRect.top - screenRect.top;
                int outDown = screenRect.bottom - anchorRect.bottom;

                // choose the valid tip with the most room
                int minDistForDist = Integer.MIN_VALUE;

                // Each room value is named for the tip that uses it: a Left-pointing tip puts the
                // popover to the right of the anchor, so it uses the space right of the anchor.
                // E.g. screen 0..1080 and anchor 100..300 give outLeft 780 and outRight 100.
                if (validAnchorTips.contains(AnchorTipDirection.EnumAnchorTipPointingLeft)) {
                    minDistForDist = Math.max(minDistForDist, outLeft);
                }

                if (validAnchorTips.contains(AnchorTipDirection.EnumAnchorTipPointingRight)) {
                    minDistForDist = Math.max(minDistForDist, outRight);
                }

                if (validAnchorTips.contains(AnchorTipDirection.EnumAnchorTipPointingUp)) {
                    minDistForDist = Math.max(minDistForDist, outDown);
                }

                if (validAnchorTips.contains(AnchorTipDirection.EnumAnchorTipPointingDown)) {
                    minDistForDist = Math.max(minDistForDist, outUp);
                }

                // The first of outLeft, outRight and outUp equal to the maximum sets the tip,
                // otherwise Up; with no valid tips the maximum stays Integer.MIN_VALUE.
                if (minDistForDist == outLeft) {
                    tipDir = AnchorTipDirection.EnumAnchorTipPointingLeft;
                } else if (minDistForDist == outRight) {
                    tipDir = AnchorTipDirection.EnumAnchorTipPointingRight;
                } else if (minDistForDist == outUp) {
                    tipDir = AnchorTipDirection.EnumAnchorTipPointingDown;
                } else {
                    tipDir = AnchorTipDirection.EnumAnchorTipPointingUp;
                }
            }
        }
        return tipDir;
    }

    private void positionAnchorTip(AnchorTipDirection anchorTip, Rect resolvedPopoverFrame, Point anchorPoint,
                                   Rect anchorRect, Rect screenRect) {
        // Anchor point is the middle of the anchor side facing the popover, e.g. a Left tip uses
        // the anchor's right edge. For None the caller's point is left unchanged.
        switch (anchorTip) {
            case EnumAnchorTipPointingLeft:
                anchorPoint.x = anchorRect.right;
                anchorPoint.y = anchorRect.centerY();
                break;

            case EnumAnchorTipPointingRight:
                anchorPoint.x = anchorRect.left;
                anchorPoint.y = anchorRect.centerY();
                break;

            case EnumAnchorTipPointingUp:
                anchorPoint.x = anchorRect.centerX();
                anchorPoint.y = anchorRect.bottom;
                break;

            case EnumAnchorTipPointingDown:
                anchorPoint.x = anchorRect.centerX();
                anchorPoint.y = anchorRect.top;
                break;

            default:
                break;
        }

        // placePopover needs the point in container coordinates, so it runs before the conversion
        // below.
        placePopover(anchorPoint, anchorTip, screenRect, resolvedPopoverFrame);

        // get the view relative anchor point for the offset
        // visible rect origin for drawing will be (0,0) in the base view, so
        // offset
        anchorPoint.x = anchorPoint.x - resolvedPopoverFrame.left;
        // Point becomes relative to the frame's top-left, e.g. point (300,500) with frame origin
        // (290,350) gives (10,150).
        anchorPoint.y = anchorPoint.y - resolvedPopoverFrame.top;
    }

    /**
     * Returns the tip and fills the frame and anchor point; popover and hostContainer must exist
     * before the call.
     */
    private AnchorTipDirection computeAnchorTip(ViewGroup hostContainer, Rect resolvedPopoverFrameOut,
                                                Point anchorPointOut) {
        // Records the requested size; shrinkToFit overwrites it if the frame is clipped.
        lastWidth = width;
        lastHeight = height;

        // Measure popover.
        popover.measurePopover(AnchorTipDirection.EnumAnchorTipPointingNone);

        // Frame starts at the origin with the size measured without a tip, which is what
        // non-default modes keep.
        resolvedPopoverFrameOut.set(0, 0, popover.getPopoverWidth(), popover.getPopoverHeight());

        AnchorTipDirection anchorTip = AnchorTipDirection.EnumAnchorTipPointingNone;
        Rect anchorRect = computeAnchorRect(hostContainer);

        // Container rect starts at 0,0, which fitsAnchorTip relies on when it compares against 0
        // and the screen width.
        Rect containerRect = new Rect(0, 0, hostContainer.getWidth(), hostContainer.getHeight());

        PopupMode popupMode = getPopupMode();

        if (popupMode == PopupMode.EnumPopupModeTypeDefault) {
            // Placed at slideBounds and shifted onto the screen; the returned tip stays None.
            if (anchorFlags == 0) {
                // no anchor: place it at the slide bounds and keep it on screen
                resolvedPopoverFrameOut.offsetTo(slideBounds.left, slideBounds.top);
                clampToScreen(containerRect, resolvedPopoverFrameOut);
            } else {
                // Candidates keep allowedAnchorFlags order and may hold duplicates; a duplicate is
                // only tried again.
                ArrayList<AnchorTipDirection> anchorTipCandidates = new ArrayList<AnchorTipDirection>(4);

                // valid anchor tips matching the anchor flags
                ArrayList<AnchorTipDirection> validAnchorTips = toAnchorTipDirections(anchorFlags);

                // append the allowed tips
                if (allowedAnchorFlags != null && allowedAnchorFlags.size() >= 1) {
                    // Only tips also allowed by anchorFlags survive, so allowed masks cannot add
                    // tips outside anchorFlags.
                    Iterator<Integer> flagsIterator = allowedAnchorFlags.iterator();
                    while (flagsIterator.hasNext()) {
                        Integer allowedFlags = flagsIterator.next();
                        ArrayList<AnchorTipDirection> allowedAnchorTips = toAnchorTipDirections(allowedFlags);
                        Iterator<AnchorTipDirection> it = allowedAnchorTips.iterator();
                        while (it.hasNext()) {
                            AnchorTipDirection tip = it.next();
                            if (validAnchorTips.contains(tip)) {
                                anchorTipCandidates.add(tip);
                            }
                        }
                    }
                }
                // Fit tests use sizes without the tip; the remeasure below then sizes the popover
                // for the chosen tip.
                anchorTip = chooseAnchorTip(anchorTipCandidates, validAnchorTips, popover.getPopoverWidthExcludingTip(),
                        popover.getInfoWinHeightExcludingTip(), anchorRect, containerRect);

                // Measure popover for anchorTip.
                popover.measurePopover(anchorTip);
                // Must follow the remeasure, since placePopover reads the popover size measured
                // for this tip.
                positionAnchorTip(anchorTip, resolvedPopoverFrameOut, anchorPointOut, anchorRect, containerRect);
            }
        } else {
            // Non-default modes get no tip and are only clipped to the container at the origin
            // frame.
            shrinkToFit(containerRect, resolvedPopoverFrameOut, anchorTip);
        }

        return anchorTip;
    }

    /**
     * Given a point and an arrow orientation, place the popover such that the
     * arrow points to the given point, then shrink it to fit the container.
     *
     * @param anchorPoint
     *            point the arrow points to
     * @param anchorTip
     *            arrow orientation
     * @param containerRect
     *            container bounds
     * @param outRect
     *            receives the popover frame
     */
    private void placePopover(final Point anchorPoint, final AnchorTipDirection anchorTip, final Rect containerRect,
                              final Rect outRect) {
        // Full sizes set the frame size; the sizes without the tip centre the body on the anchor.
        final int tipWidth = popover.getPopoverWidth();
        final int tipHeight = popover.getPopoverHeight();
        final int popupWidthExcludingTip = popover.getPopoverWidthExcludingTip();
        final int popupHeightExcludingTip = popover.getInfoWinHeightExcludingTip();

        // Left and right tips centre the body vertically on the anchor point.
        if (anchorTip == AnchorTipDirection.EnumAnchorTipPointingLeft
                || anchorTip == AnchorTipDirection.EnumAnchorTipPointingRight) {
            // vertical alignment
            int top = anchorPoint.y - popupHeightExcludingTip / 2;
            // Integer halves, e.g. anchor y 500 and height 300 give top 350 and bottom 650; an odd
            // height 301 still spans 300 here.
            int bottom = anchorPoint.y + popupHeightExcludingTip / 2;
            // Moves the frame down into the container. The shift is capped at anchorPoint.y - top
            // - PopoverView.getTipCenterOffset(2). For example, anchor y 50 and height 400 give top
            // -150, so the shift is min(150, 200 - getTipCenterOffset(2)).
            if (top < containerRect.top) {
                int shift = Math.min(containerRect.top - top, anchorPoint.y - top - PopoverView.getTipCenterOffset(2));
                top += shift;
                bottom += shift;
            }

            // Moves the frame up by the smallest of three amounts: the bottom overflow, the room
            // still above top, and the gap from the anchor point to the bottom less
            // PopoverView.getTipCenterOffset(1). The top may therefore stay below containerRect.top.
            if (bottom > containerRect.bottom) {
                top -= Math.min(Math.min(bottom - containerRect.bottom, top - containerRect.top), bottom - anchorPoint.y
                        - PopoverView.getTipCenterOffset(1));
            }

            // check if the tips' range are valid
            int distToTop = anchorPoint.y - top;
            // Inside PopoverView's tip range the top is replaced by the fixed fallback distance
            // above the anchor point.
            if (PopoverView.isInTipRange(distToTop)) {
                top = anchorPoint.y - PopoverView.getFallbackTipToTopDistance();
            }

            // Left tip puts the frame right of the anchor, offset by the tip spacing; Right tip
            // puts the body left of the anchor, offset by the tip edge offset.
            if (anchorTip == AnchorTipDirection.EnumAnchorTipPointingLeft) {
                outRect.left = anchorPoint.x - PopoverView.getTipSpacing(anchorTip);
            } else {
                outRect.left = anchorPoint.x - popupWidthExcludingTip - PopoverView.getTipEdgeOffset(anchorTip);
            }
            // Frame uses the full width including the tip.
            outRect.right = outRect.left + tipWidth;

            outRect.top = top;
            outRect.bottom = outRect.top + tipHeight;
        } else if (anchorTip == AnchorTipDirection.EnumAnchorTipPointingUp
                || anchorTip == AnchorTipDirection.EnumAnchorTipPointingDown) {
            // Horizontal alignment
            boolean rightOverflow = false;
            // Up and down tips centre the body horizontally on the anchor point, e.g. anchor x 500
            // and width 400 give 300..700.
            int left = anchorPoint.x - popupWidthExcludingTip / 2;
            int right = anchorPoint.x + popupWidthExcludingTip / 2;

            // check if the window's right is more right to the right of the
            // screen right
            if (right > containerRect.right) {
                // Pulls the frame left by the overflow, capped by the gap from the anchor point to
                // the right edge less PopoverView.getTipCenterOffset(4). For example, right edge 1000,
                // anchor x 950 and width 400 give right 1150, so the shift is min(150, 200 -
                // getTipCenterOffset(4)).
                left -= Math.min(right - containerRect.right, right - anchorPoint.x - PopoverView.getTipCenterOffset(4));
                rightOverflow = true;
            }

            // check if the window's left is left to the left of the screen left
            if (left < containerRect.left && !rightOverflow) {
                // Runs only when the right edge did not overflow, so right-edge correction wins
                // when both sides overflow.
                left += Math.min(containerRect.left - left, anchorPoint.x - left - PopoverView.getTipCenterOffset(8));
            }

            if (anchorTip == AnchorTipDirection.EnumAnchorTipPointingUp) {
                // the window should be just under the anchor (with a tip spacing)
                outRect.top = anchorPoint.y - PopoverView.getTipSpacing(anchorTip);
            } else {
                // the window should be just above the anchor (with a tip offset)
                outRect.top = anchorPoint.y - popupHeightExcludingTip - PopoverView.getTipEdgeOffset(anchorTip);
            }
            outRect.bottom = outRect.top + tipHeight;

            outRect.left = left;
            outRect.right = outRect.left + tipWidth;
        }

        // shrink to fit when size is too large for screen
        shrinkToFit(containerRect, outRect, anchorTip);
    }

    /**
     * Check whether a popover of the given size fits beside the anchor rect
     * within the screen rect for the given anchor tip.
     *
     * @param anchorTip
     *            anchor tip direction
     * @param popoverWidth
     *            popover width excluding the tip
     * @param popoverHeight
     *            popover height excluding the tip
     * @param anchorRect
     *            anchor rectangle
     * @param screenRect
     *            screen visible rectangle
     * @return true if the popover fits
     */
    private boolean fitsAnchorTip(AnchorTipDirection anchorTip, int popoverWidth, int popoverHeight, Rect anchorRect,
                                  Rect screenRect) {
        // Cross axis is checked first; the tip edge offset is then added to the along-axis size
        // before the room check.
        boolean fits = false;
        if (anchorTip == AnchorTipDirection.EnumAnchorTipPointingLeft
                || anchorTip == AnchorTipDirection.EnumAnchorTipPointingRight) {
            // horizontal popover, test the height
            fits = popoverHeight <= screenRect.height();
            popoverWidth += PopoverView.getTipEdgeOffset(anchorTip);
        } else {
            // vertical popover, test the width
            fits = popoverWidth <= screenRect.width();
            popoverHeight += PopoverView.getTipEdgeOffset(anchorTip);
        }

        // Room is measured from 0 and the screen width or height, not from screenRect's left or
        // top, e.g. a Right tip with anchor left 300 fits when 300 minus the width plus offset is
        // at least 0.
        if (fits) {
            switch (anchorTip) {
                case EnumAnchorTipPointingRight: {
                    int anchorLeft = anchorRect.left;
                    fits = anchorLeft - popoverWidth >= 0;
                }
                break;

                case EnumAnchorTipPointingLeft: {
                    int anchorRight = anchorRect.right;
                    fits = anchorRight + popoverWidth <= screenRect.width();
                }
                break;

                case EnumAnchorTipPointingUp: {
                    int anchorBottom = anchorRect.bottom;
                    fits = anchorBottom + popoverHeight <= screenRect.height();
                }
                break;

                case EnumAnchorTipPointingDown: {
                    int anchorTop = anchorRect.top;
                    fits = anchorTop - popoverHeight >= 0;
                }
                break;
                default:
                    break;
            }
        }

        return fits;
    }

    /**
     * Moves the rect without resizing, against the screen width and usable height rather than
     * containerRect; returns whether it moved.
     */
    private boolean clampToScreen(final Rect containerRect, final Rect outRect) {
        final int screenWidth = ScreenUtils.getScreenWidth(getActivity());
        final int screenHeight = ScreenUtils.getUsableHeight(getActivity(), true);
        boolean stickToScreenEdge = false;

        // Left wins over right, so a rect wider than the screen is pinned at 0 and may still pass
        // the right edge, e.g. -50..350 becomes 0..400.
        if (outRect.left < 0) {
            int adjustRight = -outRect.left;
            outRect.right += adjustRight;
            outRect.left = 0;
            stickToScreenEdge = true;
        } else if (outRect.right > screenWidth) {
            int adjustLeft = outRect.right - screenWidth;
            outRect.left -= adjustLeft;
            outRect.right = screenWidth;
            stickToScreenEdge = true;
        }
        // Same rule vertically: top overflow is fixed first and bottom overflow is handled only
        // when the top was in range.
        if (outRect.top < 0) {
            int adjustDown = -outRect.top;
            outRect.bottom += adjustDown;
            outRect.top = 0;
            stickToScreenEdge = true;
        } else if (outRect.bottom > screenHeight) {
            int adjustUp = outRect.bottom - screenHeight;
            outRect.top -= adjustUp;
            outRect.bottom = screenHeight;
            stickToScreenEdge = true;
        }

        return stickToScreenEdge;
    }

    /**
     * Shrink the given outRect so that its padded bounds stay within the
     * containerRect, notifying the listener of the clipped size.
     *
     * @param containerRect
     *            container bounds
     * @param outRect
     *            the candidate popover rect
     * @param anchorTip
     *            the direction of anchorTip pointing at
     * @return true if it has adjusted the outRect because of the overflow
     *         to the container bounds, false otherwise
     */
    private boolean shrinkToFit(final Rect containerRect, Rect outRect, final AnchorTipDirection anchorTip) {
        // Overflow is measured on the padded rect from PopoverView.getPaddedRect, not on outRect
        // itself.
        boolean isViewportClip = false;

        Rect paddedOutRect = PopoverView.getPaddedRect(outRect, anchorTip);
        int overFlowLeft = Math.max(0, containerRect.left - paddedOutRect.left);
        int overFlowRight = Math.max(0, paddedOutRect.right - containerRect.right);
        int overFlowTop = Math.max(0, containerRect.top - paddedOutRect.top);
        int overFlowBottom = Math.max(0, paddedOutRect.bottom - containerRect.bottom);

        // Total overflow per axis, e.g. padded -30..1100 in a 0..1000 container gives left 30,
        // right 100 and X 130.
        int absAdjustmentX = overFlowLeft + overFlowRight;
        int absAdjustmentY = overFlowTop + overFlowBottom;

        if (absAdjustmentX > 0 || absAdjustmentY > 0) {
            // Clipped size comes from the requested width and height, e.g. width 600 and X
            // overflow 130 give 470, floored at zero.
            Rect sizeRect = getSizeRect();

            // shrink the size rect by the overflow, never below zero size
            Rect newSizeRect = new Rect(sizeRect.left, sizeRect.top, Math.max(sizeRect.left, sizeRect.right
                    - absAdjustmentX), Math.max(sizeRect.top, sizeRect.bottom - absAdjustmentY));

            // Listener gets a new Rect, so changes it makes do not reach lastWidth or lastHeight.
            if (listener != null) {
                listener.onPopoverClipped(new Rect(newSizeRect), this);
            }

            // Overwrites the values computeAnchorTip set, so getLastSizeRect reports the clipped
            // size.
            lastWidth = newSizeRect.width();
            lastHeight = newSizeRect.height();

            // move the outRect origin past the left and top overflow
            outRect.offset(overFlowLeft, overFlowTop);

            // offset the bottom-right
            outRect.set(outRect.left, outRect.top, outRect.right - absAdjustmentX, outRect.bottom - absAdjustmentY);

            // outRect has now moved right and down by the left and top overflow and lost the total
            // overflow from its far edges, e.g. left +30 and right -100 in the example above.
            isViewportClip = true;
        }

        return isViewportClip;
    }

    /**
     * Create flip animator for the popover view.
     *
     * @param popupContainer the popover container
     * @param isShowing whether is showing or hiding
     * @return the flip animator set
     */
    private AnimatorSet createFlipAnimator(View popupContainer, boolean isShowing) {
        // Y-axis rotation 180 to 0 when showing and back when hiding, with the same duration as
        // the popup animators.
        ObjectAnimator flip;
        if (isShowing) {
            flip = ObjectAnimator.ofFloat(popupContainer, "rotationY", 180f, 0f);
        } else {
            flip = ObjectAnimator.ofFloat(popupContainer, "rotationY", 0f, 180f);
        }

        flip.setDuration(animDuration);
        // Flip joins the popup scale and translate children in a new set that plays them together,
        // so all start at once.
        AnimatorSet animSet = createPopupAnimator(popupContainer, isShowing);
        List<Animator> animators = animSet.getChildAnimations();
        animators.add(flip);
        animSet = new AnimatorSet();
        animSet.playTogether(animators);

        return animSet;
    }
}
