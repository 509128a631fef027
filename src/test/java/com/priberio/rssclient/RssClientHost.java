package com.priberio.rssclient;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of the start, as a device does it: the activity is created, the window system
 * creates each surface, and the main looper runs.
 */
public class RssClientHost {
	public final ActivityController<RssClientActivity> controller;
	public final RssClientActivity activity;

	public RssClientHost() {
		controller = Robolectric.buildActivity(RssClientActivity.class).create();
		activity = controller.get();
		for (int id : new int[] {R.id.RssClientBackgroundView, R.id.RssClienVideoView, R.id.RssClienUiView}) {
			SurfaceView view = activity.findViewById(id);
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
			}
		}
		controller.start().resume().visible();
	}

	// Runs the main looper until done is true or the time is up, and says which.
	public boolean runUntil(long millis, BooleanSupplier done) {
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

	// Drawing object 0, what the UI surface shows.
	public Bitmap screen() {
		return JniObjManager.m_graphics.m_graphicsobjmanager.getBitmapByIndex(0);
	}

	public void destroy() {
		controller.pause().stop().destroy();
	}
}
