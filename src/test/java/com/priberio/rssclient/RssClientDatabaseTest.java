/*
 * Tests of RssClientDatabase, the id and name table reached through JniObjManager.friendDB. whoAmI
 * seeds the row with the device's Wi-Fi MAC and posts a report to the address held in a system
 * property. insert, update, the two selects and clearAll keep rows in name order.
 */
package com.priberio.rssclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiManager;

import java.net.URLEncoder;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssClientDatabaseTest {
	private RssClientHost host;
	private RssClientDatabase db;

	@Before
	public void start() {
		host = new RssClientHost();
		db = JniObjManager.friendDB;
	}

	@After
	public void destroy() {
		// The report address is a system property that outlives the test, so it is cleared here.
		System.clearProperty(TestPostData.REPORT_URL);
		host.destroy();
	}

	/**
	 * Builds the body whoAmI should post; only the MAC is URL-encoded, and the name is appended as
	 * given.
	 */
	private static String report(String mac, String flag, String name) throws Exception {
		return "ver1=1&mac=" + URLEncoder.encode(mac, "UTF-8") + "&ver2=0&ver3=0&vercode=1&flag=" + flag
				+ "&name=" + name;
	}

	@Test
	public void whoAmISeedsTheTableAndReportsTheDevice() throws Exception {
		String mac = ((WifiManager) host.activity.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()
				.getMacAddress();
		try (LocalHttpServer server = new LocalHttpServer()) {
			server.answer("/report", "ok".getBytes("UTF-8"), 200);
			db.whoAmI();
			// With no report address set, whoAmI posts nothing at all.
			assertTrue(server.bodies.isEmpty());
			System.setProperty(TestPostData.REPORT_URL, server.url("/report"));

			db.whoAmI();
			List<Friend> rows = db.listSelectAll();
			assertEquals(1, rows.size());
			assertEquals(mac, rows.get(0).id);
			assertEquals("null", rows.get(0).name);
			assertEquals(report(mac, "t", "null"), server.bodies.get(0));

			// Setting only the name changes the report's flag from t to f and carries the stored
			// name.
			db.update(null, "ABCDEFGHIJKLMNOP");
			db.whoAmI();
			assertEquals(report(mac, "f", "ABCDEFGHIJKLMNOP"), server.bodies.get(1));

			// another MAC in the table: the rows are rewritten first
			db.update("00:00:00:00:00:01", "someone");
			db.whoAmI();
			assertEquals(mac, db.listSelectAll().get(0).id);
			assertEquals("null", db.listSelectAll().get(0).name);
			assertEquals(report(mac, "t", "null"), server.bodies.get(2));
		}
	}

	@Test
	public void rowsAreKeptSortedByNameAndUpdatedTogether() {
		db.insert("b-id", "bob");
		db.insert("a-id", "alice");
		List<Friend> rows = db.listSelectAll();
		assertEquals("alice", rows.get(0).name);
		assertEquals("a-id", rows.get(0).id);
		assertEquals("bob", rows.get(1).name);
		try (Cursor cursor = db.cursorSelectAll()) {
			assertTrue(cursor.moveToFirst());
			assertEquals("a-id", cursor.getString(0));
			assertEquals("alice", cursor.getString(1));
		}

		// update writes every row, and a null argument leaves that column alone. So ids become x
		// while the names stay; then both rows are named n, and finally both become y and m.
		db.update("x", null);
		assertEquals("x", db.listSelectAll().get(1).id);
		assertEquals("bob", db.listSelectAll().get(1).name);
		db.update(null, "n");
		assertEquals("n", db.listSelectAll().get(0).name);
		assertEquals("x", db.listSelectAll().get(0).id);
		db.update("y", "m");
		assertEquals("y", db.listSelectAll().get(1).id);
		assertEquals("m", db.listSelectAll().get(1).name);

		db.clearAll();
		assertTrue(db.listSelectAll().isEmpty());
	}
}
