package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.View;

/**
 * A View whose sole purpose is to re-size itself so as to trigger a layout pass.
 */
public class AlternatingSizeView extends View {
    /**
     * Boolean flag to indicate if the size change is pending. It's default value is false
     */
    private boolean sizeChangePending = false;

    /**
     * Runnable that will run after onSizeChanged call.
     */
    private Runnable sizeChangedRunnable;

    /**
     * Runnable that will run after onLayout is called
     */
    private Runnable layoutRunnable;

    /**
     * An internal state variable that indicates the width of the view. It alternates between 1 and 2
     */
    private int widthState = 0;

    /**
     * An internal state variable that indicates the height of the view. It alternates between 1 and 2
     */
    private int heightState = 0;

    public AlternatingSizeView(Context context) {
        super(context);
    }

    /**
     * Mark a size change as pending.
     */
    public void requestSizeChange() {
        sizeChangePending = true;
    }

    /**
     *  Return an array containing another size
     */
    public int[] getAnotherSize() {
        // Width cycles 1, 2, 1 and height cycles 2, 1, 2, so calls return {1,2}, {2,1}, {1,2}.
        // Both dimensions change on every call. The state advances even if the caller never
        // applies the size.
        int[] size = new int[2];
        if (widthState == 1) {
            size[0] = 2;
        } else {
            size[0] = 1;
        }

        if (heightState == 2) {
            size[1] = 1;
        } else {
            size[1] = 2;
        }
        widthState = size[0];
        heightState = size[1];

        return size;
    }

    /**
     * Getter for sizeChangedRunnable
     */
    public Runnable getOneTimeRunnableAfterSizeChanged() {
        return sizeChangedRunnable;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Posted once, after the layout that followed the size change, so the pending flag clears
        // only then.
        if (layoutRunnable != null) {
            this.post(layoutRunnable);
            layoutRunnable = null;
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        super.onSizeChanged(width, height, oldwidth, oldheight);
        // Fires only when the width changes and a runnable is set; clearing it afterwards makes it
        // one-shot. Without a runnable, the pending flag stays set.
        if (width != oldwidth && getOneTimeRunnableAfterSizeChanged() != null) {
            post(getOneTimeRunnableAfterSizeChanged());
            setOneTimeRunnableAfterSizeChanged(null);
            if (sizeChangePending) {
                layoutRunnable = new Runnable() {
                    public void run() {
                        sizeChangePending = false;
                    }
                };
            }
        }
    }

    /**
     * Set the size change runnable for current size change
     */
    public void setOneTimeRunnableAfterSizeChanged(Runnable sizeChangedRunnable) {
        this.sizeChangedRunnable = sizeChangedRunnable;
    }

    /**
     * Getter for sizeChangePending
     */
    public boolean isSizeChangePending() {
        return sizeChangePending;
    }
}
