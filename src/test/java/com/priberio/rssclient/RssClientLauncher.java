package com.priberio.rssclient;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and keeps it running for launch.seconds (20 by default) or
 * until it finishes, then writes what the UI surface shows to target/rssclient-screen.png.
 * Asserts nothing; the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class RssClientLauncher {
	@Test
	public void run() throws Exception {
		RssClientHost host = new RssClientHost();
		host.runUntil(Long.getLong("launch.seconds", 20) * 1000, () -> host.activity.isFinishing());
		File png = new File("target/rssclient-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			host.screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("RssClient: the screen is in " + png.getAbsolutePath());
		host.destroy();
	}
}
