/*
 * Passes every broadcast it receives, whatever its action, to the application's connectivity
 * listeners; the nested interface declares the callback, which takes the connected state.
 */
package com.ralrerix.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralrerix.android.MstrApplication;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        MstrApplication app = MstrApplication.getInstance();
        app.notifyNetworkConnectivityListeners();
    }

    public interface NetworkConnectivityListener {
        void onNetworkConnectivityChanged(boolean isConnected);
    }

}
