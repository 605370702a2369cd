/*
 * Drawing helpers built around the shared Screen.graphics context on a 240x320 screen. They cover
 * anchored and clipped sprite blits, transformed draws that compose two transform codes, copies of
 * images with scaled alpha, translucent rectangle fills tiled from a five-slot cache of 30x30
 * solid tiles, a faded parallelogram bar, a rising fire effect and outlined text. Several methods
 * narrow the clip and then reset it to the full 240x320 screen, so any clip the caller had set is
 * lost. fillTiled reads arrays that initBuffers allocates, and drawFire reads the table that
 * buildPalette fills, so those setup calls must come first.
 */
package com.dralatec.functions;

import com.dralatec.pub.Screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RenderUtil {
    /**
     * Tile images by cache slot; the slot's key is the pair of cacheColors and cacheAlphas entries
     * at the same index.
     */
    private static Image[] imageCache = null;
    /**
     * Scratch pixels for one 30x30 tile (900 ints), refilled each time a tile is built.
     */
    private static int[] pixelBuffer = null;
    private static int[] cacheColors = null;
    private static int[] cacheAlphas = null;
    /**
     * currentSlot and lastSlot are both set to the slot chosen by selectTile; buildTile reads
     * lastSlot and fillTiled draws from currentSlot.
     */
    private static int currentSlot = -1;
    private static int lastSlot = -1;
    /**
     * Round-robin index of the next slot to evict once all five slots are in use.
     */
    private static int nextSlot = 0;
    // Fire palette as 6-bit RGB triplets
    private static byte[] paletteData = {0,0,0,0,0,0,1,0,1,2,0,1,2,0,2,3,0,2,4,1,3,5,1,4,5,1,4,6,1,5,7,1,5,8,2,6,8,2,7,9,2,7,10,2,8,11,3,9,12,3,9,12,4,8,13,4,8,14,4,8,15,4,8,16,5,8,16,5,8,17,5,8,18,5,8,19,6,7,20,6,7,20,6,7,21,6,7,22,7,7,23,7,7,24,7,7,25,7,7,25,8,6,26,8,6,27,8,6,28,8,6,29,9,6,29,9,6,30,9,6,31,9,6,32,10,5,33,10,5,33,10,5,34,11,5,35,11,5,36,11,5,37,11,5,37,12,5,38,12,4,39,12,4,40,12,4,41,13,4,41,13,4,42,13,4,43,13,4,44,14,4,45,14,3,45,14,3,46,14,3,47,15,3,48,15,3,49,15,3,50,15,3,50,16,3,51,16,2,52,16,2,53,16,2,54,17,2,54,17,2,55,17,2,56,17,2,57,18,1,58,18,1,58,18,1,59,18,1,60,19,1,61,19,1,62,19,1,63,20,0,63,21,0,63,21,0,63,22,0,63,22,0,63,23,0,63,24,0,63,24,0,63,25,0,63,25,0,63,26,0,63,26,0,63,27,0,63,27,0,63,28,0,63,28,0,63,29,0,63,29,0,63,30,0,63,30,0,63,31,0,63,31,0,63,32,0,63,32,0,63,33,0,63,33,0,63,34,0,63,34,0,63,35,0,63,35,0,63,36,0,63,36,0,63,37,0,63,38,0,63,38,0,63,39,0,63,39,0,63,40,0,63,40,0,63,41,0,63,41,0,63,42,0,63,42,0,63,43,0,63,43,0,63,44,0,63,44,0,63,45,0,63,45,0,63,46,0,63,46,0,63,47,0,63,47,0,63,48,0,63,48,0,63,49,0,63,49,0,63,50,0,63,50,0,63,51,0,63,52,0,63,52,0,63,52,0,63,52,0,63,52,0,63,53,0,63,53,0,63,53,0,63,53,0,63,54,0,63,54,0,63,54,0,63,54,0,63,54,0,63,55,0,63,55,0,63,55,0,63,55,0,63,56,0,63,56,0,63,56,0,63,56,0,63,57,0,63,57,0,63,57,0,63,57,0,63,57,0,63,58,0,63,58,0,63,58,0,63,58,0,63,59,0,63,59,0,63,59,0,63,59,0,63,60,0,63,60,0,63,60,0,63,60,0,63,60,0,63,61,0,63,61,0,63,61,0,63,61,0,63,62,0,63,62,0,63,62,0,63,62,0,63,63,0,63,63,1,63,63,2,63,63,3,63,63,4,63,63,5,63,63,6,63,63,7,63,63,8,63,63,9,63,63,10,63,63,10,63,63,11,63,63,12,63,63,13,63,63,14,63,63,15,63,63,16,63,63,17,63,63,18,63,63,19,63,63,20,63,63,21,63,63,21,63,63,22,63,63,23,63,63,24,63,63,25,63,63,26,63,63,27,63,63,28,63,63,29,63,63,30,63,63,31,63,63,31,63,63,32,63,63,33,63,63,34,63,63,35,63,63,36,63,63,37,63,63,38,63,63,39,63,63,40,63,63,41,63,63,42,63,63,42,63,63,43,63,63,44,63,63,45,63,63,46,63,63,47,63,63,48,63,63,49,63,63,50,63,63,51,63,63,52,63,63,52,63,63,53,63,63,54,63,63,55,63,63,56,63,63,57,63,63,58,63,63,59,63,63,60,63,63,61,63,63,62,63,63,63};
    /**
     * Narrows the fire width: w = 240 - (fireHeight - fireHeight/4), so fireHeight 40 gives 240 -
     * 30 = 210 columns and the default 0 gives 240.
     */
    private static int fireHeight;
    /**
     * 70 rows of w unsigned heat values, stored row by row; row 69 is the bottom row where heat is
     * seeded.
     */
    private static byte[] heatBuffer;
    /**
     * Packed RGB per heat cell with the same layout as heatBuffer, passed directly to drawRGB.
     */
    private static int[] fireColors;
    private static int[] palette;
    /**
     * Flips on every updateFire call, so fresh random heat is seeded only on alternate frames.
     */
    private static boolean skipFrame = true;

    /**
     * Draws a width x height window of img whose top-left is at srcX,srcY. Anchor bits shift the
     * destination: 8 moves it left by width, 32 up by height, 1 left by half the width, 2 up by
     * half the height. For example x=100, width=40 and anchor 8 give destX=60.
     */
    public static void drawClipped(Image img, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
        int destX = x;
        int destY = y;
        if ((anchor & 8) == 8) {
            destX -= width;
        }
        if ((anchor & 32) == 32) {
            destY -= height;
        }
        if ((anchor & 1) == 1) {
            destX -= width >> 1;
        }
        if ((anchor & 2) == 2) {
            destY -= height >> 1;
        }
        Screen.graphics.setClip(destX, destY, width, height);
        // The image is shifted back by srcX,srcY so the requested source window lands inside the
        // clip; 20 anchors at top-left.
        Screen.graphics.drawImage(img, destX - srcX, destY - srcY, 20);
        Screen.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Positions img at screenX,screenY inside the box clipX,clipY,clipW,clipH, then recomputes
     * that position as though the box were flipped or rotated by the mirror code. The drawn
     * transform is the composition of both codes.
     */
    public static void drawTransformed(Image img, int screenX, int screenY, int clipX, int clipY, int clipW, int clipH, int transform, int mirror) {
        int destX = clipX + screenX;
        int destY = clipY + screenY;
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        // Codes 4 to 7 turn the image a quarter turn, so width and height swap before the
        // placement maths; only transform is checked here, not mirror.
        switch (transform) {
            case 4:
            case 5:
            case 6:
            case 7: {
                int tmp = imgW;
                imgW = imgH;
                imgH = tmp;
                break;
            }
        }
        int trans = combineTransform(transform, mirror);
        // Mirror codes 1 to 3 reflect the offset across the box; 4 to 7 also swap the axes, so
        // screenY drives x and screenX drives y.
        switch (mirror) {
            case 1: {
                destY = clipY + clipH - screenY - imgH;
                break;
            }
            case 2: {
                // Example: clipX=0, clipW=100, screenX=10 and imgW=20 give destX=70, the same
                // 10-pixel margin measured from the right edge.
                destX = clipX + clipW - screenX - imgW;
                break;
            }
            case 3: {
                destX = clipX + clipW - screenX - imgW;
                destY = clipY + clipH - screenY - imgH;
                break;
            }
            case 4: {
                destX = clipX + screenY;
                destY = clipY + screenX;
                break;
            }
            case 5: {
                destX = clipX + clipH - screenY - imgH;
                destY = clipY + screenX;
                break;
            }
            case 6: {
                destX = clipX + screenY;
                destY = clipY + clipW - imgW - screenX;
                break;
            }
            case 7: {
                destX = clipX + clipH - screenY - imgH;
                destY = clipY + clipW - screenX - imgW;
            }
        }
        Screen.drawTransformed(img, destX, destY, trans);
    }

    // Composes two sprite transforms into a single one
    private static int combineTransform(int a, int b) {
        // 0 is the identity in both positions. The table gives 0 for a code combined with itself
        // when the code is 1, 2, 3, 4 or 7, and gives 3 for 5 with 5 and for 6 with 6. For
        // example, 1 then 2 gives 3.
        if (a == 0) {
            return b;
        }
        if (b == 0) {
            return a;
        }
        switch (a) {
            case 1: {
                switch (b) {
                    case 1: {
                        return 0;
                    }
                    case 2: {
                        return 3;
                    }
                    case 3: {
                        return 2;
                    }
                    case 4: {
                        return 5;
                    }
                    case 5: {
                        return 4;
                    }
                    case 6: {
                        return 7;
                    }
                    case 7: {
                        return 6;
                    }
                }
                break;
            }
            case 2: {
                switch (b) {
                    case 1: {
                        return 3;
                    }
                    case 2: {
                        return 0;
                    }
                    case 3: {
                        return 1;
                    }
                    case 4: {
                        return 6;
                    }
                    case 5: {
                        return 7;
                    }
                    case 6: {
                        return 4;
                    }
                    case 7: {
                        return 5;
                    }
                }
                break;
            }
            case 3: {
                switch (b) {
                    case 1: {
                        return 2;
                    }
                    case 2: {
                        return 1;
                    }
                    case 3: {
                        return 0;
                    }
                    case 4: {
                        return 7;
                    }
                    case 5: {
                        return 6;
                    }
                    case 6: {
                        return 5;
                    }
                    case 7: {
                        return 4;
                    }
                }
                break;
            }
            case 4: {
                switch (b) {
                    case 1: {
                        return 6;
                    }
                    case 2: {
                        return 5;
                    }
                    case 3: {
                        return 7;
                    }
                    case 4: {
                        return 0;
                    }
                    case 5: {
                        return 2;
                    }
                    case 6: {
                        return 1;
                    }
                    case 7: {
                        return 3;
                    }
                }
                break;
            }
            case 5: {
                switch (b) {
                    case 1: {
                        return 7;
                    }
                    case 2: {
                        return 4;
                    }
                    case 3: {
                        return 6;
                    }
                    case 4: {
                        return 1;
                    }
                    case 5: {
                        return 3;
                    }
                    case 6: {
                        return 0;
                    }
                    case 7: {
                        return 2;
                    }
                }
                break;
            }
            case 6: {
                switch (b) {
                    case 1: {
                        return 4;
                    }
                    case 2: {
                        return 7;
                    }
                    case 3: {
                        return 5;
                    }
                    case 4: {
                        return 2;
                    }
                    case 5: {
                        return 0;
                    }
                    case 6: {
                        return 3;
                    }
                    case 7: {
                        return 1;
                    }
                }
                break;
            }
            case 7: {
                switch (b) {
                    case 1: {
                        return 5;
                    }
                    case 2: {
                        return 6;
                    }
                    case 3: {
                        return 4;
                    }
                    case 4: {
                        return 3;
                    }
                    case 5: {
                        return 1;
                    }
                    case 6: {
                        return 2;
                    }
                    case 7: {
                        return 0;
                    }
                }
            }
        }
        // Only reached when a code lies outside 0 to 7.
        return a + b;
    }

    /**
     * Mode 0 draws straight through the shared context at top-left; every other mode goes through
     * Screen.drawTransformed.
     */
    public static void drawWithMode(Image img, int x, int y, int mode) {
        if (mode == 0) {
            Screen.graphics.drawImage(img, x, y, 20);
            return;
        }
        Screen.drawTransformed(img, x, y, mode);
    }

    /**
     * Returns a new image whose per-pixel alpha is scaled by a percentage. A null image gives
     * null, and so does any exception raised while reading pixels or building the image.
     */
    public static Image withAlpha(Image img, int alpha) {
        if (img == null) {
            return null;
        }
        // alpha is a percentage, clamped to 0..100.
        if (alpha < 0) {
            alpha = 0;
        }
        if (alpha > 100) {
            alpha = 100;
        }
        try {
            int w = img.getWidth();
            int h = img.getHeight();
            int[] pixels = new int[w * h];
            img.getRGB(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < pixels.length; ++i) {
                // Fully transparent pixels stay as they are.
                if (((pixels[i] >> 24) & 0xFF) == 0) continue;
                int orig = (pixels[i] >> 24) & 0xFF;
                pixels[i] = pixels[i] & 0xFFFFFF;
                // Example: original alpha 255 at 50 percent gives 255*50/100 = 127 as the new top
                // byte.
                pixels[i] = pixels[i] | ((orig * alpha / 100) << 24);
            }
            return Image.createRGBImage(pixels, w, h, true);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Repeat calls only allocate what is still null, so calling this more than once keeps the
     * existing cache.
     */
    public static void initBuffers() {
        if (pixelBuffer == null) {
            pixelBuffer = new int[900];
        }
        if (imageCache == null) {
            imageCache = new Image[5];
            cacheColors = new int[5];
            cacheAlphas = new int[5];
            // -1 marks a free slot, so no color matches a slot that has no tile yet.
            for (int i = 0; i < 5; ++i) {
                cacheColors[i] = -1;
            }
        }
    }

    /**
     * Picks a slot for the color/alpha pair in this order: the last slot used, any slot with the
     * same key, the first free slot, and finally the round-robin victim. Only the last two rebuild
     * the tile.
     */
    private static void selectTile(int color, int alpha) {
        if (lastSlot >= 0 && color == cacheColors[lastSlot] && alpha == cacheAlphas[lastSlot]) {
            return;
        }
        // An exact key match reuses the existing tile without rebuilding it.
        for (int i = 0; i < 5; ++i) {
            if (cacheColors[i] != color || cacheAlphas[i] != alpha) continue;
            lastSlot = i;
            currentSlot = i;
            return;
        }
        // A free slot still has color -1; it takes the new key and gets its tile built.
        for (int i = 0; i < 5; ++i) {
            if (cacheColors[i] != -1) continue;
            cacheAlphas[i] = alpha;
            cacheColors[i] = color;
            lastSlot = i;
            currentSlot = i;
            RenderUtil.buildTile();
            return;
        }
        // When all slots are taken, the slot at nextSlot is overwritten and nextSlot moves on,
        // wrapping from 4 back to 0.
        cacheAlphas[nextSlot] = alpha;
        cacheColors[nextSlot] = color;
        lastSlot = nextSlot;
        currentSlot = nextSlot;
        RenderUtil.buildTile();
        ++nextSlot;
        nextSlot %= 5;
    }

    /**
     * Builds the tile for lastSlot, so that slot's key must be written before this runs.
     */
    private static void buildTile() {
        for (int i = 0; i < pixelBuffer.length; ++i) {
            // The percentage alpha becomes a byte in the top bits: 50 gives 50*255/100 = 127. The
            // color's own top byte is ORed in as well, so colors are expected as 0xRRGGBB.
            pixelBuffer[i] = cacheColors[lastSlot] | ((cacheAlphas[lastSlot] * 255 / 100) << 24);
        }
        // If image creation throws, the slot keeps whatever image it held before.
        try {
            imageCache[lastSlot] = Image.createRGBImage(pixelBuffer, 30, 30, true);
        }
        catch (Exception e) {
        }
    }

    /**
     * Fills the rectangle with the cached translucent tile. The clip trims any tile that overhangs
     * the rectangle.
     */
    public static void fillTiled(int x, int y, int w, int h, int color, int alpha) {
        RenderUtil.selectTile(color, alpha);
        Screen.graphics.setClip(x, y, w, h);
        // Example: w=100 gives 100/30 = 3 columns, and 3 % 30 is non-zero so cols becomes 4. That
        // covers 120 pixels, of which the clip keeps 100.
        int cols = w / 30;
        if (cols % 30 != 0) {
            ++cols;
        }
        int rows = h / 30;
        if (rows % 30 != 0) {
            ++rows;
        }
        if (cols <= 0) {
            cols = 1;
        }
        if (rows <= 0) {
            rows = 1;
        }
        // Tiles are drawn from x,y rightwards and downwards in 30-pixel steps.
        for (int i = 0; i < cols; ++i) {
            for (int j = 0; j < rows; ++j) {
                Screen.graphics.drawImage(imageCache[currentSlot], x + i * 30, y + j * 30, 20);
            }
        }
        Screen.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * The two triangles share a diagonal and together fill a parallelogram. Its top edge runs from
     * 0 to fadeStart and its bottom edge from fadeEnd to fadeEnd + fadeStart.
     */
    private static void drawTriangleBand(Graphics g, int fadeEnd, int fadeStart, int h, int color) {
        g.setColor(color);
        g.fillTriangle(0, 0, fadeEnd, h, fadeStart, 0);
        g.fillTriangle(fadeEnd, h, fadeStart, 0, fadeEnd + fadeStart, h);
    }

    /**
     * Builds a translucent parallelogram image of width fadeEnd + fadeStart. Alpha ramps up at its
     * left, drops at its right, has a fixed band near the left and maxAlpha elsewhere.
     */
    public static Image createFadedBar(int fadeEnd, int fadeStart, int h, int color, int fadeLen, int maxAlpha) {
        int w = fadeEnd + fadeStart;
        Image result = Image.createImage(w, h);
        Graphics g = result.getGraphics();
        // The black background is later treated as transparent, so a shape color of 0 would also
        // vanish.
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        // w - fadeEnd equals fadeStart, so the parallelogram spans the full image width along its
        // slant.
        RenderUtil.drawTriangleBand(g, fadeEnd, w - fadeEnd, h, color);
        int[] pixels = new int[w * h];
        result.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; ++y) {
            // xi counts only non-black pixels in the row, so each fade is measured from the
            // shape's own left edge in that row rather than from column 0.
            int xi = 0;
            for (int x = 0; x < w; ++x) {
                int i = y * w + x;
                pixels[i] = pixels[i] & 0xFFFFFF;
                // Black pixels are left with alpha 0.
                if ((pixels[i] & 0xFFFFFF) == 0) continue;
                // Left ramp: with fadeLen 40, xi 0..19 get alpha 0, 2, ... 38. The shift applies
                // to xi*2 because multiplication binds tighter.
                if (xi < fadeLen / 2) {
                    pixels[i] = pixels[i] | xi * 2 << 24;
                } else if (xi > w - fadeEnd - fadeLen / 2) {
                    pixels[i] = pixels[i] | (w - fadeEnd - xi) * 2 << 24;
                } else if (xi > fadeLen / 2 + 10 && xi < fadeLen / 2 + 20) {
                    pixels[i] = pixels[i] | 0x50000000;
                } else {
                    // A negative maxAlpha is treated as 0.
                    pixels[i] = pixels[i] | ((maxAlpha > 0 ? maxAlpha : 0) << 24);
                }
                ++xi;
            }
        }
        result = Image.createRGBImage(pixels, w, h, true);
        return result;
    }

    // Seeds the bottom rows with random heat every other frame and lets it rise and cool
    private static void updateFire() {
        // Both buffers are sized from the w of the first call and are not resized afterwards.
        int w = 240 - (fireHeight - (fireHeight >> 2));
        if (heatBuffer == null) {
            heatBuffer = new byte[w * 70];
            fireColors = new int[w * 70];
        }
        int rand = 0;
        if (skipFrame) {
            for (int i = 0; i < w; ++i) {
                // One nextRandom value feeds four columns, one low byte each, shifted down by 8
                // bits per column.
                if ((i & 3) == 0) {
                    rand = Screen.nextRandom();
                } else {
                    rand >>= 8;
                }
                heatBuffer[i + 69 * w] = (byte)(rand & 0xFF);
                // Row 68 starts 4 below the bottom row, floored at 0, so the seed has some height
                // at once.
                heatBuffer[i + 68 * w] = (byte)Math.max(0, (heatBuffer[i + 69 * w] & 0xFF) - 4);
                skipFrame = false;
            }
        } else {
            skipFrame = true;
        }
        // Each cell's new heat goes one row up (row y-1), so heat rises one row per frame and row
        // 69 is only ever written by the seeding step.
        for (int y = 1; y < 69; ++y) {
            int cur = y * w;
            for (int x = 0; x < w; ++x) {
                int val = heatBuffer[x + cur] & 0xFF;
                // Rows 18 to 68 average the cell with the cells below, right and left. Example:
                // 100, 120, 80 and 60 sum to 360, and 360 >> 2 = 90, which becomes 88 after
                // cooling. Rows 1 to 17 average only the cell and the one below it, so flames
                // taper there.
                if (y > 17) {
                    // The sum is shifted as a whole because + binds tighter than >>. In the flat
                    // buffer, the left neighbour at x=0 and the right neighbour at x=w-1 come from
                    // the far end of the next row.
                    val = (val + (heatBuffer[x + cur + w] & 0xFF) + (heatBuffer[x + cur + 1] & 0xFF) + (heatBuffer[x + cur - 1] & 0xFF) >> 2);
                } else {
                    val += heatBuffer[x + cur + w] & 0xFF;
                    val >>= 1;
                }
                // Cooling by 2 per step, floored at 0, keeps values within 0..255 for the palette
                // lookup.
                if ((val -= 2) < 0) {
                    val = 0;
                }
                heatBuffer[x + cur - w] = (byte)val;
            }
        }
        int ptr = 0;
        // Heat values are 0..255, so palette needs at least 256 entries.
        for (int yi = 0; yi < 70; ++yi) {
            for (int xi = 0; xi < w; ++xi) {
                int heatIndex = Math.max(heatBuffer[ptr] & 0xFF, 0);
                fireColors[ptr] = palette[heatIndex];
                ++ptr;
            }
        }
    }

    /**
     * Advances the fire one step, then draws 70 rows at y=255 with each row's stride as the scan
     * length. mirrored places it at x=0, otherwise at x=95.
     */
    public static void drawFire(Graphics g, boolean mirrored) {
        RenderUtil.updateFire();
        int xOff = mirrored ? 0 : 95;
        // The drawn width is one column fewer than each stored row.
        RenderUtil.drawRgbPixels(g, fireColors, 0, 240 - (fireHeight - (fireHeight >> 2)), xOff, 255, 240 - (fireHeight - (fireHeight >> 2) + 1), 70, false);
    }

    /**
     * Thin pass-throughs to Graphics.drawRGB; processAlpha false means the top byte of each color
     * is ignored.
     */
    private static void drawRgbPixels(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha) {
        RenderUtil.drawRgb(g, rgb, offset, scanlength, x, y, w, h, processAlpha);
    }

    private static void drawRgb(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha) {
        g.drawRGB(rgb, offset, scanlength, x, y, w, h, processAlpha);
    }

    /**
     * Must run before the first drawFire, which indexes palette by heat value.
     */
    public static void buildPalette() {
        palette = new int[paletteData.length / 3];
        int n = 0;
        for (int i = 0; i < paletteData.length; i += 3) {
            // Each 6-bit component is shifted into the top of its 8-bit channel (r << 18 equals (r
            // << 2) << 16), so 63 becomes 252.
            RenderUtil.palette[n] = paletteData[i] << 18 | paletteData[i + 1] << 10 | paletteData[i + 2] << 2;
            ++n;
        }
    }

    /**
     * Repeats img rightwards from x until x + w is covered; the clip, as tall as the image, trims
     * the last copy. Example: imgW 16 and w 40 draw at x, x+16 and x+32.
     */
    public static void tileHorizontally(Image img, int x, int y, int w) {
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        Screen.graphics.setClip(x, y, w, imgH);
        for (int i = x; i < x + w; i += imgW) {
            Screen.graphics.drawImage(img, i, y, 20);
        }
        Screen.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Four copies offset diagonally by one pixel form the outline.
     */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int textColor, int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y - 1, anchor);
        // The text is drawn last so it sits on top of the outline copies.
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }
}
