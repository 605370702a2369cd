package com.dralatec.pub;

import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import game.ui.GameScreen;
import game.ui.STA;

/**
 * The full-screen canvas, and the services that the game draws, plays and saves through. A frame
 * is drawn into an off-screen image, which paint shows.
 */
public final class Screen extends Canvas {
	/**
	 * 268435455 stands for no key.
	 */
	public static final int NO_KEY = 268435455;
	public static Graphics graphics;
	public static Graphics screenGraphics;
	/**
	 * The key pressed in this frame, once per press, and the key held in it.
	 */
	public static int keyPressed = NO_KEY;
	public static int keyAction = NO_KEY;
	public static int keyMask;
	/**
	 * The volume, 0 to 80. At 0 no sound is played.
	 */
	public static int soundLevel;
	/**
	 * The key events leave the last key pressed and the key held for the frame loop.
	 */
	public static int lastKey = NO_KEY;
	public static int heldKey = NO_KEY;
	/**
	 * A tile's flags are 1 to mirror it left to right, 2 top to bottom and 4 to turn it a quarter
	 * clockwise after that; the fourth bit is unused. These are the Sprite transforms they make.
	 */
	private static final int[] TILE_TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
			Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90,
			Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT270 };
	private static Random random = new Random();
	private static Sound music;
	private static byte[] saveData;
	private Image buffer;

	public Screen() {
		setFullScreenMode(true);
		// The cover's fire is drawn with drawRGB down to y 324, and MicroEmulator's drawRGB does
		// not clip, so the buffer keeps 5 rows below the screen for it.
		buffer = Image.createImage(240, 325);
		graphics = screenGraphics = buffer.getGraphics();
	}

	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode) {
		lastKey = heldKey = keyCode;
		keyMask |= 1 << GameScreen.keyToIndex(keyCode);
	}

	protected void keyReleased(int keyCode) {
		if (heldKey == keyCode) {
			heldKey = NO_KEY;
		}
		keyMask &= ~(1 << GameScreen.keyToIndex(keyCode));
	}

	public static void drawImageMode(Image img, int x, int y, int flags) {
		drawTransformed(img, x, y, TILE_TRANSFORMS[flags & 7]);
	}

	public static void drawTransformed(Image img, int x, int y, int transform) {
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the image mirrored left to right, at the anchor given.
	 */
	public static void drawImageAt(Image img, int x, int y, int anchor) {
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x,
				y, anchor);
	}

	/**
	 * Fills the whole screen with the colour.
	 */
	public static void setColor(int color) {
		screenGraphics.setColor(color);
		screenGraphics.fillRect(0, 0, 240, 320);
	}

	public static int nextRandom() {
		return random.nextInt();
	}

	public static void exitApp() {
		STA.midlet.destroyApp(true);
		STA.midlet.notifyDestroyed();
	}

	/**
	 * A sound that could not be loaded comes as null and is not played.
	 */
	public static void playSound(Sound sound, boolean loop) {
		if (sound == null || soundLevel == 0) {
			return;
		}
		try {
			if (sound.player != null) {
				sound.player.close();
			}
			sound.player = Manager.createPlayer(new ByteArrayInputStream(sound.data), "audio/x-wav");
			sound.player.realize();
			VolumeControl volume = (VolumeControl) sound.player.getControl("VolumeControl");
			if (volume != null) {
				volume.setLevel(soundLevel);
			}
			sound.player.setLoopCount(loop ? -1 : 1);
			sound.player.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Plays the sound over and over until stopMusic, which also releases it.
	 */
	public static void playMusic(Sound sound) {
		stopMusic();
		music = sound;
		playSound(sound, true);
	}

	public static void stopMusic() {
		if (music != null) {
			music.release();
			music = null;
		}
	}

	/**
	 * Reads the save record back from the record store, over the defaults that setData gave.
	 */
	public static void initScreen() {
		try {
			RecordStore store = RecordStore.openRecordStore("save", true);
			if (store.getNumRecords() > 0) {
				saveData = store.getRecord(1);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * The record is one byte a value: slot plus index is its place. Before a record or the
	 * defaults are there, every value reads 0.
	 */
	public static int readValue(int slot, int index) {
		if (saveData == null || slot + index >= saveData.length) {
			return 0;
		}
		return saveData[slot + index] & 0xFF;
	}

	public static void saveValue(int value, int slot, int index) {
		saveData[slot + index] = (byte) value;
	}

	public static void flushSave() {
		try {
			RecordStore store = RecordStore.openRecordStore("save", true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, saveData, 0, saveData.length);
			} else {
				store.addRecord(saveData, 0, saveData.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * The default save record, as raw entry 2 gives it.
	 */
	public static void setData(byte[] data) {
		saveData = data;
	}

	/**
	 * The next of count values; past the last it wraps to 0 or stays on the last.
	 */
	public static int increment(int value, int count, boolean wrap) {
		if (++value < count) {
			return value;
		}
		return wrap ? 0 : count - 1;
	}

	public static int decrement(int value, int count, boolean wrap) {
		if (--value >= 0) {
			return value;
		}
		return wrap ? count - 1 : 0;
	}
}
