/*
 * Tests the upgrade check end to end. Each test has LocalHttpServer serve an appliance XML and an
 * APK body, asks the package manager taken from JniObjManager to fetch the XML, and steps the host
 * until an upgrade dialog shows. It then clicks a button and checks either the install intent the
 * activity starts or whether the activity finishes. The server and the host are both closed after
 * every test, so each test starts with a fresh app.
 */
package com.priberio.rssclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RssClientPackageManagerTest {
	private RssClientHost host;
	private RssClientPackageManager manager;
	private LocalHttpServer server;

	@Before
	public void start() throws Exception {
		host = new RssClientHost();
		manager = JniObjManager.m_packageManager;
		server = new LocalHttpServer();
		// The body is the three bytes "APK", which the accepting test reads back from the
		// downloaded file.
		server.answer("/new.apk", "APK".getBytes("UTF-8"), 200);
		assertTrue(host.started());
	}

	@After
	public void destroy() {
		server.close();
		host.destroy();
	}

	// appliance.xml offering version code for product, then runs until the upgrade dialog shows.
	private AlertDialog offer(String path, String mode, String product, Object code) throws Exception {
		// mode goes into the script-version key and code into new-Version; SWURL points at
		// /new.apk on the same server. code is an Object so that a value like "two" can be
		// offered.
		server.answer(path, ("<appliance version=\"1.0\"><script-version key=\"" + mode + "\"/><subdict>"
				+ "<product string=\"" + product + "\"/><new-Version code=\"" + code + "\" string=\"1.0.1 "
				+ product + "\"/><SWURL string=\"" + server.url("/new.apk") + "\"/></subdict></appliance>")
				.getBytes("UTF-8"), 200);
		manager.downloadNewPackageInfo(server.url(path));
		// After 3000 ms runUntil gives up, and offer then returns null, which the no-upgrade test
		// relies on.
		host.runUntil(3000, () -> upgradeDialog() != null);
		return upgradeDialog();
	}

	private static AlertDialog upgradeDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ProgressDialog is itself an AlertDialog, so it is excluded to keep a progress dialog
		// from counting as the offer.
		boolean upgrade = dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
		return upgrade ? (AlertDialog) dialog : null;
	}

	private Intent install() {
		// A one-element array lets the lambda store the intent it fetched. getNextStartedActivity
		// removes that intent from the queue, so it cannot be fetched a second time.
		Intent[] intent = {null};
		assertTrue(host.runUntil(10000, () -> null != (intent[0] = shadowOf(host.activity).getNextStartedActivity())));
		return intent[0];
	}

	@Test
	public void acceptingANewerVersionDownloadsAndInstallsIt() throws Exception {
		AlertDialog dialog = offer("/appliance.xml", "normal", "RssClient", 2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent intent = install();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// A normal upgrade starts the installer without FLAG_ACTIVITY_NEW_TASK; the forced test
		// expects that flag set.
		assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		File apk = new File(intent.getData().getPath());
		assertEquals("newVersion.apk", apk.getName());
		assertEquals("APK", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
	}

	@Test
	public void aForcedUpgradeInstallsInANewTaskOrClosesTheApp() throws Exception {
		offer("/force.xml", "force", "RssClient", 3).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue((install().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		offer("/force2.xml", "force", "RssClient", 3).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Declining a forced upgrade must finish the activity within 5 s.
		assertTrue(host.runUntil(5000, host.activity::isFinishing));
	}

	@Test
	public void decliningANormalUpgradeOnlyDismissesIt() throws Exception {
		AlertDialog dialog = offer("/appliance.xml", "normal", "RssClient", 2);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(host.runUntil(5000, () -> !dialog.isShowing()));
		assertFalse(host.activity.isFinishing());
	}

	@Test
	public void noUpgradeIsOfferedForTheSameVersionOrAnotherProduct() throws Exception {
		// Code 1, another product, and a code that is not a number each give no dialog within the
		// 3 s wait.
		assertEquals(null, offer("/same.xml", "normal", "RssClient", 1));
		assertEquals(null, offer("/other.xml", "normal", "OtherPlayer", 2));
		assertEquals(null, offer("/bad.xml", "normal", "RssClient", "two"));
		assertEquals("RssClient", manager.getAppName());
	}
}
