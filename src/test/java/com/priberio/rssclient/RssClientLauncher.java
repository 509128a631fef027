/*
 * Manual launch aids rather than checks: run lets RssClientHost step the app until its deadline or
 * its predicate ends the loop, reads the host's screen bitmap, and destroys the host only after
 * the PNG is written.
 */
package com.priberio.rssclient;

import android.graphics.Bitmap;

import com.priberio.rssclient.multicast.RemoteControlLiean;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * run starts the app under Robolectric and keeps it running for launch.seconds (20 by default) or
 * until it finishes, then writes what the UI surface shows to target/rssclient-screen.png.
 * listen starts the remote-control listener service as another program does. Asserts nothing;
 * the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class RssClientLauncher {
	@Test
	public void run() throws Exception {
		RssClientHost host = new RssClientHost();
		// launch.seconds is read as a system property and scaled to milliseconds, so
		// -Dlaunch.seconds=5 gives runUntil 5000.
		host.runUntil(Long.getLong("launch.seconds", 20) * 1000, () -> host.activity.isFinishing());
		File png = new File("target/rssclient-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			host.screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("RssClient: the screen is in " + png.getAbsolutePath());
		host.destroy();
	}

	// The service serves one client on TCP 6000 on a thread of its own, until the client hangs up.
	@Test
	public void listen() throws Exception {
		Robolectric.buildService(RemoteControlLiean.class).create();
		// ss stays null until the service opens its socket, so the loop waits first for it to
		// appear and then for it to close.
		while (RemoteControlLiean.ss == null || !RemoteControlLiean.ss.isClosed()) {
			Thread.sleep(100);
		}
	}
}
