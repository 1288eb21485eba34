package com.ralrerix.android.infrastructure.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralrerix.android.cache.NotificationHelper;
import com.ralrerix.android.utils.FcmTokenManager;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.HashMap;
import java.util.Map;

@MSTRLogInclude(tag = MSTRLogFeature.PushNotification)
public class DossierMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Returns before any logging or display, so a disabled state leaves no trace of the
        // payload.
        if (!FcmTokenManager.areNotificationsEnabled()) {
            return;
        }
        FcmTokenManager.logFcm("From: " + remoteMessage.c());

        // Check if message contains a data payload.
        if (remoteMessage.b().size() > 0) {
            MstrLog.info(String.format("FCM message payload: \"%s\"", remoteMessage.b()));

        }

        // Copied into a new HashMap so the helper works on its own mutable map, apart from the
        // message.
        Map<String, String> data = new HashMap<>(remoteMessage.b());
        // Check if message contains a notification payload.
        if (remoteMessage.d() != null) {
            FcmTokenManager.logFcm("Message Notification Body: " + remoteMessage.d().a());
        }
        NotificationHelper.getInstance().showFromMap(this, data);
    }

    @Override
    public void b(String s) {
        // Action 0 is REFRESH_DEVICE_TOKEN, which resets the stored token.
        DossierRegistrationIntentService.enqueueAction(this, 0);
    }

}
