package com.ralrerix.android.ui.activity;

/**
 * Posted to the UI thread when a subscription reply arrives on another thread.
 */
class FolderBrowseActivity$FolderResponseCallback$DeliverResponse implements Runnable {
    final FolderBrowseActivity$FolderResponseCallback callback;
    final String response;
    final boolean success;

    FolderBrowseActivity$FolderResponseCallback$DeliverResponse(FolderBrowseActivity$FolderResponseCallback folderResponseCallback, String response, boolean success) {
        super();
        this.callback = folderResponseCallback;
        this.response = response;
        this.success = success;
    }
    
    @Override
    public void run() {
        callback.activity.handleFolderResponse(response, success, callback.refresh, callback.showMessage);
    }
}
