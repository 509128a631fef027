/*
 * Keeps a resume position per movie URL in the SQLite table playered_table. The database is opened
 * for writing once in the constructor and stays open until closeDB. Positions are stored as text
 * and parsed back to int when read. InterMoviePlayed either updates or inserts a row when isend is
 * "0", or deletes the movie's row for any other value. Lookups all match on movie_http and act
 * only on the first matching row.
 */
package com.priberio.rssclient.playDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MyPlayerDBOperation {

	private SQLiteDatabase myPlayerDB;

	private MyPlayerDBManage dbManage = null;

	private Context mContext;

	public MyPlayerDBOperation(Context context) {
		myPlayerDB = null;
		dbManage = null;
		mContext = context;
		dbManage = new MyPlayerDBManage(context, MyplayerConstants.DB_NAME, null, MyplayerConstants.DB_VERSION);
		// This handle is shared by every method below, so the object must not be used after
		// closeDB.
		myPlayerDB = dbManage.getWritableDatabase();

	}
    /* delete database;*/
    public void DeleteDataBase() {
		mContext.deleteDatabase(MyplayerConstants.DB_NAME);
   }
    /* delete table;*/
    public void DeleteTable() {
		myPlayerDB.execSQL("DROP TABLE playered_table");
	} 
    /* get played item;*/
	public int QueryMoviePlayed(String movie_http) {
		// Stays 0 when no row exists for the URL, so an unknown movie reports position 0.
		int pos = 0;
		Cursor cur = null;
		cur = myPlayerDB.query("playered_table", new String[] { "play_position"},"movie_http = ?", new String[] { movie_http},null, null, null);
        if(cur!=null&&cur.getCount()>0)
        {
        	cur.moveToFirst();
			// play_position is stored as text. A value that is not numeric makes parseInt throw
			// NumberFormatException.
			pos = Integer.parseInt(cur.getString(cur.getColumnIndex("play_position")));
			System.out.println("sql="+cur.getColumnIndex("movie_http"));

        }
		if (cur != null) {
			cur.close();
		}
		return pos;
	}
    /* add play seek and update code;*/
	public void InterMoviePlayed(String movie_http, int play_seek, String isend) {
		// A null isend throws NullPointerException here.
		if (isend.equals("0")) {
			Cursor cur = null;
			cur = myPlayerDB.query("playered_table", new String[] { "_id" },"movie_http = ?", new String[] { movie_http }, null, null, null);
			// Only the first matching row is updated, and end_play is left as it was. For example,
			// play_seek 1234 is stored as the text "1234".
			if (cur != null&&cur.getCount()>0) {
				cur.moveToFirst();
				String pkid = cur.getString(cur.getColumnIndex("_id"));
				ContentValues values = new ContentValues();
				values.put("play_position", Integer.toString(play_seek));
				myPlayerDB.update("playered_table",values, "_id=? ", new String[] { pkid });
			} else {
				ContentValues values = new ContentValues();
				values.put("movie_http", movie_http);
				values.put("play_position", Integer.toString(play_seek));
				values.put("end_play", isend);
				// "_id" is the null-column hack, which lets SQLite insert a row even when values
				// is empty.
				myPlayerDB.insert("playered_table", "_id", values);
			}
			if (cur != null) {
				cur.close();
			}
		} else {
			DeleteData(movie_http);
		}

	}
    /* delete been played item;*/
	public void DeleteData(String movie_http) // delete seek
	{
		Cursor cur = null;
		cur = myPlayerDB.query("playered_table", new String[] { "_id", "end_play" }, "movie_http = ?", new String[] { movie_http },
				null, null, null);
		if( cur != null &&  cur.getCount()> 0)
		{
		cur.moveToFirst();
		cur.getString(cur.getColumnIndex("end_play"));
		String pkid = cur.getString(cur.getColumnIndex("_id"));

		// Only the first row matching the URL is deleted. Its _id is concatenated straight into
		// the statement.
		myPlayerDB.execSQL("DELETE FROM playered_table WHERE _id=" + pkid);
		}
		if (cur != null) {
			cur.close();
		}
	}
  /* close databse.*/
	public void closeDB() {
		// Closes the open database handle and then the manager. Each step is guarded, so a
		// repeated call does nothing more.
		if (myPlayerDB != null && myPlayerDB.isOpen()) {
			myPlayerDB.close();
		}
		if (dbManage != null) {
			dbManage.close();
		}
	}

}
