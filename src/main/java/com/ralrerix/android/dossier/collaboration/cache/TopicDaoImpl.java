package com.ralrerix.android.dossier.collaboration.cache;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class TopicDaoImpl implements TopicDao {
  private final b.s.f_2 __database;
  private final b.s.c_2<Topic> __insertionAdapterOfTopic;

  public TopicDaoImpl(b.s.f_2 __db) {
    this.__database = __db;
    this.__insertionAdapterOfTopic = new b.s.c_2<Topic>(__db) {
      @Override
      public String c() {
        // INSERT OR REPLACE makes a topic that clashes with an existing key overwrite the stored
        // row, so a later insert refreshes commentCount and lastModifiedTime.
        return "INSERT OR REPLACE INTO `Topic`(`topicId`,`topicDssId`,`serverUrl`,`commentCount`,`lastModifiedTime`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void a(b.u.a.f_2 stmt, Topic value) {
        if (value.topicId == null) {
          stmt.a(1);
        } else {
          stmt.a(1, value.topicId);
        }
        if (value.topicDssId == null) {
          stmt.a(2);
        } else {
          stmt.a(2, value.topicDssId);
        }
        if (value.serverUrl == null) {
          stmt.a(3);
        } else {
          stmt.a(3, value.serverUrl);
        }
        stmt.a(4, value.commentCount);
        stmt.a(5, value.lastModifiedTime);
      }
    };
    new b.s.j(__db) {
      @Override
      public String c() {
        final String _query = "DELETE FROM Topic";
        return _query;
      }
    };
    new b.s.j(__db) {
      @Override
      public String c() {
        final String _query = "delete from Topic where serverUrl = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(Topic users) {
    // d() sits in finally, so it runs even when the adapter throws. j() is reached only after a
    // normal return.
    __database.b();
    try {
      __insertionAdapterOfTopic.a(users);
      __database.j();
    } finally {
      __database.d();
    }
  }


  @Override
  public List<Topic> findByTopicId(String topicId) {
    final String _sql = "select * from Topic where topicId = ?";
    final b.s.i_2 _statement = b.s.i_2.b(_sql, 1);
    int _argIndex = 1;
    if (topicId == null) {
      _statement.a(_argIndex);
    } else {
      _statement.a(_argIndex, topicId);
    }
    final Cursor c = __database.a(_statement);
    try {
      // getColumnIndexOrThrow throws IllegalArgumentException as soon as a column is missing,
      // before any row is read.
      final int _cursorIndexOfTopicId = c.getColumnIndexOrThrow("topicId");
      final int _cursorIndexOfTopicDssId = c.getColumnIndexOrThrow("topicDssId");
      final int _cursorIndexOfServerUrl = c.getColumnIndexOrThrow("serverUrl");
      final int _cursorIndexOfCommentCount = c.getColumnIndexOrThrow("commentCount");
      final int _cursorIndexOfLastModifiedTime = c.getColumnIndexOrThrow("lastModifiedTime");
      // The list is sized from the cursor count. It is empty, never null, when no row matches. The
      // query has no ORDER BY, so the order is not fixed.
      final List<Topic> _result = new ArrayList<Topic>(c.getCount());
      while(c.moveToNext()) {
        final Topic _item;
        _item = new Topic();
        _item.topicId = c.getString(_cursorIndexOfTopicId);
        _item.topicDssId = c.getString(_cursorIndexOfTopicDssId);
        _item.serverUrl = c.getString(_cursorIndexOfServerUrl);
        _item.commentCount = c.getInt(_cursorIndexOfCommentCount);
        _item.lastModifiedTime = c.getLong(_cursorIndexOfLastModifiedTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both calls sit in finally, so they run even when reading a column throws.
      c.close();
      _statement.b();
    }
  }

  @Override
  public List<Topic> findByTopicDssId(String topicDssId) {
    final String _sql = "select * from Topic where topicDssId = ?";
    final b.s.i_2 _statement = b.s.i_2.b(_sql, 1);
    int _argIndex = 1;
    if (topicDssId == null) {
      _statement.a(_argIndex);
    } else {
      _statement.a(_argIndex, topicDssId);
    }
    final Cursor c = __database.a(_statement);
    try {
      final int _cursorIndexOfTopicId = c.getColumnIndexOrThrow("topicId");
      final int _cursorIndexOfTopicDssId = c.getColumnIndexOrThrow("topicDssId");
      final int _cursorIndexOfServerUrl = c.getColumnIndexOrThrow("serverUrl");
      final int _cursorIndexOfCommentCount = c.getColumnIndexOrThrow("commentCount");
      final int _cursorIndexOfLastModifiedTime = c.getColumnIndexOrThrow("lastModifiedTime");
      final List<Topic> _result = new ArrayList<Topic>(c.getCount());
      while(c.moveToNext()) {
        final Topic _item;
        _item = new Topic();
        _item.topicId = c.getString(_cursorIndexOfTopicId);
        _item.topicDssId = c.getString(_cursorIndexOfTopicDssId);
        _item.serverUrl = c.getString(_cursorIndexOfServerUrl);
        _item.commentCount = c.getInt(_cursorIndexOfCommentCount);
        _item.lastModifiedTime = c.getLong(_cursorIndexOfLastModifiedTime);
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
