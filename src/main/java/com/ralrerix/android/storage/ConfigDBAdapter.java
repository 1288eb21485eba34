/*
 * Keeps the app's server configuration as typed rows of type and data text in an SQLCipher table,
 * and caches the parsed configuration in memory. Reads go through getConfig. It lazily loads the
 * "config" row through ConfigStore and falls back to the manager's config when that row is
 * missing. It then merges any pendingConfigJson into the "cty" object and writes taskServletName
 * into the JSON. Writes pass JSON through prepareConfigJson, update the row and set the cache to
 * null so the next read reparses. A replacement configuration can be staged in "newConfig" and
 * "newConfigUrl" rows by applyLiveUpdate and promoted later by installNewConfig.
 */
package com.ralrerix.android.storage;

import android.content.Context;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.SettingsManager;
import com.ralrerix.android.config.ApplicationConfig;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.config.ServerList;
import com.ralrerix.android.config.Settings2;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.resources.PreferenceIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.AppLog;
import com.ralrerix.android.utils.JsonListCodec;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.SessionUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database adapter that stores configuration data in a database.
 */
public abstract class ConfigDBAdapter extends DatabaseAdapter {

	protected static final String LOG_TAG = "MSTR DBAdapter";
	protected static final String KEY_TYPE = "type";
	protected static final String KEY_DATA = "data";

	/**
	 * Configuration ids that isDefaultConfig treats as default configurations; a current config
	 * whose cid equals any of these is eligible for a live update.
	 */
	private static String[] defaultConfigIds = {
		"61cdac81-380b-4f78-8dae-9e45e8d469f3",
		"830b5df9-7d95-4ee1-a80d-02e910c12099",
		"04d8a6ce-bcd6-40fe-9f8c-ab5c8cc19cd5",
		"cdff9bc8-ece2-44b5-9e19-a798d31aea95",
		"f0e0bd61-1412-4e8d-b7ae-bea38d799ea6",
		"b2bf3638-b223-44e4-b158-edad3ab69845",
		"1b923139-2e9e-4092-ad4c-f3928df93a5b",
		"d034877e-ab8d-46c9-8a72-4ca3e0f81e69"
	};
	
	/**
	 * Parsed configuration cached by loadConfigurationString; null means not loaded.
	 * installConfig, saveConfig and installNewConfig reset it to null so the next getConfig
	 * reloads from the table, and every access to it here holds this object's lock.
	 */
	protected ServerConfig config;
	/**
	 * Tree built by configToJson inside prepareConfigJson when the npc setting is on;
	 * loadConfigurationString merges it once into the loaded config's "cty" object and then sets
	 * it back to null.
	 */
	protected JSONObject pendingConfigJson;
	/**
	 * Servlet name written under "taskServletName" into the configuration JSON each time a
	 * configuration is loaded, as long as it is non-null.
	 */
	protected String taskServletName = "taskProc";
	
	/**
	 * Database structure for storing configuration information
	 */
	private static final String DATABASE_CREATE =
		"create table if not exists configuration (id integer primary key autoincrement, "
			+ KEY_DATA
			+ " text not null, "
			+ KEY_TYPE
			+ " text not null "
			+ ");";
	 
	/**
	 * Uses the table "configuration" at schema version 5; createHelper supplies the ConfigStore
	 * that the casts throughout this class rely on.
	 */
	public ConfigDBAdapter(Context context, String dir){
		super(context, dir, "configuration", 5, DATABASE_CREATE);
	}
	
	@Override
	protected DatabaseHelper createHelper(Context context, String dir, String dbTable, int dbVersion, String dbCreate, String version){
		return new ConfigStore(context, dir, dbTable, dbVersion, dbCreate, version);
	}
	
	@Override
	public void open(DatabaseManager manager, String password) {
		super.open(manager, password);
	}
	
	/**
	 * Runs a single-value query and returns its first column as a long. The helper is closed in
	 * finally on success and failure alike, and an SQLiteException is logged with its SQL and
	 * rethrown so each caller picks its own fallback value.
	 */
	protected long queryForLong(String sqlQ) throws SQLiteException {
		AppLog.infoLog(LOG_TAG, sqlQ);
		SQLiteDatabase db;
		long resultSet = 0;
			
		try {
			db = helper.acquireDatabase();
			resultSet = db.compileStatement(sqlQ).simpleQueryForLong();
			AppLog.verboseLog(LOG_TAG, "Results: " + resultSet);
			
		} catch(SQLiteException e) {
			Log.d(LOG_TAG, "SQLite exception: " + e.toString() + ", sql=" + sqlQ);
			throw e;
		} finally {
			helper.close();
		}
		return resultSet;
	}

	/**
	 * Text counterpart of queryForLong; callers such as getConfigUrl and getPreviousDPCs catch the
	 * rethrown exception and return their own defaults.
	 */
	protected String queryForString(String sqlQ) throws SQLiteException {
		AppLog.infoLog(LOG_TAG, sqlQ);
		SQLiteDatabase db;
		String resultSet = null;

		try {
			db = helper.acquireDatabase();
			resultSet = db.compileStatement(sqlQ).simpleQueryForString();
			AppLog.verboseLog(LOG_TAG, resultSet);
		} catch(SQLiteException e) {
			Log.d(LOG_TAG, "SQLite exception: " + e.toString() + ", sql=" + sqlQ);
			throw e;
		} finally {
			helper.close();
		}
		return resultSet;
	}

	/**
	 * DatabaseHelper for the configuration table that adds typed-row helpers. Rows are looked up
	 * by their type column, and when several rows share a type the readers take the one with the
	 * lowest id.
	 */
	protected static class ConfigStore extends DatabaseHelper {
		
		ConfigStore(Context context, String dir, String dbTable, int dbVersion, String dbCreate, String version) {
			super(context, dir, dbTable, dbVersion, dbCreate, version);
		}
		
		/**
		 * Sets data on every row whose type matches, binding only the value as a parameter. It
		 * returns true whenever execute does not throw, even if no row matched, and it never
		 * creates a row.
		 */
		protected boolean updateStringRow(SQLiteDatabase db, String type, String newValue) {
			String sql = "UPDATE " + tableName + " SET " + KEY_DATA + "=? WHERE " + KEY_TYPE +"='"+type+"'";
			SQLiteStatement s = db.compileStatement(sql);
			s.bindString(1, newValue);
			AppLog.infoLog(LOG_TAG, sql);
			s.execute();
			return true;
		}
		
		/**
		 * Returns the data of the first "config" row, or null when the database cannot be acquired
		 * or the query raises an SQLiteException; the helper is closed in every case.
		 */
		public String queryConfigString() {
			String str = null;
			SQLiteDatabase db;
			db = null;

			try {
				db = acquireDatabase();
				if (db == null) return null;

				String sql = "SELECT data from " + tableName + " WHERE type='config' ORDER BY id LIMIT 1";
				str = db.compileStatement(sql).simpleQueryForString();
				
			} catch (SQLiteException se) {
				Log.d(LOG_TAG, "SQLite exception retreiving configuration: " + se.toString());
			} finally {
				close();
			}

			return str; 
		}
		
		/**
		 * Stored text containing "homeScreen" anywhere becomes an ApplicationConfig and any other
		 * text a ServerConfig, while a missing or unreadable row yields null.
		 */
		public ServerConfig getConfigObject() {
			ServerConfig config = null;
			String str = queryConfigString();
			
			if (str != null) {
				if (str.contains("homeScreen")) {
					config = new ApplicationConfig(str);
				} else {
					config = new ServerConfig(str);
				}
			}
			
			return config;
		}
		
		/**
		 * True when at least one row has the given type; the caller owns opening and closing db.
		 */
		private boolean hasRow(SQLiteDatabase db, String type) {
			String sql = "SELECT COUNT(*) FROM " + tableName + " WHERE " + KEY_TYPE +"='"+type+"'";
			return db.compileStatement(sql).simpleQueryForLong() > 0;
		}
		
		/**
		 * Upserts the staged "newConfig" row, and the "newConfigUrl" row only when newConfigURL is
		 * non-null; the returned flag comes from the last write performed.
		 */
		public boolean saveConfigRow(String newConfig, String newConfigURL) {
			boolean success = false;
			SQLiteDatabase db = openDatabase();
			
			if (hasRow(db, "newConfig")) {
				success = updateStringRow(db, "newConfig", newConfig);
			} else {
				success = insertStringRow(db, "newConfig", newConfig) > 0;
			}
			
			if (newConfigURL != null) {
				if (hasRow(db, "newConfigUrl")) {
					success = updateStringRow(db, "newConfigUrl", newConfigURL);
				} else {
					success = insertStringRow(db, "newConfigUrl", newConfigURL) > 0;
				}
			}
			
			close();
			return success;
		}

		/**
		 * Method to update string value with newValue
		 *
		 * @param db		The SQLiteDatabase to be updated.		
		 * @param key		The key whose value needs to be updated.
		 * @param newValue	The new value to be inserted
		 * @return 			A boolean stating whether the value was updated successfully.
		 */
		protected boolean updateLongRow(SQLiteDatabase db, String key, long newValue) {
			String sql = "UPDATE " + tableName + " SET " + KEY_DATA + "=? WHERE " + KEY_TYPE +"='" + key + "'";
			SQLiteStatement s = db.compileStatement(sql);
			// The long is bound into the text data column, and getDpcLastSetTimestamp reads it
			// back through simpleQueryForLong.
			s.bindLong(1, newValue);
			AppLog.infoLog(LOG_TAG, sql + "; newValue=" + newValue);
			s.execute();
			return true;
		}

		/**
		 * Inserts a new row with data column set to newValue
		 *
		 * @param db		The SQLiteDatabase to be updated.
		 * @param key		The type of the new row.
		 * @param newValue	The new value to be inserted
		 */
		protected long insertStringRow(SQLiteDatabase db, String key, String newValue) {
			// Only data is bound, while the type is placed into the SQL text. The result is the
			// new row id from executeInsert, and callers count a value above 0 as success.
			String sql = "INSERT INTO " + tableName + "(" + KEY_DATA + "," + KEY_TYPE + ") VALUES (?,'" + key + "')";
			SQLiteStatement s = db.compileStatement(sql);
			s.bindString(1, newValue);
			AppLog.infoLog(LOG_TAG, s.toString());
			return s.executeInsert();
		}
		
		/**
		 * Insert or update string value with newValue.
		 *
		 * @param key		The key of the value to be inserted or updated.
		 * @param newValue	The new value to be inserted or updated.
		 */
		protected boolean upsertString(String key, String newValue) {
			// Opens the database, updates the row when its type already exists and inserts one
			// otherwise, then closes the helper.
			boolean success = false;
			SQLiteDatabase db = openDatabase();
			
			if (hasRow(db, key)) {
				success = updateStringRow(db, key, newValue);
			} else {
				success = insertStringRow(db, key, newValue) > 0;
			}
			
			close();
			return success;
		}
		
		/**
		 * Long counterpart of insertStringRow, used by upsertLong.
		 */
		protected long insertLongRow(SQLiteDatabase db, String key, long newValue) {
			String sql = "INSERT INTO " + tableName + "(" + KEY_DATA + "," + KEY_TYPE + ") VALUES (?,'" + key + "')";
			SQLiteStatement s = db.compileStatement(sql);
			s.bindLong(1, newValue);
			AppLog.infoLog(LOG_TAG, s.toString());
			return s.executeInsert();
		}
		
		/**
		 * Insert or update long value with newValue.
		 *
		 * @param key		The key of the value to be inserted or updated.
		 * @param newValue	The new value to be inserted or updated.
		 */
		protected boolean upsertLong(String key, long newValue) {
			boolean success = false;
			SQLiteDatabase db = openDatabase();
			
			if (hasRow(db, key)) {
				success = updateLongRow(db, key, newValue);
			} else {
				success = insertLongRow(db, key, newValue) > 0;
			}
			
			close();
			return success;
		}
	}
	
	/**
	 * Deletes every staged newConfig and newConfigUrl row within a single open and close of the
	 * helper; installNewConfig calls this only after it has installed them.
	 */
	private void clearNewConfigRows() {
		SQLiteDatabase db = helper.openDatabase();

		deleteConfigRow(db, "newConfig");
		deleteConfigRow(db, "newConfigUrl");
		
		helper.close();
	}
	
	/**
	 * Changes only existing configURL rows; when there is no such row nothing is written, yet true
	 * is still returned.
	 */
	public boolean updateConfigUrl(String configUrl) {
		SQLiteDatabase db = helper.openDatabase();
		boolean success = ((ConfigStore) helper).updateStringRow(db, "configURL", configUrl);
		helper.close();
		return success;
	}
	
	/**
	 * Stores the JSON list of previous DPCs and inserts the row the first time it is written.
	 */
	public boolean updatePreviousDPCs(String previousDPCsJson){
		return ((ConfigStore) helper).upsertString("previousDPCs", previousDPCsJson);
	}

	/**
	 * Set the task servlet name.
	 */
	public synchronized void setTaskServletName(String taskServletName) {
		// The name is kept even while no configuration is loaded, so loadConfigurationString
		// applies it on the next load; an already loaded config is patched at once.
		this.taskServletName = taskServletName;
		if (config != null) {
			applyTaskServletName(taskServletName);
		}
	}
	
	/**
	 * Writes the name into the cached config's JSON, so config must be non-null; a JSONException
	 * from put is dropped.
	 */
	protected void applyTaskServletName(String taskServletName) {
		try {
			config.getJson().put("taskServletName", taskServletName);
		} catch (JSONException ex) {
			// Ignored.
		}
	}

    /**
     * Compares the stored configuration with the manager's default through needsLiveUpdate. On a
     * yes it resets all cached settings and stages the default in the newConfig rows rather than
     * overwriting "config", leaving installNewConfig to promote it. Returns true only when
     * something was staged.
     */
    public boolean applyLiveUpdate() {
    	ServerConfig currentConfig = getConfig();
    	ServerConfig defaultConfig = this.manager.getConfig();
    	boolean previouslyApplied = false;
    	
    	if (needsLiveUpdate(currentConfig, defaultConfig)) {
    		SettingsManager.getInstance().resetAll();
    		((ConfigStore) helper).saveConfigRow(defaultConfig.toString(), this.manager.loadDefaultConfigUrl());
    		previouslyApplied = true;
    	}
    	
    	return previouslyApplied;
    }
	
	/**
	 * Forces the next getConfig to reparse the stored row.
	 */
	public synchronized void clearCachedConfig() {
		config = null;
	}

	/**
	 * Lazy load through loadConfigurationString; the result may be the manager's config when the
	 * table holds no config row.
	 */
	public synchronized ServerConfig getConfig() {
		if (config == null) {
			loadConfigurationString();
		}
		return config;
	}

	public String getConfigUrl() {
		String sqlQ = "SELECT data from " + tableName + " WHERE type='configURL' ORDER BY id LIMIT 1";
		// Stays empty when the query throws an SQLiteException.
		String str = "";

		try {
			str = queryForString(sqlQ);
		} catch (SQLiteException se) {
			Log.d(LOG_TAG, "SQLite exception retreiving mConfig URL: " + se.toString()); 
		}
		return str; 
	}

	/**
	 * Loads only when nothing is cached. It reads the stored row, falls back to the manager's
	 * config and rebuilds the adapter when the row is absent, merges pendingConfigJson into "cty",
	 * then applies taskServletName. It returns the cached config serialized even when it was
	 * already loaded.
	 */
	public synchronized String loadConfigurationString() {
		if (config == null) {
			ConfigStore helper = (ConfigStore) this.helper;
			
			config = helper.getConfigObject();
			
			if (config == null) {
				MstrLog.errorWithTag(LOG_TAG, "getConfiguration: current config is empty, will restore to default config if applied");
				config = this.manager.getConfig();
				this.manager.rebuildAdapter();
			}
			
			if (pendingConfigJson != null) {
				try {
					// If the merge throws, the partly merged object is discarded by reparsing the
					// stored row; the pending JSON is dropped in both cases.
					mergeJson(pendingConfigJson, config.getJson().getJSONObject("cty"));
				} catch (JSONException ex) {
					config = helper.getConfigObject();
				}
				
				pendingConfigJson = null;
			}
			
			if (taskServletName != null) {
				applyTaskServletName(taskServletName);
			}
		}
		return config.toString();
	}
	
	/**
	 * Returns the raw stored config text without parsing it or touching the cache.
	 */
	public String getConfigString() {
		ConfigStore helper = (ConfigStore) this.helper;
		return helper.queryConfigString();
	}

	/**
	 * Returns the general settings' display delay, or -1 when no configuration can be loaded.
	 */
	public int getConfigType() {
		int type = -1;
		ServerConfig config = getConfig();
		
		if (config != null) {
			type = config.getGeneralSettings().getDisplayDelay();
		}
		
		return type;
	}

	/** 
	 * Retrieves the stored DPC last-set timestamp.
	 */
	public long getDpcLastSetTimestamp() {
        // Returns the stored dpcLastSetTS value, or 0 when the query throws.
        String sqlQ = "SELECT data from " + tableName + " WHERE type='dpcLastSetTS' ORDER BY id LIMIT 1";
        long lastSetTS = 0;

        try {
                lastSetTS = queryForLong(sqlQ);
        } catch (SQLiteException se) {
                String msg = "SQLite exception retrieving DPC last set timestamp: " + se.toString();
                Log.d(LOG_TAG, msg);
        } 
        
        return lastSetTS;
	}
	
	public int getConfigRetries() {
		// Each of these getters reads a general-settings value from the loaded configuration and
		// uses a fixed default when getConfig returns null: 1 for the retry period here, 10 for
		// the parallelism limit and 60 for the network timeout.
		int retries = 1;
		ServerConfig config = getConfig();
		
		if (config != null) {
			retries = config.getGeneralSettings().getDownloadRetryPeriod();
		}
		
		return retries;
	}
	
	public int getConfigLimit() {
		int limit = 10;
		ServerConfig config = getConfig();
		
		if (config != null) {
			limit = config.getGeneralSettings().getMaxTaskParallelism();
		}
		
		return limit;
	}
	
	public int getConfigTimeout() {
		int timeout = 60;
		ServerConfig config = getConfig();
		
		if (config != null) {
			timeout = config.getGeneralSettings().getNetworkTimeout();
		}
		
		return timeout;
	}
	
     public String getNewConfig() {
         String str = null;
         SQLiteDatabase db;
         db = null;

         try {
             db = helper.openDatabase();
             // Checking for the row first makes an absent newConfig give null; an SQLiteException
             // during the read is logged and also leaves null.
             if (!((ConfigStore) helper).hasRow(db, "newConfig")) return null;

             String sqlQ = "SELECT data from " + tableName + " WHERE type='newConfig' ORDER BY id LIMIT 1";

             str = queryForString(sqlQ);
         } catch (SQLiteException se) {
             Log.d(LOG_TAG, "SQLite exception retreiving mConfig: " + se.toString());
         } finally {
             helper.close();
         }
         return str; 
     }
     
     /**
      * Returns the staged newConfigUrl, or null if the query throws.
      */
     public String getNewConfigUrl() {
         String str = null;

         try {
             String sqlQ = "SELECT data from " + tableName + " WHERE type='newConfigUrl' ORDER BY id LIMIT 1";

             str = queryForString(sqlQ);
         } catch (SQLiteException se) {
             Log.d(LOG_TAG, "SQLite exception retreiving mConfig URL: " + se.toString());
         }
         return str; 
     }

     /**
      * Returns the stored JSON list of DPCs, or an empty string if the query throws.
      */
     public String getPreviousDPCs() {
         String str = "";

         try {
             String sql = "SELECT data from " + tableName + " WHERE type='previousDPCs' ORDER BY id LIMIT 1";
             str = queryForString(sql);
         } catch (SQLiteException se) {
             Log.d(LOG_TAG, "SQLite exception retrieving previous DPCs: " + se.toString());
         }
         
         return str;
     }
     
     /**
      * Saves the default configuration and its URL to the database.
      */
     public boolean saveConfig(){
         // Upserts both the config and configURL rows from the manager's defaults within one open
         // session; the returned flag reflects only the configURL write.
         ConfigStore store = ((ConfigStore) helper);
         SQLiteDatabase db = store.openDatabase();
         boolean success = false;
         
         if (store.hasRow(db, "config")) {
             success = store.updateStringRow(db, "config", this.manager.loadDefaultConfig());
         } else {
             success = store.insertStringRow(db, "config", this.manager.loadDefaultConfig()) > 0;
         }
         
         if (store.hasRow(db, "configURL")) {
        	 success = store.updateStringRow(db, "configURL", this.manager.loadDefaultConfigUrl());
         } else {
        	 success = store.insertStringRow(db, "configURL", this.manager.loadDefaultConfigUrl()) > 0;
         }
         
         store.close();

         // The cache is cleared under the lock so the next getConfig parses the saved default.
         synchronized (this) {
        	 config = null;
         }
         
         return success;
     }
     
     /**
      * Re-serializes the cached configuration, passes it through prepareConfigJson and overwrites
      * the config row; returns false without touching the database when nothing is cached.
      */
     public synchronized boolean updateConfigInDb() {
    	 if (config == null) return false;
    	 
    	boolean success = false;
    	String json = prepareConfigJson(config.getJson().toString());
     	
		SQLiteDatabase db = helper.openDatabase();
		success = ((ConfigStore) helper).updateStringRow(db, "config", json);
		helper.close();
		return success;
     }

 	/**
 	 * Installs a new configuration from the newConfig row (if present) and removes the
 	 * cached configuration object.
 	 */
 	public void installNewConfig() {
 		String newConfigStr = null;

 		// installConfig receives the staged URL, and when that is null the stored configURL is
 		// kept; the staging rows are deleted only after installation.
 		if ((newConfigStr = getNewConfig()) != null) {
 			Log.i(LOG_TAG, "Found new configuration, installing as current");
 			this.installConfig(newConfigStr, getNewConfigUrl());
 			clearNewConfigRows();
 			
 			synchronized (this) {
 	 			config = null;
 			}
 		}
 	}

    /**
     * Trims the DPC history to the newest downloadRetryPeriod entries by dropping from the front
     * of the list. For example, 5 stored entries with a period of 3 removes the first 2 and saves
     * the other 3. When the dx setting is off, the last-set timestamp is also reset to 0, and if
     * both writes happen the history write's result is returned.
     */
    public boolean pruneDpcHistory(){
        ServerConfig serverConfig = getConfig();
        boolean dpcStateChanged = false;
        
        if (serverConfig != null) {
            Settings2 mConfig = serverConfig.getGeneralSettings();
            
            if (mConfig != null){
                dpcStateChanged = !mConfig.isDxEnabled() ? setDpcLastSetTimestamp((long) 0) : false;
                
                int downloadRetryPeriod = mConfig.getDownloadRetryPeriod();
                // Remove DPCs over retry period from history
                String dpcHistoryJson = getPreviousDPCs(), mergedJson;
                if (dpcHistoryJson != null && !dpcHistoryJson.isEmpty()){
                    ArrayList<String> dpcHistory;
                    dpcHistory = (ArrayList<String>) JsonListCodec.decode(dpcHistoryJson);
                    
                    if (dpcHistory.size() > downloadRetryPeriod){
                        int numbDpcsToRemove = dpcHistory.size() - downloadRetryPeriod;
                        int numbDpcsRemoved = numbDpcsToRemove > 0 ? numbDpcsToRemove : 0;
                        dpcHistory.subList(0, numbDpcsRemoved).clear();
                        mergedJson = JsonListCodec.encode(dpcHistory);
                        dpcStateChanged = updatePreviousDPCs(mergedJson);
                    }
                }
            }
        }

        return dpcStateChanged;
    }
    
	/**
	 * Updates an existing configVersion row only; no row is inserted when none exists.
	 */
	public boolean setConfigVersion(long configVersion) {
		SQLiteDatabase db = helper.openDatabase();
		boolean success = ((ConfigStore) helper).updateLongRow(db, "configVersion", configVersion);
		
		helper.close();
		return success;
	}

	/**
	 * Remove a row from the table of configuration data.
	 *
	 * @param db	The database to be updated.
	 * @param key	The type of the row to be deleted.
	 */
	private void deleteConfigRow(SQLiteDatabase db, String key) {
		// Removes every row of the given type, not just the first.
		StringBuilder sql = new StringBuilder("DELETE FROM ");
				
		sql.append(tableName);
		sql.append(" WHERE ");
		sql.append(KEY_TYPE);
		sql.append("='");
		sql.append(key);
		sql.append("'");
				
		SQLiteStatement s = db.compileStatement(sql.toString());
		AppLog.infoLog(LOG_TAG, sql.toString());
		s.execute();
	}
	
	public boolean setDpcLastSetTimestamp(long lastSetTS) {
		// pruneDpcHistory passes 0 here to reset the timestamp.
		return ((ConfigStore) helper).upsertLong("dpcLastSetTS", lastSetTS);
	}
	
	/**
	 * Builds a tree that mirrors the server group. "wsdc" holds the credentials and "wsl" holds
	 * one object per connection with "wsc", "pdc" and a "pl" list of "pc" project entries. Returns
	 * null if attaching "wsl" or any "pl" array fails, and a null connection array leaves only
	 * "wsdc".
	 */
	private static JSONObject configToJson(ServerConfig config) {
		boolean failed = false;
		JSONObject json = new JSONObject();
		ServerList sgc = config.getServerGroup();
		
		putEncodedConfig(json, "wsdc", sgc.getCredentialsJson());
		
		ServerConnection[] serverConnections = sgc.getEntries();
		
		if (serverConnections != null) {
			JSONArray wsArray = new JSONArray();
			// failed starts true and is cleared only once "wsl" is attached.
			failed = true;
			
			try {
				json.put("wsl", wsArray);
				failed = false;
			} catch (JSONException ex) {
				// Do nothing.
			}
			
			for (ServerConnection sc : serverConnections) {
				JSONObject wsc = new JSONObject();
				// The object is added before it is filled; JSONArray keeps the reference, so the
				// later puts still appear in the array.
				wsArray.put(wsc);
				
				putEncodedConfig(wsc, "wsc", sc.getWscJson());
				putEncodedConfig(wsc, "pdc", sc.getPdcJson());
				
				Project[] projects = sc.getProjects();
				
				if (projects != null) {
					JSONArray pArray = new JSONArray();
					
					try {
						wsc.put("pl", pArray);
					} catch (JSONException ex) {
						failed = true;
					}
					
					for (Project p : projects) {
						JSONObject pc = new JSONObject();
						pArray.put(pc);
						
						try {
							putEncodedConfig(pc, "pc", p.getProjectAuthJson());
						} catch (JSONException ex) {
							// Ignored.
						}
					}
				}
			}
		}
		
		return failed ? null : json;
	}
	
	/**
	 * Copies src into dest recursively. Nested objects merge into dest's object of the same name,
	 * arrays merge element by element by index as objects, and any other value overwrites dest's
	 * entry. A name missing from dest, a dest array shorter than src's, or a non-object array
	 * element makes the call throw JSONException.
	 */
	private static void mergeJson(JSONObject src, JSONObject dest) throws JSONException {
		if ((src != null) && (dest != null) && (src.names() != null)) {
			JSONArray srcArray = src.names();
			
			for (int i = 0; i < srcArray.length(); i++) {
				String name = srcArray.getString(i);
				Object val = src.get(name);
				
				if (val instanceof JSONObject) {
					mergeJson((JSONObject) val, (JSONObject) dest.get(name));
				} else if (val instanceof JSONArray) {
					JSONArray subSrcArray = (JSONArray) val;
					JSONArray subDestArray = (JSONArray) dest.get(name);
					
					for (int j = 0; j < subSrcArray.length(); j++) {
						mergeJson(subSrcArray.getJSONObject(j), subDestArray.getJSONObject(j));
					}
				} else if (val != null) {
					dest.put(name, val);
				}
			}
		}
	}

	/**
	 * Replaces the current configuration and, if given, its URL.
	 *
	 * @param configuration New configuration
	 * @param configURL URL of the configuration, or null to keep the stored one
	 * @return A boolean stating whether the configuration was updated successfully
	 */
	public boolean installConfig(String configuration, String configURL) {
		boolean success = false;
		String json;
		synchronized (this) {
			// Preparation, both row updates and the cache reset all happen under the lock, so a
			// synchronized getConfig cannot reload between the write and the reset.
			json = prepareConfigJson(configuration);
			SQLiteDatabase db = helper.openDatabase();
			// Only existing rows are updated, and the returned flag comes from the last update
			// made.
			success = ((ConfigStore) helper).updateStringRow(db, "config", json);

			if (configURL != null)
				success = ((ConfigStore) helper).updateStringRow(db, "configURL", configURL);

			helper.close();

			// Clear the cached configuration
			config = null;
		}

		// The server URL list is saved from the prepared JSON after the lock is released.
		SessionUtils.saveServerUrlList(new ServerConfig(json));
		return success;
	}
	
	/**
	 * When npc is enabled, it stores configToJson's tree in pendingConfigJson and returns config
	 * serialized after that call. Any changes that putEncodedConfig made to objects held by config
	 * are therefore in the returned string. Otherwise the input is returned unchanged.
	 */
	private String prepareConfigJson(String json) {
		ServerConfig config = new ServerConfig(json);

		if (config.getGeneralSettings().isNpcEnabled()) {
			pendingConfigJson = configToJson(config);
			json = config.toString();
		}
		return json;
	}
	
	/**
	 * Puts a reparsed copy of config under key, then removes "ps" and "lo" from the passed object
	 * itself, so the copy keeps those entries and the source loses them; a null config is skipped.
	 */
	private static void putEncodedConfig(JSONObject json, String key, JSONObject config) {
		if (config != null) {
			try {
				json.put(key, JsonUtils.parseJson(config.toString()));
			} catch (JSONException ex) {
				// Ignored.
			}
			
			config.remove("ps");
			config.remove("lo");
		}
	}

	/**
	 * A config counts as default if its dmo flag is on or its cid equals one of defaultConfigIds.
	 */
	private boolean isDefaultConfig(ServerConfig config) {
		boolean isDefault = false;
		
		if (config.isDmoEnabled()) {
			isDefault = true;
		}
		else {
			String cid = config.getCid();
			
			for (String id:defaultConfigIds) {
				if (cid.equals(id)) {
					Log.i(LOG_TAG, "Configuration matched old config");
					isDefault = true;
					break;
				}
			}
		}
		
		Log.i(LOG_TAG, "Configuration is " + (isDefault? "" : "NOT") + " a default configuration");
		
		return isDefault;
	}

	/**
	 * Rules are checked in a fixed order and the first match wins. An already applied config means
	 * no, and a default current config means yes. An old current config without a home screen
	 * updates only to a default that has one. override_existing_settings false means no, and
	 * differing cids mean yes. Otherwise the answer is yes only for a higher default counter, so
	 * current 3 and default 4 gives true.
	 */
	private boolean needsLiveUpdate(ServerConfig currentConfig, ServerConfig newConfig) {
		boolean hasUpdate = false;
		Context appContext = MstrApplication.getInstance().getAppContext();

		if (ScreenUtils.getBooleanPreference(appContext, "has_applied_config")) {
			Log.i(LOG_TAG, "Has applied config -  don't need live update");
		} else if (isDefaultConfig(currentConfig)) {
			Log.i(LOG_TAG, "Current config is demo config - need live update");
			hasUpdate = true;
		} else if (!currentConfig.hasHomeScreen()) {
			if (!newConfig.hasHomeScreen()) {
				Log.i(LOG_TAG, "Current and default configs are both old - don't need live update");
			} else {
				Log.i(LOG_TAG, "Current config is old and new default config is new - need live update");
				hasUpdate = true;
			}
		} else if (!this.context.getResources().getBoolean(PreferenceIds.override_existing_settings)) {
			Log.i(LOG_TAG, "Override server property is false - don't need live update");
		} else if (!currentConfig.getCid().equals(newConfig.getCid())) {
        	Log.i(LOG_TAG, "Current and default config are new, and IDs do not match - need live update");
        	hasUpdate = true;
        } else {
        	hasUpdate = (currentConfig.getCounter() < newConfig.getCounter());
        	Log.i(LOG_TAG, "Current config version=" + currentConfig.getCounter() + ", default config version=" + newConfig.getCounter() + " :" + (hasUpdate? "" : " don't") + " need live update");
		}
		
		return hasUpdate;
    }
}
