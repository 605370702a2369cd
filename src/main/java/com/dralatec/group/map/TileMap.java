/*
 * Loads a map and draws it. MapData's entries with bit 15 of the frame code set name the layers
 * and their positions; each layer becomes a MapLayer, and the map is divided into fixed 24-pixel
 * cells for ScrollBuffer. open must run before painting or scrolling, and it frees the previous
 * map first. ScrollBuffer calls back into viewRect, mapMetrics, getScrollX, getScrollY and
 * drawLayer. paint draws the buffered image, two bands of layer tiles, the layer sprites and then
 * MapData's frames, while drawEffect animates single entries using actions set by classifyFrame
 * and counters in mapData.animFrames.
 */
package com.dralatec.group.map;

import javax.microedition.lcdui.Graphics;

import com.dralatec.bin.BinArchive;
import com.dralatec.functions.RenderUtil;
import com.dralatec.group.base.ResourceLoader;
import com.dralatec.pub.Screen;

import game.ui.GameView;
import game.ui.MenuScreen;
import st.npc.NpcHud;

public final class TileMap {

	private MapLayer[] layers;

	public MapData mapData;

	public ScrollBuffer scrollBuffer;

	private ResourceLoader resources;

	private GameView viewport;
	
	public  int mapWidth;

	public  int mapHeight;

	public  int layerCount;

	public  int mapFlags;

	public  int[] layerX;

	public  int[] layerY;

	public  int[] layerIds;

	/**
	 * The cell grid is fixed here and independent of the tile sizes stored in each layer.
	 */
	public  int cellWidth = 24; 

	public  int cellHeight = 24;

	public  int cellRows;

	public  int cellCols;
	
	private int[] shakeXs = {157, 82, 4};
	
	private int[] shakeYs = {3, 25, 7};
	
	/**
	 * Moves by shakeStep once every two updates and returns to 0 once it passes -240 or 240.
	 */
	private int shakeOffset = 0;
	
	private int shakeStep = -1;
	
	private int shakeTimer = 0;
	
	/**
	 * Set together through setDisplayFlags; they choose which bands drawLayers paints.
	 */
	public static boolean showUpper = false;
	
	public static boolean showLower = false;
	
	BinArchive tileBank;

	public TileMap(ResourceLoader loader, GameView view) {

		String[] labels = {
			"飞镖", "回力镖", "飞火轮", "缠火轮", 
			"回旋斩", "蓝忍", "红忍", 
			"钱袋", "大钱袋", "血壶"
		};
		resources = loader;
		viewport = view;

	}

	public final void open(int mapIndex) {

		// The order matters: computeLayerInfo reads the mapData that loadHeaders fills, and
		// loadLayers uses the layerIds it builds.
		loadHeaders(mapIndex);

		computeLayerInfo();

		loadLayers();

		// Rounds up, so a 500-pixel map gives 21 columns of 24 pixels.
		cellCols = mapWidth / cellWidth;
		cellRows  =mapHeight / cellHeight;

		if (mapWidth % cellWidth != 0)
			cellCols++;

		if (mapHeight % cellHeight != 0)
			cellRows++;

		scrollBuffer = new ScrollBuffer(this);

		// The buffer is two cells larger than the view each way, and rows are passed before
		// columns.
		scrollBuffer.init(viewport.getViewHeight()/ cellHeight + 2, viewport
				.getViewWidth() / cellWidth + 2);

	}

	private void freeResources() {

		layerX = null;

		layerY = null;

		layerIds = null;

		if (layers != null) {

			for (int i = 0; i < layers.length; i++)

				if (layers[i] != null) {

					layers[i].reset();

					layers[i] = null;

				}

			layers = null;
		}

		if (mapData != null) {

			mapData.dispose();

			mapData = null;

		}

		if (scrollBuffer != null) {
			
			scrollBuffer.dispose();
		}
	}

	public final void dispose() {

		freeResources();

		resources = null;

		viewport = null;

	}

	private void loadHeaders(int mapIndex) {

		freeResources();

		mapData = new MapData(resources, viewport);
		
		// Any exception from these three loads is discarded, and the later steps run on whatever
		// mapData then holds.
		try {

			mapData.loadLayer(resources.getOffset(3) + mapIndex);

			mapData.loadTiles(resources.getOffset(1) + mapIndex);

			mapData.loadFrames(69 + mapIndex);
		} catch (Exception e) {
		}

	}

	private void computeLayerInfo() {
		
		int count = 0;
		
		// Counts first so the three arrays get exactly one slot per layer entry.
		for (int i = 0; i < mapData.entryCount; i++)
			if (((mapData.frameCodes[i] >> 15) & 0x1) > 0)
				count++;

		layerCount = count;

		mapWidth = mapData.layerWidth;
		mapHeight = mapData.layerHeight;
		mapFlags = mapData.attr;

		layerIds = new int[layerCount];

		layerX = new int[layerCount];

		layerY = new int[layerCount];

		int index = 0;
		
		for (int i = 0; i < mapData.entryCount; i++)
			if (((mapData.frameCodes[i] >> 15) & 0x1) > 0) {
				
				// The low 12 bits name the layer; a frame code of 0x8003 marks a layer entry with
				// id 3.
				layerIds[index] = mapData.frameCodes[i] & 0xFFF;
				
				layerX[index] = mapData.offsetX[i];
				
				layerY[index] = mapData.offsetY[i];
				
				index++;
			
			}

	}

	private void loadLayers() {
		
		layers = new MapLayer[layerCount];

		for (int i = 0; i < layerCount; i++) {

			layers[i] = new MapLayer(resources, viewport);

			try {

				// The layer record index is group 0's offset plus the layer id.
				layers[i].loadLayer(resources.getOffset(0) + layerIds[i]);

			} catch (Exception e) {

				e.printStackTrace();

				// A layer that fails to load is left empty, not half loaded.
				layers[i] = new MapLayer(resources, viewport);

			}

		}

	}
	
	static public void setDisplayFlags(boolean showLower, boolean showUpper){
		TileMap.showUpper = showUpper;
		TileMap.showLower = showLower;
	}
	
	private void drawShakeBand(int x, int y){
		if (MenuScreen.isPaused())
			return;
		// Draws effect frames 0 to 2 at fixed offsets from x, and nothing while the menu is
		// paused.
		for (int i = 0; i < 3; i++){
			Screen.graphics.drawImage(GameView.effects.selectFrame(i), this.shakeXs[i] + x, y + this.shakeYs[i], Graphics.TOP | Graphics.LEFT);
		}
	}
	
	private void updateShake(){
		if (MenuScreen.isTransitioning()){
			return;
		}
		// Drawing the band twice, 240 pixels apart, makes it wrap; with shakeStep -1 the offset
		// drops by one every second call.
		this.drawShakeBand(this.shakeOffset, 48);
		this.drawShakeBand(this.shakeOffset + 240, 48);
		shakeTimer++;
		if (shakeTimer == 2){
			shakeOffset += shakeStep;
			shakeTimer = 0;
		}
		if (shakeOffset < -240 || shakeOffset > 240){
			shakeOffset = 0;
		}
	}
	
	private void drawLayers(int x, int y){
	    
	    if (showUpper){
	    	GameView.effects.selectFrame(6);
	    	Screen.graphics.drawImage(GameView.effects.image, 240, 0, Graphics.TOP | Graphics.RIGHT);
	    }
	    if (showLower){
	    	// The lower band is clipped to the strip from y 48 to 96 and then restored to the 240
	    	// by 320 area.
	    	Screen.graphics.setClip(0, 48, 240, 48);
	    	updateShake();
	    	Screen.graphics.setClip(0, 0, 240, 320);
	    }
		for (int i = layerCount - 1; i >= 0; i--) {
			
			if (!viewport.isInView(x + layerX[i], y + layerY[i],
					layers[i].layerWidth, layers[i].layerHeight))
				continue;
			
				if (showUpper){
					// These rectangles are the windows passed to drawRegion, so each band shows
					// only the layer tiles inside it.
					layers[i].drawRegion(x + layerX[i], y + layerY[i], 144, 0, 96, 48);
				}
				if (showLower){
					layers[i].drawRegion(x + layerX[i], y + layerY[i], 0, 48, 240, 48);
				}
		}
	}

	public final void paint(int x, int y) {
		try{
			// A failure while painting the buffer is ignored, and the rest of the map is still
			// drawn.
			scrollBuffer.paint(Screen.graphics, x, y);
		}catch(Exception e){
		}
		drawLayers(x, y);
		for (int i = this.layerCount - 1; i >= 0; i--) {
			
			if (!viewport.isInView(x + layerX[i], y + layerY[i],
					layers[i].layerWidth, layers[i].layerHeight)) {
				continue;
			}
			// Each layer restores the clip to the map rectangle after drawing its sprites.
			layers[i].drawSprites(x + layerX[i], y + layerY[i], x, y, mapWidth,
					mapHeight);
		}
		mapData.drawFrames(x, y);
	}

	public final void refreshLayers() {

		for (int i = layerCount - 1; i >= 0; i--)
			layers[i].prepareFrames();
		
	}

	public final void scrollX(int dx) {
		// Horizontal scrolling does nothing while the menu reports paused.
		if (MenuScreen.isPaused()) return;
		scrollBuffer.scrollX(dx);
	}

	public final void scrollY(int dy) {
		scrollBuffer.scrollY(dy);
	}

	public final int[] viewRect() {
		return new int[] { viewport.getViewX(),viewport.getViewY(),viewport.getViewWidth(), viewport.getViewHeight() };
	}

	public final int[] mapMetrics() {
		return new int[] { mapFlags, cellWidth, cellHeight, cellRows, cellCols };
	}

	public final int getScrollX() {
		// During a transition the scroll counts as 0, so a redraw then builds from the left edge
		// of the map.
		if (MenuScreen.isTransitioning())
			return 0;
		return viewport.getScrollX();
	}
	
	public final int getScrollY() {		
		return viewport.getScrollY();
	}

	public final void drawLayer(Graphics graphics, int x, int y, int cellIndex) {
		for (int i = layerCount - 1; i >= 0; i--) {
			// Converts a map cell to a point; with cellCols 21, cell 25 is row 1, column 4, the
			// point (96, 24), minus each layer's position.
			int row = cellIndex / cellCols;
			int col = cellIndex % cellCols;
			
			layers[i].drawCell(graphics, x, y, layers[i]
					.cellIndexAt(col * cellWidth - layerX[i], row
							* cellHeight - layerY[i]));
		}
	}
	
	public final void drawEffect(int x, int y, int index){
		if (mapData == null) {
			return;
		}

		if (mapData.frameCodes == null) {
			return;
		}
		// Entries of type 3 return before the clip is changed.
		if (mapData.typeIds[index] == 3) {
			return;
		}
		// Clips to the map area, and every path afterwards resets the clip to the 240 by 320 area.
		Screen.graphics.setClip(viewport.toScreenX(x), viewport.toScreenY(y), mapWidth, mapHeight);
		int frameCode = mapData.frameCodes[index] & 0x3FF;
		tileBank = resources.getArchive(2, mapData.typeIds[index]);
		if (!viewport.isInView(x + mapData.offsetX[index], y + mapData.offsetY[index],
				tileBank.getWidth(frameCode),
				tileBank.getHeight(frameCode))) {
			Screen.graphics.setClip(0, 0, 240, 320);
			return;
		}		
		switch (mapData.actions[index]) {
		case 1:
			tileBank.selectFrame(frameCode);
			RenderUtil.drawWithMode(
					tileBank.image, 
					viewport.toScreenX(x + mapData.offsetX[index]), 
					viewport.toScreenY(y + mapData.offsetY[index]), 
					(mapData.frameCodes[index] >> 12) & 0x7);
			// Alpha is 100 at step 0, 70 at step 1, 50 at step 2 and 70 at step 3. The counter
			// wraps after step 3, so it runs from 0 to 7.
			GameView.effects.setFrameFaded(3, (byte) (-1),
					mapData.animFrames[index] / 2 == 0 ? 100
							: mapData.animFrames[index] / 2 == 1 ? 70
									: mapData.animFrames[index] / 2 == 2 ? 50
											: 70);
			Screen.graphics
					.drawImage(
							GameView.effects.image,
							viewport.toScreenX(x + mapData.offsetX[index]) - 13,
							viewport.toScreenY(y + mapData.offsetY[index]) - 2, 
							Graphics.TOP | Graphics.LEFT);
			mapData.animFrames[index]++;
			if (mapData.animFrames[index] / 2 > 3) {
				mapData.animFrames[index] = 0;
			}		
			break;
		case 2:
			// Counter values 0 to 3 give frames 4 and 5, each shown for two calls, instead of the
			// entry's own image.
			GameView.effects.selectFrame(4 + mapData.animFrames[index] / 2);
			Screen.graphics
					.drawImage(
							GameView.effects.image, 
							viewport.toScreenX(x + mapData.offsetX[index]), 
							viewport.toScreenY(y + mapData.offsetY[index]), 
							Graphics.TOP | Graphics.LEFT);
			mapData.animFrames[index]++;
			if (mapData.animFrames[index] / 2 > 1) {
				mapData.animFrames[index] = 0;
			}
			break;
		case 3:
			if (NpcHud.hudSprite != null) {
				// Counter values 0 to 7 give HUD frames 73 to 76; this case only moves the sprite
				// and draws nothing.
				NpcHud.hudSprite.selectFrame(73 + mapData.animFrames[index] / 2);
				NpcHud.hudSprite.moveTo(
						viewport.toScreenX(x + mapData.offsetX[index])
								- NpcHud.hudSprite.getWidth() + 11, viewport
								.toScreenY(y + mapData.offsetY[index])
								- NpcHud.hudSprite.getHeight() + 26, 0);
			}
			mapData.animFrames[index]++;
			if (mapData.animFrames[index] / 2 > 3) {
				mapData.animFrames[index] = 0;
			}

			break;
		default:
			tileBank.selectFrame(frameCode);
			RenderUtil.drawWithMode(
					tileBank.image, 
					viewport.toScreenX(x + mapData.offsetX[index]), 
					viewport.toScreenY(y + mapData.offsetY[index]), 
					(mapData.frameCodes[index] >> 12) & 0x7);
			break;
		}
		Screen.graphics.setClip(0, 0, 240, 320);
	}
	
	public final void classifyFrame(int frameIndex){
		// Layer entries are never classified; entries that match no rule keep their current
		// action.
		if (((mapData.frameCodes[frameIndex] >> 15) & 0x1) == 1)
			return;
		if (mapData.typeIds[frameIndex] == 0
				&& (mapData.frameCodes[frameIndex] & 0x3FF) == 20) {
			mapData.actions[frameIndex] = 1;
			return;
		} 
		if (mapData.typeIds[frameIndex] == 1
				&& ((mapData.frameCodes[frameIndex] & 0x3FF) == 0 || (mapData.frameCodes[frameIndex] & 0x3FF) == 42)) {
			mapData.actions[frameIndex] = 2;
			return;
		} 
		if (mapData.typeIds[frameIndex] == 0 && (mapData.frameCodes[frameIndex] & 0x3FF) == 130){
		    	mapData.actions[frameIndex] = 3;
		}
	}
	
	public final int getFrameId(int frameIndex){
		return mapData.frameIds[frameIndex];
	}

	public final int getTileIndex(int frameIndex){
		// Returns -1 for an out-of-range index or an entry whose visible flag setFlag has cleared.
		if (frameIndex < 0 || frameIndex >= mapData.frameCount)
			return -1;
		if (mapData.visible[frameIndex])
			return mapData.tileIds[frameIndex];
		return -1;
	}
	
	public final int cellIndex(int x, int y){
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
			return -1;
		// Row-major over the map grid: the point (50, 30) with cellCols 21 gives 2 + 1 * 21 = 23.
		return x / cellWidth + y / cellHeight * cellCols;
	}
	
	public final void flushBuffer(){
		// Rebuilds every buffer cell, which is needed after a jump that incremental scrolling does
		// not cover.
		scrollBuffer.redraw();
	}
	
	public final void setFlag(int frameIndex, boolean flag){
		mapData.visible[frameIndex] = flag;
	}

}
