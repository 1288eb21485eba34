package com.ralrerix.android.dossier.ui.fragment.interceptor;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.helper.ActivityHelper;

/**
 * Base for request interceptors. Subclasses decide per request in handle and can react afterwards
 * in onHandled.
 */
public abstract class RequestHandler {
    public abstract boolean handle(RequestInfo info);

    public void onHandled(RequestInfo requestInfo) {

    }

    /**
     * The current activity must be a FragmentActivity. Any other activity type throws ClassCastException at
     * this cast.
     */
    static void attachToDossierActivity() {
        androidx.fragment.app.FragmentActivity activity = (androidx.fragment.app.FragmentActivity) MstrApplication.getInstance().getCurrentActivity();
        ActivityHelper.attach(activity);
    }
}
