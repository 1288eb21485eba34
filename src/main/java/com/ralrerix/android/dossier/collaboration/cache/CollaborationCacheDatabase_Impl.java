/*
 * Implements the per-user collaboration cache over four tables: Comment, Topic, Notification and
 * DownLoadInfo. createOpenHelper plugs a RoomOpenHelper delegate into the SQLite open helper, so
 * table creation, destructive drops, open callbacks and schema validation all run through that
 * delegate. The DAO getters build each implementation lazily against this database and reuse it
 * afterwards. clearAllTables empties every table in one transaction and then compacts the file.
 * The table and column definitions are repeated in the creation SQL, the invalidation tracker,
 * validation and clearing, so all four places must change together.
 */
package com.ralrerix.android.dossier.collaboration.cache;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class CollaborationCacheDatabase_Impl extends CollaborationCacheDatabase {
    /**
     * Each DAO field is volatile so that a DAO built under the lock is fully visible to threads
     * that read the field without taking the lock.
     */
    private volatile CommentDao commentDao;

    private volatile TopicDao topicDao;

    private volatile NotificationDao notificationDao;

    private volatile DownloadInfoDao downloadInfoDao;


    /**
     * Double-checked lazy creation: the unlocked read serves the common case, and the second check
     * inside the lock ensures only one CommentDaoImpl is built even when threads race.
     */
    @Override
    public CommentDao getCommentDao() {
        if (commentDao != null) {
            return commentDao;
        } else {
            synchronized (this) {
                if (commentDao == null) {
                    commentDao = new CommentDaoImpl(this);
                }
                return commentDao;
            }
        }
    }

    /**
     * Uses the same double-checked pattern as getCommentDao, applied to the download record DAO.
     */
    @Override
    public DownloadInfoDao getDownloadInfoDao() {
        if (downloadInfoDao != null) {
            return downloadInfoDao;
        } else {
            synchronized (this) {
                if (downloadInfoDao == null) {
                    downloadInfoDao = new DownloadInfoDaoImpl(this);
                }
                return downloadInfoDao;
            }
        }
    }

    /**
     * Uses the same double-checked pattern, applied to the notification DAO.
     */
    @Override
    public NotificationDao getNotificationDao() {
        if (notificationDao != null) {
            return notificationDao;
        } else {
            synchronized (this) {
                if (notificationDao == null) {
                    notificationDao = new NotificationDaoImpl(this);
                }
                return notificationDao;
            }
        }
    }

    /**
     * Uses the same double-checked pattern, applied to the topic DAO.
     */
    @Override
    public TopicDao getTopicDao() {
        if (topicDao != null) {
            return topicDao;
        } else {
            synchronized (this) {
                if (topicDao == null) {
                    topicDao = new TopicDaoImpl(this);
                }
                return topicDao;
            }
        }
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All four deletes share one transaction, so either every table is emptied or none is.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Comment`");
            _db.execSQL("DELETE FROM `Topic`");
            _db.execSQL("DELETE FROM `Notification`");
            _db.execSQL("DELETE FROM `DownLoadInfo`");
            // Without this mark, endTransaction rolls back and every row stays in place.
            super.setTransactionSuccessful();
        } finally {
            // Ending the transaction runs even when a delete throws, so the database is never left
            // inside an open transaction.
            super.endTransaction();
            // A full WAL checkpoint writes the emptied pages back into the main file before it is
            // compacted.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses to VACUUM inside a transaction, so compaction is skipped if an outer
            // transaction is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // These names must match the table names used in queries, or observers of those tables are
        // not notified of changes.
        return new InvalidationTracker(this, "Comment","Topic","Notification","DownLoadInfo");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 4 passed to the delegate is the schema version; a stored version that differs sends
        // the open path into migration or, with the destructive fallback, into dropAllTables
        // followed by createAllTables.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // commentId is the primary key, so inserting the same id replaces the row, and
                // commentCreateTime can never be null.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Comment` (`commentId` TEXT NOT NULL, `topicId` TEXT, `contentString` TEXT, `commentCreateTime` INTEGER NOT NULL, PRIMARY KEY(`commentId`))");
                // The index on topicId backs the lookups and deletes by topic in CommentDaoImpl.
                _db.execSQL("CREATE  INDEX `index_Comment_topicId` ON `Comment` (`topicId`)");
                // The composite key lets one topicId appear once per serverUrl, so the same topic
                // may be stored for several servers.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Topic` (`topicId` TEXT NOT NULL, `topicDssId` TEXT, `serverUrl` TEXT NOT NULL, `commentCount` INTEGER NOT NULL, `lastModifiedTime` INTEGER NOT NULL, PRIMARY KEY(`topicId`, `serverUrl`))");
                _db.execSQL("CREATE  INDEX `index_Topic_serverUrl` ON `Topic` (`serverUrl`)");
                // Notification rows are keyed by notificationId and found by userId, which has no
                // index.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Notification` (`notificationId` TEXT NOT NULL, `contentString` TEXT, `userId` TEXT, PRIMARY KEY(`notificationId`))");
                // DownLoadInfo is keyed by localPath, while id is non-null but is not the primary
                // key.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `DownLoadInfo` (" +
                        "`id` INTEGER NOT NULL, " +
                        "`serverId` TEXT, " +
                        "`user` TEXT, " +
                        "`dossierName` TEXT, " +
                        "`localPath` TEXT NOT NULL, " +

                        "`isRSD` INTEGER NOT NULL, " +
                        "`imageUrl` TEXT, " +
                        "`projectId` TEXT, " +
                        "`dossierId` TEXT, " +
                        "`createdTime` INTEGER NOT NULL, " +
                        "`type` TEXT, " +
                        "`selected` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`localPath`))");

                // Room reads the identity hash stored here when it opens the database.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The stored hash must equal the first hash passed to RoomOpenHelper below, or
                // Room rejects the schema when it opens the database.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"c8b445cd4d1ae5f5c229e37b7e41f02f\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drop order does not matter here, because no table declares a foreign key.
                _db.execSQL("DROP TABLE IF EXISTS `Comment`");
                _db.execSQL("DROP TABLE IF EXISTS `Topic`");
                _db.execSQL("DROP TABLE IF EXISTS `Notification`");
                _db.execSQL("DROP TABLE IF EXISTS `DownLoadInfo`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // Registered callbacks receive onCreate only after createAllTables has built the
                // schema.
                if (mCallbacks != null) {
                    int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The open database is stored before the tracker is initialised, because both the
                // tracker and later queries use it.
                mDatabase = _db;
                // The invalidation tracker is set up on every open, before any registered callback
                // runs against the database.
                CollaborationCacheDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // The schema expected after a migration is rebuilt column by column and then
                // compared with what SQLite reports.
                final HashMap<String, TableInfo.Column> _columnsComment = new HashMap<String, TableInfo.Column>(4);
                // The Column arguments are name, affinity, not-null and primary key position,
                // where 0 means the column is not part of the key.
                _columnsComment.put("commentId", new TableInfo.Column("commentId", "TEXT", true, 1));
                _columnsComment.put("topicId", new TableInfo.Column("topicId", "TEXT", false, 0));
                _columnsComment.put("contentString", new TableInfo.Column("contentString", "TEXT", false, 0));
                _columnsComment.put("commentCreateTime", new TableInfo.Column("commentCreateTime", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysComment = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesComment = new HashSet<TableInfo.Index>(1);
                _indicesComment.add(new TableInfo.Index("index_Comment_topicId", false, Arrays.asList("topicId")));
                final TableInfo _infoComment = new TableInfo("Comment", _columnsComment, _foreignKeysComment, _indicesComment);
                // Reads the live column, foreign key and index layout of the table from the open
                // database.
                final TableInfo _existingComment = TableInfo.read(_db, "Comment");
                // Any difference, such as a missing index or a changed not-null flag, aborts the
                // open with an IllegalStateException.
                if (!_infoComment.equals(_existingComment)) {
                    throw new IllegalStateException("Migration didn't properly handle Comment(com.ralrerix.android.dossier.collaboration.cache.Comment).\n"
                            + " Expected:\n" + _infoComment + "\n"
                            + " Found:\n" + _existingComment);
                }
                // Topic has five columns, and its composite key is checked in order.
                final HashMap<String, TableInfo.Column> _columnsTopic = new HashMap<String, TableInfo.Column>(5);
                _columnsTopic.put("topicId", new TableInfo.Column("topicId", "TEXT", true, 1));
                _columnsTopic.put("topicDssId", new TableInfo.Column("topicDssId", "TEXT", false, 0));
                // serverUrl is the second key column, matching PRIMARY KEY(topicId, serverUrl) in
                // createAllTables.
                _columnsTopic.put("serverUrl", new TableInfo.Column("serverUrl", "TEXT", true, 2));
                _columnsTopic.put("commentCount", new TableInfo.Column("commentCount", "INTEGER", true, 0));
                _columnsTopic.put("lastModifiedTime", new TableInfo.Column("lastModifiedTime", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysTopic = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesTopic = new HashSet<TableInfo.Index>(1);
                _indicesTopic.add(new TableInfo.Index("index_Topic_serverUrl", false, Arrays.asList("serverUrl")));
                final TableInfo _infoTopic = new TableInfo("Topic", _columnsTopic, _foreignKeysTopic, _indicesTopic);
                final TableInfo _existingTopic = TableInfo.read(_db, "Topic");
                if (!_infoTopic.equals(_existingTopic)) {
                    throw new IllegalStateException("Migration didn't properly handle Topic(com.ralrerix.android.dossier.collaboration.cache.Topic).\n"
                            + " Expected:\n" + _infoTopic + "\n"
                            + " Found:\n" + _existingTopic);
                }
                final HashMap<String, TableInfo.Column> _columnsNotification = new HashMap<String, TableInfo.Column>(3);
                _columnsNotification.put("notificationId", new TableInfo.Column("notificationId", "TEXT", true, 1));
                _columnsNotification.put("contentString", new TableInfo.Column("contentString", "TEXT", false, 0));
                _columnsNotification.put("userId", new TableInfo.Column("userId", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysNotification = new HashSet<TableInfo.ForeignKey>(0);
                // Notification declares no index, so the existing table must have none either.
                final HashSet<TableInfo.Index> _indicesNotification = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoNotification = new TableInfo("Notification", _columnsNotification, _foreignKeysNotification, _indicesNotification);
                final TableInfo _existingNotification = TableInfo.read(_db, "Notification");
                if (!_infoNotification.equals(_existingNotification)) {
                    throw new IllegalStateException("Migration didn't properly handle Notification(com.ralrerix.android.dossier.collaboration.cache.Notification).\n"
                            + " Expected:\n" + _infoNotification + "\n"
                            + " Found:\n" + _existingNotification);
                }
                // DownLoadInfo has twelve columns, and localPath alone forms its primary key.
                final HashMap<String, TableInfo.Column> _columns = new HashMap<>(12);
                // id is not null but sits at key position 0, because it is not part of the key.
                _columns.put("id", new TableInfo.Column("id", "INTEGER", true, 0));
                _columns.put("serverId", new TableInfo.Column("serverId", "TEXT", false, 0));
                _columns.put("user", new TableInfo.Column("user", "TEXT", false, 0));
                _columns.put("dossierName", new TableInfo.Column("dossierName", "TEXT", false, 0));
                _columns.put("localPath", new TableInfo.Column("localPath", "TEXT", true, 1));
                _columns.put("isRSD", new TableInfo.Column("isRSD", "INTEGER", true, 0));
                _columns.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", false, 0));
                _columns.put("projectId", new TableInfo.Column("projectId", "TEXT", false, 0));
                _columns.put("dossierId", new TableInfo.Column("dossierId", "TEXT", false, 0));
                _columns.put("createdTime", new TableInfo.Column("createdTime", "INTEGER", true, 0));
                _columns.put("type", new TableInfo.Column("type", "TEXT", false, 0));
                _columns.put("selected", new TableInfo.Column("selected", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeys = new HashSet<>(0);
                // The index set is empty, matching the DDL, which creates no index on
                // DownLoadInfo.
                final HashSet<TableInfo.Index> _indices = new HashSet<>(0);
                final TableInfo _info = new TableInfo("DownLoadInfo", _columns, _foreignKeys, _indices);
                final TableInfo _existing = TableInfo.read(_db, "DownLoadInfo");
                if (!_info.equals(_existing)) {
                    throw new IllegalStateException("Migration didn't properly handle DownLoadInfo(com.ralrerix.android.dossier.model.DownLoadInfo).\n"
                        + " Expected:\n" + _info + "\n"
                        + " Found:\n" + _existing);
                }
            }
        }, "c8b445cd4d1ae5f5c229e37b7e41f02f", "5599b06a781f36e8dc3e2ce079c9a15d");
        // The SQLite configuration takes the database name from the builder, here the
        // user_collaboration name.
        final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        _sqliteConfigBuilder.name(configuration.name);
        // The RoomOpenHelper is the SQLite callback, so create, upgrade and open events reach the
        // delegate above.
        _sqliteConfigBuilder.callback(openHelper);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
        // The factory set on the Room builder produces the actual helper, which opens the file
        // lazily on first access.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }
}
