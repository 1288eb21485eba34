/*
 * Full-screen, transparent, focusable popup menu base. Subclasses supply the layout, bind the
 * items and handle selection, while this class places the window at one of six numbered positions
 * around the host activity's action bar or decor view. showAtPosition installs a global-layout
 * listener on the activity's content view, binds items, computes x/y offsets through
 * calculateOffsets and shows the window, dimming the screen through the decor view's overlay on
 * tablets or in landscape. dismiss removes that listener and may clear the overlay, so a later
 * show must reinstall the listener, which showAtPosition does. repositionTo dismisses and reshows
 * with reanchoring set in between, and while clippingDisabled is true each layout pass pads and
 * moves the popup around the keyboard and system bars.
 */
package com.ralrerix.android.dossier.ui.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.R;
import com.ralrerix.android.ui.ScreenUtils;

public abstract class MenuPopupWindow extends PopupWindow {

    /**
     * Fraction of full opacity for the dim layer; dimBackground multiplies it by 255, so 0.5 gives
     * alpha 127.
     */
    private float dimAlpha = 0.5f;

    /**
     * When true, dismiss clears the decor overlay and showAtPosition dims the background;
     * adjustForKeyboard re-dims regardless of this flag.
     */
    private boolean clearOverlayOnDismiss = true;

    /**
     * True only between repositionTo's dismiss and the end of the following showAtPosition, so
     * code run during dismiss can tell a reposition from a real close.
     */
    protected boolean reanchoring = false;

    /**
     * When true, layout changes trigger adjustForKeyboard and position 5 offsets include
     * navigation bar sizes. The constructor reads it while it is still false, so clipping starts
     * enabled.
     */
    protected boolean clippingDisabled = false;

    protected View popupContent;

    protected AppCompatActivity activity;

    // Listens for keyboard appearance and repositions the window when clipping is disabled
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * The activity's android.R.id.content view, set when the listener is installed; it hosts the
     * layout listener and supplies the visible display frame.
     */
    View anchorView;

    /**
     * getLayoutResId is called from this constructor before any subclass field initializers run,
     * so its result must not depend on subclass fields.
     */
    public MenuPopupWindow(AppCompatActivity activity) {
        super(activity);
        this.activity = activity;

        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setFocusable(true);
        popupContent = LayoutInflater.from(activity).inflate(getLayoutResId(), null);
        setContentView(popupContent);
        setClippingEnabled(!clippingDisabled);

        installLayoutListener();
    }

    /**
     * Always computes offsets for the non-tablet case, so the top offset is the status bar height.
     */
    private int[] offsetsForPosition(int position) {
        return calculateOffsets(position, false);
    }

    /**
     * Idempotent: a non-null listener means it is still registered; dismiss nulls it after
     * removal, which lets the next show register a fresh one.
     */
    private void installLayoutListener() {
        if (layoutListener != null) {
            // The listener is already installed, don't install again
            return;
        }

        anchorView = activity.findViewById(android.R.id.content);
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (clippingDisabled) {
                    adjustForKeyboard();
                }
            }

        };

        anchorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Runs on each global layout while clippingDisabled is true. The gap between the root view and
     * the visible display frame counts as keyboard or system-bar space; for example, a 1920 px
     * root with a 1100 px visible frame and a 120 px navigation bar gives heightDiff 820 and
     * bottom padding 700.
     */
    private void adjustForKeyboard() {
        Rect r = new Rect();
        anchorView.getWindowVisibleDisplayFrame(r);
        // height of keyboard
        int heightDiff = anchorView.getRootView().getHeight() - r.height();
        // gap on the right side of the view
        int rightOffset = anchorView.getRootView().getRight() - r.right;

        int navigationBarHeigth = ScreenUtils.getNavigationBarHeight(activity);

        boolean isTabletOrLandscape = isTabletOrLandscape();

        // A gap, from the keyboard or the system bars, repositions the window
        if (heightDiff != 0) {
            // Offsets for position 5 are used whatever position the popup was shown at.
            int[] offsets = offsetsForPosition(5);

            // A zero x offset is replaced by the gap to the right of the visible frame, so the
            // window clears a bar on that side.
            if (offsets[0] == 0) {
                offsets[0] += rightOffset;
            }

            // right padding
            int selfoptarl = 0;

            // Right padding is used only on API 24 in tablet or landscape, where the window is
            // padded instead of moved by update.
            if(isTabletOrLandscape) {
                if(isApiLevel24()) {
                    selfoptarl = offsets[0];
                }
            }



            // bottom padding, less the navigation bar height
            int toptarl = 0;

            if (heightDiff != navigationBarHeigth) {
                toptarl = heightDiff - navigationBarHeigth;
            }

            popupContent.setPadding(popupContent.getPaddingLeft(), popupContent.getPaddingTop(), selfoptarl, toptarl);

            // update with -1 width and height keeps the current size and only moves the window;
            // force is true so it applies even if the position looks unchanged.
            if(!isApiLevel24()) {
                update(offsets[0], offsets[1], -1, -1, true);
            }


            // Repaints the dim layer because the visible frame, and so the dim bounds, just
            // changed.
            if (isTabletOrLandscape && isShowing()) {
                dimBackground(activity, dimAlpha);
            }
        }
    }

    /**
     * Dismiss the popup, reposition it, then start again
     */
    public void repositionTo(int position) {
        // Does nothing when the popup is hidden, so it cannot open a closed menu.
        if (!isShowing()) {
            return;
        }

        // Set before dismiss so the dismiss listener, which PopupWindow calls during dismiss, sees
        // a reposition rather than a close; showAtPosition resets it.
        this.reanchoring = true;
        dismiss();
        showAtPosition(position);
    }


    public abstract int getLayoutResId();

    public abstract void bindItems();

    public abstract void onItemSelected(int position);

    public void showAtPosition(int position) {
        // Reinstalls the layout listener that dismiss removed, then rebinds items so the content
        // is current before showing.
        installLayoutListener();
        bindItems();

        int[] offsets = offsetsForPosition(position);
        // positions 1 and 3 drop down from the action bar, 2 sits at the bottom, 4 to 6 at the top end
        switch (position) {
            case 1:
            case 3:
                // Requires a support action bar with a custom view to anchor the drop-down.
                showAsDropDown(activity.getSupportActionBar().getCustomView(), offsets[0], offsets[1]);
                break;
            case 2:
                showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, offsets[0], offsets[1]);
                break;
            case 4:
            case 5:
            case 6:
                showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.END, offsets[0],
                        offsets[1]);
                break;
            // Positions outside 1 to 6 show no window.
            default:
                break;
        }

        if (clearOverlayOnDismiss && isTabletOrLandscape()) {
            dimBackground(activity, dimAlpha);
        }


        reanchoring = false; // section complete
    }

    @Override
    public void dismiss() {
        // super.dismiss closes the window and notifies the dismiss listener first; the layout
        // listener is then removed so a hidden popup stops reacting to layout changes.
        super.dismiss();

        if (layoutListener != null) {
            anchorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }

        if (clearOverlayOnDismiss) {
            clearOverlay();
        }
    }

    /**
     * Both display dimensions must reach the smallest tablet width, unlike isTabletOrLandscape,
     * which checks only the height or landscape orientation.
     */
    public boolean isTabletSized() {
        return ScreenUtils.getDisplayWidth() >= activity.getResources().getDimensionPixelSize(R.dimen.screen_width_for_smallest_tablet) &&
                ScreenUtils.getDisplayHeight() >= activity.getResources().getDimensionPixelSize(R.dimen.screen_width_for_smallest_tablet);
    }

    public boolean isLandscape() {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean getReanchoring() {
        return reanchoring;
    }

    public boolean isTabletOrLandscape() {
        return (ScreenUtils.getDisplayHeight() >= activity.getResources().getDimensionPixelSize(R.dimen.screen_width_for_smallest_tablet)) || isLandscape();
    }

    public void setClearOverlayOnDismiss(boolean clearOverlayOnDismiss) {
        this.clearOverlayOnDismiss = clearOverlayOnDismiss;
    }

    /**
     * @return whether the API level is 24 (N), where the window is not moved by x,y coordinates
     */
    public boolean isApiLevel24() {
        // Matches exactly API 24, not later levels.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            return true;
        }
        return false;
    }

    /**
     * Returns {x, y} in pixels for the given position, {0, 0} for unknown positions.
     * isTabletInPortrait means tablet-or-landscape by isTabletOrLandscape but not tablet-sized by
     * both dimensions. For position 4 with a 72 px status bar, 16 px content top padding and 8 px
     * toolbar overlap, y is 72 - 16 - 8 = 48.
     */
    private int[] calculateOffsets(int position, boolean isTablet) {

        int[] offsets = new int[2];

        boolean isTabletOrLandscape = isTabletOrLandscape();

        boolean isTabletInPortrait = false;
        if (isTabletOrLandscape && !isTabletSized()) {
            isTabletInPortrait = true;
        }

        int offsetTop = isTablet ?
                activity.getResources().getDimensionPixelSize(R.dimen.web_view_actionbar_height) /* actionbar height */ :
                ScreenUtils.getStatusBarHeight(activity); /* Notification Bar height */

        int offsetPadding = 0;
        if (getContentView() != null) {
            offsetPadding = getContentView().getPaddingTop();
        }

        int toolbarOverlapHeight = activity.getResources().getDimensionPixelSize(R.dimen.pop_over_menu_top_toolbar_overlap);

        switch (position) {
            case 1:
                offsets[0] = 0;
                offsets[1] = -offsetTop;
                break;
            case 2:
                offsets[0] = 0;
                offsets[1] = 0;
                break;
            case 3:
                offsets[0] = activity.getResources().getDimensionPixelSize(R.dimen.pop_over_menu_alignment_left_margin);
                offsets[1] = -toolbarOverlapHeight;
                break;
            case 4:
                offsets[0] = activity.getResources().getDimensionPixelSize(R.dimen.pop_over_menu_alignment_right_margin);
                offsets[1] = offsetTop - offsetPadding - toolbarOverlapHeight;
                break;
            case 5:
                // Only the second element of the navigation bar offsets is used, and only with
                // clipping disabled, tablet-in-portrait and not API 24.
                int leftOffset = ScreenUtils.getNavigationBarOffsets(activity)[1];
                offsets[0] = clippingDisabled && isTabletInPortrait && !isApiLevel24() ?
                        leftOffset :
                        0;
                offsets[1] = clippingDisabled ?
                        ScreenUtils.getNavigationBarHeight(activity) :
                        0;
                break;
            case 6:
                offsets[0] = activity.getResources().getDimensionPixelSize(R.dimen.rsd_more_menu_pop_padding);
                offsets[1] = activity.getResources().getDimensionPixelSize(R.dimen.rsd_more_menu_pop_padding);
                break;
            default:
                break;

        }

        return offsets;
    }

    /**
     * Removes every drawable from the decor root's overlay, not only the dim layer.
     */
    public void clearOverlay() {
        ((ViewGroup) activity.getWindow().getDecorView().getRootView()).getOverlay().clear();
    }

    /**
     * Clears the overlay first so repeated calls replace rather than stack dim layers. The layer
     * covers the visible display frame down to ScreenUtils' visible bottom, and amount 0.5 gives
     * alpha (int) 127.5 = 127.
     */
    public void dimBackground(Activity activity, float amount) {
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        rootView.getOverlay().clear();
        Drawable dim = new ColorDrawable(activity.getResources().getColor(R.color.color_primary_dark));
        View topView = activity.getWindow().getDecorView();
        Rect displayFrame = new Rect();
        topView.getWindowVisibleDisplayFrame(displayFrame);
        //exclude the area under the navigation bar from painting
        int bottom = ScreenUtils.getVisibleScreenBottom(activity);
        dim.setBounds(displayFrame.left, displayFrame.top, displayFrame.right, bottom);
        dim.setAlpha((int) (255 * amount));

        rootView.getOverlay().add(dim);
    }

}
