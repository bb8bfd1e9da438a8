/*
 * SQLite helper for WelraRo.db at schema version 1, holding one table welraro whose rows deleteAll
 * removes while keeping the table.
 */
package welraro.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.log.Logger;

/**
 * Web Poster database
 */
class WelraRoDatabase extends SQLiteOpenHelper {
	private static final String logTag = "q.b";

	WelraRoDatabase(Context context) {
		super(context, "WelraRo.db", null, 1);
	}

	/**
	 * getWritableDatabase opens the file and runs onCreate first if it does not exist yet.
	 */
	void deleteAll() {
		getWritableDatabase().execSQL("delete from welraro");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.debug(logTag, "onCreate");
		// ts takes the insert time when no value is given.
		db.execSQL("create table welraro (file text, id text not null, url text not null, ts default CURRENT_TIMESTAMP);");
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// no upgrade
	}
}
