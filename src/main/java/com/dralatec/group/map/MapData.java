package com.dralatec.group.map;

import java.io.DataInputStream;

import com.dralatec.bin.BinArchive;
import com.dralatec.functions.RenderUtil;
import com.dralatec.group.base.ResourceLoader;

import game.ui.GameView;

/**
 * A map's header: a layer whose entries place the sublayers and the map's own frames. For each
 * entry the header also has a frame id and the tile it stands on, and an action that
 * TileMap.classifyFrame gives.
 */
public final class MapData extends MapLayer {
	public int frameCount;
	public int[] actions;
	public int[] animFrames;
	public int[] frameIds;
	public int[] tileIds;
	/**
	 * A hidden frame has no tile for getTileIndex.
	 */
	public boolean[] visible;

	public MapData(ResourceLoader loader, GameView view) {
		super(loader, view);
	}

	/**
	 * The entry is a count (unsigned short), then a tile index (short) for each frame.
	 */
	public final void loadTiles(int entry) throws Exception {
		DataInputStream s = resources.getArchive(0, 0).openStream(entry);
		frameCount = s.readUnsignedShort();
		tileIds = new int[frameCount];
		visible = new boolean[frameCount];
		for (int i = 0; i < frameCount; i++) {
			tileIds[i] = s.readShort();
			visible[i] = true;
		}
		s.close();
	}

	/**
	 * The entry is a count (unsigned short), then a frame id (short) for each frame.
	 */
	public final void loadFrames(int entry) throws Exception {
		DataInputStream s = resources.getArchive(0, 0).openStream(entry);
		frameIds = new int[s.readUnsignedShort()];
		for (int i = 0; i < frameIds.length; i++) {
			frameIds[i] = s.readShort();
		}
		s.close();
		actions = new int[entryCount];
		animFrames = new int[entryCount];
	}

	/**
	 * Draws the header's frames that place no sublayer and have no action; TileMap.drawEffect
	 * draws those with one.
	 */
	public final void drawFrames(int x, int y) {
		for (int i = entryCount - 1; i >= 0; i--) {
			if (((frameCodes[i] >> 15) & 0x1) == 1 || actions[i] != 0) {
				continue;
			}
			int frameCode = frameCodes[i] & 0x3FF;
			BinArchive bank = resources.getArchive(2, typeIds[i]);
			if (!viewport.isInView(x + offsetX[i], y + offsetY[i], bank.getWidth(frameCode),
					bank.getHeight(frameCode))) {
				continue;
			}
			RenderUtil.drawWithMode(bank.selectFrame(frameCode), viewport.toScreenX(x
					+ offsetX[i]), viewport.toScreenY(y + offsetY[i]), (frameCodes[i] >> 12) & 0x7);
		}
	}

	public final void dispose() {
		reset();
		actions = null;
		animFrames = null;
		frameIds = null;
		tileIds = null;
		visible = null;
	}
}
