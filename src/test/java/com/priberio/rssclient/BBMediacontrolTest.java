/*
 * Robolectric tests of the player's control bar as a remote-control user meets it: Enter shows the
 * bar, its buttons pause, scale, change source and pass OK on, and the seek bar follows and sets
 * the position. Each test starts a new RssClientHost playing a 7265000 ms movie, and engine calls
 * are checked by the lines RssClientHost.ENGINE records, such as process 5.
 */
package com.priberio.rssclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BBMediacontrolTest {
	/**
	 * 7265000 ms is 7200000 for two hours, 60000 for a minute and 5000 for five seconds.
	 */
	private static final int DURATION = 7265000;		// 02:01:05
	private RssClientHost host;
	private RssClientActivity activity;
	private View bar;

	@Before
	public void start() {
		// a remote control, not a touch screen
		new Instrumentation().setInTouchMode(false);
		host = new RssClientHost();
		activity = host.activity;
		assertTrue(host.started());
		assertTrue(host.playMovie("http://localhost/movie.mp4", DURATION));
		bar = activity.findViewById(R.id.p_operate_out_lay);
	}

	@After
	public void destroy() {
		host.destroy();
	}

	private void ok() {
		// Only the key-down is sent; no key-up follows.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private void showBar() {
		ok();
		assertTrue(host.runUntil(5000, () -> View.VISIBLE == bar.getVisibility()));
	}

	private int icon(int id) {
		// The resource id the button's drawable was made from tells which icon it shows.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	// Waits for the video view to be laid out at the size.
	private void assertVideoSize(int width, int height) {
		View video = activity.findViewById(R.id.RssClienVideoView);
		// On failure the message gives the view's last width and height.
		assertTrue(video.getWidth() + "x" + video.getHeight(),
				host.runUntil(5000, () -> width == video.getWidth() && height == video.getHeight()));
	}

	// Sets the scale mode and applies it, from a thread of its own as the engine does.
	private void scale(int mode) throws InterruptedException {
		// join makes the request finish on the other thread before the test checks the layout.
		Thread engine = new Thread(() -> {
			activity.Setscale(mode);
			activity.ScreenScale();
		});
		engine.start();
		engine.join();
	}

	// The media framework reports the video's size to the listener the player holds.
	private void videoSize(int width, int height) {
		MediaPlayer media = JniObjManager.m_player.m_MediaPlayer;
		// The shadow's size fields are set too, so reading the width and height agrees with the
		// listener's arguments.
		ReflectionHelpers.setField(shadowOf(media), "videoWidth", width);
		ReflectionHelpers.setField(shadowOf(media), "videoHeight", height);
		MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(media, "mOnVideoSizeChangedListener");
		listener.onVideoSizeChanged(media, width, height);
	}

	@Test
	public void okShowsTheBarWithDurationAndPosition() {
		// 3725000 ms is 01:02:05, so the position text starts with 01:02:0; the last digit is left
		// free for the few ms the looper adds.
		shadowOf(JniObjManager.m_player.m_MediaPlayer).setCurrentPosition(3725000);
		// The log is cleared first so the test can check that OK, when it only shows the bar,
		// sends no process 5.
		RssClientHost.ENGINE.clear();
		showBar();
		assertEquals("02:01:05", ((TextView) activity.findViewById(R.id.textview3)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.textview1)).getText().toString().startsWith("01:02:0"));
		assertFalse(RssClientHost.engineSaid("process 5"));
	}

	@Test
	public void theButtonsPauseScaleChangeSourceAndPassOkOnce() {
		showBar();
		// Paused (state 1) shows player_pause_btn_style and playing (state 2) shows
		// player_play_btn_style.
		activity.findViewById(R.id.p_btn_play_pause).performClick();
		assertEquals(1, JniObjManager.m_player.GetFlowState());
		assertEquals(R.drawable.player_pause_btn_style, icon(R.id.p_btn_play_pause));
		activity.findViewById(R.id.p_btn_play_pause).performClick();
		assertEquals(2, JniObjManager.m_player.GetFlowState());
		assertEquals(R.drawable.player_play_btn_style, icon(R.id.p_btn_play_pause));

		// Scale presses cycle: the first gives the 4:3 icon and a 959x720 view and hides the bar,
		// the second fullscreen at 1280x720, the third the 16:9 icon.
		activity.findViewById(R.id.p_btn_scale).performClick();
		assertEquals(R.drawable.player_4_3_btn_style, icon(R.id.p_btn_scale));
		assertVideoSize(959, 720);
		assertEquals(View.GONE, bar.getVisibility());
		activity.findViewById(R.id.p_btn_scale).performClick();
		assertEquals(R.drawable.player_fullscreen_btn_style, icon(R.id.p_btn_scale));
		assertVideoSize(1280, 720);
		activity.findViewById(R.id.p_btn_scale).performClick();
		assertEquals(R.drawable.player_16_9_btn_style, icon(R.id.p_btn_scale));

		RssClientHost.ENGINE.clear();
		// Previous and next source send process 8 and 9, the SELECT_PAGEUP and SELECT_PAGEDOWN
		// codes.
		activity.findViewById(R.id.p_btn_pre_source).performClick();
		assertTrue(host.awaitEngine("process 8"));
		activity.findViewById(R.id.p_btn_next_source).performClick();
		assertTrue(host.awaitEngine("process 9"));

		showBar();
		// OK closes the bar and sends process 5, SELECT_S; showing the bar again must not send a
		// second one.
		activity.findViewById(R.id.p_btn_ok).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		assertTrue(host.awaitEngine("process 5"));
		showBar();
		assertEquals(1, RssClientHost.engineCount("process 5"));
	}

	@Test
	public void theBarStaysWhileTheEngineHoldsThePlayerAsItShows() throws Exception {
		// A zero-length run drains the seek bar updates already due before the other thread takes
		// the player.
		host.runUntil(0, () -> false);		// the seek bar's updates so far
		CountDownLatch held = new CountDownLatch(1);
		Thread engine = new Thread(() -> {
			// This thread holds the player's monitor for 1500 ms while the bar is shown; the bar
			// must still be up 500 ms after the monitor is released.
			synchronized (JniObjManager.m_player) {
				held.countDown();
				try {
					Thread.sleep(1500);		// more than one tick of the bar's timer
				} catch (InterruptedException e) {
				}
			}
		});
		engine.start();
		held.await();
		showBar();
		engine.join();
		host.runUntil(500, () -> false);
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void okOnTheFocusedSeekBarSeeksAndStepsTheBufferingBar() {
		showBar();
		SeekBar seekbar = activity.findViewById(R.id.seekbar);
		assertTrue(seekbar.requestFocus());
		// Half the max on the focused seek bar, then OK, seeks to at least 3632500 ms, half the
		// duration, showing the buffering bar and then hiding it.
		seekbar.setProgress(seekbar.getMax() / 2);
		View buffering = activity.findViewById(R.id.ProgressBar02);
		ok();
		assertEquals(View.GONE, bar.getVisibility());
		assertTrue(host.runUntil(5000, () -> View.VISIBLE == buffering.getVisibility()));
		assertTrue(host.runUntil(5000, () -> View.GONE == buffering.getVisibility()));
		assertTrue(JniObjManager.m_player.GetPlaybackStatus(1) >= DURATION / 2);
	}

	@Test
	public void theSeekBarFollowsPlaybackAndTheBarHidesAfterTenTicks() {
		SeekBar seekbar = activity.findViewById(R.id.seekbar);
		shadowOf(JniObjManager.m_player.m_MediaPlayer).setCurrentPosition(DURATION / 4);
		// A quarter of the duration must show as a quarter of the seek bar's max within 3000 ms.
		assertTrue(host.runUntil(3000, () -> seekbar.getMax() / 4 == seekbar.getProgress()));
		showBar();
		// The bar is still up after 9000 ms and gone within the next 4000 ms.
		host.runUntil(9000, () -> View.GONE == bar.getVisibility());
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(host.runUntil(4000, () -> View.GONE == bar.getVisibility()));
	}

	@Test
	public void longMediaKeepsItsPlaceOnTheSeekBar() {
		assertTrue(host.playMovie("http://localhost/long.mp4", 37230000));		// 10:20:30
		SeekBar seekbar = activity.findViewById(R.id.seekbar);
		shadowOf(JniObjManager.m_player.m_MediaPlayer).setCurrentPosition(30000000);		// 08:20:00
		// 30000000 of 37230000 ms gives progress 80, and the text 08:16:24 matches 80 percent of
		// 37230000, 29784000 ms, rather than the player's 08:20:00.
		assertTrue(host.runUntil(3000, () -> 80 == seekbar.getProgress()));
		assertEquals("08:16:24", ((TextView) activity.findViewById(R.id.textview1)).getText().toString());
	}

	@Test
	public void theScaleModesSizeTheVideoView() throws Exception {
		// Mode 1 gives 959x720, and mode 2 gives the same while no video size is known.
		scale(1);
		assertVideoSize(959, 720);
		// mode 2 waits for the video's size, then keeps its aspect
		scale(2);
		assertVideoSize(959, 720);
		// 640x480 is 4:3, so a height of 720 gives a width of 960; 1920x800 at a width of 1280
		// gives 1280*800/1920 = 533.3, so 533.
		videoSize(640, 480);
		scale(2);
		assertVideoSize(960, 720);
		videoSize(1920, 800);
		scale(2);
		assertVideoSize(1280, 533);
		// Modes 3 and 0 both fill 1280x720.
		scale(3);
		assertVideoSize(1280, 720);
		scale(0);
		assertVideoSize(1280, 720);
	}
}
