/*
 * Plays stage 0 on screen 6, reached from the main menu's start row, and checks the painted map,
 * the view's scroll limits, the scroll buffer against a full redraw, the options menu's rows, and
 * pausing. Each test begins from a new start. Private state of MenuScreen, GameView and TileMap is
 * read by reflection.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.dralatec.group.map.TileMap;
import com.dralatec.pub.Screen;

/**
 * Play on screen 6: the stage's map, its scrolling and the options menu over it.
 */
public class PlayTest {
   private static MenuScreen play() {
      return Phone.midlet.game.subScreen;
   }

   private static GameView view() throws Exception {
      return (GameView) Phone.get(play(), "view");
   }

   /**
    * Reads one pixel of the screen's back buffer and masks off the alpha byte, so colours compare
    * as plain 0xRRGGBB.
    */
   private static int pixel(int x, int y) throws Exception {
      int[] rgb = new int[1];
      ((Image) Phone.get(Phone.midlet.screen, "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }

   /** From a new start to stage 0 in play, by the start row. */
   private static void playStageZero(int promptKey) throws Exception {
      Phone.toMainMenu(promptKey, null);
      Phone.choose(0);
      Phone.until(7);
      Phone.press(-5);
      Phone.until(6);
      Phone.frames(2);
   }

   /** Opens the options menu and takes the row. */
   private static void option(int row) throws Exception {
      // -6 opens the options menu, which puts play in phase 3 and pauses it. choose then counts
      // rows from that menu's top.
      Phone.press(-6);
      Phone.choose(row);
   }

   @Test
   public void aStageOpensPaintsAndScrollsToTheMapsEdge() throws Exception {
      playStageZero(-7);
      assertEquals(2, play().phase);
      // Cell (1, 1) of stage 0 is tile 0; the map's edge is tile 2.
      assertEquals(0x3C6E3C, pixel(36, 36));
      // Holding -4 for 40 frames and -2 for 60 reaches the limits: map size minus screen size, 480
      // − 240 = 240 across and 648 − 320 = 328 down. The edge tile's colour then shows at the
      // right and bottom of the screen.
      Phone.down(-4);
      Phone.frames(40);
      Phone.up(-4);
      Phone.down(-2);
      Phone.frames(60);
      Phone.up(-2);
      assertEquals(480 - 240, view().scrollX);
      assertEquals(648 - 320, view().scrollY);
      Phone.frames(1);
      assertEquals(0x785032, pixel(228, 160));
      assertEquals(0x785032, pixel(132, 308));
      // A 60-frame hold of -1 ends at scrollY 0, the top limit.
      Phone.down(-1);
      Phone.frames(60);
      Phone.up(-1);
      assertEquals(0, view().scrollY);
   }

   @Test
   public void scrolledBufferShowsWhatARedrawShows() throws Exception {
      playStageZero(-7);
      // Holds of 3, 5, 7, 9, 11 and 13 frames in mixed directions scroll the buffer by uneven
      // steps. The buffer must still match a full redraw after flushBuffer, pixel for pixel.
      int[] moves = { -4, -4, -2, -3, -2, -4 };
      for (int i = 0; i < moves.length; i++) {
         Phone.down(moves[i]);
         Phone.frames(3 + i * 2);
         Phone.up(moves[i]);
      }
      TileMap map = (TileMap) Phone.get(play(), "map");
      int[] scrolled = paintBuffer(map);
      map.flushBuffer();
      int[] redrawn = paintBuffer(map);
      for (int i = 0; i < redrawn.length; i++) {
         assertEquals("pixel " + i, redrawn[i], scrolled[i]);
      }
   }

   /**
    * Paints the scroll buffer at the origin of a new 240 × 320 image and returns its pixels row by
    * row.
    */
   private static int[] paintBuffer(TileMap map) {
      Image image = Image.createImage(240, 320);
      map.scrollBuffer.paint(image.getGraphics(), 0, 0);
      int[] rgb = new int[240 * 320];
      image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
      return rgb;
   }

   @Test
   public void optionsMenuRowsDoWhatTheySay() throws Exception {
      playStageZero(-7);
      Phone.press(-6);
      assertEquals(3, play().phase);
      assertTrue(MenuScreen.isPaused());
      Phone.press(-5);
      assertEquals(2, play().phase);

      // Row 1 switches the level from 40 to 0 when taken with -5; -7 then closes the menu.
      option(1);
      assertEquals(40, Screen.soundLevel);
      Phone.press(-5);
      assertEquals(0, Screen.soundLevel);

      Phone.press(-7);
      // Row 2 opens screen 11. Leaving it with -7 returns to play in phase 2.
      option(2);
      Phone.until(11);
      Phone.frames(10);
      Phone.press(-7);
      Phone.until(6);
      assertEquals(2, play().phase);

      // Row 3 opens a dialog that -7 hides. -5 and then -6 lead back to screen 2 with the map
      // reference cleared.
      option(3);
      assertTrue(Phone.midlet.game.dialogVisible);
      Phone.press(-7);
      assertFalse(Phone.midlet.game.dialogVisible);
      Phone.press(-5);
      Phone.press(-6);
      Phone.until(2);
      assertNull(Phone.get(play(), "map"));

      playStageZero(-7);
      // Row 4 leads to the exit dialog on screen 126.
      option(4);
      Phone.until(126);
   }

   @Test
   public void pausingPlayMutesItAndTheReturnRestoresIt() throws Exception {
      // Starting with -6 gives level 40, so the mute on pauseApp and its return on startApp show
      // as 0 and then 40.
      playStageZero(-6);
      Phone.midlet.pauseApp();
      assertTrue(MenuScreen.isInputBlocked());
      assertEquals(0, Screen.soundLevel);
      Phone.midlet.startApp();
      assertFalse(MenuScreen.isInputBlocked());
      assertEquals(40, Screen.soundLevel);
   }
}
