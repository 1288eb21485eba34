/*
 * Reproduces a view's press, tap, long-press and click handling as an OnTouchListener and keeps an
 * optional RippleDrawable's hotspot under the finger. On DOWN it presses at once and schedules the
 * long press, or, inside a container that delays child pressed state, posts TapRunnable to press
 * after the tap timeout. MOVE tracks the hotspot and cancels once the finger leaves the view plus
 * the touch slop. UP clicks through a posted ClickRunnable unless a long press fired or the touch
 * gave the view focus, then unpresses. tapPending and longPressed carry state between events, and
 * each runnable is created once for the first view it sees.
 */
package com.ralrerix.android.ui.view;

import android.annotation.TargetApi;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RippleTouchHandler implements View.OnTouchListener {

    /**
     * Fires only if the view is still pressed and attached. A handled long click sets longPressed,
     * which stops UP from also clicking.
     */
    private final class LongPressRunnable implements Runnable {
        private View view;

        private LongPressRunnable(View v) {
            view = v;
        }

        @Override
        public void run() {
            if (view.isPressed() && view.getParent() != null) {
                if (view.performLongClick()) {
                    longPressed = true;
                }
            }
        }
    }

    /**
     * The view is held weakly because the click runs 100 ms after UP, when the view may already be
     * collected.
     */
    private static final class ClickRunnable implements Runnable {
        WeakReference<View> viewRef;

        private ClickRunnable(View view) {
            viewRef = new WeakReference<View>(view);
        }

        @Override
        public void run() {
            if (viewRef.get() != null) {
                viewRef.get().performClick();
            }
        }
    }

    final class TapRunnable implements Runnable {
        private View view;
        private float downX;
        private float downY;

        TapRunnable(View view) {
            this.view = view;
        }

        /**
         * The long press is posted with the tap timeout subtracted, so the total time from DOWN
         * equals the long-press timeout. For example, 500 and 100 ms leave 400 ms here.
         */
        @Override
        public void run() {
            tapPending = false;
            setPressedAt(view, true, downX, downY);
            postLongPress(view, ViewConfiguration.getTapTimeout());
        }
    }

    private static final class UnpressRunnable implements Runnable {
        private View view;

        private UnpressRunnable(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            view.setPressed(false);
        }
    }

    boolean delayTap;
    boolean tapPending;
    boolean longPressed;
    int touchSlop;
    RippleDrawable rippleDrawable;
    LongPressRunnable longPressRunnable;
    TapRunnable tapRunnable;
    ClickRunnable clickRunnable;
    UnpressRunnable unpressRunnable;

    public RippleTouchHandler(RippleDrawable drawable) {
        rippleDrawable = drawable;
        // -1 means the slop has not been read yet. It is fetched on the first MOVE, which has the
        // view's context.
        touchSlop = -1;
    }

    void cancelLongPress(View view) {
        if (longPressRunnable != null) {
            view.removeCallbacks(longPressRunnable);
        }
    }

    void cancelTap(View view) {
        tapPending = false;
        if (tapRunnable != null) {
            view.removeCallbacks(tapRunnable);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float x = event.getX(), y = event.getY();

        boolean isClickable = view.isClickable() || view.isLongClickable();

        if (isClickable) {
            // Recomputed on every event by walking the ancestors.
            setDelayTap(isChildPressedDelayed(view));

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    longPressed = false;
                    if (delayTap) {
                        tapPending = true;
                        if (tapRunnable == null) {
                            tapRunnable = new TapRunnable(view);
                        }
                        tapRunnable.downX = event.getX();
                        tapRunnable.downY = event.getY();
                        view.postDelayed(tapRunnable, ViewConfiguration.getTapTimeout());
                    } else {
                        setPressedAt(view, true, x, y);
                        postLongPress(view, 0);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (rippleDrawable != null) {
                        rippleDrawable.setHotspot(x, y);
                    }
                    if (touchSlop == -1) {
                        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                    }
                    // Leaving the slop-extended bounds cancels a pending tap and, if the view is
                    // pressed, the long press and the pressed state. Coming back inside does not
                    // press the view again.
                    if (!isWithinBounds(view, x, y, touchSlop)) {
                        cancelTap(view);
                        if (view.isPressed()) {
                            cancelLongPress(view);
                            view.setPressed(false);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    view.setPressed(false);
                    cancelTap(view);
                    cancelLongPress(view);
                    break;
                case MotionEvent.ACTION_UP:
                    // A release before the tap timeout still counts. The view is pressed now and
                    // unpressed after the pressed-state duration, so the press shows briefly.
                    // Otherwise the unpress is posted at once, or run directly if posting fails.
                    if (tapPending || view.isPressed()) {
                        boolean handleFocus = false;
                        // When this touch moves focus to the view, no click follows.
                        if (view.isFocusable() && view.isFocusableInTouchMode() && !view.isFocused()) {
                            handleFocus = view.requestFocus();
                        }
                        if (tapPending) {
                            setPressedAt(view, true, x, y);
                        }
                        if (!longPressed) {
                            cancelLongPress(view);
                            if (!handleFocus) {
                                if (clickRunnable == null) {
                                    clickRunnable = new ClickRunnable(view);
                                }
                                // If the click cannot be posted, it runs at once.
                                if (!view.postDelayed(clickRunnable, 100)) {
                                    view.performClick();

                                }
                            }
                        }
                        if (unpressRunnable == null) {
                            unpressRunnable = new UnpressRunnable(view);
                        }
                        if (tapPending) {
                            view.postDelayed(unpressRunnable,ViewConfiguration.getPressedStateDuration());
                        } else {
                            if (!view.post(unpressRunnable)) {
                                unpressRunnable.run();
                            }
                        }
                        cancelTap(view);
                    }
                    break;
            }
            // Touches on clickable views are consumed. Other touches return false so the view's
            // own handling runs.
            return true;
        }
        return false;
    }

    private void postLongPress(View view, int timeoutOffset) {
        if (view.isLongClickable()) {
            longPressed = false;
            if (longPressRunnable == null) {
                longPressRunnable = new LongPressRunnable(view);
            }
            view.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout() - timeoutOffset);
        }
    }

    private void setDelayTap(boolean delayTap) {
        this.delayTap = delayTap;
    }

    void setPressedAt(View view, boolean pressed, float x, float y) {
        view.setPressed(pressed);
        if (rippleDrawable != null) {
            rippleDrawable.setHotspot(x, y);
        }
    }

    /**
     * Coordinates are local to the view. With width 100 and slop 8, x passes from -8 up to, but
     * not including, 108.
     */
    public boolean isWithinBounds(View view, float x, float y, float slop) {
        return x >= -slop && y >= -slop && x < ((view.getRight() - view.getLeft()) + slop) && y < ((view.getBottom() - view.getTop()) + slop);
    }

    /**
     * True when any ancestor group delays its children's pressed state.
     */
    public boolean isChildPressedDelayed(View view) {
        ViewParent parent = view.getParent();
        while (parent != null && parent instanceof ViewGroup) {
            if (((ViewGroup) parent).shouldDelayChildPressedState()) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }
}
