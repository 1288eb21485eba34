/*
 * Persists CacheRecord objects in the DownLoadInfo table of a Room database. The constructor
 * builds an insert adapter and a delete adapter once. insert and delete run their adapter inside a
 * transaction. findByLocalPath runs a pooled one-argument query outside any transaction and copies
 * the first matching row into a new CacheRecord. The twelve columns the insert binding writes are
 * the twelve the lookup reads back, so changing the stored fields of CacheRecord means changing
 * both.
 */
package com.ralrerix.android.dossier.collaboration.cache;

import android.database.Cursor;

import com.ralrerix.android.dossier.model.CacheRecord;

@SuppressWarnings("unchecked")
public final class DownloadInfoDaoImpl implements DownloadInfoDao {
  private final androidx.room.RoomDatabase __database;
  /**
   * Reused by every insert call; it binds all twelve fields of a record.
   */
  private final androidx.room.EntityInsertionAdapter<CacheRecord> __insertionAdapterOfDownLoadInfo;
  /**
   * Reused by every delete call; it binds only the record's localPath.
   */
  private final androidx.room.EntityDeletionOrUpdateAdapter<CacheRecord> __deletionAdapterOfDownLoadInfo;

  public DownloadInfoDaoImpl(androidx.room.RoomDatabase __db) {
    this.__database = __db;
    this.__insertionAdapterOfDownLoadInfo = new androidx.room.EntityInsertionAdapter<CacheRecord>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that clashes with a stored one on a primary-key or unique column
        // replaces it instead of failing.
        return "INSERT OR REPLACE INTO `DownLoadInfo`(`id`,`serverId`,`user`,`dossierName`,`localPath`,`isRSD`,`imageUrl`,`projectId`,`dossierId`,`createdTime`,`type`,`selected`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, CacheRecord value) {
        stmt.bindLong(1, value.id);
        // Each string field gets the same check: a null field is stored as SQL NULL, and any other
        // value as its text.
        if (value.serverId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.serverId);
        }
        if (value.user == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.user);
        }
        if (value.dossierName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.dossierName);
        }
        if (value.localPath == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.localPath);
        }
        // isRSD is stored as 1 for true and 0 for false, and findByLocalPath reads any nonzero
        // value back as true.
        final int _tmp = value.isRSD ? 1 : 0;
        stmt.bindLong(6, _tmp);
        if (value.imageUrl == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.imageUrl);
        }
        if (value.projectId == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.projectId);
        }
        if (value.dossierId == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.dossierId);
        }
        stmt.bindLong(10, value.createdTime);
        if (value.type == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.type);
        }
        final int _tmp_1 = value.selected ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
      }
    };
    // Deletes are keyed on localPath alone. A record removes every row with the same localPath,
    // whatever its id or other fields hold.
    this.__deletionAdapterOfDownLoadInfo = new androidx.room.EntityDeletionOrUpdateAdapter<CacheRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `DownLoadInfo` WHERE `localPath` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, CacheRecord value) {
        // A null localPath binds NULL, and in SQL localPath = NULL is never true, so such a record
        // deletes nothing.
        if (value.localPath == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.localPath);
        }
      }
    };
    new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DownLoadInfo";
        return _query;
      }
    };
  }

  /**
   * Stores one record. Through the OR REPLACE query, a record that clashes with a stored row
   * overwrites that row instead of throwing.
   */
  @Override
  public void insert(CacheRecord downLoadInfo) {
    // endTransaction() sits in finally, so it runs even when the adapter throws. setTransactionSuccessful() is reached only after the
    // adapter returns normally.
    __database.beginTransaction();
    try {
      __insertionAdapterOfDownLoadInfo.insert(downLoadInfo);
      __database.setTransactionSuccessful();
    } finally {
      __database.endTransaction();
    }
  }

  /**
   * Removes the rows matching each given record's localPath in one transaction. Either every
   * delete is kept or, if one throws, none are.
   */
  @Override
  public void delete(CacheRecord... downLoadInfo) {
    __database.beginTransaction();
    try {
      // Every record passed in goes through the same localPath delete. Passing no records still
      // runs beginTransaction(), setTransactionSuccessful() and endTransaction().
      __deletionAdapterOfDownLoadInfo.handleMultiple(downLoadInfo);
      __database.setTransactionSuccessful();
    } finally {
      __database.endTransaction();
    }
  }

  @Override
  public CacheRecord findByLocalPath(String localPath) {
    final String _sql = "select * from DownLoadInfo where localPath = ?";
    // Takes a pooled query with one argument slot, which goes back to the pool through release()
    // in the finally block.
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null path binds NULL, which localPath = ? never matches, so findByLocalPath(null) returns
    // null.
    if (localPath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, localPath);
    }
    final Cursor c = __database.query(_statement);
    try {
      // Each lookup throws IllegalArgumentException if the result lacks that column, so a schema
      // missing any of the twelve fails before a row is read.
      final int _cursorIndexOfId = c.getColumnIndexOrThrow("id");
      final int _cursorIndexOfServerId = c.getColumnIndexOrThrow("serverId");
      final int _cursorIndexOfUser = c.getColumnIndexOrThrow("user");
      final int _cursorIndexOfDossierName = c.getColumnIndexOrThrow("dossierName");
      final int _cursorIndexOfLocalPath = c.getColumnIndexOrThrow("localPath");
      final int _cursorIndexOfIsRSD = c.getColumnIndexOrThrow("isRSD");
      final int _cursorIndexOfImageUrl = c.getColumnIndexOrThrow("imageUrl");
      final int _cursorIndexOfProjectId = c.getColumnIndexOrThrow("projectId");
      final int _cursorIndexOfDossierId = c.getColumnIndexOrThrow("dossierId");
      final int _cursorIndexOfCreatedTime = c.getColumnIndexOrThrow("createdTime");
      final int _cursorIndexOfType = c.getColumnIndexOrThrow("type");
      final int _cursorIndexOfSelected = c.getColumnIndexOrThrow("selected");
      final CacheRecord _result;
      // Only the first row is read. If several rows share the path, the rest are ignored, and the
      // query has no ORDER BY to fix which one comes first.
      if(c.moveToFirst()) {
        _result = new CacheRecord();
        _result.id = c.getInt(_cursorIndexOfId);
        _result.serverId = c.getString(_cursorIndexOfServerId);
        _result.user = c.getString(_cursorIndexOfUser);
        _result.dossierName = c.getString(_cursorIndexOfDossierName);
        _result.localPath = c.getString(_cursorIndexOfLocalPath);
        final int _tmp;
        _tmp = c.getInt(_cursorIndexOfIsRSD);
        _result.isRSD = _tmp != 0;
        _result.imageUrl = c.getString(_cursorIndexOfImageUrl);
        _result.projectId = c.getString(_cursorIndexOfProjectId);
        _result.dossierId = c.getString(_cursorIndexOfDossierId);
        _result.createdTime = c.getLong(_cursorIndexOfCreatedTime);
        _result.type = c.getString(_cursorIndexOfType);
        final int _tmp_1;
        _tmp_1 = c.getInt(_cursorIndexOfSelected);
        _result.selected = _tmp_1 != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool, and both steps run even when
      // a column lookup throws.
      c.close();
      _statement.release();
    }
  }
}
