/*
 * Manages an SQLite database holding one search-history table whose name comes from
 * RecentDossierCache.buildTableName for a user and server. onCreate creates the table. onUpgrade
 * drops and recreates it whenever SCHEMA_VERSION changes, so stored rows are lost on upgrade. Both
 * steps run inside a transaction and log errors rather than rethrow them.
 */
package com.ralrerix.android.dossier.ui.view.librarySearch;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralrerix.android.cache.RecentDossierCache;

public class LibrarySearchHistoryHelper extends SQLiteOpenHelper {
  /**
   * Raising this value makes the next open run onUpgrade, which discards all rows.
   */
  private static final int SCHEMA_VERSION = 2;

  private String user;
  private String server;

  public LibrarySearchHistoryHelper(Context ctx, String user, String server) {
    // The database file gets the same user-and-server name as the table.
    super(ctx, RecentDossierCache.buildTableName(user, server),
        null, SCHEMA_VERSION);
    this.user = user;
    this.server = server;

  }

  /**
   * The last column, isRSD, has no declared type, which SQLite accepts.
   */
  private String buildCreateTable() {
    return "CREATE TABLE IF NOT EXISTS " + this.getTableName() + " ("
        + "ItemName TEXT,type INTEGER,targetID TEXT,"
        + "sourceID TEXT,projectID TEXT,"
        + "pagePosition INTEGER,pageKey TEXT,pageExtraInfo TEXT,"
        + "locationDossier TEXT,locationChapter TEXT,"
        + "ownedByUser TEXT,dossierDescription TEXT,"
        + "imageUrl TEXT,"
        + "isRSD "
        + ")";
  }

  private String buildDropTable() {
    return "DROP TABLE IF EXISTS " + this.getTableName();
  }

  /**
   * Throws IllegalArgumentException when user or server is null, which is always so after the
   * one-argument constructor.
   */
  public String getTableName() {
    if (this.user == null) {
      throw new IllegalArgumentException("user should not be null");
    }
    if (this.server == null) {
      throw new IllegalArgumentException("server should not be null");
    }
    return RecentDossierCache.buildTableName(this.user, this.server);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Without setTransactionSuccessful, endTransaction rolls back; a failure is only logged, so
    // the table can be missing afterwards.
    db.beginTransaction();
    try {
      db.execSQL(buildCreateTable());
      db.setTransactionSuccessful();
    } catch (Exception ex) {
      Log.d("MSTR HistorySQLHelper", ex.toString());
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.w("LibrarySearchHistory", "Upgrading database, this will drop " +
        "tables and recreate.");
    dropTables(db);
    onCreate(db);
  }

  private void dropTables(SQLiteDatabase db) {
    db.beginTransaction();
    try {

      db.execSQL(buildDropTable());
      db.setTransactionSuccessful();
    } catch (Exception ex) {

      Log.d("MSTR HistorySQLHelper", ex.toString());
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Leaves user and server null, so getTableName throws inside onCreate and dropTables, where the
   * exception is caught and logged.
   */
  public LibrarySearchHistoryHelper(Context ctx) {
    super(ctx, "LibrarySearchHistory.db", null,
        SCHEMA_VERSION);
  }
}
