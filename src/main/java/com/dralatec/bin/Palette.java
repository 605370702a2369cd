package com.dralatec.bin;

/**
 * A colour swap for frames: each colour of from is drawn as the colour at the same place in to.
 */
public final class Palette {
	private int[] from;
	private int[] to;

	public Palette(int[] from, int[] to) {
		this.from = from;
		this.to = to;
	}

	/**
	 * Draws every colour as one colour, as a flash does.
	 */
	public Palette(int color) {
		this(null, new int[] { color });
	}
}
