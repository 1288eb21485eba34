package com.ralrerix.android.dossier.collaboration.cache;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class NotificationDaoImpl implements NotificationDao {
  private final b.s.f_2 __database;
  private final b.s.c_2<Notification2> __insertionAdapterOfNotification2;
  private final b.s.j __preparedStmtOfDeleteByNotificationId;
  private final b.s.j __preparedStmtOfDeleteByUserId;

  public NotificationDaoImpl(b.s.f_2 __db) {
    this.__database = __db;
    this.__insertionAdapterOfNotification2 = new b.s.c_2<Notification2>(__db) {
      @Override
      public String c() {
        // INSERT OR REPLACE makes a notification that clashes with an existing key overwrite the
        // stored row instead of failing.
        return "INSERT OR REPLACE INTO `Notification`(`notificationId`,`contentString`,`userId`) VALUES (?,?,?)";
      }

      @Override
      public void a(b.u.a.f_2 stmt, Notification2 value) {
        if (value.notificationId == null) {
          stmt.a(1);
        } else {
          stmt.a(1, value.notificationId);
        }
        if (value.contentString == null) {
          stmt.a(2);
        } else {
          stmt.a(2, value.contentString);
        }
        if (value.userId == null) {
          stmt.a(3);
        } else {
          stmt.a(3, value.userId);
        }
      }
    };
    this.__preparedStmtOfDeleteByNotificationId = new b.s.j(__db) {
      @Override
      public String c() {
        final String _query = "delete from Notification where notificationId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByUserId = new b.s.j(__db) {
      @Override
      public String c() {
        final String _query = "DELETE FROM Notification where userId = ?";
        return _query;
      }
    };
    new b.s.j(__db) {
      @Override
      public String c() {
        final String _query = "DELETE FROM Notification";
        return _query;
      }
    };
  }

  @Override
  public void insert(Notification2 notification) {
    __database.b();
    try {
      __insertionAdapterOfNotification2.a(notification);
      __database.j();
    } finally {
      __database.d();
    }
  }

  @Override
  public void deleteByNotificationId(String notificationId) {
    // The statement is taken before try and handed back by a(_stmt) in finally, after d(), so it
    // is returned whether the delete succeeds or throws.
    final b.u.a.f_2 _stmt = __preparedStmtOfDeleteByNotificationId.a();
    __database.b();
    try {
      if (notificationId == null) {
        _stmt.a(1);
      } else {
        _stmt.a(1, notificationId);
      }
      _stmt.y();
      __database.j();
    } finally {
      __database.d();
      __preparedStmtOfDeleteByNotificationId.a(_stmt);
    }
  }

  @Override
  public void deleteByUserId(String userId) {
    // Same pattern as deleteByNotificationId: take, bind, run, then hand back in finally.
    final b.u.a.f_2 _stmt = __preparedStmtOfDeleteByUserId.a();
    __database.b();
    try {
      if (userId == null) {
        _stmt.a(1);
      } else {
        _stmt.a(1, userId);
      }
      _stmt.y();
      __database.j();
    } finally {
      __database.d();
      __preparedStmtOfDeleteByUserId.a(_stmt);
    }
  }


  @Override
  public List<Notification2> findByUserId(String userId) {
    final String _sql = "select * from Notification where userId = ?";
    final b.s.i_2 _statement = b.s.i_2.b(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.a(_argIndex);
    } else {
      _statement.a(_argIndex, userId);
    }
    final Cursor c = __database.a(_statement);
    try {
      final int _cursorIndexOfNotificationId = c.getColumnIndexOrThrow("notificationId");
      final int _cursorIndexOfContentString = c.getColumnIndexOrThrow("contentString");
      final int _cursorIndexOfUserId = c.getColumnIndexOrThrow("userId");
      // The list is sized from the cursor count. It is empty, never null, when no row matches.
      final List<Notification2> _result = new ArrayList<Notification2>(c.getCount());
      // The query has no ORDER BY, so the order of the list is not fixed.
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
      // Both calls sit in finally, so they run even when reading a column throws.
      c.close();
      _statement.b();
    }
  }
}
