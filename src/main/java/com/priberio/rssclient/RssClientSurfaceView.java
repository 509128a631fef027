/*
 * A SurfaceView that, once its surface exists, gives the holder to the graphics object if its id
 * is the UI view and to the player otherwise. On request it copies drawing object 0 onto itself,
 * and clearScreen wipes that bitmap before posting it. In input mode its key presses build
 * inputString, which copyInputToNative hands to the native object.
 */
package com.priberio.rssclient;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.InputMethodManager;

/**
 * The engine's UI surface (R.id.RssClienUiView), which shows drawing object 0, or the video
 * surface (R.id.RssClienVideoView). In input mode the UI view collects the typed text.
 */
public class RssClientSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Null until the first character arrives in input mode; nothing in this class resets it.
	 */
	public String inputString = null;
	public InputMethodManager input;

	public RssClientSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		input = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		getHolder().addCallback(this);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("RssClientSurfaceView", "surfaceCreated " + getId());
		// Any other id is taken as the video view, so a third view of this class would also reach
		// the player.
		if (getId() == R.id.RssClienUiView) {
			JniObjManager.m_graphics.setSurfaceHolder(holder);
		} else {
			JniObjManager.m_player.setSurfaceHolder(holder);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	// Posts drawing object 0. lockCanvas returns null while the surface is not ready.
	public void updateDisplay() {
		Canvas canvas = getHolder().lockCanvas();
		if (canvas != null) {
			try {
				// Drawn at 0,0 with no scaling or paint, so only a bitmap of the surface's size
				// fills it.
				canvas.drawBitmap(JniObjManager.m_graphics.m_graphicsobjmanager.getBitmapByIndex(0), 0, 0, null);
			} finally {
				// In finally, so the canvas is posted and the surface unlocked even if drawing
				// throws.
				getHolder().unlockCanvasAndPost(canvas);
			}
		}
	}

	// Clears drawing object 0, so the video behind shows through.
	public void clearScreen() {
		// CLEAR mode writes transparent pixels instead of blending with them, so the whole bitmap
		// is wiped.
		JniObjManager.m_graphics.m_graphicsobjmanager.getCanvasByIndex(0)
				.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		updateDisplay();
	}

	public void copyInputToNative() {
		JniObjManager.nativeObj.copyInputToNative(inputString);
	}

	/**
	 * In input mode the typed characters are collected, and Enter posts code 6, which ends it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (JniObjManager.eventInternalQueue.isInputMode()) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				((RssClientActivity) getContext()).postMessage(6);
			} else if (0 != event.getUnicodeChar()) {
				// A null inputString is treated as empty, so the first key gives a one-letter
				// string; keys with no Unicode character, such as arrows, add nothing.
				inputString = (null == inputString ? "" : inputString) + (char) event.getUnicodeChar();
			}
			// In input mode every key is consumed, Enter included, so none reaches the default
			// handling.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
