/*
 * Declares how Notification2 rows are inserted, listed per user and deleted by user or by
 * notification id.
 */
package com.ralrerix.android.dossier.collaboration.cache;

import java.util.List;

public interface NotificationDao {
    void insert(Notification2 notification);

    List<Notification2> findByUserId(String userId);

    void deleteByUserId(String userId);

    void deleteByNotificationId(String notificationId);
}
