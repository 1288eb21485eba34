package com.ralrerix.android.utils.toast;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.utils.logging.MstrLog;

import java.lang.reflect.Field;

/**
 * Wraps a Toast so that show() routes the view's window manager through ToastContext and records
 * the call site for later failure reports. The wrapped toast is fixed at construction.
 */
public final class SafeToast {

    private final Toast toast;

    /**
     * Constructs an empty Toast object.
     *
     * @param context  The context to use.  A null context falls back to the application context.
     */
    public SafeToast(Context context) {
        if (context == null) {
            context = MstrApplication.getInstance();
        }
        // A toast built this way has no view until setView is called, so show() skips the context
        // injection and stack tagging for it.
        this.toast = new Toast(context);
    }

    private SafeToast(Toast toast) {
        this.toast = toast;
    }

    /**
     * The key must stay the same as the one appendTagStackTrace reads. It captures the thread that
     * called show(), so a later addView failure can report where the toast came from.
     */
    private static void tagStackTrace(View view) {
        view.setTag(Integer.MAX_VALUE, Thread.currentThread().getStackTrace());
    }

    /**
     * Replaces the view's own context by reflection, so lookups through the view's application
     * context get the wrapped window manager. If the field cannot be set, the error is only logged
     * and the toast is shown unwrapped.
     */
    private static void injectContext(View view) {
        try {
            Field found = View.class.getDeclaredField("mContext");
            found.setAccessible(true);
            found.set(view, new ToastContext(view.getContext()));
        }
        catch (Throwable t) {
            MstrLog.ignoreThrowable(t);
        }
    }

    /**
     * Make a standard toast that just contains a text view.
     *
     * @param context  The context to use.  A null context falls back to the application context.
     * @param text  The text to show.  Can be formatted text.
     * @param duration  How long to display the message.
     */
    public static SafeToast makeText(Context context, CharSequence text, int duration) {
        if (context == null) {
            context = MstrApplication.getInstance();
        }
        return new SafeToast(Toast.makeText(context, text, duration));
    }

    /**
     * Make a standard toast that just contains a text view.
     *
     * @param context  The context to use.  A null context falls back to the application context.
     * @param resId  The resource id of the string resource to use.  Can be formatted text.
     * @param duration  How long to display the message.
     *
     * @throws Resources.NotFoundException if the resource can't be found.
     */
    public static SafeToast makeText(Context context, int resId, int duration)
            throws Resources.NotFoundException {
        if (context == null) {
            context = MstrApplication.getInstance();
        }
        // The null context must be resolved first, because getResources is called on it here.
        return makeText(context, context.getResources().getText(resId), duration);
    }

    /**
     * Show the view for the specified duration.
     */
    public void show() {
        View view = toast.getView();
        if (view != null) {
            // Both steps must run before toast.show(), which hands the view over for display.
            injectContext(view);
            tagStackTrace(view);
        }
        toast.show();
    }

    /**
     * Close the view if it's showing, or don't show it if it isn't showing yet.
     * You do not normally have to call this.  Normally view will disappear on its own
     * after the appropriate duration.
     */
    public void cancel() {
        toast.cancel();
    }

    /**
     * Set the view to show.
     */
    public void setView(View view) {
        toast.setView(view);
    }

    /**
     * Set how long to show the view for.
     */
    public void setDuration(int duration) {
        toast.setDuration(duration);
    }

    /**
     * Set the location at which the notification should appear on the screen.
     * @see android.view.Gravity
     */
    public void setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }
}
