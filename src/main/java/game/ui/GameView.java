package game.ui;

import com.dralatec.bin.BinArchive;

/**
 * The viewport of play: the rectangle of the screen that shows the map, and how far the map is
 * scrolled under it. Map points are turned into screen points here.
 */
public final class GameView {
   /**
    * The effects sheet that the map's animated frames draw from, loaded when play starts.
    */
   public static BinArchive effects;
   int scrollX;
   int scrollY;

   public boolean isInView(int x, int y, int w, int h) {
      return x < scrollX + getViewWidth() && x + w > scrollX && y < scrollY + getViewHeight()
            && y + h > scrollY;
   }

   public int getScrollX() {
      return scrollX;
   }

   public int getScrollY() {
      return scrollY;
   }

   public int toScreenX(int x) {
      return x - scrollX + getViewX();
   }

   public int toScreenY(int y) {
      return y - scrollY + getViewY();
   }

   public int getViewX() {
      return 0;
   }

   public int getViewY() {
      return 0;
   }

   public int getViewWidth() {
      return 240;
   }

   public int getViewHeight() {
      return 320;
   }
}
