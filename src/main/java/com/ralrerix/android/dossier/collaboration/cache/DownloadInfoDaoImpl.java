package com.ralrerix.android.dossier.collaboration.cache;

import android.database.Cursor;

import com.ralrerix.android.dossier.model.CacheRecord;

/**
 * Column names are listed by hand in the SQL and in findByLocalPath, so a change to a CacheRecord
 * field or column must be made in both places.
 */
@SuppressWarnings("unchecked")
public final class DownloadInfoDaoImpl implements DownloadInfoDao {
  private final b.s.f_2 __database;
  private final b.s.c_2<CacheRecord> __insertionAdapterOfDownLoadInfo;
  private final b.s.b_2<CacheRecord> __deletionAdapterOfDownLoadInfo;

  public DownloadInfoDaoImpl(b.s.f_2 __db) {
    this.__database = __db;
    this.__insertionAdapterOfDownLoadInfo = new b.s.c_2<CacheRecord>(__db) {
      @Override
      public String c() {
        // INSERT OR REPLACE makes a row that clashes with an existing key replace that row instead
        // of failing, so insert also works as an update.
        return "INSERT OR REPLACE INTO `DownLoadInfo`(`id`,`serverId`,`user`,`dossierName`,`localPath`,`isRSD`,`imageUrl`,`projectId`,`dossierId`,`createdTime`,`type`,`selected`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void a(b.u.a.f_2 stmt, CacheRecord value) {
        stmt.a(1, value.id);
        // A null field takes the one-argument call, so the two-argument call only ever gets a
        // non-null value. id, createdTime and the two flags are primitives and are always bound.
        if (value.serverId == null) {
          stmt.a(2);
        } else {
          stmt.a(2, value.serverId);
        }
        if (value.user == null) {
          stmt.a(3);
        } else {
          stmt.a(3, value.user);
        }
        if (value.dossierName == null) {
          stmt.a(4);
        } else {
          stmt.a(4, value.dossierName);
        }
        if (value.localPath == null) {
          stmt.a(5);
        } else {
          stmt.a(5, value.localPath);
        }
        // Flags are stored as 1 or 0. findByLocalPath reads any non-zero value back as true.
        final int _tmp = value.isRSD ? 1 : 0;
        stmt.a(6, _tmp);
        if (value.imageUrl == null) {
          stmt.a(7);
        } else {
          stmt.a(7, value.imageUrl);
        }
        if (value.projectId == null) {
          stmt.a(8);
        } else {
          stmt.a(8, value.projectId);
        }
        if (value.dossierId == null) {
          stmt.a(9);
        } else {
          stmt.a(9, value.dossierId);
        }
        stmt.a(10, value.createdTime);
        if (value.type == null) {
          stmt.a(11);
        } else {
          stmt.a(11, value.type);
        }
        final int _tmp_1 = value.selected ? 1 : 0;
        stmt.a(12, _tmp_1);
      }
    };
    this.__deletionAdapterOfDownLoadInfo = new b.s.b_2<CacheRecord>(__db) {
      @Override
      public String c() {
        // Rows are matched only by localPath, so every row with that path is removed, whatever its
        // id.
        return "DELETE FROM `DownLoadInfo` WHERE `localPath` = ?";
      }

      @Override
      public void a(b.u.a.f_2 stmt, CacheRecord value) {
        if (value.localPath == null) {
          stmt.a(1);
        } else {
          stmt.a(1, value.localPath);
        }
      }
    };
    new b.s.j(__db) {
      @Override
      public String c() {
        final String _query = "DELETE FROM DownLoadInfo";
        return _query;
      }
    };
  }

  @Override
  public void insert(CacheRecord downLoadInfo) {
    // d() sits in finally, so it runs even when the adapter throws. j() is reached only after the
    // adapter returns normally.
    __database.b();
    try {
      __insertionAdapterOfDownLoadInfo.a(downLoadInfo);
      __database.j();
    } finally {
      __database.d();
    }
  }

  @Override
  public void delete(CacheRecord... downLoadInfo) {
    __database.b();
    try {
      // Every record passed in goes through the same localPath delete. Passing no records still
      // runs b(), j() and d().
      __deletionAdapterOfDownLoadInfo.a(downLoadInfo);
      __database.j();
    } finally {
      __database.d();
    }
  }

  @Override
  public CacheRecord findByLocalPath(String localPath) {
    final String _sql = "select * from DownLoadInfo where localPath = ?";
    // The 1 passed here must match the single placeholder in the query.
    final b.s.i_2 _statement = b.s.i_2.b(_sql, 1);
    int _argIndex = 1;
    if (localPath == null) {
      _statement.a(_argIndex);
    } else {
      _statement.a(_argIndex, localPath);
    }
    final Cursor c = __database.a(_statement);
    try {
      // getColumnIndexOrThrow throws IllegalArgumentException as soon as a column is missing,
      // before any row is read.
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
      // Only the first row is read, and any other row with the same localPath is ignored. When
      // nothing matches, the method returns null.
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
      // Both calls sit in finally, so they run even when reading a column throws.
      c.close();
      _statement.b();
    }
  }
}
