/*
 * Drives each main-menu row through Phone, which restarts the game in a headless emulator,
 * optionally writes a save record, and steps frames by hand. Results are read from static state on
 * GameScreen, MenuScreen and Screen, or from private fields by reflection. Every test begins with
 * Phone.toMainMenu, so no state carries over between tests. Rows are reached with Phone.choose,
 * whose count is the row's position from the top.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dralatec.pub.Screen;

/**
 * Each row of the main menu, as the frame loop drives it with a player's keys.
 */
public class MainMenuTest {
   private static GameScreen game() {
      return Phone.midlet.game;
   }

   /**
    * Reads the private toastText field through Phone.get, so renaming that field breaks every
    * toast check here.
    */
   private static String toast() throws Exception {
      return (String) Phone.get(game(), "toastText");
   }

   @Test
   public void startRowPlaysStageZeroAndContinueNeedsASave() throws Exception {
      // With no save record, this run shows the refusal; the second half writes value 3 at slot
      // 17, index 0, and the same row then lets play through.
      Phone.toMainMenu(-7, null);
      Phone.choose(0);
      Phone.until(7);
      // One row down from the top, with no save, gives a toast. Twenty frames later the screen is
      // still 7.
      Phone.press(-2);
      Phone.frames(7);
      Phone.press(-5);
      assertEquals("目前不能继续游戏！", toast());
      Phone.frames(20);
      assertEquals(7, GameScreen.currentScreen);
      // Moving back down and taking the row starts stage 0 and sets unlockedLevel to 1.
      Phone.press(-2);
      Phone.frames(7);
      Phone.press(-5);
      Phone.until(6);
      assertEquals(0, MenuScreen.stageIndex);
      assertEquals(1, GameScreen.unlockedLevel);

      Phone.toMainMenu(-7, new int[] { 17, 0, 3 });
      Phone.choose(0);
      Phone.until(7);
      // With the slot 17 record present, one press of -1 and then -5 opens play at stage 2.
      Phone.press(-1);
      Phone.frames(7);
      Phone.press(-5);
      Phone.until(6);
      assertEquals(2, MenuScreen.stageIndex);
   }

   @Test
   public void stageSelectListsTheUnlockedLevelsOnly() throws Exception {
      Phone.toMainMenu(-7, null);
      Phone.choose(1);
      // The refusal toast appears at once, and after 20 frames the menu is still on screen 2.
      assertEquals("目前没有可选关卡！", toast());
      Phone.frames(20);
      assertEquals(2, GameScreen.currentScreen);

      // Slot 33, indices 0, 1 and 2, each set to 1, list three levels. From the list's opening
      // cursor, two presses of -1 pick stage 1.
      Phone.toMainMenu(-7, new int[] { 33, 0, 1, 33, 1, 1, 33, 2, 1 });
      Phone.choose(1);
      Phone.until(11);
      // The 10 frames after a screen change run before any key is read there; the same pattern
      // recurs below.
      Phone.frames(10);
      Phone.press(-1);
      Phone.press(-1);
      Phone.press(-5);
      Phone.until(6);
      assertEquals(1, MenuScreen.stageIndex);
   }

   @Test
   public void newGameRowNeedsAClear() throws Exception {
      Phone.toMainMenu(-7, null);
      Phone.choose(2);
      assertEquals("通关后方可进入！", toast());
      Phone.frames(30);
      assertEquals(2, GameScreen.currentScreen);

      // Value 1 at slot 193, index 0, lets this row go straight to play at stage 1 without a stage
      // list.
      Phone.toMainMenu(-7, new int[] { 193, 0, 1 });
      Phone.choose(2);
      Phone.until(6);
      assertEquals(1, MenuScreen.stageIndex);
   }

   @Test
   public void moreGamesRowOpensTheLinkAndExits() throws Exception {
      Phone.toMainMenu(-7, null);
      // Row 3 sets exitRequested and ends the MIDlet within the same key press.
      Phone.choose(3);
      assertTrue(GameScreen.exitRequested);
      assertTrue(Phone.exited());
   }

   @Test
   public void volumeIsSetWithinItsBarsSavedAndReadAtTheNextStart() throws Exception {
      // -6 at the sound prompt starts at level 40. Each -4 adds 20, but the third press still
      // reads 80, so 80 is the top bar; -3 then takes 20 off, leaving 60.
      Phone.toMainMenu(-6, null);
      assertEquals(40, Screen.soundLevel);
      Phone.choose(4);
      Phone.until(11);
      Phone.frames(10);
      Phone.press(-4);
      assertEquals(60, Screen.soundLevel);
      Phone.press(-4);
      Phone.press(-4);
      assertEquals(80, Screen.soundLevel);
      Phone.press(-3);
      Phone.press(-7);
      Phone.until(2);

      // Clearing the data and building a new GameScreen makes it read the record again, as a new
      // start does. After -6 at the prompt, the level is the saved 60 rather than 40.
      Screen.setData(null);
      Phone.midlet.game = new GameScreen(Phone.midlet.screen);
      Phone.frames(21);
      Phone.press(-6);
      assertEquals(60, Screen.soundLevel);
   }

   @Test
   public void helpAndAboutPagesScrollSwitchAndGoBack() throws Exception {
      Phone.toMainMenu(-7, null);
      Phone.choose(5);
      Phone.until(11);
      Phone.frames(10);
      // The help page has 14 lines. Holding -2 for 8 frames leaves the scroll at 4, and one -1
      // brings it back to 3.
      assertEquals(14, Phone.get(game(), "pageLines"));
      Phone.down(-2);
      Phone.frames(8);
      Phone.up(-2);
      assertEquals(4, Phone.get(game(), "pageScroll"));
      Phone.press(-1);
      assertEquals(3, Phone.get(game(), "pageScroll"));
      // -4 switches to row 6, whose 6 lines start at scroll 0 and which -2 cannot scroll. Another
      // -4 goes back to row 5, and -3 forward to row 6.
      Phone.press(-4);
      assertEquals(6, game().selectedMenu);
      assertEquals(6, Phone.get(game(), "pageLines"));
      assertEquals(0, Phone.get(game(), "pageScroll"));
      Phone.press(-2);
      assertEquals(0, Phone.get(game(), "pageScroll"));
      Phone.press(-4);
      assertEquals(5, game().selectedMenu);
      Phone.press(-3);
      assertEquals(6, game().selectedMenu);
      Phone.press(-7);
      Phone.until(2);
   }

   @Test
   public void exitDialogGoesBackShowsItsPageAndExits() throws Exception {
      Phone.toMainMenu(-7, null);
      Phone.choose(7);
      // -7 leaves the exit dialog (screen 126) for the menu with the cursor still on row 7, so -5
      // reopens the dialog.
      Phone.until(126);
      Phone.press(-7);
      Phone.until(2);
      Phone.frames(10);
      Phone.press(-5);
      Phone.until(126);
      // A first -6 only shows the page (exitStep 1). A following -7 exits with exitRequested
      // false, while two presses of -6 exit with it set to true.
      Phone.press(-6);
      assertEquals(1, game().exitStep);
      assertFalse(Phone.exited());
      Phone.press(-7);
      assertTrue(Phone.exited());
      assertFalse(GameScreen.exitRequested);

      Phone.toMainMenu(-7, null);
      Phone.choose(7);
      Phone.until(126);
      Phone.press(-6);
      Phone.press(-6);
      assertTrue(GameScreen.exitRequested);
      assertTrue(Phone.exited());
   }
}
