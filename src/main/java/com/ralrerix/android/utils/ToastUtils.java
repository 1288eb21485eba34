package com.ralrerix.android.utils;

import android.content.Context;

import com.ralrerix.android.utils.toast.SafeToast;

/**
 * Entry point for the app's toasts: each is a SafeToast (utils/toast), so a failing window
 * manager does not crash the app. A null context falls back to the application context.
 */
public class ToastUtils {

    public static SafeToast makeText(Context context, CharSequence text, int duration) {
        return SafeToast.makeText(context, text, duration);
    }

    public static SafeToast makeText(Context context, int resId, int duration) {
        return SafeToast.makeText(context, resId, duration);
    }
}
