/*
 * Tests of RssClientGraphic, the drawing calls the engine makes: numbered drawing objects backed
 * by bitmaps, rectangles, text decoded by code page and aligned in a box, fitting bytes to a
 * width, images, blits and blending, the display update and the background view. Each test waits
 * for InitApplication so the graphic and its object manager exist, then reads pixels back through
 * bitmap().
 */
package com.priberio.rssclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.animation.RotateAnimation;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssClientGraphicTest {
	private static final int UTF8 = 65001;
	private RssClientHost host;
	private RssClientGraphic graphic;

	@Before
	public void start() {
		host = new RssClientHost();
		assertTrue(host.awaitEngine("InitApplication"));
		graphic = JniObjManager.m_graphics;
	}

	@After
	public void destroy() {
		host.destroy();
	}

	private Bitmap bitmap(int obj) {
		return graphic.m_graphicsobjmanager.getBitmapByIndex(obj);
	}

	// The bounds of the pixels in box whose red is above half, as white text on black gives.
	private static Rect ink(Bitmap b, Rect box) {
		// Stays null when no pixel qualifies; otherwise it starts as one pixel and grows with
		// union.
		Rect r = null;
		for (int y = box.top; y < box.bottom; y++) {
			for (int x = box.left; x < box.right; x++) {
				if (Color.red(b.getPixel(x, y)) > 128) {
					if (r == null) {
						r = new Rect(x, y, x + 1, y + 1);
					} else {
						r.union(x, y);
					}
				}
			}
		}
		return r;
	}

	private void text(int obj, String s, String charset, int encode, int align) throws Exception {
		// Clears a 640x360 area first so the ink comes only from this text. The text box is 400 by
		// 100 at (100, 100), matching the box Rect used in the alignment test.
		graphic.DrawRectangle(obj, 0, 0, 640, 360, 0, 0, 0);
		graphic.DG_TextByteOut(obj, 100, 100, 400, 100, 255, 255, 255, 0, 0, 0, s.getBytes(charset), encode,
				align, 20, false);
	}

	private static int close(int colour) {
		// Keeps the top four bits of each channel, so colours in the same 16-step band per channel
		// compare equal.
		return colour & 0xF0F0F0F0;
	}

	@Test
	public void drawingObjectsAreHandedOutFromSlotOneAndReleased() {
		int a = graphic.getDrawingObj();
		int b = graphic.getDrawingObj();
		assertTrue(a >= 1);
		// Numbers are handed out in sequence; a released one loses its bitmap and is handed out
		// next.
		assertEquals(a + 1, b);
		graphic.releaseDrawingObj(a);
		assertNull(bitmap(a));
		assertEquals(a, graphic.getDrawingObj());
	}

	@Test
	public void rectanglesArePaintedAndPureMagentaIsBlack() {
		int obj = graphic.getDrawingObj();
		graphic.DrawRectangle(obj, 10, 10, 20, 20, 10, 200, 30);
		// Pure magenta (255, 0, 255) comes out black, while the untouched gap between the
		// rectangles stays 0.
		graphic.DrawRectangle(obj, 40, 10, 20, 20, 255, 0, 255);
		assertEquals(Color.rgb(10, 200, 30), bitmap(obj).getPixel(15, 15));
		assertEquals(Color.BLACK, bitmap(obj).getPixel(45, 15));
		assertEquals(0, bitmap(obj).getPixel(35, 15));
	}

	@Test
	public void textIsDecodedByItsCodePageAndANameGivesItsString() throws Exception {
		int utf8 = graphic.getDrawingObj(), other = graphic.getDrawingObj();
		text(utf8, "中文字幕", "UTF-8", UTF8, 0);
		text(other, "中文字幕", "GBK", UserInput.CODE_PAGE.CP_GB2312.getI(), 0);
		// The same characters as GBK or Big5 bytes, given their code page, must draw pixel for
		// pixel like the UTF-8 bytes. GBK bytes labelled UTF-8 must not.
		assertTrue(bitmap(utf8).sameAs(bitmap(other)));
		text(other, "中文字幕", "BIG5", UserInput.CODE_PAGE.CP_BIG5.getI(), 0);
		assertTrue(bitmap(utf8).sameAs(bitmap(other)));
		text(other, "中文字幕", "GBK", UTF8, 0);
		assertFalse(bitmap(utf8).sameAs(bitmap(other)));

		text(utf8, "RssClient", "UTF-8", UTF8, 0);
		// The bytes app_name draw exactly like RssClient, so text naming a string is drawn as that
		// string.
		text(other, "app_name", "UTF-8", UTF8, 0);
		assertTrue(bitmap(utf8).sameAs(bitmap(other)));
	}

	@Test
	public void textIsAlignedInItsBox() throws Exception {
		int obj = graphic.getDrawingObj();
		Rect box = new Rect(100, 100, 500, 200), around = new Rect(0, 0, 640, 360);
		int center = UserInput.TEXT_ALIGN.TEXT_ALIGN_CENTER.getI();

		text(obj, "Mid", "UTF-8", UTF8, 0);
		Rect left = ink(bitmap(obj), around);
		assertTrue(box.contains(left));
		// Align 0 puts the ink within 10 px of the left edge, and its vertical centre within 10 px
		// of 150, the middle of 100..200.
		assertTrue(left.left < 110);
		assertTrue(Math.abs(left.centerY() - 150) < 10);

		text(obj, "Mid", "UTF-8", UTF8, center);
		assertTrue(Math.abs(ink(bitmap(obj), around).centerX() - 300) < 5);

		text(obj, "Mid", "UTF-8", UTF8, UserInput.TEXT_ALIGN.TEXT_ALIGN_RIGHT.getI());
		Rect right = ink(bitmap(obj), around);
		assertTrue(right.right <= 500 && right.right > 490);

		text(obj, "Mid", "UTF-8", UTF8, UserInput.TEXT_ALIGN.TEXT_ALIGN_V_TOP.getI());
		Rect top = ink(bitmap(obj), around);
		assertTrue(box.contains(top));
		assertTrue(top.top < 110);

		// justify overrides centring: left and vertically centred
		text(obj, "Mid", "UTF-8", UTF8, center | UserInput.TEXT_ALIGN.TEXT_ALIGN_JUSTIFY.getI());
		assertEquals(left, ink(bitmap(obj), around));
	}

	@Test
	public void capableBytesCountWhatFitsInTheWidth() throws Exception {
		Paint paint = new Paint();
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(20);
		// The measured width of abc fits exactly three one-byte characters. GBK and Big5 use two
		// bytes per character, so the width of two characters gives 4. Empty input gives 0.
		int abc = (int) Math.ceil(paint.measureText("abc"));
		assertEquals(3, graphic.CapableWordBytesCount(1, "abcdef".getBytes("UTF-8"), UTF8, abc, 0, 20));
		int two = (int) Math.ceil(paint.measureText("中文"));
		assertEquals(4, graphic.CapableWordBytesCount(1, "中文字".getBytes("GBK"),
				UserInput.CODE_PAGE.CP_GB2312.getI(), two, 0, 20));
		assertEquals(4, graphic.CapableWordBytesCount(1, "中文字".getBytes("BIG5"),
				UserInput.CODE_PAGE.CP_BIG5.getI(), two, 0, 20));
		assertEquals(0, graphic.CapableWordBytesCount(1, new byte[0], UTF8, 100, 0, 20));
	}

	@Test
	public void imagesAreLoadedScaledDrawnAndDestroyed() throws Exception {
		File file = new File(host.activity.getFilesDir(), "red.png");
		Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		int obj = graphic.getDrawingObj();
		int image = graphic.createImageHandler(file.getPath());
		graphic.ScaleImageByHander(obj, image, 10, 10, 40, 20);
		// The 4x4 red image scaled to 40x20 at (10, 10) covers up to (49, 29), so (48, 28) is red
		// and x 52 is untouched.
		assertEquals(Color.RED, bitmap(obj).getPixel(48, 28));
		assertEquals(0, bitmap(obj).getPixel(52, 28));
		graphic.destroyImage(image);
		assertEquals(image, graphic.createImageHandler(file.getPath()));

		graphic.draw_image(obj, file.getPath(), 100, 100, 30, 30);
		assertEquals(Color.RED, bitmap(obj).getPixel(129, 129));
		assertEquals(0, bitmap(obj).getPixel(131, 129));
		String none = new File(host.activity.getFilesDir(), "none.png").getPath();
		// A missing file draws nothing, and its handle can still be scaled and destroyed.
		graphic.draw_image(obj, none, 200, 200, 30, 30);
		assertEquals(0, bitmap(obj).getPixel(210, 210));
		int broken = graphic.createImageHandler(none);
		graphic.ScaleImageByHander(obj, broken, 0, 0, 10, 10);
		graphic.destroyImage(broken);
	}

	@Test
	public void blitsCopyStretchAndBlend() {
		int src = graphic.getDrawingObj(), dst = graphic.getDrawingObj();
		graphic.DrawRectangle(src, 0, 0, 10, 10, 255, 0, 0);
		graphic.DrawRectangle(src, 10, 0, 10, 10, 0, 0, 255);
		graphic.bitBlt(dst, 100, 100, 20, 10, src, 0, 0, 0);
		assertEquals(Color.RED, bitmap(dst).getPixel(105, 105));
		assertEquals(Color.BLUE, bitmap(dst).getPixel(115, 105));

		// same object: red and blue move right by 5 without smearing
		graphic.bitBlt(src, 5, 0, 20, 10, src, 0, 0, 0);
		assertEquals(Color.RED, bitmap(src).getPixel(14, 5));
		assertEquals(Color.BLUE, bitmap(src).getPixel(15, 5));

		// After the move, the 10x10 square at (5, 0) of src is all red. Stretched to 40x40 it
		// fills 200..239, leaving 241 empty. The next call shows the same object can be both
		// source and target.
		graphic.stretchBlt(dst, 200, 200, 40, 40, src, 5, 0, 10, 10, 0);
		assertEquals(Color.RED, bitmap(dst).getPixel(239, 239));
		assertEquals(0, bitmap(dst).getPixel(241, 239));
		graphic.stretchBlt(src, 100, 0, 40, 40, src, 5, 0, 10, 10, 0);
		assertEquals(Color.RED, bitmap(src).getPixel(139, 39));

		graphic.DrawRectangle(dst, 300, 300, 10, 10, 0, 0, 255);
		// Blending the red square over blue with the bytes 128 and 255 leaves about half of each,
		// within 4.
		graphic.alphaBlend(dst, 300, 300, 10, 10, src, 5, 0, (byte) 128, (byte) 255);
		int blended = bitmap(dst).getPixel(305, 305);
		assertTrue(Math.abs(Color.red(blended) - 128) < 4 && Math.abs(Color.blue(blended) - 127) < 4);
	}

	@Test
	public void updateDisplayPaintsTheEnginesObjectOntoObjectZero() {
		// Object 1 is the engine's; updateDisplay copies it to object 0 through a paint on the
		// looper, hence the wait.
		graphic.DrawRectangle(1, 0, 0, 20, 20, 0, 255, 0);
		graphic.updateDisplay();
		assertTrue(host.runUntil(10000, () -> Color.GREEN == host.screen().getPixel(10, 10)));
	}

	@Test
	public void theBackgroundIsPreparedIntoADrawingObjectAndRotated() {
		RssClientBackgroundView background = host.activity.findViewById(R.id.RssClientBackgroundView);
		// Takes and releases a number only to learn which object prepare() will use next.
		int next = graphic.getDrawingObj();
		graphic.releaseDrawingObj(next);
		background.prepare();
		assertEquals(close(0xFF1A237E), close(bitmap(next).getPixel(640, 360)));
		assertEquals(close(0xFF1A237E), close(bitmap(next).getPixel(1279, 719)));
		background.show();
		assertTrue(background.getAnimation() instanceof RotateAnimation);
		assertEquals(2000, background.getAnimation().getDuration());
		background.stop();
		assertNull(background.getAnimation());
	}
}
