/*
 * Reads one layer record from archive group 0 and draws it through a GameView that turns layer
 * coordinates into screen coordinates. A layer holds a list of positioned sprite entries and an
 * optional grid of tiles, and every image comes from archive group 2. loadLayer must run before
 * any draw method, because it sizes all arrays and sets the tile metrics. drawRegion paints the
 * tiles under a window, drawSprites paints the entries, and drawCell paints one tile into a given
 * Graphics. currentBank is scratch state that each draw call overwrites.
 */
package com.dralatec.group.map;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import com.dralatec.bin.BinArchive;
import com.dralatec.functions.RenderUtil;
import com.dralatec.group.base.ResourceLoader;
import com.dralatec.pub.Screen;

import game.ui.GameView;

public class MapLayer {
	protected int entryCount;//图块数量
	protected int layerWidth;//图层宽
	protected int layerHeight;//图层高
	protected int attr;//属性
	protected int[] offsetX;//图块X坐标
	protected int[] offsetY;//图块Y坐标
	protected int[] typeIds;//图块类型
	/**
	 * Bits 0 to 9 give the frame number and bits 12 to 14 the drawing mode passed to RenderUtil.
	 */
	protected int[] frameCodes;//图块（帧+翻转）
	/**
	 * -1 marks an empty cell; any other value is a 12-bit frame index into the cell's tile set.
	 */
	protected int[] tileIndex;//地砖（索引数组）
	protected int[] tileFlags;//地砖（翻转数组） 
	protected int[] tileSetIds;//地砖（索引文件名数组）
	public int rowCount;//共多少行
	public int colCount;//共多少列
	/**
	 * Equals rowCount times colCount, and is 0 for a layer stored without tiles.
	 */
	public int cellCount;//共多少格
	public int tileWidth;//地砖宽
	public int tileHeight;//地砖高
	protected BinArchive currentBank;
	protected ResourceLoader resources;
	protected GameView viewport;
	/**
	 * Holds Screen.graphics while drawCell points it at another target.
	 */
	Graphics savedGraphics;
	protected MapLayer(ResourceLoader loader, GameView view) {
		resources = loader;
		viewport = view;
	}
	/**
	 * Also drops the loader and the view, so the object cannot load or draw again afterwards.
	 */
	protected final void reset() {
		entryCount = 0;
		layerWidth = 0;
		layerHeight = 0;
		attr = 0;
		colCount = 0;
		rowCount = 0;
		cellCount = 0;
		frameCodes = null;
		typeIds = null;
		tileIndex = null;
		offsetX = null;
		offsetY = null;
		tileFlags = null;
		tileSetIds = null;
		resources = null;
		viewport = null;
	}
	/*
	 * offsetX, offsetY 该组图块的XY值
	 * 
	 * x, y：视窗位置
	 * width, height：视窗宽高
	 * 
	 */
	public final void drawRegion(int offsetX, int offsetY, int x, int y, int width, int height) {
		if (!viewport.isInView(offsetX, offsetY, layerWidth, layerHeight)) {
			return;
		}
		// Turns the window into layer-local pixels; with x 0, scroll 100, offsetX 40, tileWidth 24
		// and width 240, adjustedX is 60, startCol 2, and 300/24 leaves a remainder, so endCol is
		// 13, exclusive.
		int adjustedX = x + viewport.getScrollX() - offsetX;
		int adjustedY = y + viewport.getScrollY() - offsetY;
		int startRow = adjustedY / tileHeight;
		int endRow = (adjustedY + height) / tileHeight;
		if ((adjustedY + height) % tileHeight != 0) 
			endRow++;
		int startCol = adjustedX / tileWidth;
		int endCol = (adjustedX + width) / tileWidth;
		if ((adjustedX + width) % tileWidth != 0) 
			endCol++;
		// Clamping keeps every index inside the grid arrays, whatever the window or scroll.
		if (startRow < 0) 
			startRow = 0;
		if (endRow > rowCount) 
			endRow = rowCount;
		if (startCol < 0) 
			startCol = 0;
		if (endCol > colCount) 
			endCol = colCount;

		for (int row = startRow; row < endRow; row++) {
			for (int col = startCol; col < endCol; col++) {
				int cellIndex = row * colCount + col;
				if (tileIndex[cellIndex] == -1) 
					continue;
				
				// Each cell names its own tile set, so the archive is looked up again for every
				// cell.
				currentBank = resources.getArchive(2, tileSetIds[cellIndex]);
				Screen.drawImageMode(
						currentBank.selectFrame(tileIndex[cellIndex]), 
						viewport.toScreenX(offsetX + col * tileWidth), 
						viewport.toScreenY(offsetY + row * tileHeight), 
						tileFlags[cellIndex]);
			}
		}
	}

	/*
	 * offsetX, offsetY 该组图块的XY值
	 * 
	 * x, y, width, height：绘制后恢复的裁剪区域
	 * 
	 */
	public final void drawSprites(int offsetX, int offsetY, int x, int y, int width, int height) {
		if (!viewport.isInView(offsetX, offsetY, layerWidth, layerHeight)) {
			return;
		}
		// The clip keeps sprites inside the layer box; it is replaced afterwards by the caller's
		// rectangle, which is given in layer coordinates.
		Screen.graphics.setClip(viewport.toScreenX(offsetX), viewport
				.toScreenY(offsetY), layerWidth, layerHeight);
		int frameCode;
		// Walking from the last entry down means earlier entries are drawn later and end up on
		// top.
		for (int i = entryCount - 1; i >= 0; i--) {
			frameCode = frameCodes[i] & 0x3FF;
			// Entries of archive type 2 with frame 5 or higher are never drawn here.
			if (typeIds[i] == 2 && frameCode >= 5) {
				continue;
			}
			
			currentBank = resources.getArchive(2, typeIds[i]);
			// Each entry is culled by the size of its own frame, not by the layer box.
			if (!viewport.isInView(offsetX + this.offsetX[i], offsetY
					+ this.offsetY[i], currentBank.getWidth(frameCode),
					currentBank.getHeight(frameCode))) {
				continue;
			}
			// selectFrame runs before currentBank.image is read, as on every draw path here.
			currentBank.selectFrame(frameCode);
			RenderUtil.drawWithMode(currentBank.image, viewport.toScreenX(offsetX
					+ this.offsetX[i]), viewport.toScreenY(offsetY
					+ this.offsetY[i]), (frameCodes[i] >> 12) & 0x7);
		}
		Screen.graphics.setClip(viewport.toScreenX(x), viewport.toScreenY(y),
				width, height);
	}

	/**
	 * Calls selectFrame on every sprite frame and every non-empty tile the layer uses, without
	 * drawing anything.
	 */
	public final void prepareFrames() {
		int frameCode;
		for (int i = entryCount - 1; i >= 0; i--) {
			frameCode = frameCodes[i] & 0x3FF;
			currentBank = resources.getArchive(2, typeIds[i]);
			currentBank.selectFrame(frameCode);
		}
		for (int row = 0; row < rowCount; ++row) {
			for (int col = 0; col < colCount; ++col) {
				int cellIndex = row * colCount + col;
				if (tileIndex[cellIndex] == -1)
					continue;
				currentBank = resources.getArchive(2, tileSetIds[cellIndex]);
				currentBank.selectFrame(tileIndex[cellIndex]);
			}
		}
	}

	protected void loadLayer(int layerIndex) throws Exception{
		try{
			BinArchive layerBinArchive = resources.getArchive(0, 0);
			DataInputStream s = layerBinArchive.openStream(layerIndex);
			
			// Header: count, width and height as unsigned shorts, then an int whose low 24 bits
			// become attr.
			entryCount = s.readUnsignedShort();
			layerWidth = s.readUnsignedShort();
			layerHeight = s.readUnsignedShort();
			attr = s.readInt() & 16777215;
			frameCodes = new int[entryCount];
			typeIds = new int[entryCount];
			offsetX = new int[entryCount];
			offsetY = new int[entryCount];
			// Each entry is a frame code, a type byte and signed x and y offsets from the layer
			// origin.
			for (int i = 0; i < entryCount; ++i) {
				frameCodes[i] = s.readUnsignedShort();
				typeIds[i] = s.readUnsignedByte();
				offsetX[i] = s.readShort();
				offsetY[i] = s.readShort();
			}
			// Zero tile records leaves every tile metric at 0, so the grid arrays have length 0
			// and encoding stays 0.
			int cellEntries = s.readUnsignedShort();
			tileHeight = tileWidth = colCount = rowCount = 0;
			byte encoding = 0;
			if (cellEntries > 0) {
				encoding = s.readByte();
				tileWidth = s.readUnsignedByte();
				tileHeight = s.readUnsignedByte();
				// Rounds up: a width of 100 with 24-pixel tiles gives 4 remainder 4, so 5 columns.
				colCount = layerWidth / tileWidth;
				if (layerWidth % tileWidth != 0) {
					colCount++;
				}
				rowCount = layerHeight / tileHeight;
				if (layerHeight % tileHeight != 0) {
					rowCount++;
				}
			}
			cellCount = colCount * rowCount;
			tileIndex = new int[cellCount];
			tileSetIds = new int[cellCount];
			tileFlags = new int[cellCount];
			// Cells that a sparse record never names must read as empty.
			for (int i = 0; i < cellCount; i++) {
				tileIndex[i] = -1;
			}
			// Encoding 0 is sparse: each record has a cell number, a code and a tile-set byte. Any
			// other encoding stores one code per cell, and 65535 marks an empty cell that has no
			// tile-set byte.
			if (encoding == 0) {
				for (int i = 0; i < cellEntries; i++) {
					int cellNo = s.readUnsignedShort();
					tileIndex[cellNo] = s.readUnsignedShort();
					// The top 4 bits become the flags and the low 12 bits the index; 0x3005 gives
					// flags 3 and index 5.
					tileFlags[cellNo] = (tileIndex[cellNo] >> 12 & 0xF);
					tileIndex[cellNo] &= 4095;
					tileSetIds[cellNo] = s.readUnsignedByte();
				}
			} else {
				for (int i = 0; i < cellCount; i++) {
					tileIndex[i] = s.readUnsignedShort();
					if (tileIndex[i] == 65535) {
						tileIndex[i] = -1;
					} else {
						tileFlags[i] = (tileIndex[i] >> 12 & 0xF);
						tileIndex[i] &= 4095;
						tileSetIds[i] = s.readUnsignedByte();
					}
				}
			}
			s.close();
			layerBinArchive.close();
		} catch (Exception e){
		    e.printStackTrace();
		    resources.getArchive(0, 0).close();
		    throw new Exception(e.getMessage() + " index:" + layerIndex);
		}
	}

	/**
	 * Takes a point relative to the layer origin and returns the row-major cell number, or -1 if
	 * the point is outside the grid.
	 */
	public  final int cellIndexAt(int x, int y) {
		// A layer with no tiles has no grid, and every point is outside it.
		if (cellCount == 0) {
			return -1;
		}
		// Division truncates toward zero, so x from -23 to -1 with 24-pixel tiles still yields
		// column 0.
		int rowIdx = y / tileHeight;
		int colIdx = x / tileWidth;
		if (rowIdx < 0 || rowIdx >= rowCount || colIdx < 0 || colIdx >= colCount) {
			return -1;
		}
		return rowIdx * colCount + colIdx;
	}
	
	public final void drawCell(Graphics graphics, int x, int y, int cellIndex) {
		// This range check also rejects the -1 returned by cellIndexAt.
		if (cellIndex < 0 || cellIndex >= cellCount) {
			return;
		}
		if (tileIndex[cellIndex] < 0) {
			return;
		}
		// Screen.drawImageMode takes no Graphics, so the target is swapped into the shared
		// Screen.graphics and restored at the end.
		savedGraphics = Screen.graphics;
		Screen.graphics = graphics;
		currentBank = resources.getArchive(2, tileSetIds[cellIndex]);
		currentBank.selectFrame(tileIndex[cellIndex]);
		// Flags 0 means an untransformed tile drawn directly; any other value is handed on as the
		// draw mode.
		if (tileFlags[cellIndex] == 0) {
			if (Screen.graphics == null) {
				System.out.println("g is null");
			}
			Screen.graphics.drawImage(currentBank.image, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			Screen.drawImageMode(currentBank.image, x, y, tileFlags[cellIndex]);
		}
		Screen.graphics = savedGraphics;
	}
}
