package com.dralatec.group.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import game.ui.GameView;
import game.ui.MenuScreen;
import game.ui.Phone;

/**
 * The map engine's rules, on the maps that ship: stage 0's layer is dense, stage 1's sparse.
 */
public class MapEngineTest {
	@Test
	public void layersLoadDenseAndSparseWithTheirCells() throws Exception {
		MapLayer dense = new MapLayer(new MenuScreen(null), new GameView());
		dense.loadLayer(0);
		assertEquals(20, dense.colCount);
		assertEquals(27, dense.rowCount);
		assertEquals(540, dense.cellCount);
		assertEquals(2, dense.tileIndex[0]);
		assertEquals(0, dense.tileIndex[21]);
		// Cell (row 2, col 1) is tile 3 with the row's flags, 2 % 8.
		assertEquals(3, dense.tileIndex[41]);
		assertEquals(2, dense.tileFlags[41]);

		MapLayer sparse = new MapLayer(new MenuScreen(null), new GameView());
		sparse.loadLayer(1);
		assertEquals(540, sparse.cellCount);
		assertEquals(2, sparse.tileIndex[539]);
		// Cell (row 1, col 3) is left out of the sparse list, so it is empty.
		assertEquals(-1, sparse.tileIndex[23]);
		assertEquals(0, sparse.tileIndex[22]);

		assertEquals(41, dense.cellIndexAt(30, 50));
		assertEquals(-1, dense.cellIndexAt(480, 0));
		assertEquals(-1, dense.cellIndexAt(0, 648));

		// Stage 0's header places frames and has no tiles, so no point is in its grid.
		MapLayer header = new MapLayer(new MenuScreen(null), new GameView());
		header.loadLayer(60);
		assertEquals(-1, header.cellIndexAt(30, 50));
		try {
			new MapLayer(new MenuScreen(null), new GameView()).loadLayer(19);
			fail("layer 19 is cut short after its size");
		} catch (Exception e) {
		}
	}

	@Test
	public void headerFramesAreClassifiedAndStandOnTheirTiles() throws Exception {
		Phone.start();
		TileMap map = new TileMap(new MenuScreen(null), new GameView());
		map.open(0);
		assertEquals(1, map.layerCount);
		assertEquals(540, map.cellRows * map.cellCols);
		assertEquals(84, map.cellIndex(100, 100));
		assertEquals(-1, map.cellIndex(480, 10));
		for (int i = 0; i < 3; i++) {
			map.classifyFrame(i);
		}
		assertEquals(0, map.mapData.actions[0]);
		assertEquals(0, map.mapData.actions[1]);
		assertEquals(1, map.mapData.actions[2]);
		map.mapData.typeIds[1] = 1;
		map.mapData.frameCodes[1] = 42;
		map.classifyFrame(1);
		assertEquals(2, map.mapData.actions[1]);
		map.mapData.typeIds[1] = 0;
		map.mapData.frameCodes[1] = 130;
		map.classifyFrame(1);
		assertEquals(3, map.mapData.actions[1]);

		assertEquals(2, map.getFrameId(2));
		assertEquals(84, map.getTileIndex(1));
		assertEquals(-1, map.getTileIndex(0));
		assertEquals(-1, map.getTileIndex(3));
		map.setFlag(1, false);
		assertEquals(-1, map.getTileIndex(1));

		// A map opens while the options menu is up.
		MenuScreen paused = new MenuScreen(null);
		paused.phase = 3;
		new TileMap(paused, new GameView()).open(1);
	}
}
