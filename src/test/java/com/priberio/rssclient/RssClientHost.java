/*
 * Starts RssClientActivity under Robolectric as a device would, and gives tests the waits and
 * probes they share. The constructor creates the activity, fires surfaceCreated on its three
 * surface views, makes it visible and reroutes injected keys. runUntil drives the main looper
 * until a condition holds. The other helpers build on it by watching ENGINE, the media player, the
 * event queue or drawing object 0. ENGINE is static, and each new host clears it.
 */
package com.priberio.rssclient;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.input.IInputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of the start, as a device does it: the activity is created, the window system
 * creates each surface, and the main looper runs.
 */
public class RssClientHost {
	// The lines printed on standard output; the engine stand-in's start with "rssclientcore: ".
	public static final List<String> ENGINE = new CopyOnWriteArrayList<String>();

	static {
		// Replacing System.out when the class loads captures every println line while still
		// echoing it. The list is copy-on-write, so lines can be added from any thread while a
		// test streams over it.
		System.setOut(new PrintStream(System.out, true) {
			@Override
			public void println(String line) {
				ENGINE.add(String.valueOf(line));
				super.println(line);
			}
		});
	}

	public final ActivityController<RssClientActivity> controller;
	public final RssClientActivity activity;

	public RssClientHost() {
		ENGINE.clear();
		controller = Robolectric.buildActivity(RssClientActivity.class).create();
		activity = controller.get();
		// Each view's registered callbacks get surfaceCreated with the fake holder, the window
		// system's part, before start and resume.
		for (int id : new int[] {R.id.RssClientBackgroundView, R.id.RssClienVideoView, R.id.RssClienUiView}) {
			SurfaceView view = activity.findViewById(id);
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
			}
		}
		controller.start().resume().visible();
		deliverInjectedKeys();
	}

	// The input service's part: a key injected through Instrumentation reaches the window of the
	// activity on the main thread, as on a device.
	private void deliverInjectedKeys() {
		InputManagerGlobal input = InputManagerGlobal.getInstance();
		IInputManager service = ReflectionHelpers.getField(input, "mIm");
		Handler main = new Handler(Looper.getMainLooper());
		// The proxy posts key events passed to injectInputEventToTarget to the main looper,
		// dispatches them to the decor view and reports success. Every other call goes to the
		// saved service.
		ReflectionHelpers.setField(input, "mIm", Proxy.newProxyInstance(IInputManager.class.getClassLoader(),
				new Class<?>[] {IInputManager.class}, (proxy, method, args) -> {
			if (method.getName().equals("injectInputEventToTarget") && args[0] instanceof KeyEvent) {
				main.post(() -> activity.getWindow().getDecorView().dispatchKeyEvent((KeyEvent) args[0]));
				return true;
			}
			return method.invoke(service, args);
		}));
	}

	// Runs the main looper until done is true or the time is up, and says which.
	public boolean runUntil(long millis, BooleanSupplier done) {
		// Idles the looper before each check, so posted work runs first. It checks every 20 ms; a
		// zero time still gives one idle and one check. An interrupt counts as a timeout.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	// How many lines the engine printed for the call (its words up to a space).
	public static long engineCount(String call) {
		// Matching the exact line, or the call followed by a space, keeps process 1 from counting
		// process 10.
		return ENGINE.stream().filter(line -> line.equals("rssclientcore: " + call)
				|| line.startsWith("rssclientcore: " + call + " ")).count();
	}

	public static boolean engineSaid(String call) {
		return engineCount(call) > 0;
	}

	// Sends text to a port on this machine, waiting for the listener to come up.
	public static void send(int port, String text) throws Exception {
		// A refused connection is retried every 100 ms, 52 tries in all, about five seconds; then
		// the last ConnectException is thrown.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				OutputStream out = socket.getOutputStream();
				out.write(text.getBytes("UTF-8"));
				out.flush();
				return;
			} catch (ConnectException e) {
				if (i > 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	// Runs the main looper until the engine prints the call (its words up to a space).
	public boolean awaitEngine(String call) {
		return runUntil(10000, () -> engineSaid(call));
	}

	// Stops the queue's thread, as when the engine's caller is busy inside process(), and waits
	// until it has ended: it clears its flag on the way out, which would stop a thread started
	// before that.
	public boolean stopQueue() {
		// The thread is read before stop(), so the wait watches that very thread.
		Thread thread = ReflectionHelpers.getField(JniObjManager.eventInternalQueue, "eventThread");
		JniObjManager.eventInternalQueue.stop();
		return runUntil(5000, () -> !thread.isAlive());
	}

	// Runs until the start is over: the engine has painted, and the update check at the default
	// address, which fails here, has opened appliance.xml and dismissed the wait dialog.
	public boolean started() {
		File info = new File(activity.getApplicationInfo().dataDir, "files/dvdplayer/appliance.xml");
		boolean started = awaitEngine("onPaint") && runUntil(10000, info::exists);
		// Extra looper time with no stop condition, so work queued around the file's creation runs
		// before returning.
		runUntil(300, () -> false);
		return started;
	}

	// Plays a movie as the engine does, with media info for it as a device's media framework has,
	// and runs until it is prepared.
	public boolean playMovie(String url, int duration) {
		// Registers media info for the URL so the shadow player can prepare it with the given
		// duration in milliseconds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 0));
		JniObjManager.m_player.playVideo(url, 0, 0, 0, 0, 0, 0);
		return runUntil(10000, () -> JniObjManager.m_player.isbPrepared());
	}

	// Drawing object 0, what the UI surface shows.
	public Bitmap screen() {
		return JniObjManager.m_graphics.m_graphicsobjmanager.getBitmapByIndex(0);
	}

	public void destroy() {
		controller.pause().stop().destroy();
	}
}
