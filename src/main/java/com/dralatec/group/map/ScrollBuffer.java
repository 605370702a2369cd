/*
 * Keeps an off-screen image a few cells larger than the view and uses it as a ring of cells that
 * wraps in both directions. Map cell (row, col) is always drawn at slot (col mod bufferCols, row
 * mod bufferRows), so scrolling by one cell repaints only the row or column that becomes visible.
 * init must run first; redraw rebuilds the whole image, scrollX and scrollY move it by pixels, and
 * paint draws it as four tiled copies so the wrapped origin reads as one picture. Cell contents
 * come from TileMap.drawLayer, and view and metric values come from TileMap when init runs.
 */
package com.dralatec.group.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBuffer {

	private Image bufferImage;

	private Graphics bufferGraphics;

	private int bufferWidth;

	private int bufferHeight;

	/**
	 * Position of the first cell's left edge relative to the view; it stays between viewX + viewW
	 * - bufferWidth and viewX.
	 */
	private int offsetX;

	private int offsetY;

	/**
	 * Pixel column of the first cell inside the image, kept in the range 0 to bufferWidth - 1.
	 */
	private int scrollX;

	private int scrollY;

	private int bufferRows;

	private int bufferCols;

	private int firstRow;

	private int firstCol;

	private int cellW;

	private int cellH;

	private int bgColor;

	private int viewX;

	private int viewY;

	private int viewW;

	private int viewH;

	/**
	 * Taken from TileMap.cellRows, the row count of the map grid.
	 */
	private int maxRow;

	private int maxCol;
	
	private TileMap owner;
	
	public ScrollBuffer(TileMap owner) {
		this.owner = owner;
	}
	
	public final void init(int rows, int cols) {
		int[] view = owner.viewRect(); 
		viewX=view[0];
		viewY=view[1];
		viewW=view[2];
		viewH=view[3];
		int[] metrics=owner.mapMetrics(); 
		bgColor=metrics[0];
		cellW=metrics[1];
		cellH=metrics[2];
		maxRow=metrics[3];
		maxCol=metrics[4];
		
		this.bufferRows = rows;

		this.bufferCols = cols;

		this.bufferWidth = bufferCols * cellW;

		this.bufferHeight = bufferRows * cellH;
		
		// Centers the buffer on the view: 12 columns of 24 pixels is 288, so a 240-wide view gets
		// -24.
		this.offsetX =  - ((bufferWidth - viewW) / 2);

		this.offsetY =  - ((bufferHeight - viewH) / 2);

		this.scrollX = 0;

		this.scrollY = 0;

		this.firstRow = 0;

		this.firstCol = 0;

		this.bufferImage = Image.createImage(bufferWidth, bufferHeight);
		this.bufferGraphics = bufferImage.getGraphics();
		this.bufferGraphics.setColor(bgColor);
		this.bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
	}
	
	public final void dispose(){
		bufferImage = null;
		bufferGraphics = null;
		owner = null;
	}
	
	public final void redraw(){
		// With scroll 100, viewX 0 and 24-pixel cells, firstCol is 4, offsetX is -4 and scrollX is
		// 96, matching slot 4 times 24 that drawCell uses.
		firstCol = (owner.getScrollX() + viewX) / cellW;
		firstRow = (owner.getScrollY() + viewY) / cellH;
		offsetX = firstCol * cellW - owner.getScrollX();
		offsetY = firstRow * cellH - owner.getScrollY();
		scrollX = firstCol * cellW;
		scrollY = firstRow * cellH;
		
		scrollX %= bufferWidth;
		scrollY %= bufferHeight;
		
		bufferGraphics.setColor(bgColor);
		bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
		
		drawCells(firstRow, firstCol, bufferRows, bufferCols);
	}
	
	public final void scrollX(int dx) {
		// Loops one cell at a time, so a large dx fills several columns in turn.
		offsetX -= dx;
		while ((offsetX + bufferWidth) < (viewX + viewW)) {
			// Column firstCol + bufferCols lands on the same slot as firstCol, overwriting the
			// column that leaves on the left.
			drawCells(firstRow, firstCol + bufferCols, bufferRows, 1);
			offsetX += cellW;
			firstCol++;
			scrollX += cellW;
			scrollX %= bufferWidth;
		}
		while (offsetX > viewX) {
			drawCells(firstRow, firstCol - 1, bufferRows, 1);
			offsetX -= cellW;
			firstCol--;
			scrollX -= cellW;
			// Adding bufferWidth before the modulo keeps scrollX from going negative, because
			// Java's % keeps the sign.
			scrollX += bufferWidth;
			scrollX %= bufferWidth;
		}
	}
	
	public final void scrollY(int dy) {
		offsetY -= dy;
		while (offsetY + bufferHeight < viewY + viewH) {
			drawCells(firstRow + bufferRows, firstCol, 1, bufferCols);
			offsetY += cellH;
			firstRow++;
			scrollY += cellH;
			scrollY %= bufferHeight;
		}
		while (offsetY > viewY) {
			drawCells(firstRow - 1, firstCol, 1, bufferCols);
			offsetY -= cellH;
			firstRow--;
			scrollY -= cellH;
			scrollY += bufferHeight;
			scrollY %= bufferHeight;
		}
	}
	
	private void drawCells(int startRow, int startCol, int rows, int cols) {
		for (int row = startRow; row < startRow + rows; row++) {
			if (row < 0 || row > maxRow) {
				continue;
			}
			for (int col = startCol; col < startCol + cols; col++) {
				if (col < 0 || col > maxCol) {
					continue;
				}
				drawCell(row, col);
			}
		}
	}
	
	private int cellIndex(int x, int y) {
		int row = y / cellH;
		int col = x / cellW;
		if (row < 0 || row >= maxRow || col < 0 || col >= maxCol)
			return -1;
		return row * maxCol + col;
	}

	private void drawCell(int row, int col) {
		int mapX = col * cellW;
		int mapY = row * cellH;
		int canvasX = col % bufferCols * cellW;
		int canvasY = row % bufferRows * cellH;
		// Clips to the slot and clears it, so a slot of an empty or off-map cell shows background.
		bufferGraphics.setClip(canvasX, canvasY, cellW, cellH);
		bufferGraphics.setColor(bgColor);
		bufferGraphics.fillRect(canvasX, canvasY, cellW, cellH);
		int i = cellIndex(mapX, mapY);
		if (i < maxCol * maxRow && i >= 0) {
			owner.drawLayer(bufferGraphics, canvasX, canvasY,i);
			bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
		}
	}


	public final void paint(Graphics graphics, int x, int y) {
		graphics.setColor(bgColor);
		graphics.fillRect(0, 0, 240, 320);
		
		// With scrollX 96, the first copy shows image columns 96 to 287 at the buffer position,
		// and the second copy, 288 pixels further right, shows columns 0 to 95 after them.
		graphics.drawImage(bufferImage, x + offsetX - scrollX, y + offsetY
				- scrollY, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(bufferImage, x + offsetX + bufferWidth - scrollX, y
				+ offsetY - scrollY, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(bufferImage, x + offsetX - scrollX, y + offsetY
				+ bufferHeight - scrollY, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(bufferImage, x + offsetX + bufferWidth - scrollX, y
				+ offsetY + bufferHeight - scrollY, Graphics.TOP | Graphics.LEFT);
		
	}

}
