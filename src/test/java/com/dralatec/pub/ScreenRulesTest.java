/*
 * Checks Screen's save record and counting rules, TextBlock.wrap, and BinArchive frame caching and
 * fading against the shipped resources. Each test calls Phone.start first where it needs it. Each
 * test sets the shared static state it reads.
 */
package com.dralatec.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.dralatec.bin.BinArchive;
import com.dralatec.functions.RenderUtil;

import game.ui.Phone;

/**
 * The save record, the menus' counting, text wrapping and the archives' frames.
 */
public class ScreenRulesTest {
	@Test
	public void saveRecordRoundTripsThroughTheRecordStore() throws Exception {
		Phone.start();
		assertEquals(0, Screen.readValue(209, 0));
		Screen.setData(new byte[256]);
		Screen.saveValue(3, 209, 0);
		// 200 is stored as the byte -56, and readValue's 0xFF mask turns it back into 200.
		Screen.saveValue(200, 33, 5);
		Screen.flushSave();
		// The record in memory is replaced with zeros, so the later 3 and 200 can only come from
		// the record store.
		Screen.setData(new byte[256]);
		assertEquals(0, Screen.readValue(209, 0));
		Screen.initScreen();
		assertEquals(3, Screen.readValue(209, 0));
		assertEquals(200, Screen.readValue(33, 5));
		// Place 300 lies past the 256-byte record, so readValue returns 0 rather than indexing out
		// of range.
		assertEquals(0, Screen.readValue(300, 0));
	}

	@Test
	public void incrementAndDecrementStopOrWrapAtTheirBounds() {
		assertEquals(4, Screen.increment(3, 5, false));
		assertEquals(4, Screen.increment(4, 5, false));
		assertEquals(0, Screen.increment(4, 5, true));
		assertEquals(1, Screen.decrement(2, 5, true));
		assertEquals(0, Screen.decrement(0, 5, false));
		// 0 - 1 is below 0, so wrapping gives count - 1, which is 4.
		assertEquals(4, Screen.decrement(0, 5, true));
	}

	@Test
	public void wrapBreaksTextAtThePixelWidth() throws Exception {
		Phone.start();
		Font font = Font.getDefaultFont();
		String text = "目前不能继续游戏！目前没有可选关卡！通关后方可进入！确定退出？";
		byte[] lines = TextBlock.wrap(text, 100, 6);
		assertTrue(lines[0] > 1);
		int start = 0;
		// Each line fits in 100 pixels, and one more character would not fit unless the line ends
		// the text.
		for (int i = 1; i <= lines[0]; i++) {
			assertTrue(font.substringWidth(text, start, lines[i]) <= 100);
			if (start + lines[i] < text.length()) {
				assertTrue(font.substringWidth(text, start, lines[i] + 1) > 100);
			}
			start += lines[i];
		}
		assertEquals(text.length(), start);
		// maxLines caps the count at 2 even though the text needs more lines.
		assertEquals(2, TextBlock.wrap(text, 100, 2)[0]);
	}

	@Test
	public void framesAreSelectedOnceAndFadedByPercent() throws Exception {
		Phone.start();
		BinArchive sheet = new BinArchive("small", 66, 66);
		Image frame = sheet.selectFrame(8);
		assertSame(frame, sheet.image);
		assertSame(frame, sheet.selectFrame(8));
		assertEquals(20, sheet.getHeight(8));
		sheet.setFrameFaded(8, (byte) -1, 50);
		assertNotSame(frame, sheet.image);
		int[] pixel = new int[1];
		sheet.image.getRGB(pixel, 0, 1, 5, 5, 1, 1);
		// An opaque pixel at 50 percent gets 255 * 50 / 100, which is 127.
		assertEquals(127, (pixel[0] >> 24) & 0xFF);
		sheet.close();
		// close dropped the cached frames, so frame 8 is loaded from the jar again.
		assertEquals(240, sheet.selectFrame(8).getWidth());
		try {
			new BinArchive("small", 67, 67);
			fail("frame 66 does not exist");
		} catch (Exception e) {
		}

		BinArchive raw = new BinArchive("raw", 0, 0);
		raw.openStream(1);
		// close drops the stream, and readEntry then opens its own stream.
		raw.close();
		assertEquals("关于", new TextBlock(raw.readEntry(0)).lineAt(0));

		// On a new tile cache black at 0 percent leaves what is under it.
		Field cache = RenderUtil.class.getDeclaredField("imageCache");
		cache.setAccessible(true);
		cache.set(null, null);
		RenderUtil.initBuffers();
		Image target = Image.createImage(30, 30);
		Screen.graphics = target.getGraphics();
		RenderUtil.fillTiled(0, 0, 30, 30, 0, 0);
		target.getRGB(pixel, 0, 1, 5, 5, 1, 1);
		assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
		RenderUtil.fillTiled(0, 0, 30, 30, 0xFF0000, 100);
		target.getRGB(pixel, 0, 1, 5, 5, 1, 1);
		assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
		// Restores the shared Graphics so later drawing reaches the screen buffer.
		Screen.graphics = Screen.screenGraphics;
	}
}
