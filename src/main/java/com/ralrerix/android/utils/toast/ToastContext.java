/*
 * Wraps a toast view's context so that the window manager reached through its application context
 * tolerates failures when a view is added. getApplicationContext lazily builds a WindowContext,
 * whose getSystemService returns one cached WindowManagerWrapper for the window service and defers
 * every other name to the base context. The wrapper forwards calls to the real window manager,
 * swallows a BadTokenException from addView, and appends the stack trace stored in the view's tag
 * to any other addView failure before rethrowing it.
 */
package com.ralrerix.android.utils.toast;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.Arrays;

/**
 * Context injected into a toast's view; its application context hands out a wrapped window manager.
 */
final class ToastContext extends ContextWrapper {

    /**
     * Created on the first call to getApplicationContext and returned by every later call, so each
     * ToastContext hands out a single WindowContext.
     */
    private WindowContext appContext;

    ToastContext(Context base) {
        super(base);
    }

    @Override
    public Context getApplicationContext() {
        // Double-checked: the unlocked null test skips the lock once the wrapper exists, and the
        // second test inside the lock stops two threads from each building one.
        if (appContext == null) {
            synchronized(this) {
                if (appContext == null) {
                    appContext = new WindowContext(getBaseContext().getApplicationContext());
                }
            }
        }
        return appContext;
    }

    /**
     * Application context wrapper returning a {@link WindowManagerWrapper} for the window service.
     */
    private static final class WindowContext extends ContextWrapper {

        private WindowManagerWrapper windowManager;

        private WindowContext(Context base) {
            super(base);
        }

        @Override
        public Object getSystemService(String name) {
            // Only the window service is replaced; the constant is compared first, so a null name
            // falls through to the base context's lookup.
            if (WINDOW_SERVICE.equals(name)) {
                if (windowManager == null) {
                    synchronized(this) {
                        if (windowManager == null) {
                            windowManager = new WindowManagerWrapper(
                                    (WindowManager) getBaseContext().getSystemService(name));
                        }
                    }
                }
                return windowManager;
            }
            return super.getSystemService(name);
        }
    }

    /**
     * Window manager delegate that swallows bad token exceptions on add and appends the
     * stack trace recorded on the view to any other failure.
     */
    private static final class WindowManagerWrapper implements WindowManager {

        private final WindowManager delegate;

        private WindowManagerWrapper(WindowManager delegate) {
            this.delegate = delegate;
        }

        /**
         * Apart from addView, each call in this wrapper forwards unchanged to the delegate.
         */
        @Override
        public Display getDefaultDisplay() {
            return delegate.getDefaultDisplay();
        }

        @Override
        public void removeViewImmediate(View view) {
            delegate.removeViewImmediate(view);
        }

        @Override
        public void addView(View view, ViewGroup.LayoutParams layoutParams) {
            try {
                delegate.addView(view, layoutParams);
            }
            catch (BadTokenException e) {
                // A BadTokenException is not rethrown, so the caller sees addView return normally;
                // the view is then removed at once, in case it is attached.
                try {
                    delegate.removeViewImmediate(view);
                }
                catch (IllegalArgumentException ignored) {
                    // The view was never attached, so there is nothing to remove.
                }
            }
            catch (Throwable t) {
                // Any other failure gets the frames recorded on the view appended after its own
                // frames and is then rethrown.
                appendTagStackTrace(view, t);
                throw t;
            }
        }

        @Override
        public void updateViewLayout(View view, ViewGroup.LayoutParams layoutParams) {
            delegate.updateViewLayout(view, layoutParams);
        }

        @Override
        public void removeView(View view) {
            delegate.removeView(view);
        }

        public void requestAppKeyboardShortcuts(KeyboardShortcutsReceiver receiver, int deviceId) {
            delegate.requestAppKeyboardShortcuts(receiver, deviceId);
        }

        public android.graphics.Region getCurrentImeTouchRegion() {
            return delegate.getCurrentImeTouchRegion();
        }

        private static void appendTagStackTrace(View v, Throwable t) {
            if (t == null || v == null) {
                return;
            }
            // SafeToast.show stores the showing thread's stack trace under tag key
            // Integer.MAX_VALUE; a missing or empty tag leaves the exception's trace as it was.
            StackTraceElement[] existing = (StackTraceElement[]) v.getTag(Integer.MAX_VALUE);
            if (existing != null && existing.length > 0) {
                t.setStackTrace(concat(t.getStackTrace(), existing));
            }
        }

        private static <T> T[] concat(T[] first, T[] second) {
            // Example: 3 frames plus 5 recorded frames give an array of 8, with the recorded
            // frames at indices 3 through 7; copyOf pads with nulls, which arraycopy then
            // overwrites.
            T[] result = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, result, first.length, second.length);
            return result;
        }
    }
}
