package com.ralrerix.android.ui.activity;

/**
 * Runs on the UI thread. While TQMS parts remain, the reply drives the walk through
 * handleTqmsFolder; otherwise it goes to normal folder handling in onFolderReply.
 */
class FolderBrowseActivity$FolderLoadCallback$DeliverResponse implements Runnable {
    final FolderBrowseActivity$FolderLoadCallback callback;
    final String response;
    final boolean success;

    FolderBrowseActivity$FolderLoadCallback$DeliverResponse(FolderBrowseActivity$FolderLoadCallback folderLoadCallback, String response, boolean success) {
        super();
        this.callback = folderLoadCallback;
        this.response = response;
        this.success = success;
    }
    
    @Override
    public void run() {
        if(callback.activity.tqmsParts != null && callback.activity.tqmsParts.length > 0 && callback.activity.tqmsIndex < callback.activity.tqmsParts.length) {
            callback.activity.handleTqmsFolder(response, success, callback.sysFolder, callback.refresh);
            return;
        }
        callback.activity.onFolderReply(callback.folderObject, response, success, callback.sysFolder, callback.refresh);
    }
}
