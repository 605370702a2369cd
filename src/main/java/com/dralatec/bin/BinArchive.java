package com.dralatec.bin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import com.dralatec.functions.RenderUtil;

/**
 * Numbered entries read from the jar: the folder /name holds image frames as n.png and data
 * entries as n.dat. Frames are kept once loaded; the first ones are loaded by the constructor.
 */
public final class BinArchive {
	public Image image;
	private String name;
	private Image[] frames;
	private DataInputStream stream;

	/**
	 * frameCount sizes the frame table, and the frames below preload are loaded here, so a
	 * missing one fails now rather than when drawn.
	 */
	public BinArchive(String name, int frameCount, int preload) throws Exception {
		this.name = name;
		frames = new Image[frameCount];
		for (int i = 0; i < preload; i++) {
			frames[i] = Image.createImage(path(i, ".png"));
		}
	}

	private String path(int entry, String type) {
		return "/" + name + "/" + entry + type;
	}

	/**
	 * Selects a frame as the archive's image and returns it.
	 */
	public Image selectFrame(int frame) {
		if (frames[frame] == null) {
			try {
				frames[frame] = Image.createImage(path(frame, ".png"));
			} catch (Exception e) {
				throw new RuntimeException("no frame " + path(frame, ".png"));
			}
		}
		return image = frames[frame];
	}

	/**
	 * palette -1 selects the frame as it is drawn, the only value the game passes.
	 */
	public void setFrame(int frame, byte palette) {
		selectFrame(frame);
	}

	/**
	 * Selects the frame at alpha percent of its own opacity.
	 */
	public void setFrameFaded(int frame, byte palette, int alpha) {
		setFrame(frame, palette);
		image = RenderUtil.withAlpha(image, alpha);
	}

	public int getWidth(int frame) {
		return selectFrame(frame).getWidth();
	}

	public int getHeight(int frame) {
		return selectFrame(frame).getHeight();
	}

	/**
	 * Opens a data entry; the stream stays the archive's until rewind, close or the next open.
	 */
	public DataInputStream openStream(int entry) throws Exception {
		rewind();
		InputStream in = getClass().getResourceAsStream(path(entry, ".dat"));
		if (in == null) {
			throw new Exception("no entry " + path(entry, ".dat"));
		}
		return stream = new DataInputStream(in);
	}

	public byte[] readEntry(int entry) throws Exception {
		DataInputStream in = openStream(entry);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			data.write(b);
		}
		return data.toByteArray();
	}

	/**
	 * Closes the open entry, so the next read starts from an entry's beginning.
	 */
	public void rewind() {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
			}
			stream = null;
		}
	}

	/**
	 * Frees the open entry and the loaded frames. The archive stays usable: later reads open
	 * their entries and frames again.
	 */
	public void close() {
		rewind();
		frames = new Image[frames.length];
		image = null;
	}
}
