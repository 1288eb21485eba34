/*
 * Creates, opens, checks and clears a single-table SQLite database through Room, holding recently
 * viewed search results keyed by the integer column u_id. Room calls createOpenHelper when it
 * builds the database. The delegate returned there creates the table and room_master_table on
 * first open, and checks the live schema against the expected one after a migration. onOpen stores
 * the open handle and starts the invalidation tracker, which watches that one table, and
 * clearAllTables works through the same open helper.
 */
package com.ralrerix.android.dossier.search.persist;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class DbForRecentlyViewed_Impl extends DbForRecentlyViewed {
  /**
   * Deletes every row inside a transaction. Whether or not the delete succeeded, it then ends the
   * transaction and compacts the file. It must run off the main thread, because
   * assertNotMainThread throws otherwise.
   */
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `LibraryRecentlyViewedSearchResult`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when a caller's outer
      // transaction is still open after endTransaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Registers the single table, so observers of queries on it are told when writes such as the
   * delete in clearAllTables change it.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "LibraryRecentlyViewedSearchResult");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 is the schema version. The first string passed after the delegate is the same
    // identity hash that createAllTables stores in room_master_table.
    RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LibraryRecentlyViewedSearchResult` (`u_id` INTEGER NOT NULL, `targetId` TEXT NOT NULL, `projectId` TEXT NOT NULL, `name` TEXT NOT NULL, `isRSD` INTEGER NOT NULL, `ownerUsername` TEXT NOT NULL, `updateTimeStamp` INTEGER NOT NULL, `imgUrl` TEXT NOT NULL, `shareLink` TEXT NOT NULL, PRIMARY KEY(`u_id`))");
        // room_master_table keeps one row, with id 42, whose identity_hash lets later opens notice
        // a schema that differs from this one.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"fbc68d4da9fd574798293191bbae52c8\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `LibraryRecentlyViewedSearchResult`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored first, so the tracker setup and the registered callbacks run
        // against a database that is already open.
        mDatabase = _db;
        DbForRecentlyViewed_Impl.this.internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Rebuilds the expected shape of the table and compares it with what TableInfo.read finds
      // after a migration. Any difference in a column's name, type, nullability or key position,
      // or in foreign keys or indices (none are expected), throws IllegalStateException listing
      // both shapes.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsLibraryRecentlyViewedSearchResult = new HashMap<String, TableInfo.Column>(9);
        // The last argument is the primary-key position: 1 for u_id and 0 for every other column.
        _columnsLibraryRecentlyViewedSearchResult.put("u_id", new TableInfo.Column("u_id", "INTEGER", true, 1));
        _columnsLibraryRecentlyViewedSearchResult.put("targetId", new TableInfo.Column("targetId", "TEXT", true, 0));
        _columnsLibraryRecentlyViewedSearchResult.put("projectId", new TableInfo.Column("projectId", "TEXT", true, 0));
        _columnsLibraryRecentlyViewedSearchResult.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsLibraryRecentlyViewedSearchResult.put("isRSD", new TableInfo.Column("isRSD", "INTEGER", true, 0));
        _columnsLibraryRecentlyViewedSearchResult.put("ownerUsername", new TableInfo.Column("ownerUsername", "TEXT", true, 0));
        _columnsLibraryRecentlyViewedSearchResult.put("updateTimeStamp", new TableInfo.Column("updateTimeStamp", "INTEGER", true, 0));
        _columnsLibraryRecentlyViewedSearchResult.put("imgUrl", new TableInfo.Column("imgUrl", "TEXT", true, 0));
        _columnsLibraryRecentlyViewedSearchResult.put("shareLink", new TableInfo.Column("shareLink", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLibraryRecentlyViewedSearchResult = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLibraryRecentlyViewedSearchResult = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLibraryRecentlyViewedSearchResult = new TableInfo("LibraryRecentlyViewedSearchResult", _columnsLibraryRecentlyViewedSearchResult, _foreignKeysLibraryRecentlyViewedSearchResult, _indicesLibraryRecentlyViewedSearchResult);
        final TableInfo _existingLibraryRecentlyViewedSearchResult = TableInfo.read(_db, "LibraryRecentlyViewedSearchResult");
        if (! _infoLibraryRecentlyViewedSearchResult.equals(_existingLibraryRecentlyViewedSearchResult)) {
          throw new IllegalStateException("Migration didn't properly handle LibraryRecentlyViewedSearchResult(com.ralrerix.android.dossier.search.persist.RecentlyViewedSearchResult).\n"
                  + " Expected:\n" + _infoLibraryRecentlyViewedSearchResult + "\n"
                  + " Found:\n" + _existingLibraryRecentlyViewedSearchResult);
        }
      }
    }, "fbc68d4da9fd574798293191bbae52c8", "fbf6131a62d22856d6abde222c2fa3b3");
    // The helper comes from the configuration's factory, with the database name and the
    // RoomOpenHelper as its callback, so the delegate above runs when the file is created,
    // upgraded and opened.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfigBuilder.build());
  }
}
