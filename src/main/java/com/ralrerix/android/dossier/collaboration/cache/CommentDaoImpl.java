/*
 * Implements the comment DAO on top of a Room database. Inserts go through an insertion adapter
 * inside a transaction, each delete reuses a pooled prepared statement that is acquired, bound,
 * run in a transaction and then released, and topic lookups map cursor rows into Comment objects.
 * The statements here must stay consistent with the Comment table defined by the database
 * implementation.
 */
package com.ralrerix.android.dossier.collaboration.cache;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class CommentDaoImpl implements CommentDao {
    /**
     * The database that owns every statement and transaction used here.
     */
    private final RoomDatabase __db;

    /**
     * Builds and caches the insert statement and binds each Comment's fields to it.
     */
    private final EntityInsertionAdapter insertionAdapterOfComment;

    /**
     * SharedSQLiteStatement reuses one compiled statement across calls, as long as each acquire is
     * matched by a release.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteByCommentId;

    private final SharedSQLiteStatement __preparedStmtOfDeleteByTopicId;

    public CommentDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.insertionAdapterOfComment = new EntityInsertionAdapter<Comment>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE means a row with the same commentId is deleted and rewritten, not
                // rejected.
                return "INSERT OR REPLACE INTO `Comment`(`commentId`,`topicId`,`contentString`,`commentCreateTime`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Comment value) {
                // Nullable string fields are bound as NULL explicitly, because bindString does not
                // accept null.
                if (value.commentId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.commentId);
                }
                if (value.topicId == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.topicId);
                }
                if (value.contentString == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.contentString);
                }
                // The creation time is a primitive long, so it is always bound and never NULL.
                stmt.bindLong(4, value.commentCreateTime);
            }
        };
        this.__preparedStmtOfDeleteByCommentId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // SQLite table names are case-insensitive, so comment here matches the Comment
                // table.
                final String _query = "delete from comment where commentId = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteByTopicId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "delete from comment where topicId = ?";
                return _query;
            }
        };
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM Comment";
                return _query;
            }
        };
    }

    @Override
    public void insert(Comment comment) {
        // The insert runs in its own transaction, so a failure rolls it back and the row is not
        // left half-written.
        __db.beginTransaction();
        try {
            insertionAdapterOfComment.insert(comment);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteByCommentId(String commentId) {
        // The statement is acquired before the transaction and released in finally, so it returns
        // to the pool even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByCommentId.acquire();
        __db.beginTransaction();
        try {
            // A null id binds NULL, and since commentId = NULL is never true, nothing is deleted.
            if (commentId == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, commentId);
            }
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByCommentId.release(_stmt);
        }
    }

    @Override
    public List<Comment> findByTopicId(String topicId) {
        // DESC puts the newest comment first; for example, times 300, 100 and 200 come back as
        // 300, 200, 100.
        final String _sql = "select * from comment where topicId = ? order by commentCreateTime DESC";
        // A pooled query object with one bind argument, which is returned to the pool by release
        // in finally.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (topicId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, topicId);
        }
        // This read runs outside any transaction, unlike the writes.
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column indexes are looked up once by name; a missing column throws
            // IllegalArgumentException before any row is read.
            final int _cursorIndexOfCommentId = _cursor.getColumnIndexOrThrow("commentId");
            final int _cursorIndexOfTopicId = _cursor.getColumnIndexOrThrow("topicId");
            final int _cursorIndexOfContentString = _cursor.getColumnIndexOrThrow("contentString");
            final int _cursorIndexOfCommentCreateTime = _cursor.getColumnIndexOrThrow("commentCreateTime");
            // The list is sized to the row count up front, and a topic with no comments gives an
            // empty list, never null.
            final List<Comment> _result = new ArrayList<Comment>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Comment _item;
                _item = new Comment();
                final String _tmpCommentId;
                _tmpCommentId = _cursor.getString(_cursorIndexOfCommentId);
                _item.commentId = _tmpCommentId;
                final String _tmpTopicId;
                _tmpTopicId = _cursor.getString(_cursorIndexOfTopicId);
                _item.topicId = _tmpTopicId;
                final String _tmpContentString;
                _tmpContentString = _cursor.getString(_cursorIndexOfContentString);
                _item.contentString = _tmpContentString;
                final long _tmpCommentCreateTime;
                // getLong reads the stored creation time in epoch milliseconds, as written by the
                // insert.
                _tmpCommentCreateTime = _cursor.getLong(_cursorIndexOfCommentCreateTime);
                _item.commentCreateTime = _tmpCommentCreateTime;
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query returned to the pool even when reading a row
            // throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteByTopicId(String topicId) {
        // Follows the same acquire, bind, execute and release sequence as deleteByCommentId, but
        // matches every comment of one topic.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByTopicId.acquire();
        __db.beginTransaction();
        try {
            // A null topicId matches no rows, because topicId = NULL is never true in SQL.
            if (topicId == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, topicId);
            }
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByTopicId.release(_stmt);
        }
    }
}
