/*
 * Persists Notification2 objects in the Notification table of a Room database. The constructor
 * builds an insert adapter and two reusable one-argument delete statements. Each write binds its
 * values and runs inside a transaction. findByUserId runs a pooled query outside any transaction
 * and turns every matching row into a new Notification2.
 */
package com.ralrerix.android.dossier.collaboration.cache;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class NotificationDaoImpl implements NotificationDao {
  private final androidx.room.RoomDatabase __database;
  /**
   * Reused by every insert call; it binds the three fields in column order.
   */
  private final androidx.room.EntityInsertionAdapter<Notification2> __insertionAdapterOfNotification2;
  /**
   * A reusable delete keyed on notificationId. Each call takes it with acquire() and hands it back
   * with release().
   */
  private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteByNotificationId;
  private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteByUserId;

  public NotificationDaoImpl(androidx.room.RoomDatabase __db) {
    this.__database = __db;
    this.__insertionAdapterOfNotification2 = new androidx.room.EntityInsertionAdapter<Notification2>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, inserting a notification that clashes with a stored row on a
        // primary-key or unique column overwrites that row instead of failing.
        return "INSERT OR REPLACE INTO `Notification`(`notificationId`,`contentString`,`userId`) VALUES (?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, Notification2 value) {
        if (value.notificationId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.notificationId);
        }
        if (value.contentString == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.contentString);
        }
        if (value.userId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.userId);
        }
      }
    };
    this.__preparedStmtOfDeleteByNotificationId = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from Notification where notificationId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByUserId = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Notification where userId = ?";
        return _query;
      }
    };
    new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Notification";
        return _query;
      }
    };
  }

  @Override
  public void insert(Notification2 notification) {
    __database.beginTransaction();
    try {
      __insertionAdapterOfNotification2.insert(notification);
      __database.setTransactionSuccessful();
    } finally {
      __database.endTransaction();
    }
  }

  /**
   * Removes the rows with this notification id in one transaction. A null id binds NULL, which
   * notificationId = ? never matches, so nothing is removed.
   */
  @Override
  public void deleteByNotificationId(String notificationId) {
    // The statement is taken before try and handed back by release(_stmt) in finally, after endTransaction(), so it
    // is returned whether the delete succeeds or throws.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByNotificationId.acquire();
    __database.beginTransaction();
    try {
      if (notificationId == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, notificationId);
      }
      _stmt.executeUpdateDelete();
      __database.setTransactionSuccessful();
    } finally {
      __database.endTransaction();
      __preparedStmtOfDeleteByNotificationId.release(_stmt);
    }
  }

  /**
   * Removes every notification of this user in one transaction, with the same acquire, bind,
   * execute and release order as deleteByNotificationId. A null userId removes nothing.
   */
  @Override
  public void deleteByUserId(String userId) {
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUserId.acquire();
    __database.beginTransaction();
    try {
      if (userId == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, userId);
      }
      _stmt.executeUpdateDelete();
      __database.setTransactionSuccessful();
    } finally {
      __database.endTransaction();
      __preparedStmtOfDeleteByUserId.release(_stmt);
    }
  }


  /**
   * Returns all notifications stored for this user, in no fixed order because the query has no
   * ORDER BY. No match, including a null userId, gives an empty list rather than null.
   */
  @Override
  public List<Notification2> findByUserId(String userId) {
    final String _sql = "select * from Notification where userId = ?";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    final Cursor c = __database.query(_statement);
    try {
      final int _cursorIndexOfNotificationId = c.getColumnIndexOrThrow("notificationId");
      final int _cursorIndexOfContentString = c.getColumnIndexOrThrow("contentString");
      final int _cursorIndexOfUserId = c.getColumnIndexOrThrow("userId");
      // The capacity comes from the cursor's row count, so adding rows never grows the list.
      final List<Notification2> _result = new ArrayList<Notification2>(c.getCount());
      // moveToNext starts before the first row, so the loop visits every row once and none when
      // the cursor is empty.
      while(c.moveToNext()) {
        final Notification2 _item;
        _item = new Notification2();
        _item.notificationId = c.getString(_cursorIndexOfNotificationId);
        _item.contentString = c.getString(_cursorIndexOfContentString);
        _item.userId = c.getString(_cursorIndexOfUserId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query both happen even if a column lookup
      // throws.
      c.close();
      _statement.release();
    }
  }
}
