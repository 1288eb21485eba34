/*
 * Serves configuration purely from memory: no database helper is created, and methods that would
 * read or write the table are overridden to throw IllegalStateException. Config reads use
 * memConfigJson when set, or else the manager's config, with the URL chosen the same way. DPC
 * history and timestamp methods return fixed values without storing anything. initMem calls the
 * base open with the manager and an empty password.
 */
package com.ralrerix.android.storage;

import android.content.Context;

import com.ralrerix.android.config.ServerConfig;

import android.database.sqlite.SQLiteException;

/**
 * ConfigDBAdapter that keeps the configuration in memory; database operations are not supported.
 */
public class MemDBAdapter extends ConfigDBAdapter {
	
	private String memConfigJson;
	private String memConfigUrl;

	public MemDBAdapter(Context context) {
		super(context, "");
	}

	@Override
	protected DatabaseHelper createHelper(Context context, String dir, String dbTable, int dbVersion, String dbCreate, String version) {
		// No database helper exists for this adapter.
		return null;
	}
	
	public void initMem(DatabaseManager manager) {
		super.open(manager, "");
	}

	@Override
	public boolean checkConnection() {
		return true;
	}

	@Override
	public DatabaseAdapter close()
	{
		throwIncorrectUse();
		// Unreachable; throwIncorrectUse is declared void, so the compiler needs this throw in
		// place of a return value.
		throw null;
	}

	@Override
	protected String queryForString(String sqlQ)
	{
		throwIncorrectUse();
		throw null;
	}

	@Override
	public String getDirectory()
	{
		throwIncorrectUse();
		throw null;
	}

	@Override
	public void setTaskServletName(String taskServletName)
	{
		super.setTaskServletName(taskServletName);
	}

	@Override
	protected void applyTaskServletName(String taskServletName)
	{
		throwIncorrectUse();
		throw null;
	}

	@Override
	public boolean applyLiveUpdate()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized ServerConfig getConfig()
	{
		return super.getConfig();
	}

	@Override
	public String getConfigUrl()
	{
		// Uses the manager's default URL while memConfigUrl is null.
		return memConfigUrl != null ? memConfigUrl : manager.loadDefaultConfigUrl();
	}

	@Override
	public synchronized String loadConfigurationString()
	{
		// Builds the config once from memConfigJson if set, otherwise takes the manager's config,
		// and calls the base applyTaskServletName directly because this class's override throws.
		if(config == null)
		{
			if(memConfigJson != null)
				config = new ServerConfig(memConfigJson);
			else
				config = manager.getConfig();
			if(taskServletName != null)
				super.applyTaskServletName(taskServletName);
		}
		return config.toString();
	}

	@Override
	public long getDpcLastSetTimestamp()
	{
		// DPC operations store nothing here: reads give 0 or an empty string, and writes and
		// pruning report true.
		return 0L;
	}

	@Override
	public String getNewConfig()
	{
		throwIncorrectUse();
		throw null;
	}

	@Override
	public String getNewConfigUrl()
	{
		throwIncorrectUse();
		throw null;
	}

	@Override
	public String getPreviousDPCs()
	{
		return "";
	}

	@Override
	public boolean saveConfig()
	{
		throwIncorrectUse();
		throw null;
	}

	@Override
	public boolean pruneDpcHistory()
	{
		return true;
	}

	@Override
	public void installNewConfig()
	{
		throwIncorrectUse();
		throw null;
	}

	@Override
	public void rekey(String password)
	{
		throwIncorrectUse();
		throw null;
	}

	@Override
	protected long queryForLong(String sqlQ)
	{
		throwIncorrectUse();
		throw null;
	}

	@Override
	public boolean updateConfigUrl(String configUrl)
	{
		throwIncorrectUse();
		throw null;
	}

	@Override
	public boolean updatePreviousDPCs(String previousDPCsJson)
	{
		return true;
	}

	@Override
	public DatabaseAdapter acquire()
		throws SQLiteException
	{
		throwIncorrectUse();
		throw null;
	}

	@Override
	public boolean setConfigVersion(long configVersion)
	{
		throwIncorrectUse();
		throw null;
	}

	@Override
	public boolean setDpcLastSetTimestamp(long timestamp)
	{
		return true;
	}

	@Override
	public boolean installConfig(String configuration, String configURL)
	{
		throwIncorrectUse();
		throw null;
	}

	@Override
	public boolean exists()
	{
		// Reports that no database file exists and gives an empty path.
		return false;
	}

	@Override
	public String getPath()
	{
		return "";
	}

	/**
	 * Single place that raises IllegalStateException for operations that need a database.
	 */
	private void throwIncorrectUse()
	{
		throw new IllegalStateException("Incorrect use of MemDBAdapter");
	}

}
