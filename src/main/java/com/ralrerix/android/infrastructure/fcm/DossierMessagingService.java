/*
 * Receives Firebase Cloud Messaging callbacks for push notifications. An incoming message is
 * dropped at once when SessionUtils reports notifications disabled. Otherwise its sender, data
 * payload and notification body are logged, and the data map is handed to NotificationHelper for
 * display. A new registration token enqueues action 0 of DossierRegistrationIntentService, which
 * resets the stored token in the background.
 */
package com.ralrerix.android.infrastructure.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralrerix.android.cache.NotificationHelper;
import com.ralrerix.android.utils.SessionUtils;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.HashMap;
import java.util.Map;

@MSTRLogInclude(tag = MSTRLogFeature.PushNotification)
public class DossierMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The check comes first, so a disabled state also suppresses all of the logging below.
        if (!SessionUtils.areNotificationsEnabled()) {
            return;
        }
        SessionUtils.logFcm("From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            MstrLog.info(String.format("FCM message payload: \"%s\"", remoteMessage.getData()));

        }

        // A separate HashMap copy is passed on. For a notification-only message it is empty, and
        // showFromMap still runs.
        Map<String, String> data = new HashMap<>(remoteMessage.getData());
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            SessionUtils.logFcm("Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
        NotificationHelper.getInstance().showFromMap(this, data);
    }

    @Override
    public void onNewToken(String s) {
        // The new token string is not forwarded; action 0 only calls SessionUtils.resetToken.
        DossierRegistrationIntentService.enqueueAction(this, 0);
    }

}
