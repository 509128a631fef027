package com.priberio.rssclient;

import static org.junit.Assert.assertTrue;

import java.io.File;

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
		File page = new File(host.activity.getApplicationInfo().dataDir, "files/scripts/aszcc.rss");
		// The engine draws the page into its own drawing object (slot 1), and a paint copies it to 0.
		assertTrue(host.runUntil(20000, () -> page.exists() && host.screen() != null
				&& 0 != host.screen().getPixel(1, 1)));
		assertTrue(host.screen().sameAs(JniObjManager.m_graphics.m_graphicsobjmanager.getBitmapByIndex(1)));
	}
}
