/*
 * Robolectric tests of what RssClientActivity does for the engine: copying the start assets and
 * showing the first page, timers, synchronous and background downloads, and a simulated key. Each
 * test gets a fresh RssClientHost in start() and destroys it in destroy(). The engine's reactions
 * are read from the lines it prints, which the host collects.
 */
package com.priberio.rssclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssClientActivityTest {
	private RssClientHost host;

	@Before
	public void start() {
		host = new RssClientHost();
	}

	@After
	public void destroy() {
		host.destroy();
	}

	@Test
	public void startCopiesAssetsAndShowsTheStartPage() {
		// The asset copy is judged by one script under the app's data directory. The wait also
		// needs the engine's paint line and a non-zero pixel on object 0, so the sameAs check
		// compares a finished copy.
		File page = new File(host.activity.getApplicationInfo().dataDir, "files/scripts/aszcc.rss");
		// The engine draws the page into its own drawing object (slot 1), and a paint copies it to 0;
		// the copy is whole once the engine prints its line.
		assertTrue(host.runUntil(20000, () -> page.exists() && RssClientHost.engineSaid("onPaint")
				&& 0 != host.screen().getPixel(1, 1)));
		assertTrue(host.screen().sameAs(JniObjManager.m_graphics.m_graphicsobjmanager.getBitmapByIndex(1)));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	// The engine calls this private method through JNI.
	private int downloadingStatus(int desc) throws Exception {
		// Reflection is needed because queryDownloadingStatus is private; invoke returns the int
		// boxed, hence the cast.
		Method query = RssClientActivity.class.getDeclaredMethod("queryDownloadingStatus", int.class);
		query.setAccessible(true);
		return (Integer) query.invoke(host.activity, desc);
	}

	@Test
	public void timersReachTheEngineUnlessKilledAndResumeTheSameInterval() {
		RssClientActivity activity = host.activity;
		// Timer 8 is killed before it fires, and timer 9 is set again with interval 0. Timer 7
		// fires once, and after resumeTimer it fires a second time. The extra half second below
		// shows that neither 8 nor 9 ever reached the engine.
		activity.setTimer(7, 100);
		activity.setTimer(8, 200);
		activity.killTimer(8);
		activity.setTimer(9, 200);
		activity.setTimer(9, 0);
		assertTrue(host.awaitEngine("onTimer 7"));
		activity.resumeTimer(7);
		assertTrue(host.runUntil(5000, () -> 2 == RssClientHost.engineCount("onTimer 7")));
		host.runUntil(500, () -> false);
		assertFalse(RssClientHost.engineSaid("onTimer 8"));
		assertFalse(RssClientHost.engineSaid("onTimer 9"));
	}

	@Test
	public void aSynchronousDownloadWritesTheFileAndTriesAgainAfterANon200Reply() throws Exception {
		try (LocalHttpServer server = new LocalHttpServer()) {
			server.answer("/a.rss", "<a/>".getBytes("UTF-8"), 200);
			// The b.rss route answers 503 and then 200, so one call makes two requests; with a.rss
			// that makes the three agents counted below.
			server.answer("/b.rss", "<b/>".getBytes("UTF-8"), 503, 200);
			File dir = new File(host.activity.getFilesDir(), "downloads");
			assertEquals(499, host.activity.addToDownloads(server.url("/a.rss"), 499, dir + "/a.rss"));
			assertEquals("<a/>", read(new File(dir, "a.rss")));
			assertEquals(499, host.activity.addToDownloads(server.url("/b.rss"), 499, dir + "/b.rss"));
			assertEquals("<b/>", read(new File(dir, "b.rss")));
			assertEquals(3, server.agents.size());
			// a reply cut short is written again from the start
			server.answerCut("/e.rss", "<e>abcdef</e>".getBytes("UTF-8"));
			assertEquals(499, host.activity.addToDownloads(server.url("/e.rss"), 499, dir + "/e.rss"));
			assertEquals("<e>abcdef</e>", read(new File(dir, "e.rss")));
			assertEquals(-1, host.activity.addToDownloads(server.url("/none"), 499, dir + "/none"));
		}
	}

	@Test
	public void backgroundDownloadsHoldASlotAndReportToTheEngine() throws Exception {
		try (LocalHttpServer server = new LocalHttpServer()) {
			server.answer("/c.rss", "<c/>".getBytes("UTF-8"), 200);
			File dir = new File(host.activity.getFilesDir(), "downloads");
			host.activity.addToDownloads(server.url("/c.rss"), 7, dir + "/c.rss");
			// Descriptor 7 takes the background path: its status is 4 while it holds a slot and 0
			// once the engine has been told it finished.
			assertEquals(4, downloadingStatus(7));
			assertTrue(host.awaitEngine("onDownloadFinished 7"));
			assertEquals("<c/>", read(new File(dir, "c.rss")));
			assertEquals(0, downloadingStatus(7));

			// a failure dismisses the wait dialog (-1) and still tells the engine, freeing the slot
			host.activity.addToDownloads(server.url("/none"), 8, dir + "/none");
			assertTrue(host.awaitEngine("onDownloadFinished 8"));
			assertFalse(RssClientHost.engineSaid("onDownloadFinished -1"));
			assertEquals(0, downloadingStatus(8));

			// With every m_downloadlist entry set to 9 no slot is free, so the request returns -1
			// and descriptor 10 has no status.
			java.util.Arrays.fill(RssClientActivity.objmanagerAct.m_downloadlist, 9);
			assertEquals(-1, host.activity.addToDownloads(server.url("/c.rss"), 10, dir + "/d.rss"));
			assertEquals(0, downloadingStatus(10));
		}
	}

	@Test
	public void aKeySimulatedFromTheMainThreadReachesTheEngine() {
		BBMediacontrol.simulateKey(KeyEvent.KEYCODE_PAGE_DOWN);
		assertTrue(host.awaitEngine("process 9"));
	}
}
