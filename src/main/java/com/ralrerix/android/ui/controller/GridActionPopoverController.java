package com.ralrerix.android.ui.controller;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.R;
import com.ralrerix.android.document.DrillInfo;
import com.ralrerix.android.ui.view.grid.GridActionPopover;
import com.ralrerix.android.utils.StyleUtils;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Controller to manage a popover overlay for showing actions and metadata related to a grid cell.
 */
public class GridActionPopoverController {

    // Popover view.
    private GridActionPopover popover;

    /**
     * Instantiate a new grid action popover.
     *
     * @param parent The parent view group that will eventually hold this popover.
     * @return An instance of a popover view.
     */
    public GridActionPopover createPopover(final ViewGroup parent) {
        // A null parent yields null and nothing is inflated.
        if (parent == null) {
            return null;
        }

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false, so the parent only supplies layout params. The view is
        // added, and this.popover set, only by attachPopover.
        final GridActionPopover popover = (GridActionPopover) inflater.inflate(R.layout.grid_action_popover_view,
                                                                               parent,
                                                                               false);
        return popover;
    }

    /**
     * Updates the online state of the attached popover if it changed.
     *
     * @param isOnline the new online state
     */
    public void updateOnlineState(final boolean isOnline) {
        GridActionPopover current = popover;
        if (current == null) {
            return;
        }

        // Updates only on an actual change of state.
        if (isOnline != current.getOnline()) {
            popover.setOnlineAndUpdate(isOnline);
        }
    }

    /**
     * Adds popover to the container.
     *
     * @param popover   the popover to attach
     * @param container the container of the popover
     */
    public void attachPopover(final GridActionPopover popover, final ViewGroup container) {

        // Elevation is only available from API 21.
        Context context = container.getContext();
        // The elevation is computed on every call but applied only on API 21 and later.
        final float elevation = StyleUtils.defaultElevation(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popover.setElevation(elevation);
        }

        container.addView(popover);
        // From here on isShowing is true until a dismiss.
        this.popover = popover;
    }

    /**
     * Check if a popover is attached.
     *
     * @return true if a popover is attached, false otherwise
     */
    public boolean isShowing() {
        // Means a popover is attached, not that it is visible on screen.
        return popover != null;
    }

    /**
     * Update the attached popover with a new anchor and model.
     *
     * @param anchorView  the top anchor widget
     * @param actionModel the data model to display
     * @param isOnline    the online state to show
     */
    public void showPopover(final View anchorView, final ActionModel actionModel, final boolean isOnline) {

        if (popover == null || anchorView == null || actionModel == null) {
            return;
        }

        // Returns an empty rectangle when either the anchor or the popover is not visible on
        // screen.
        Rect currentAnchorArea = getAnchorRect(anchorView);

        // Nothing to do if the model and anchor are unchanged.
        if (popover.getModel() == actionModel && popover.getAnchorArea().equals(currentAnchorArea)) {
            // The model is compared by reference, so a new but equal ActionModel still re-shows
            // the popover.
            return;
        }

        // Captured before setAnchorArea overwrites it, so showAt can move from the old area to the
        // new one.
        Rect previousAnchorArea = popover.getAnchorArea();
        popover.setOnlineAndUpdate(isOnline);
        popover.setAnchorArea(currentAnchorArea);
        popover.setModel(actionModel);

        popover.showAt(previousAnchorArea, currentAnchorArea);
    }

    /**
     * Dismiss the overlay popover.
     */
    public void dismiss() {
        if (popover == null) {
            return;
        }

        // A plain dismiss never animates.
        dismissAnimated(false);
    }

    /**
     * Dismiss the overlay popover with animations if indicated.
     *
     * @param animate If true, need to animate the fade out of the popover.
     */
    public void dismissAnimated(final boolean animate) {
        if (popover == null) {
            return;
        }

        popover.hidePopover(animate);
        // Cleared whether or not the hide animates, so later calls do nothing and isShowing turns
        // false.
        popover = null;
    }

    /**
     * NOTE: This does not check if the anchor view is a child of the overlay
     *
     * @param anchorView
     *            the cell that is being annotated by the popover
     * @return {@link Rect} that is the rect of the anchor view relative to the
     *         overlay
     */
    private Rect getAnchorRect(View anchorView) {
        if (popover == null || anchorView == null) {
            return null;
        }
        // use for empty rects
        Rect emptyRect = new Rect(0, 0, 0, 0);

        // visible rectangle of anchorView on screen
        Rect anchorViewRect = new Rect();

        if (!anchorView.getGlobalVisibleRect(anchorViewRect)) {
            return emptyRect;
        }

        // visible rectangle and offset of the popover on screen
        Rect overlayRect = new Rect();
        // Receives the popover's offset in screen coordinates, which converts the anchor rectangle
        // below.
        Point overlayOffset = new Point();

        if (!popover.getGlobalVisibleRect(overlayRect, overlayOffset)) {
            return emptyRect;
        }

        // calculate anchorViewRect relative to the popover
        anchorViewRect.offset(-overlayOffset.x, -overlayOffset.y);

        // For example, an anchor at (300, 500, 400, 540) on screen with a popover offset of (20,
        // 100) gives (280, 400, 380, 440).
        return anchorViewRect;
    }

    /**
     * Data model class to describe a GridActionPopover.
     */
    public static class ActionModel {

        private boolean flagged = false;

        /**
         * Title for this cell popover.
         */
        private String title;

        /**
         * Image for this cell popover.
         */
        private Bitmap image;

        private boolean selected = false;

        private int index;

        private String[] items;

        private boolean[] flags;

        /**
         * List of action items for this cell popover. An empty list or null indicate no action items.
         */
        private List<DrillInfo> actionItems;

        private int sectionCount;

        private boolean enabled = false;

        /**
         * Creates an ActionModel instance.
         */
        public ActionModel() {
        }

        /**
         * @param title Title to show in this popover.
         */
        public void setTitle(final String title) {
            this.title = title;
        }

        /**
         * @return The list of action items to display. May be null for no action items.
         */
        public List<DrillInfo> getActionItems() {
            return actionItems;
        }

        /**
         * @return Image to show in this popover.
         */
        public Bitmap getImage() {
            return image;
        }

        /**
         * @return Title to show in this popover.
         */
        public String getTitle() {
            return title;
        }

        public String[] getItems() {
            return items;
        }

        public boolean[] getFlags() {
            return flags;
        }

        /**
         * @return True if this popover has content to render. False if all data inputs are empty.
         */
        public boolean hasContent() {
            // The title and image do not count as content; only action items, items, or the
            // selected or enabled state do.
            return this.hasActionItems() || this.hasItems() || this.isSelected() || this.isEnabled();
        }

        /**
         * @return True if this model has a non-empty list of action items. False otherwise.
         */
        public boolean hasActionItems() {
            return (actionItems != null) && (actionItems.size() > 0);
        }

        /**
         * @return True if this model has a non-empty array of items. False otherwise.
         */
        public boolean hasItems() {
            return (items != null) && (items.length > 0);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * @return True if image to show in this popover is empty, otherwise false.
         */
        public boolean isImageEmpty() {
            // A bitmap with zero width or height counts as empty, the same as null.
            return (this.image == null) || ((this.image.getWidth() == 0) || (this.image.getHeight() == 0));
        }

        /**
         * @return True if title to show in this popover is empty, otherwise false.
         */
        public boolean isTitleEmpty() {
            return (title == null) || title.isEmpty();
        }

        public boolean isFlagged() {
            return flagged;
        }

        public int getIndex() {
            return index;
        }

        /**
         * @param image Image to show in this popover.
         */
        public void setImage(Bitmap image) {
            this.image = image;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        /**
         * The array is stored by reference, so later changes by the caller show up in the popover.
         */
        public void setItems(String[] items) {
            this.items = items;
        }

        public void setFlags(boolean[] flags) {
            this.flags = flags;
        }

        /**
         * @param actionItems The list of action items to display. May be null for no action items.
         */
        public void setActionItems(final List<DrillInfo> actionItems) {
            // The list is stored by reference, not copied.
            this.actionItems = actionItems;
        }

        public int getSectionCount() {
            return sectionCount;
        }

        public void setSectionCount(final int sectionCount) {
            this.sectionCount = sectionCount;
        }

        public void setEnabled(final boolean enabled) {
            this.enabled = enabled;
        }

        public void setFlagged(final boolean flagged) {
            this.flagged = flagged;
        }
    }
}
