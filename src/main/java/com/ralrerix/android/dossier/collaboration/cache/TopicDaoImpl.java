/*
 * Persists Topic objects in the Topic table of a Room database. Inserts go through one adapter
 * built in the constructor and run inside a transaction. The two finders follow the same steps:
 * each runs a pooled one-argument query with no transaction and maps every matching row into a new
 * Topic. They differ only in the column they filter on. The finders read the same five columns the
 * insert writes.
 */
package com.ralrerix.android.dossier.collaboration.cache;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class TopicDaoImpl implements TopicDao {
  private final androidx.room.RoomDatabase __database;
  private final androidx.room.EntityInsertionAdapter<Topic> __insertionAdapterOfTopic;

  public TopicDaoImpl(androidx.room.RoomDatabase __db) {
    this.__database = __db;
    this.__insertionAdapterOfTopic = new androidx.room.EntityInsertionAdapter<Topic>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a topic that clashes with a stored row on a primary-key or unique
        // column overwrites that row instead of failing.
        return "INSERT OR REPLACE INTO `Topic`(`topicId`,`topicDssId`,`serverUrl`,`commentCount`,`lastModifiedTime`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, Topic value) {
        if (value.topicId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.topicId);
        }
        if (value.topicDssId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.topicDssId);
        }
        if (value.serverUrl == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.serverUrl);
        }
        // commentCount is an int widened to long for binding. Both numeric fields are primitives,
        // so neither has a null case.
        stmt.bindLong(4, value.commentCount);
        stmt.bindLong(5, value.lastModifiedTime);
      }
    };
    new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Topic";
        return _query;
      }
    };
    new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from Topic where serverUrl = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(Topic users) {
    // endTransaction() sits in finally, so it runs even when the adapter throws. setTransactionSuccessful() is reached only after a
    // normal return.
    __database.beginTransaction();
    try {
      __insertionAdapterOfTopic.insert(users);
      __database.setTransactionSuccessful();
    } finally {
      __database.endTransaction();
    }
  }


  /**
   * Returns every topic whose topicId equals the argument, as a list because the query does not
   * limit the result to one row. No match, or a null topicId, gives an empty list.
   */
  @Override
  public List<Topic> findByTopicId(String topicId) {
    final String _sql = "select * from Topic where topicId = ?";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (topicId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, topicId);
    }
    final Cursor c = __database.query(_statement);
    try {
      final int _cursorIndexOfTopicId = c.getColumnIndexOrThrow("topicId");
      final int _cursorIndexOfTopicDssId = c.getColumnIndexOrThrow("topicDssId");
      final int _cursorIndexOfServerUrl = c.getColumnIndexOrThrow("serverUrl");
      final int _cursorIndexOfCommentCount = c.getColumnIndexOrThrow("commentCount");
      final int _cursorIndexOfLastModifiedTime = c.getColumnIndexOrThrow("lastModifiedTime");
      // The capacity is taken from the row count, so the list never has to grow while rows are
      // added.
      final List<Topic> _result = new ArrayList<Topic>(c.getCount());
      while(c.moveToNext()) {
        final Topic _item;
        _item = new Topic();
        _item.topicId = c.getString(_cursorIndexOfTopicId);
        _item.topicDssId = c.getString(_cursorIndexOfTopicDssId);
        _item.serverUrl = c.getString(_cursorIndexOfServerUrl);
        // commentCount is read with getInt and lastModifiedTime with getLong, matching the int and
        // long fields they were bound from.
        _item.commentCount = c.getInt(_cursorIndexOfCommentCount);
        _item.lastModifiedTime = c.getLong(_cursorIndexOfLastModifiedTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Close and release run even when a column lookup throws, so neither the cursor nor the
      // pooled query is left open.
      c.close();
      _statement.release();
    }
  }

  /**
   * Same steps as findByTopicId, but filtering on topicDssId. A null argument also yields an empty
   * list because topicDssId = NULL is never true.
   */
  @Override
  public List<Topic> findByTopicDssId(String topicDssId) {
    final String _sql = "select * from Topic where topicDssId = ?";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (topicDssId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, topicDssId);
    }
    final Cursor c = __database.query(_statement);
    try {
      // A change to this column-to-field mapping must be made in findByTopicId and in the insert
      // binding too, or the two finders will return differently filled Topic objects.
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
      c.close();
      _statement.release();
    }
  }
}
