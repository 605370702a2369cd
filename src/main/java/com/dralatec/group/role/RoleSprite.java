package com.dralatec.group.role;

import java.io.DataInputStream;

import com.dralatec.bin.BinArchive;
import com.dralatec.functions.RenderUtil;
import com.dralatec.group.base.ResourceLoader;

/**
 * An animation whose frames are laid out from parts, frames of the archive its loader serves.
 * Entry 0 of the archive named by data holds, for each frame: width and height (shorts), the
 * part count (byte), then for each part its sheet frame (byte), x and y (shorts) and Sprite
 * transform (byte), relative to the frame's top left.
 */
public final class RoleSprite {
	private ResourceLoader resources;
	private int[] widths;
	private int[] heights;
	private int[][] parts;
	private int frame;

	public RoleSprite(ResourceLoader loader, String data, int frames) throws Exception {
		resources = loader;
		widths = new int[frames];
		heights = new int[frames];
		parts = new int[frames][];
		BinArchive layout = new BinArchive(data, 0, 0);
		DataInputStream s = layout.openStream(0);
		for (int i = 0; i < frames; i++) {
			widths[i] = s.readShort();
			heights[i] = s.readShort();
			parts[i] = new int[s.readUnsignedByte() * 4];
			for (int p = 0; p < parts[i].length; p += 4) {
				parts[i][p] = s.readUnsignedByte();
				parts[i][p + 1] = s.readShort();
				parts[i][p + 2] = s.readShort();
				parts[i][p + 3] = s.readUnsignedByte();
			}
		}
		layout.close();
	}

	public void selectFrame(int index) {
		frame = index;
	}

	/**
	 * Draws the selected frame with its top left at x, y; mirror is a Sprite transform of the
	 * whole frame within its width and height.
	 */
	public void moveTo(int x, int y, int mirror) {
		BinArchive sheet = resources.getArchive(1, 0);
		int[] p = parts[frame];
		for (int i = 0; i < p.length; i += 4) {
			RenderUtil.drawTransformed(sheet.selectFrame(p[i]), p[i + 1], p[i + 2], x, y,
					widths[frame], heights[frame], p[i + 3], mirror);
		}
	}

	public int getWidth() {
		return widths[frame];
	}

	public int getHeight() {
		return heights[frame];
	}

	public void release() {
		parts = null;
		resources = null;
	}
}
