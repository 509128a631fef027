/*
 * Robolectric tests of the shared media player, driven through RssClientHost and Robolectric's
 * ShadowMediaPlayer, whose media info fixes each address's duration and preparation delay. They
 * cover how engine URLs are reduced to the real address, the wait dialog and screen clearing
 * around loading, status queries, seeking, errors, and saving positions in the position database.
 * Flow states seen here: 100 loading, 2 playing, 1 paused, 0 stopped.
 */
package com.priberio.rssclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteException;
import android.media.MediaPlayer;

import com.priberio.rssclient.playDB.MyPlayerDBOperation;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BBMediaPlayerTest {
	/**
	 * The bare address that every prefixed engine URL in these tests must be reduced to.
	 */
	private static final String MOVIE = "http://localhost/movie.mp4";
	private RssClientHost host;
	private BBMediaPlayer player;
	private MyPlayerDBOperation positions;

	@Before
	public void start() {
		host = new RssClientHost();
		assertTrue(host.started());
		player = JniObjManager.m_player;
		// A separate handle on the position database, so tests can seed and read the positions the
		// player resumes from and saves.
		positions = new MyPlayerDBOperation(host.activity);
	}

	@After
	public void destroy() {
		positions.closeDB();
		host.destroy();
	}

	private ShadowMediaPlayer media() {
		return shadowOf(player.m_MediaPlayer);
	}

	// The media framework reports how much is buffered.
	private void buffered(int percent) {
		MediaPlayer.OnBufferingUpdateListener listener =
				ReflectionHelpers.getField(player.m_MediaPlayer, "mOnBufferingUpdateListener");
		listener.onBufferingUpdate(player.m_MediaPlayer, percent);
	}

	// Positions move on a little while the looper runs.
	private static void assertAt(int expected, int position) {
		// The window is expected to expected+499 ms; for example expected 30000 accepts anything
		// from 30000 to 30499.
		assertTrue(expected + " but " + position, position >= expected && position < expected + 500);
	}

	private static boolean waitDialogShows() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a ProgressDialog that is showing counts, so a dismissed one or another dialog reads
		// as no wait dialog.
		return dialog instanceof ProgressDialog && dialog.isShowing();
	}

	@Test
	public void aMovieLoadsWithTheWaitDialogThenPlaysAndClearsTheScreen() {
		// A preparation delay of -1 keeps the shadow from preparing by itself, holding the player
		// at loading until invokePreparedListener.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), new ShadowMediaPlayer.MediaInfo(600000, -1));
		// The cgi-bin/wmv prefix must be stripped so that MOVIE becomes the data source.
		player.playVideo("http://127.0.0.1/cgi-bin/wmv?" + MOVIE, 0, 0, 0, 0, 0, 0);
		assertEquals(DataSource.toDataSource(MOVIE), media().getDataSource());
		assertTrue(host.runUntil(5000, BBMediaPlayerTest::waitDialogShows));
		// While loading, the flow state is 100 and the screen is still drawn, pixel 1,1 being
		// non-zero.
		assertEquals(100, player.GetFlowState());
		assertTrue(0 != host.screen().getPixel(1, 1));

		media().invokePreparedListener();
		// Once prepared, the wait dialog goes and drawing object 0 is cleared, so pixel 1,1 reads
		// 0.
		assertTrue(host.runUntil(5000, () -> !waitDialogShows() && 0 == host.screen().getPixel(1, 1)));
		assertEquals(2, player.GetFlowState());
		// PausePlayback toggles: the first call pauses (state 1), the second resumes (state 2).
		player.PausePlayback();
		assertEquals(1, player.GetFlowState());
		assertFalse(player.m_MediaPlayer.isPlaying());
		player.PausePlayback();
		assertEquals(2, player.GetFlowState());
	}

	@Test
	public void theOtherPrefixesAreStrippedToo() {
		// Both the cgi-bin/rtmp prefix and a bare qiyi prefix are removed; delay 0 lets each
		// address prepare at once.
		for (String prefix : new String[] {"http://127.0.0.1/cgi-bin/rtmp?", "qiyi"}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), new ShadowMediaPlayer.MediaInfo(600000, 0));
			player.playVideo(prefix + MOVIE, 0, 0, 0, 0, 0, 0);
			assertEquals(DataSource.toDataSource(MOVIE), media().getDataSource());
		}
		// A host name that itself contains qiyi shows that only the leading prefix is removed, not
		// every occurrence.
		String qiyiHost = "http://qiyi.localhost/movie.mp4";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(qiyiHost), new ShadowMediaPlayer.MediaInfo(600000, 0));
		player.playVideo("qiyi" + qiyiHost, 0, 0, 0, 0, 0, 0);
		assertEquals(DataSource.toDataSource(qiyiHost), media().getDataSource());
	}

	@Test
	public void aMovieResumesWhereItWasLeftAndMusicFromTheStart() {
		// A saved 30000 within a 600000 ms movie is where playback resumes.
		positions.InterMoviePlayed(MOVIE, 30000, "0");
		assertTrue(host.playMovie(MOVIE, 600000));
		assertAt(30000, player.GetPlaybackStatus(1));

		// A saved 700000 lies past the 600000 ms length, so playback starts at 0.
		positions.InterMoviePlayed(MOVIE, 700000, "0");
		assertTrue(host.playMovie(MOVIE, 600000));
		assertAt(0, player.GetPlaybackStatus(1));

		String song = "http://localhost/song.mp3";
		positions.InterMoviePlayed(song, 30000, "0");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(200000, 0));
		host.screen().eraseColor(0xFF000000);
		player.playVideo(song, UserInput.ITEM_ACTION.ACTION_PLAY_MUSIC.getI(), 0, 0, 0, 0, 0);
		assertTrue(host.runUntil(5000, player::isbPrepared));
		assertEquals("audio/*", player.getMimeType());
		assertAt(0, player.GetPlaybackStatus(1));
		// Runs the looper 300 ms with nothing to wait for, giving any clearing the time to happen.
		host.runUntil(300, () -> false);
		assertEquals(0xFF000000, host.screen().getPixel(1, 1));
	}

	@Test
	public void statusIsGivenOnlyWhilePausedOrPlaying() {
		// Before anything plays, status 0 reads 0 and isplayTV is true.
		assertEquals(0, player.GetPlaybackStatus(0));
		assertTrue(player.isplayTV());
		assertTrue(host.playMovie(MOVIE, 600000));
		buffered(40);
		media().setCurrentPosition(12000);
		// Status index 0 is the duration, 1 the position, and 2 the last buffering percent, here
		// 40.
		assertEquals(600000, player.GetPlaybackStatus(0));
		assertAt(12000, player.GetPlaybackStatus(1));
		assertEquals(40, player.GetPlaybackStatus(2));
		assertTrue(player.videoIsSeekable());
		assertFalse(player.isplayTV());

		// seeking while paused resumes
		player.PausePlayback();
		// playAtTime takes seconds: 90 seeks to 90000 ms, and a seek made while paused brings the
		// flow state back to 2.
		assertTrue(player.playAtTime(90, false));
		host.runUntil(2000, () -> player.GetPlaybackStatus(1) >= 90000);
		assertAt(90000, player.GetPlaybackStatus(1));
		assertEquals(2, player.GetFlowState());

		// the media ends: nothing is reported any more
		media().invokeCompletionListener();
		// After completion the flow state is 0, status reads 0, and playAtTime refuses with false.
		assertEquals(0, player.GetFlowState());
		assertEquals(0, player.GetPlaybackStatus(0));
		assertFalse(player.playAtTime(10, false));

		// a live stream, short clips and very long media are not seekable
		assertTrue(host.playMovie("http://localhost/live.mp4", 30000));
		assertFalse(player.videoIsSeekable());
		assertTrue(player.isplayTV());
		assertTrue(host.playMovie("http://localhost/long.mp4", 4 * 60 * 60 * 1000));
		assertFalse(player.videoIsSeekable());
	}

	@Test
	public void anErrorResetsThePlayerAndDismissesTheWaitDialog() {
		// Delay -1 again, so the error arrives while the player is still loading.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), new ShadowMediaPlayer.MediaInfo(600000, -1));
		player.playVideo(MOVIE, 0, 0, 0, 0, 0, 0);
		assertTrue(host.runUntil(5000, BBMediaPlayerTest::waitDialogShows));
		// An error while loading sets the flow state to 0, closes the wait dialog and resets the
		// shadow to IDLE.
		media().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue(host.runUntil(5000, () -> !waitDialogShows()));
		assertEquals(0, player.GetFlowState());
		assertEquals(ShadowMediaPlayer.State.IDLE, media().getState());

		// leaving while it still loads releases the player, which a device refuses to stop then
		player.playVideo(MOVIE, 0, 0, 0, 0, 0, 0);
		// ASSERT turns any call the shadow's current state forbids into a test failure, which is
		// what shows that no stop is attempted.
		media().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		// Kept because ExitPlayback nulls m_MediaPlayer; END is the state a released player
		// reaches.
		MediaPlayer loading = player.m_MediaPlayer;
		player.ExitPlayback();
		assertNull(player.m_MediaPlayer);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(loading).getState());

		// an address that can't be set ends the loading at once
		String none = "http://localhost/none.mp4";
		// addException makes setting that address throw, so playVideo returns false, the state is
		// 0, and no wait dialog is showing 500 ms later.
		ShadowMediaPlayer.addException(DataSource.toDataSource(none), new IOException("unreachable"));
		assertFalse(player.playVideo(none, 0, 0, 0, 0, 0, 0));
		assertEquals(0, player.GetFlowState());
		host.runUntil(500, () -> false);
		assertFalse(waitDialogShows());
	}

	@Test
	public void stoppingKeepsTheMoviesPositionUnlessItNearlyEnded() {
		// the engine's URL may end in a line break; the position is kept for the URL without it
		assertTrue(host.playMovie(MOVIE + "\n", 600000));
		buffered(40);
		// 590000 of 600000 is 10000 ms short of the end, so the position is kept, under the
		// address without its line break.
		media().setCurrentPosition(590000);
		player.ExitPlayback();
		assertNull(player.m_MediaPlayer);
		assertEquals(0, player.GetFlowState());
		assertAt(590000, positions.QueryMoviePlayed(MOVIE));

		assertTrue(host.playMovie(MOVIE + "\n", 600000));
		assertAt(590000, player.GetPlaybackStatus(1));
		buffered(40);
		// 597000 is only 3000 ms short of the end, so the saved position is dropped and the query
		// gives 0; the limit lies between 3000 and 10000 ms left.
		media().setCurrentPosition(597000);
		player.ExitPlayback();
		assertEquals(0, positions.QueryMoviePlayed(MOVIE));

		// a movie that plays to its end starts from the beginning next time
		positions.InterMoviePlayed(MOVIE, 30000, "0");
		assertTrue(host.playMovie(MOVIE, 600000));
		buffered(40);
		// Completion clears the saved 30000, so the exit that follows saves nothing.
		media().invokeCompletionListener();
		player.ExitPlayback();
		assertEquals(0, positions.QueryMoviePlayed(MOVIE));
	}

	@Test
	public void positionsAreKeptOnePerUrlAndCanBeDropped() {
		// A second insert for the same URL replaces the first, so 2000 is read back, one row per
		// URL.
		positions.InterMoviePlayed("a", 1000, "0");
		positions.InterMoviePlayed("a", 2000, "0");
		positions.InterMoviePlayed("b", 3000, "0");
		assertEquals(2000, positions.QueryMoviePlayed("a"));
		assertEquals(3000, positions.QueryMoviePlayed("b"));
		positions.DeleteData("a");
		assertEquals(0, positions.QueryMoviePlayed("a"));
		// An end flag of "1" counts as finished, so the query gives 0 although 5000 was given.
		positions.InterMoviePlayed("b", 5000, "1");
		assertEquals(0, positions.QueryMoviePlayed("b"));

		// After DeleteTable every query throws SQLiteException, as nothing rebuilds the table on
		// the open handle.
		positions.DeleteTable();
		try {
			positions.QueryMoviePlayed("a");
			throw new AssertionError("the table is still there");
		} catch (SQLiteException expected) {
		}
		// The handle is closed before the file is deleted; a new handle then reads 0 without
		// throwing, so it opens with an empty table again.
		positions.closeDB();
		positions.DeleteDataBase();
		assertFalse(host.activity.getDatabasePath("myplayer.db").exists());
		positions = new MyPlayerDBOperation(host.activity);
		assertEquals(0, positions.QueryMoviePlayed("a"));
	}
}
