/*
 * Walks a new start to the main menu. The title (screen -1) still shows after 21 frames, and -7 at
 * the prompt sets level 0. Screens 5 and then 0 follow, loading smallSheet and subScreen, and -5
 * moves on to screen 2.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import com.dralatec.pub.Screen;

public class StartTest {
   @Test
   public void titleSoundPromptLoadAndCoverLeadToTheMainMenu() throws Exception {
      Phone.start();
      Phone.frames(21);
      assertEquals(-1, GameScreen.currentScreen);
      Phone.press(-7);
      assertEquals(0, Screen.soundLevel);
      Phone.until(5);
      Phone.until(0);
      assertNotNull(GameScreen.smallSheet);
      assertNotNull(Phone.midlet.game.subScreen);
      while (GameScreen.currentScreen == 0) {
         Phone.press(-5);
      }
      Phone.until(2);
   }
}
