/*
 * Runs device-token maintenance on a background JobIntentService queue. enqueueAction stores an
 * integer action code in the "updateTokenAction" extra, and dispatch enqueues the intent under job
 * ID 3. onHandleWork reads the code, logs its name from ACTIONS and calls the matching
 * SessionUtils operation. Code 4 also reads a "serverUrl" extra, which enqueueAction does not set,
 * so that action needs an intent built by the caller and passed to dispatch.
 */
package com.ralrerix.android.infrastructure.fcm;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.utils.SessionUtils;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;

@MSTRLogInclude(tag = MSTRLogFeature.PushNotification)
public class DossierRegistrationIntentService extends JobIntentService {


    /**
     * The array position is the action code, so indices 0 through 4 must stay in the same order as
     * the switch cases in onHandleWork.
     */
    public static final String[] ACTIONS = {
            "REFRESH_DEVICE_TOKEN",
            "REMOVE_DEVICE_TOKEN",
            "REMOVE_ALL_DEVICE_TOKEN",
            "UPDATE_ALL_DEVICE_TOKEN",
            "UPDATE_TOKEN_AFTER_LOGIN"
    };

    public static void dispatch(Context context, Intent intent) {
        // Job ID 3 identifies this service's work queue; RegistrationIntentService uses 2.
        JobIntentService.enqueueWork(context, DossierRegistrationIntentService.class, 3, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Yields -1 when the extra is absent. The code must lie between 0 and 4, because it
        // indexes ACTIONS for logging before the switch runs.
        int action = intent.getIntExtra("updateTokenAction", -1);

        MstrLog.fine("action=" + ACTIONS[action]);
        // Action codes are indices into ACTIONS.
        switch (action)
        {
            case 0:
                SessionUtils.resetToken();
                break;
            case 1:
                SessionUtils.deleteFirebaseToken();
                break;
            case 2:
                SessionUtils.forceRefreshServers(true);
                break;
            case 3:
                SessionUtils.refreshAllServers();
                break;
            case 4:
                // The server is resolved from the name in the "serverUrl" extra, and the token is
                // then sent to that server.
                ServerConnection connection = ServerConnection.fromName(intent.getStringExtra("serverUrl"));
                SessionUtils.sendTokenToServer(connection);

        }
    }

    /**
     * Sets only the action code, which is enough for codes 0 to 3.
     */
    public static void enqueueAction(Context context, int action) {
        Intent intent = new Intent();
        intent.putExtra("updateTokenAction", action);
        DossierRegistrationIntentService.dispatch(context, intent);
    }
}
