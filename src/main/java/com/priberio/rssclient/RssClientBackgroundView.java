/*
 * Shows a background image in a transparent SurfaceView by way of the shared graphics object.
 * prepare() gets a drawing object, has the graphics layer scale a fixed image file into it at the
 * view's measured size, and posts that bitmap to the surface. update() posts the same bitmap
 * again, so it depends on prepare() having set drawingObj. stop() cancels any view animation and
 * clears the surface to transparent, and show() starts a two-second rotation.
 */
package com.priberio.rssclient;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

public class RssClientBackgroundView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Index returned by JniObjManager.m_graphics.getDrawingObj(); prepare() sets it and update()
	 * reads it, and it stays 0 until prepare() runs.
	 */
	private int drawingObj;
	ApplicationInfo appInfo = null;

	public RssClientBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		appInfo = context.getApplicationInfo();

		// The transparent format lets whatever is behind the view show through wherever nothing is
		// drawn, for example after stop().
		getHolder().setFormat(PixelFormat.TRANSPARENT);
		getHolder().addCallback(this);
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("RssClientBackgroundView", "surfaceCreated ");
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void prepare() {
		// lockCanvas() can return null when the surface is not ready; the image is still rendered
		// into the drawing object below, and only the post to the screen is skipped.
		Canvas canvas = getHolder().lockCanvas();
		drawingObj = JniObjManager.m_graphics.getDrawingObj();
		String filename = appInfo.dataDir + "/files/"
				+ "background/" + "AccuWidget_Mockup_fh.jpg";
		JniObjManager.m_graphics.draw_image(drawingObj, filename, 0, 0,
				getMeasuredWidth(), getMeasuredHeight());
		if (canvas != null)
		{
			try {
				canvas.drawBitmap(JniObjManager.m_graphics.m_graphicsobjmanager.getBitmapByIndex(drawingObj), 0, 0, null);
				Log.d("RssClientBackgroundView", "prepare animation @@@@@");
			} catch (Exception e) {
				Log.d("RssClientBackgroundView", "prepare is Error!");
			} finally {
				// The surface stays locked until unlockCanvasAndPost, so the call sits in finally
				// and runs even when drawing throws.
				getHolder().unlockCanvasAndPost(canvas);
			}
		}
	}

	public void stop() {
		clearAnimation();
		Canvas canvas = getHolder().lockCanvas();
		if (canvas != null) {
			try {
				// CLEAR mode zeroes every pixel, alpha included, so with the transparent format
				// the view becomes see-through instead of black.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			} catch (Exception e) {
				Log.d("RssClientBackgroundView", "prepare is Error!");
			} finally {
				getHolder().unlockCanvasAndPost(canvas);
			}
		}

	}

	public void show() {
		AnimationSet set = new AnimationSet(true);
		Animation rotateAnimation = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
		set.addAnimation(rotateAnimation);
		Animation scaleAnimation = new ScaleAnimation(1f, 0.5f, 1f, 0.5f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
		set.addAnimation(scaleAnimation);
		rotateAnimation.setDuration(2000);
		startAnimation(rotateAnimation);
		Log.d("RssClientBackgroundView", "show animation @@@@@");
	}

	public void update()
	{
		Canvas canvas = getHolder().lockCanvas();
		if (canvas != null) {
			try {
				// Redraws the bitmap that prepare() rendered; nothing is rendered again here.
				canvas.drawBitmap(JniObjManager.m_graphics.m_graphicsobjmanager.getBitmapByIndex(drawingObj), 0, 0, null);
				Log.d("RssClientBackgroundView", "update animation @@@@@");
			} catch (Exception e) {
				Log.d("RssClientBackgroundView", "update is Error!");
			} finally {
				getHolder().unlockCanvasAndPost(canvas);
			}
		}
	}
}
