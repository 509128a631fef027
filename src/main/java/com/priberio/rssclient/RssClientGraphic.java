/*
 * Draws text, rectangles, image files and bitmap copies onto canvases that m_graphicsobjmanager
 * holds by index, the slots that callers name with obj and sobj. Decoded image files live apart in
 * imageHandlers, a 100-slot table where -1 marks a free slot; createImageHandler fills a slot and
 * destroyImage recycles it. Each drawing method holds transactionLock from getLock to freeLock
 * around its work on the shared canvases and the scratch bitmap. getDrawingObj and
 * releaseDrawingObj create and drop full-size canvases, and updateDisplay only queues a paint
 * message instead of drawing.
 */
package com.priberio.rssclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.UnsupportedEncodingException;

public class RssClientGraphic {
	/**
	 * Screen-sized scratch bitmap that bitBlt and stretchBlt route same-object copies through.
	 */
	private Bitmap bitmap;
	private Canvas bitmapCanvas;
	/**
	 * A canvas without its own bitmap, which setSurfaceHolder installs at index 0.
	 */
	private Canvas surfaceCanvas;
	public JniObjManager m_graphicsobjmanager;
	private JniObjManager imageHandlers;
	private int width, height;
	private TransactionLock transactionLock;
	private Rsstext rssText = null;
	public int initHack = 0;

	public RssClientGraphic(Context context, int width, int height) {

		this.width = width;
		this.height = height;
		bitmap = Bitmap.createBitmap(this.width, this.height,
				Bitmap.Config.ARGB_8888);
		bitmapCanvas = new Canvas(bitmap);
		surfaceCanvas = new Canvas();
		// create image handler and index
		m_graphicsobjmanager = new JniObjManager(100);
		imageHandlers = new JniObjManager("imagehandler", 100, -1, -1);
		rssText = new Rsstext(context);
		transactionLock = new TransactionLock();
	}
	
	// Number of leading characters that fit into maxWidth at the given text size
	private static int fitCharCount(String textAll, int maxWidth, float Size) {
		
		Paint paint = new Paint();
		paint.setTextSize(Size);
		paint.setTypeface(Typeface.DEFAULT); // font Type
		float[] widths = new float[textAll.length()];
		int count = paint.getTextWidths(textAll, widths);

		int fitCount = 0;
		float textWidth = 0;

		// Stops at the first character that pushes the running width past maxWidth, e.g. widths
		// 10, 10, 10 with maxWidth 25 give 2; a total exactly equal to maxWidth still fits.
		for (int i = 0; i<count; i++) {
			textWidth += widths[i];
				if (textWidth > maxWidth) {
					fitCount = i;
					break;
				}
				else{
					fitCount = i + 1;
				}
			}
		return fitCount;
	}
	

	/**
	 * Returns how many bytes of strx fit in width, counted in the code page strx came in. An
	 * unsupported encoding returns 0.
	 */
	public int CapableWordBytesCount(
			int obj, 
			byte[] strx, 
			long encode, 
			int width, 
			int elli, 
			float fontSize) {
		String str = null;
		String strres = null;
		String charset = null;
		int Sb = 0;
		transactionLock.getLock();

		try {
			
			// Code pages other than GB2312 and BIG5 fall back to UTF-8; GB2312 is decoded as GBK,
			// which contains it.
			if (encode == UserInput.CODE_PAGE.CP_GB2312.getI()) {
				charset = "GBK";
			} else if(encode == UserInput.CODE_PAGE.CP_BIG5.getI()){
				charset = "BIG5";
			}
			else
			{
				charset = "UTF-8"; // default
			}
			str = new String(strx, charset);
			
			Sb = fitCharCount(str, width, fontSize);		
			strres = str.substring(0, Sb);
			// Converts the fitting character count back to bytes in the same charset, e.g. two
			// fitting GBK Chinese characters give 4, while two ASCII letters in UTF-8 give 2.
			Sb = strres.getBytes(charset).length;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		transactionLock.freeLock();
		return Sb;
	}
	
	
	public void DG_TextByteOut(int obj, int x, int y, int w, int h, int r,
	int g, int b, int br, int bg, int bb, byte[] strx, long encode, int align,
	float fontsize, boolean trans)
	{
		String str = null;
		transactionLock.getLock();
		try {
			if (encode == UserInput.CODE_PAGE.CP_GB2312.getI()) {
				str = new String(strx, "GBK");
			} else if(encode == UserInput.CODE_PAGE.CP_BIG5.getI()){
				str = new String(strx, "BIG5");
			}
			else
			{
				str = new String(strx, "UTF-8");
			}
			
			// rssText may supply a replacement for the decoded string; a null result keeps the
			// decoded text.
			String str1 =  rssText.getTextbyname(str);
			
			if(str1 != null)
			{
				str = str1;
			}

			Paint paint = new Paint();
			paint.setTypeface(Typeface.DEFAULT);
			// Text is drawn at 1.3 times fontsize, truncated, e.g. 20 becomes 26, while
			// CapableWordBytesCount measures at the unscaled size.
			int fonts1 = (int) (fontsize * 1.3);
			paint.setTextSize(fonts1);
			paint.setARGB(255, br, bg, bb); // background colour
			Rect boxRect = new Rect(x, y, x + w, y + h);

			// With trans the box is painted at alpha 0, which under the default source-over mode
			// leaves the canvas unchanged; otherwise the box is filled with the background colour.
			if (trans) {
				paint.setAlpha(0);
			}

			m_graphicsobjmanager.getCanvasByIndex(obj).drawRect(boxRect,
					paint);

			paint.setAlpha(255);
			paint.setARGB(255, r, g, b); // text colour

			Paint.FontMetrics fm = paint.getFontMetrics();
			Rect bounds = new Rect();
			paint.getTextBounds(str, 0, str.length(), bounds);

			// ascent is negative, so this sum is the signed gap between descent and ascent. For
			// example, ascent -24 and descent 6 give -18, and with h 40 the baseline below lands
			// at y + 29. That puts the glyph midpoint at y + 20, the centre of the box.
			float Height = fm.descent + fm.ascent;
			float x1 = x;
			float y1 = y;

			// The alignment bits are tested in order: centre first, then right, with left as the
			// default.
			if ((align & UserInput.TEXT_ALIGN.TEXT_ALIGN_CENTER.getI()) != 0) {
				x1 = x + w / 2;
				paint.setTextAlign(Paint.Align.CENTER);
			} else if ((align & UserInput.TEXT_ALIGN.TEXT_ALIGN_RIGHT.getI()) != 0) {
				x1 = x + w;
				paint.setTextAlign(Paint.Align.RIGHT);
			} else {
				x1 = x;
				paint.setTextAlign(Paint.Align.LEFT);
			}

			if ((align & UserInput.TEXT_ALIGN.TEXT_ALIGN_V_TOP.getI()) != 0) {
				// the baseline sits one ascent below the top, so the glyphs start at y
				y1 = y - fm.ascent;
			} else {
				y1 = y + (h - Height) / 2;
			}

			// Justify overrides both earlier choices: the text is drawn left-aligned at x and
			// centred vertically.
			if ((align & UserInput.TEXT_ALIGN.TEXT_ALIGN_JUSTIFY.getI()) != 0) {
				x1 = x;
				paint.setTextAlign(Paint.Align.LEFT);
				y1 = y + (h - Height) / 2;
			}

			m_graphicsobjmanager.getCanvasByIndex(obj).drawText(str, x1, y1,
					paint);

			} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			}
		transactionLock.freeLock();
	}	
	
	public void DrawRectangle(int obj, int x, int y, int w, int h, int r,
			int g, int b) {
		transactionLock.getLock();

		Rect dstRect = new Rect(x, y, x + w, y + h);

		Paint p = new Paint();

		// The colour 255, 0, 255 is drawn as black; every other colour is drawn as given.
		if(255==r && 0==g && 255==b)
		{
			p.setARGB(255, 0, 0, 0);
		}
		else
		{
			p.setARGB(255, r, g, b);
		}

		m_graphicsobjmanager.getCanvasByIndex(obj).drawRect(dstRect, p);
		transactionLock.freeLock();
	}

	public void ScaleImageByHander(int obj, int hander, int x, int y, int w,
			int h) {
		transactionLock.getLock();
		// A slot whose file failed to decode holds no bitmap, and nothing is drawn. Otherwise the
		// whole image is scaled into the w by h box.
		if (imageHandlers.m_BitmapImage[hander] == null) {
			transactionLock.freeLock();
			return;
		}
		int sw = imageHandlers.m_BitmapImage[hander].getWidth();
		int sh = imageHandlers.m_BitmapImage[hander].getHeight();
		Rect dstRect = new Rect(x, y, x + w, y + h);
		Rect srcRect = new Rect(0, 0, sw, sh);
		m_graphicsobjmanager.getCanvasByIndex(obj).drawBitmap(
				imageHandlers.m_BitmapImage[hander], srcRect, dstRect, null);
		transactionLock.freeLock();
	}

	public boolean alphaBlend(int obj, int dx, int dy, int dw, int dh,
			int sobj, int sx, int sy, byte alpharesource, byte alphadest) {
		Paint p;
		Bitmap b;
		transactionLock.getLock();
		p = new Paint();
		Rect dstRect = new Rect(dx, dy, dx + dw, dy + dh);
		// Both rectangles are dw by dh, so nothing is scaled. Only the source alpha is applied, read
		// as unsigned: 128 is half.
		Rect srcRect = new Rect(sx, sy, sx + dw, sy + dh);
		p.setAlpha(alpharesource & 0xFF);
		b = m_graphicsobjmanager.getBitmapByIndex(sobj);
		m_graphicsobjmanager.getCanvasByIndex(obj).drawBitmap(b, srcRect,
				dstRect, p);
		transactionLock.freeLock();
		return true;
	}

	public void bitBlt(int obj, int x, int y, int w, int h, int sobj, int sx,
			int sy, long length) {

		transactionLock.getLock();
		Rect dstRect = new Rect(x, y, x + w, y + h);
		Rect srcRect = new Rect(sx, sy, sx + w, sy + h);

		// Different objects are copied directly. For the same object, the source area goes into
		// the scratch bitmap first, so overlapping areas are read before they are overwritten.
		if (obj != sobj) {

			Bitmap b = m_graphicsobjmanager.getBitmapByIndex(sobj);
			m_graphicsobjmanager.getCanvasByIndex(obj).drawBitmap(b, srcRect,
					dstRect, null);

		} else {
			bitmapCanvas.drawBitmap(m_graphicsobjmanager.getBitmapByIndex(sobj),
					srcRect, dstRect, null);
			// Copies only dstRect from the scratch bitmap back, the area just written.
			m_graphicsobjmanager.getCanvasByIndex(obj).drawBitmap(bitmap,
					dstRect, dstRect, null);
		}

		transactionLock.freeLock();
	}

	public int createImageHandler(String filename) {
		transactionLock.getLock();
		int index = -1;
		// Takes the first free slot, marked -1, and stores the slot's own index as its handle; if
		// all 100 slots are in use, the result is -1. decodeFile gives null for an unreadable
		// file, and the slot is still taken.
		for (int i = 0; i < 100; i++) {
			try {
				if (-1 == imageHandlers.m_ihandlerIndex[i]) {
					index = i;
					imageHandlers.m_BitmapImage[index] = BitmapFactory
							.decodeFile(filename);
					imageHandlers.m_ihandlerIndex[index] = index;
					break;
				}
			} catch (Exception ex) {

				return -1;
			}
		}
		transactionLock.freeLock();
		return index;
	}

	public void destroyImage(int index) {

		transactionLock.getLock();
		for (int i = 0; i < 100; i++) {
			// A handle equals its slot index, so this finds the slot that createImageHandler
			// returned.
			if (index == imageHandlers.m_ihandlerIndex[i]) {
				imageHandlers.m_ihandlerIndex[i] = -1;
				// a slot whose file failed to decode holds no bitmap
				if (imageHandlers.m_BitmapImage[i] != null)
					imageHandlers.m_BitmapImage[i].recycle();
				imageHandlers.m_BitmapImage[i] = null;
				break;
			}
		}

		transactionLock.freeLock();
		return;
	}

	public void draw_image(int obj, String filename, int x, int y, int w, int h)
	{
		Matrix matrix;
		Bitmap bm;
		if (w <= 0 || h <= 0 || filename == null || filename == "") {
			return;
		}
		transactionLock.getLock();
		// Decode failures, including a null bitmap from decodeFile, end in the empty catch and
		// draw nothing.
		try {
			matrix = new Matrix();
			bm = BitmapFactory.decodeFile(filename);
			matrix.reset();
			// Each axis is scaled on its own, so the image is stretched to exactly w by h without
			// keeping its aspect ratio, e.g. 800 by 600 into 400 by 400 scales by 0.5 and about
			// 0.667.
			matrix.postScale((float) w / bm.getWidth(),
					(float) h / bm.getHeight());
			Bitmap b = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
					bm.getHeight(), matrix, true);
			if (b != null) {
				m_graphicsobjmanager.getCanvasByIndex(obj)
						.drawBitmap(b, x, y, null);
				// drawBitmap has already drawn the pixels into the target canvas, so the scaled
				// copy is no longer needed.
				b.recycle();
			}

		} catch (Exception ex) {

		}
		transactionLock.freeLock();

	}

	public int getDrawingObj() {
		transactionLock.getLock();
		// Builds a new canvas at the size given to the constructor; the returned index is what obj
		// and sobj arguments refer to.
		int i = m_graphicsobjmanager.CreateGraphicsObjByIndex(width, height);
		Log.i("(rssclient)", "Creating DrawingObj ,index is " + i);
		transactionLock.freeLock();
		return i;
	}

	public void releaseDrawingObj(int index) {
		transactionLock.getLock();
		m_graphicsobjmanager.SetCanvasByIndex(index, null, width, height, 2);
		Log.i("(rssclient)", "Release DrawingObj ,index is " + index);
		transactionLock.freeLock();
	}

	public void setSurfaceHolder(SurfaceHolder holder) {
		// Ignores holder and installs the bitmap-less surfaceCanvas at index 0 with the
		// constructor's size.
		m_graphicsobjmanager.SetCanvasByIndex(0, surfaceCanvas, width, height,
				0);
	}

	public void setTitle(String title) {
	}

	public void stretchBlt(int obj, int x, int y, int w, int h, int sobj,
			int sx, int sy, int sw, int sh, long lenth) {

		transactionLock.getLock();
		Rect dstRect = new Rect(x, y, x + w, y + h);
		// Unlike bitBlt, the source has its own size sw by sh, so the copy scales to w by h;
		// same-object copies use the scratch bitmap as in bitBlt.
		Rect srcRect = new Rect(sx, sy, sx + sw, sy + sh);

		if (obj != sobj) {

			Bitmap b = m_graphicsobjmanager.getBitmapByIndex(sobj);
			m_graphicsobjmanager.getCanvasByIndex(obj).drawBitmap(b, srcRect,
					dstRect, null);

		} else {
			bitmapCanvas.drawBitmap(m_graphicsobjmanager.getBitmapByIndex(sobj),
					srcRect, dstRect, null);
			m_graphicsobjmanager.getCanvasByIndex(obj).drawBitmap(bitmap,
					dstRect, dstRect, null);
		}

		transactionLock.freeLock();
	}

	public void updateDisplay() {

		// Only queues a process message with the on-paint selection on the internal event queue;
		// nothing is drawn here.
		JniObjManager.eventInternalQueue.offer(
				UserInput.MSG_TYPE.MSG_PROCESS.getI(),
				UserInput.USR_SELECT.SELECT_ONPAINT.getI(), false);
	}
}
