package game.ui;

import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.dralatec.pub.Screen;

/**
 * Starts the game in a headless MicroEmulator, ends the MIDlet's loop thread and runs its frames
 * one by one, with keys put in through the emulator's display as a player's are.
 */
public final class Phone {
   static STA midlet;

   /** A new start, with an empty record store. */
   public static void start() throws Exception {
      Screen.setData(null);
      Screen.lastKey = Screen.heldKey = Screen.NO_KEY;
      GameScreen.paused = GameScreen.exitRequested = false;
      STA.midlet = null;
      Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader",
            "system", "game.ui.STA" });
      while (STA.midlet == null || !STA.midlet.running) {
         Thread.sleep(10);
      }
      midlet = STA.midlet;
      midlet.running = false;
      Thread.sleep(300);
      midlet.running = true;
   }

   /**
    * A new start with the save record given (slot, index, value triples), then the title, with
    * promptKey at the sound prompt, the load and the cover, to the main menu.
    */
   public static void toMainMenu(int promptKey, int[] save) throws Exception {
      start();
      if (save != null) {
         save(save);
      }
      frames(21);
      press(promptKey);
      until(0);
      while (GameScreen.currentScreen == 0) {
         press(-5);
      }
      until(2);
      frames(10);
   }

   public static void frames(int n) {
      for (int i = 0; i < n; i++) {
         midlet.frame();
      }
   }

   public static void until(int screen) {
      long end = System.currentTimeMillis() + 10000;
      while (GameScreen.currentScreen != screen && System.currentTimeMillis() < end) {
         midlet.frame();
      }
      if (GameScreen.currentScreen != screen) {
         throw new AssertionError("screen " + GameScreen.currentScreen + ", not " + screen);
      }
   }

   public static void press(int key) throws Exception {
      down(key);
      up(key);
      midlet.frame();
   }

   public static void down(int key) throws Exception {
      display().keyPressed(key);
      while (Screen.heldKey != key) {
         Thread.sleep(1);
      }
   }

   public static void up(int key) throws Exception {
      display().keyReleased(key);
      while (Screen.heldKey == key) {
         Thread.sleep(1);
      }
   }

   static void save(int[] values) {
      Screen.setData(new byte[256]);
      for (int i = 0; i < values.length; i += 3) {
         Screen.saveValue(values[i + 2], values[i], values[i + 1]);
      }
      Screen.flushSave();
      Screen.setData(null);
   }

   /** Moves a menu's cursor down rows times and takes that row. */
   public static void choose(int rows) throws Exception {
      for (int i = 0; i < rows; i++) {
         press(-2);
         frames(7);
      }
      press(-5);
   }

   public static boolean exited() {
      return !midlet.running && MIDletBridge.getMIDletContext(midlet) == null;
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
   }

   public static Object get(Object owner, String name) throws Exception {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }
}
