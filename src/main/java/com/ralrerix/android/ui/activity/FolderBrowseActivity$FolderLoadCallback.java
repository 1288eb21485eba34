package com.ralrerix.android.ui.activity;

import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.keyboard.UiThread;

import org.json.JSONObject;

/**
 * Listener for one folder request. It keeps the folder object and the sysFolder and refresh flags,
 * so the reply can be handled or retried with the same arguments. Progress is ignored.
 */
class FolderBrowseActivity$FolderLoadCallback implements SubmitTransactions.ResponseListener
{

    FolderBrowseActivity$FolderLoadCallback(FolderBrowseActivity folderbrowseactivity, JSONObject jsonobj, boolean flag, boolean flag1)
    {
        activity = folderbrowseactivity;
        folderObject = jsonobj;
        sysFolder = flag;
        refresh = flag1;
    }

    @Override
    public void returnResponse(String response, boolean success)
    {
        // The callback may not be on the main thread, but the response updates the UI.
        UiThread.runOnUiThread(new FolderBrowseActivity$FolderLoadCallback$DeliverResponse(this, response, success));
    }

    @Override
    public void reportProgress(int i)
    {
    }

    final FolderBrowseActivity activity;
    final JSONObject folderObject;
    final boolean sysFolder;
    final boolean refresh;
}
