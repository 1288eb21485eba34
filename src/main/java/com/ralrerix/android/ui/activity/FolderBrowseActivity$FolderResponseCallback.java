package com.ralrerix.android.ui.activity;

import android.os.Looper;

import com.ralrerix.android.network.SubmitTransactions;

/**
 * Listener for the subscription list request. Replies already on the main looper are handled at
 * once; others are posted, so handleFolderResponse always runs on the UI thread. Progress is
 * ignored.
 */
class FolderBrowseActivity$FolderResponseCallback implements SubmitTransactions.ResponseListener {
    FolderBrowseActivity$FolderResponseCallback(FolderBrowseActivity folderbrowseactivity, boolean flag, boolean flag1) {
        super();
        this.activity = folderbrowseactivity;
        this.refresh = flag;
        this.showMessage = flag1;
    }
    
    @Override
    public void returnResponse(String response, boolean success) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            activity.handleFolderResponse(response, success, refresh, showMessage);
            return;
        }
        activity.runOnUiThread(new FolderBrowseActivity$FolderResponseCallback$DeliverResponse(this, response, success));
    }
    
    @Override
    public void reportProgress(int bytesWritten) {}
    
    final FolderBrowseActivity activity;
    final boolean refresh;
    final boolean showMessage;
}
