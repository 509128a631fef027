/*
 * SQLiteOpenHelper for the database of playback positions; the helper runs onCreate when the file
 * is first created, building one table with an autoincrement id and three text columns.
 */
package com.priberio.rssclient.playDB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of kept playback positions and creates its table.
 */
public class MyPlayerDBManage extends SQLiteOpenHelper {

	public MyPlayerDBManage(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The play position and the end flag are kept as text, not as numbers.
		db.execSQL("CREATE TABLE " + MyplayerConstants.TABLE_PLAYERED_NAME + " ("
				+ MyplayerConstants.PK_ID + " integer primary key autoincrement, "
				+ MyplayerConstants.MOVIE_HTTP + " text, "
				+ MyplayerConstants.PLAY_POSITION + " text, "
				+ MyplayerConstants.END_PLAY + " text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
