/*
 * Tests that keys, touches, remote lines on port 6050, the key-binding menu, text entry and the
 * popup loop reach the engine as the expected process codes. They also check that the playback bar
 * and the back key redirect them. Each test starts a host and waits for InitApplication. Most
 * clear ENGINE before an action and then wait for its process line, so earlier lines cannot
 * satisfy the wait.
 */
package com.priberio.rssclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RssClientInputTest {
	private RssClientHost host;
	private RssClientActivity activity;

	@Before
	public void start() {
		host = new RssClientHost();
		activity = host.activity;
		assertTrue(host.awaitEngine("InitApplication"));
	}

	@After
	public void destroy() {
		host.destroy();
	}

	private void press(int keyCode) {
		// A down then an up through the activity, as a real press delivers them.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	// Sends a key that reaches the engine as code and waits for it.
	private void pressAndAwait(int keyCode, int code) {
		RssClientHost.ENGINE.clear();
		press(keyCode);
		assertTrue("key " + keyCode, host.awaitEngine("process " + code));
	}

	private void touch(float x, float y, float moveX, float moveY, float upX, float upY) {
		long t = SystemClock.uptimeMillis();
		// A down at (x, y), a move 50 ms later and an up at 100 ms, all timed from one uptime
		// value.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, moveX, moveY, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, upX, upY, 0));
	}

	private void touchAndAwait(float x, float y, float moveX, float moveY, float upX, float upY, int code) {
		RssClientHost.ENGINE.clear();
		touch(x, y, moveX, moveY, upX, upY);
		assertTrue("touch to " + code, host.awaitEngine("process " + code));
	}

	private static void send(String line) throws Exception {
		RssClientHost.send(6050, line + "\n");
	}

	@Test
	public void eachMappedKeyReachesTheEngine() {
		// Each pair is a key code and the process code the engine must print; several keys share
		// one, such as Enter, centre and space all giving 5.
		int[][] keys = {
			{KeyEvent.KEYCODE_ENTER, 5}, {KeyEvent.KEYCODE_DPAD_CENTER, 5}, {KeyEvent.KEYCODE_SPACE, 5},
			{KeyEvent.KEYCODE_DPAD_UP, 1}, {KeyEvent.KEYCODE_DPAD_DOWN, 2}, {KeyEvent.KEYCODE_DPAD_LEFT, 3},
			{KeyEvent.KEYCODE_DPAD_RIGHT, 4}, {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 17},
			{KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 18}, {KeyEvent.KEYCODE_FORWARD, 18}, {KeyEvent.KEYCODE_FOCUS, 19},
			{KeyEvent.KEYCODE_Q, 16}, {KeyEvent.KEYCODE_S, 14}, {KeyEvent.KEYCODE_MEDIA_STOP, 16},
			{KeyEvent.KEYCODE_PAGE_UP, 8}, {KeyEvent.KEYCODE_PAGE_DOWN, 9}, {KeyEvent.KEYCODE_COMMA, 7},
			{KeyEvent.KEYCODE_MEDIA_NEXT, 9}, {KeyEvent.KEYCODE_MEDIA_PREVIOUS, 8},
			{KeyEvent.KEYCODE_1, 10}, {KeyEvent.KEYCODE_2, 11}, {KeyEvent.KEYCODE_3, 13}, {KeyEvent.KEYCODE_4, 12},
			{KeyEvent.KEYCODE_HEADSETHOOK, 13}, {KeyEvent.KEYCODE_F3, 12}, {KeyEvent.KEYCODE_F4, 11},
			{KeyEvent.KEYCODE_F5, 10}, {467, 14}, {468, 15}, {469, 16},
		};
		for (int[] key : keys) {
			pressAndAwait(key[0], key[1]);
		}
	}

	// Shows the playback bar as the app does: a movie plays, then OK.
	private void showPlaybackBar() {
		// The bar needs a prepared movie, here 600000 ms or ten minutes long, before Enter shows
		// p_operate_out_lay.
		assertTrue(host.playMovie("http://localhost/movie.mp4", 600000));
		RssClientHost.ENGINE.clear();
		press(KeyEvent.KEYCODE_ENTER);
		assertTrue(host.runUntil(5000, () -> View.VISIBLE == activity.findViewById(R.id.p_operate_out_lay).getVisibility()));
	}

	@Test
	public void withThePlaybackBarShownEnterAndDirectionsGoToTheBar() {
		showPlaybackBar();
		// While the bar shows, Enter, up and left go to the bar, so the only line printed is page
		// down's 9.
		press(KeyEvent.KEYCODE_ENTER);
		press(KeyEvent.KEYCODE_DPAD_UP);
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		pressAndAwait(KeyEvent.KEYCODE_PAGE_DOWN, 9);
		assertFalse(RssClientHost.engineSaid("process 5"));
		assertFalse(RssClientHost.engineSaid("process 1"));
		assertFalse(RssClientHost.engineSaid("process 3"));
	}

	@Test
	public void touchGesturesPostTheirCodes() {
		// 1280x720: thresholds are 51 px across and 28 px down
		touchAndAwait(600, 300, 610, 305, 610, 305, 5);
		// A 200 px move across passes the 51 px threshold, right giving 4 and left 3. A 100 px
		// move down or up passes 28 px, giving 2 or 1. The 10 by 5 px tap stays under both and
		// gives 5.
		touchAndAwait(400, 300, 600, 300, 600, 300, 4);
		touchAndAwait(600, 300, 400, 300, 400, 300, 3);
		touchAndAwait(600, 300, 600, 400, 600, 400, 2);
		touchAndAwait(600, 400, 600, 300, 600, 300, 1);
		// A 100 px rise from y 700 gives 22. On a screen 1280 px wide, 4% is about 51 px, which
		// the 40 px rise below stays under, so it gives 1.
		touchAndAwait(600, 700, 600, 600, 600, 600, 22);
		// a rise from the bottom of less than 4% of the width is an ordinary swipe up
		touchAndAwait(600, 700, 600, 660, 600, 660, 1);
	}

	@Test
	public void touchPostsNothingWhileThePlaybackBarShows() {
		showPlaybackBar();
		// Neither the tap nor the swipe posts anything; waiting for page down's 9 gives any
		// earlier post time to appear.
		touch(600, 300, 610, 305, 610, 305);
		touch(400, 300, 600, 300, 600, 300);
		pressAndAwait(KeyEvent.KEYCODE_PAGE_DOWN, 9);
		assertFalse(RssClientHost.engineSaid("process 5"));
		assertFalse(RssClientHost.engineSaid("process 4"));
	}

	@Test
	public void backInsideAPageReturnsAndAtHomeFinishes() {
		pressAndAwait(KeyEvent.KEYCODE_ENTER, 5);
		// After Enter opens a page, back reaches the engine as 7 and the activity stays; a second
		// back at home finishes it.
		pressAndAwait(KeyEvent.KEYCODE_BACK, 7);
		assertFalse(activity.isFinishing());
		press(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backWhilePlayingHidesTheBarThenExitsPlaybackAndReturns() {
		pressAndAwait(KeyEvent.KEYCODE_ENTER, 5);
		showPlaybackBar();
		View bar = activity.findViewById(R.id.p_operate_out_lay);
		// The first back only hides the bar and keeps the movie prepared. The second releases the
		// player, clearing m_MediaPlayer, and sends 7.
		press(KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, bar.getVisibility());
		assertTrue(JniObjManager.m_player.isbPrepared());
		press(KeyEvent.KEYCODE_BACK);
		assertNull(JniObjManager.m_player.m_MediaPlayer);
		assertTrue(host.awaitEngine("process 7"));
		assertFalse(RssClientHost.engineSaid("process 5"));
	}

	@Test
	public void remoteControlLinesReachTheEngine() throws Exception {
		String[] lines = {"red", "greed", "yellow", "blue", "up", "down", "ok", "left", "rigth", "menu",
			"goback", "stop", "quickback", "quickplay", "play", "backseek"};
		int[] codes = {10, 11, 12, 13, 1, 2, 5, 3, 4, 20, 7, 21, 19, 18, 17, 9};
		for (int i = 0; i < lines.length; i++) {
			RssClientHost.ENGINE.clear();
			send(lines[i]);
			assertTrue(lines[i], host.awaitEngine("process " + codes[i]));
		}
	}

	@Test
	public void anUnknownRemoteLinePostsNothing() throws Exception {
		RssClientHost.ENGINE.clear();
		// green is not a known line, so only up's 1 arrives, and exactly one process line is
		// counted.
		send("green");
		send("up");
		assertTrue(host.awaitEngine("process 1"));
		assertEquals(1, RssClientHost.engineCount("process"));
	}

	@Test
	public void aKeySetOnARowPostsThatActionUntilCleared() {
		// the remote's keys leave touch mode
		new Instrumentation().setInTouchMode(false);
		// MENU_SET shows a popup of ten rows; row 3 is selected and X pressed on it to bind X
		// there.
		shadowOf(activity).clickMenuItem(RssClientActivity.MENU_SET);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = popup.getContentView().findViewById(R.id.lvGroup);
		assertEquals(10, list.getAdapter().getCount());
		host.runUntil(0, () -> false);		// lays the popup out
		list.requestFocus();
		list.setSelection(3);
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
		// The binding is kept in activity.key at the row index and in the test preferences under
		// pageup; X then posts 8, the page-up code.
		assertEquals(KeyEvent.KEYCODE_X, activity.key[3]);
		assertEquals(KeyEvent.KEYCODE_X,
				activity.getSharedPreferences("test", Context.MODE_PRIVATE).getInt("pageup", -1));
		pressAndAwait(KeyEvent.KEYCODE_X, 8);

		// MENU_CEL sets the binding to -1 in both places, so X posts nothing, as the later page
		// down shows.
		shadowOf(activity).clickMenuItem(RssClientActivity.MENU_CEL);
		assertEquals(-1, activity.key[3]);
		assertEquals(-1, activity.getSharedPreferences("test", Context.MODE_PRIVATE).getInt("pageup", 0));
		press(KeyEvent.KEYCODE_X);
		pressAndAwait(KeyEvent.KEYCODE_PAGE_DOWN, 9);
		assertFalse(RssClientHost.engineSaid("process 8"));
	}

	@Test
	public void typedTextReachesTheEngineOnEnter() throws Exception {
		// The engine asks for text from inside process(), so the queue thread is busy meanwhile.
		assertTrue(host.stopQueue());
		// getInputString blocks its caller, so it runs on its own thread, as the engine's call
		// would.
		Thread engine = new Thread(() -> activity.getInputString("", 16, ""));
		engine.start();
		assertTrue(host.runUntil(5000, () -> JniObjManager.eventInternalQueue.isInputMode()));
		InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(input).isSoftInputVisible());
		// In input mode, up is not sent to the engine. A and B become the text, and Enter hands
		// "ab" to copyInputToNative and ends the call.
		press(KeyEvent.KEYCODE_DPAD_UP);
		press(KeyEvent.KEYCODE_A);
		press(KeyEvent.KEYCODE_B);
		press(KeyEvent.KEYCODE_ENTER);
		assertTrue(host.runUntil(5000, () -> !engine.isAlive()));
		assertTrue(RssClientHost.engineSaid("copyInputToNative \"ab\""));
		assertFalse(RssClientHost.engineSaid("process 1"));
	}

	@Test
	public void thePopupLoopRunsEventsUntilReturnOr77() throws Exception {
		assertTrue(host.stopQueue());
		for (int end : new int[] {UserInput.USR_SELECT.SELECT_RETURN.getI(), 77}) {
			RssClientHost.ENGINE.clear();
			// nextInputForPopup blocks in modal mode, still passing keys to the engine as process
			// 2 shows, until postMessage gives SELECT_RETURN or 77; 77 itself is never printed.
			Thread engine = new Thread(() -> activity.nextInputForPopup(null));
			engine.start();
			assertTrue(host.runUntil(5000, () -> JniObjManager.eventInternalQueue.isModalMode()));
			press(KeyEvent.KEYCODE_DPAD_DOWN);
			assertTrue(host.awaitEngine("process 2"));
			activity.postMessage(end);
			assertTrue(host.runUntil(5000, () -> !engine.isAlive()));
		}
		assertFalse(RssClientHost.engineSaid("process 77"));
	}
}
