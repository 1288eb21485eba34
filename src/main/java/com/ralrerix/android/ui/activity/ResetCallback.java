/*
 * Receives the result of an instance creation for a fragment. It forwards all four values to
 * ResetResultTask through runOnUiThread, so the result is handled on the activity's UI thread.
 */
package com.ralrerix.android.ui.activity;

import com.ralrerix.android.infrastructure.InstanceCreator;
import com.ralrerix.android.ui.fragment.DossierFragment;

class ResetCallback implements InstanceCreator.InstanceCallback {
    final DocumentViewerActivity activity;
    final DossierFragment fragment;

    ResetCallback(DocumentViewerActivity activity, DossierFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public void onInstanceCreated(boolean success, String message, int pageIndex, int errorCode) {
        this.activity.runOnUiThread(new ResetResultTask(this, success, message, pageIndex, errorCode));
    }
}
