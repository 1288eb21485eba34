/*
 * Room database that keeps one cache file per user name and exposes an abstract DAO accessor for
 * each of its four tables. getInstance creates each database once and hands the same instance back
 * on every later call.
 */
package com.ralrerix.android.dossier.collaboration.cache;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.HashMap;
import java.util.Map;

public abstract class CollaborationCacheDatabase extends RoomDatabase {
    /**
     * Keyed by user name; nothing in this class removes an entry once it is added.
     */
    private static Map<String, CollaborationCacheDatabase> instances = new HashMap<>(1);

    /**
     * Synchronized so that two threads asking for the same name cannot build two databases over
     * one file.
     */
    public static synchronized CollaborationCacheDatabase getInstance(Context context, String userName) {
        CollaborationCacheDatabase instance = instances.get(userName);
        if (instance == null) {
            // Each user gets a separate file; for example, user1 opens user1_collaboration.
            RoomDatabase.Builder<CollaborationCacheDatabase> builder = Room.databaseBuilder(context, CollaborationCacheDatabase.class, userName + "_collaboration");
            // When no migration path exists, Room drops and recreates the tables, so cached rows
            // are discarded.
            builder.fallbackToDestructiveMigration();
            instance = builder.build();
            instances.put(userName, instance);
        }
        return instance;
    }

    public abstract CommentDao getCommentDao();

    public abstract TopicDao getTopicDao();

    public abstract NotificationDao getNotificationDao();

    public abstract DownloadInfoDao getDownloadInfoDao();
}
