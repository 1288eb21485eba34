package com.ralrerix.android.storage;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class CipherKeyHook implements SQLiteDatabaseHook {

	public CipherKeyHook(Context context) {
	}

	@Override
	public void preKey(SQLiteDatabase database) {
		// Runs before the key is applied, so this iteration count governs key derivation for this
		// open.
		database.execSQL("PRAGMA cipher_default_kdf_iter = 4000;");	
	}

	@Override
	public void postKey(SQLiteDatabase database) {
	}
}
