/*
 * Holds one Notification table row: its id, content text and user id.
 */
package com.ralrerix.android.dossier.collaboration.cache;

public class Notification2 {
    public String notificationId;
    public String contentString;
    public String userId;
}
