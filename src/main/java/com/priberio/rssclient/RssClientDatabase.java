/*
 * Keeps fid/name rows in a local SQLite table and reports them through TestPostData.test. whoAmI()
 * reads the Ethernet address from the script function object, falling back to the Wi-Fi one when
 * that is empty. It seeds the table with that address if the table is empty, then compares the
 * first row's fid with it. On a match it reports the stored name, or "null" when the name is not
 * 16 characters long; on a mismatch it overwrites the rows with the new address and "null" before
 * reporting. The writable database opens in the constructor and stays in a field until close().
 */
package com.priberio.rssclient;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class RssClientDatabase extends SQLiteOpenHelper {
	/**
	 * Opened once in the constructor; every query and write goes through this handle, not through
	 * the db parameter of onCreate.
	 */
	private SQLiteDatabase db;

	private static final String DB_NAME = "bb.db";
	private static final String TABLE_NAME = "friends";
	private static final int DATABASE_VERSION = 1;
	
	public RssClientDatabase(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
		// getWritableDatabase() creates the file and runs onCreate on first use, so the table
		// exists before any other method runs.
		db = this.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_NAME + " (_id integer primary key autoincrement, "
				+ " fid text not null, name text not null) ");
	}

	public void insert(String fid, String name) {
		// fid and name are bound as parameters rather than spliced into the SQL text.
		db.execSQL("INSERT INTO " + TABLE_NAME + "('fid', 'name') values (?, ?)",
				new Object[] {fid, name});
	}

	/**
	 * There is no WHERE clause, so every row changes; with the single row that initTable seeds,
	 * this rewrites that row. Only the non-null arguments are set, e.g. update(null, "x") runs SET
	 * name = ?.
	 */
	public synchronized void update(String fid, String name) {
		
		String sql = "";
		Object[] args = new Object[0];
		
		if (fid != null && name != null)
		{
			sql = "UPDATE " + TABLE_NAME + " SET fid = ?, name = ?";
			args = new Object[] {fid, name};
		}
		else if (fid == null && name != null)
		{
			sql = "UPDATE " + TABLE_NAME + " SET name = ?";
			args = new Object[] {name};
		}
		else if (fid != null && name == null) 
		{
			sql = "UPDATE " + TABLE_NAME + " SET fid = ?";
			args = new Object[] {fid};
		}
		
		// After close() the write is skipped with a log line.
		if (db.isOpen())
		{
			db.execSQL(sql, args);
		} else {
			Log.i("RssClientDatabase", "db is closed .");
		}
	}

	public void clearAll() {
		db.delete(TABLE_NAME, null, null);
	}

	public Cursor cursorSelectAll() {
		return db.query(TABLE_NAME, new String[] {"fid", "name"},
				null, null, null, null, "name");
	}

	public ArrayList<Friend> listSelectAll() {
		
		ArrayList<Friend> friends = new ArrayList<Friend>();
		
		// Rows come back ordered by name, so index 0 of the list is the row with the lowest name,
		// not the first inserted.
		Cursor cur = db.query(TABLE_NAME, new String[] {"fid", "name"},
				null, null, null, null, "name");
		
		if (cur.moveToFirst()) {
			do {
				Friend f = new Friend();
				
				// Column 0 is fid and column 1 is name, matching the projection order above.
				f.id = cur.getString(0);
				f.name = cur.getString(1);
				friends.add(f);
			} while (cur.moveToNext());
		}
		
		if (cur != null && !cur.isClosed())
		{
			cur.close();
		}
		
		return friends;
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	@Override
	public void close() {
		db.close();
	}

	private void initTable()
	{
		String mac = "";
		// The address is read from ethMacAddr right after menuCommand(1, ...) asks for it.
		JniObjManager.m_scritFunctionObj.menuCommand(1, "getEthernetMacAddr");
		mac = JniObjManager.m_scritFunctionObj.ethMacAddr;
		if (0 == mac.length())
		{
			JniObjManager.m_scritFunctionObj.menuCommand(1, "getWifiMacAddr");
			mac = JniObjManager.m_scritFunctionObj.wifiMacAddr;
		}
		
		ArrayList<Friend> result = listSelectAll();
		if (result.isEmpty())
		{
			// Seeds only an empty table, so when the address later differs the old row stays for
			// whoAmI() to compare and replace.
			insert(mac, "null");
		}
	}
	
	public void whoAmI() {
		
		String mac = "";
		JniObjManager.m_scritFunctionObj.menuCommand(1, "getEthernetMacAddr");
		mac = JniObjManager.m_scritFunctionObj.ethMacAddr;
				
		initTable();
		
		if (0 == mac.length())
		{
			JniObjManager.m_scritFunctionObj.menuCommand(1, "getWifiMacAddr");
			mac = JniObjManager.m_scritFunctionObj.wifiMacAddr;
		}
				
		ArrayList<Friend> result = listSelectAll();
		if (!result.isEmpty())
		{			
			String ver = JniObjManager.m_packageManager.getVerName();  
			// Splits the version name on dots and spaces, e.g. "1.2.3 beta" gives 1, 2, 3, beta,
			// of which the first three are sent.
			String[] verArray = ver.split("\\.| ");

			String vercode = Integer.toString(JniObjManager.m_packageManager.getVerCode());
			
			Friend f = result.get(0);
			
			if (f.id.equals(mac))
			{
				try {
					// A stored name of exactly 16 characters is sent with flag "f"; any other
					// name, including the seeded "null", is sent as "null" with flag "t".
					if (16 != f.name.length())
					{
						TestPostData.test(verArray[0], f.id, verArray[1], verArray[2], vercode, "t", "null");
					}
					else
					{
						TestPostData.test(verArray[0], f.id, verArray[1], verArray[2], vercode, "f", f.name);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else
			{			
				// The current address differs from the stored fid, so the row is reset to that
				// address with name "null" and reported that way.
				update(mac, "null");
				
				try {
					TestPostData.test(verArray[0], mac, verArray[1], verArray[2], vercode, "t", "null");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
		}
	}
}
