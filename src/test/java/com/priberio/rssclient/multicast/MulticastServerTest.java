/*
 * Tests the app's network threads with real sockets. The first test reads the address announcement
 * on loopback, and the second blocks the remote-control port. The third connects to the listener
 * service and checks that each line it sends reaches RssClientHost.ENGINE.
 */
package com.priberio.rssclient.multicast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priberio.rssclient.RssClientHost;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MulticastServerTest {
	private static String receive(DatagramSocket socket) throws Exception {
		// The 64-byte buffer truncates longer datagrams, but a dotted IPv4 address fits.
		DatagramPacket packet = new DatagramPacket(new byte[64], 64);
		socket.receive(packet);
		return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
	}

	@Test
	public void theRunningAppAnnouncesItsAddress() throws Exception {
		// The receiver is bound before the host starts, so the first announcement is not missed.
		// The 8000 ms timeout makes receive throw instead of hanging.
		try (DatagramSocket receiver = new DatagramSocket(MulticastServer.CLIENT_RECEIVE_PORT,
				InetAddress.getByName("127.0.0.1"))) {
			receiver.setSoTimeout(8000);
			RssClientHost host = new RssClientHost();
			try {
				MulticastServer server = ReflectionHelpers.getField(host.activity, "mMulticastServer");
				assertEquals(server.getLocalIpAddress(), receive(receiver));
			} finally {
				host.destroy();
			}
		}
	}

	@Test
	public void anOccupiedRemoteControlPortEndsItsThreadQuietly() throws Exception {
		List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions from the app's threads are collected here, and the previous handler is
		// restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		RssClientHost host = null;
		// Holding 6050 makes the thread's bind fail, and the test then expects the thread to end
		// without throwing.
		try (ServerSocket taken = new ServerSocket(6050)) {
			host = new RssClientHost();
			Thread remote = ReflectionHelpers.getField(ReflectionHelpers.getField(host.activity, "mControlMythread"), "mThread");
			assertTrue(host.runUntil(5000, () -> !remote.isAlive()));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
			if (host != null) {
				host.destroy();
			}
		}
		assertTrue(uncaught.toString(), uncaught.isEmpty());
	}

	@Test
	public void theListenerServicePrintsEachLineItReceives() throws Exception {
		RssClientHost.ENGINE.clear();
		Thread client = new Thread(() -> {
			try {
				// The delay lets create() return before the client connects, which the isAlive
				// check right after it depends on.
				Thread.sleep(1000);
				RssClientHost.send(6000, "hello\nworld\n");
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		client.start();
		Robolectric.buildService(RemoteControlLiean.class).create();
		// onCreate is back before the client connects; the service's thread serves it
		assertTrue(client.isAlive());
		client.join();
		// This polls for up to 50 × 100 ms = 5 s for the last line.
		for (int i = 0; i < 50 && !RssClientHost.ENGINE.contains("world"); i++) {
			Thread.sleep(100);
		}
		// Closing ss ends the service's thread.
		RemoteControlLiean.ss.close();
		assertTrue(RssClientHost.ENGINE.contains("hello"));
		assertTrue(RssClientHost.ENGINE.contains("world"));
	}
}
