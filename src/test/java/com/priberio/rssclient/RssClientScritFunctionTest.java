/*
 * Calls the app's script functions with menuCommand and checks what reaches the engine. Answers
 * are read back from RssClientHost.ENGINE, a shared list of engine lines. Launch commands are
 * checked through the next activity the host's activity started. exec is also run directly against
 * real shell commands.
 */
package com.priberio.rssclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class RssClientScritFunctionTest {
	private RssClientHost host;
	private RssClientScritFunction functions;

	@Before
	public void start() {
		host = new RssClientHost();
		functions = JniObjManager.m_scritFunctionObj;
	}

	@After
	public void destroy() {
		host.destroy();
	}

	// What the command hands to the engine.
	private String answer(String cmd) {
		// The list is shared and grows with every command, so it is cleared first; the first
		// matching line then belongs to this command.
		RssClientHost.ENGINE.clear();
		functions.menuCommand(1, cmd);
		String prefix = "rssclientcore: copyInputToNative \"";
		for (String line : RssClientHost.ENGINE) {
			if (line.startsWith(prefix)) {
				// This strips the prefix and the closing quote, so the line rssclientcore:
				// copyInputToNative "linkup" gives linkup. When the command wrote no such line,
				// answer returns null.
				return line.substring(prefix.length(), line.length() - 1);
			}
		}
		return null;
	}

	private static String ipOf(String name) throws Exception {
		String ip = "";
		NetworkInterface intf = NetworkInterface.getByName(name);
		if (intf != null) {
			for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
				if (addr instanceof Inet4Address) {
					// The last IPv4 address wins. The result is empty when the interface is
					// missing or has none, so the IP assertions hold on hosts without eth0 or
					// wlan0.
					ip = addr.getHostAddress();
				}
			}
		}
		return ip;
	}

	private ComponentName launched(String cmd) {
		functions.menuCommand(1, cmd);
		// If nothing was started, the intent is null and getComponent throws, which fails the
		// test.
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		return intent.getComponent();
	}

	@Test
	public void queriesAnswerTheEngine() throws Exception {
		assertEquals("linkup", answer("checkNetworkLinkup"));
		// no mobile radio, and the wifi is down
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals("linkdown", answer("checkNetworkLinkup"));
		assertEquals("1.0.0 RssClient", answer("getVerName"));
		assertEquals("true", answer("isDeviceExist/eth0"));
		assertEquals("true", answer("isDeviceExist/wlan0"));
		assertEquals("true", answer("isDeviceExist/hdmi"));
		assertEquals("false", answer("isDeviceExist/usb"));
		// The sdcard answer is the storage path when the medium is mounted and "false" otherwise,
		// so the shadow state is set before each query.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(Environment.getExternalStorageDirectory().getPath(), answer("isDeviceExist/sdcard"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("false", answer("isDeviceExist/sdcard"));

		// The Ethernet MAC answer is empty here. The wifi answer is whatever WifiManager reports,
		// and the command also keeps it in wifiMacAddr.
		assertEquals("", answer("getEthernetMacAddr"));
		String mac = ((WifiManager) host.activity.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()
				.getMacAddress();
		assertEquals(mac, answer("getWifiMacAddr"));
		assertEquals(mac, functions.wifiMacAddr);
		assertEquals(ipOf("eth0"), answer("getWiredLanIpAddr"));
		assertEquals(ipOf("wlan0"), answer("getWirelessIpAddr"));

		// Each mount point is probed in the isFileExist--path-- form. None of these paths exist on
		// the test machine, so every answer is false.
		for (String dir : new String[] {"/mnt/sda1", "/mnt/sda/sda1", "/mnt/usbdisk", "/mnt/sdcard", "/mnt/nand",
				"/mnt/udisk", "/mnt/sdb/sdb1", "/mnt/usb/sda"}) {
			assertEquals("false", answer("isFileExist--" + dir + "/diy/scripts/DIY.rss--"));
		}
	}

	@Test
	public void launchersStartTheirActivities() {
		assertEquals(new ComponentName("com.lihuikun.fileManager", "com.lihuikun.fileManager.FileManagerActivity"),
				launched("File_manager--"));
		assertEquals(new ComponentName("com.huawei.activity", "com.huawei.activity.Main"), launched("Movie--"));
		assertEquals(new ComponentName("com.android.music", "com.android.music.MusicBrowserActivity"),
				launched("Music--"));
		assertEquals(new ComponentName("com.android.settings", "com.android.settings.Settings"), launched("setup--"));

		// the gallery is started through its launcher entry, as installed on the device
		ComponentName gallery = new ComponentName("com.cooliris.media", "com.cooliris.media.Gallery");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// Robolectric's package manager knows no gallery until its activity and a MAIN/LAUNCHER
		// filter are added, so Picture-- resolves through them.
		shadowOf(host.activity.getPackageManager()).addActivityIfNotPresent(gallery);
		shadowOf(host.activity.getPackageManager()).addIntentFilterForActivity(gallery, filter);
		assertEquals(gallery, launched("Picture--"));
	}

	@Test
	public void execGivesErrorOutputThenStandardOutput() {
		// exec joins standard error, a newline and standard output. For echo hi, stderr is empty,
		// giving "\nhi\n"; the sh case gives "err\n" + "\n" + "out\n". A command that cannot start
		// gives an empty string.
		assertEquals("\nhi\n", RssClientScritFunction.exec(new String[] {"echo", "hi"}));
		assertEquals("err\n\nout\n", RssClientScritFunction.exec(new String[] {"sh", "-c", "echo out; echo err >&2"}));
		assertTrue(RssClientScritFunction.exec(new String[] {"no-such-command-here"}).isEmpty());
	}
}
