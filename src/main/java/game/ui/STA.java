package game.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.dralatec.pub.Screen;

/**
 * The MIDlet: it shows the screen and runs the frame loop.
 */
public final class STA extends MIDlet implements Runnable {
   public static STA midlet;
   Screen screen;
   GameScreen game;
   boolean running;

   protected void startApp() {
      if (game != null) {
         GameScreen.paused = false;
         game.resumeGame();
         return;
      }
      midlet = this;
      screen = new Screen();
      game = new GameScreen(screen);
      Display.getDisplay(this).setCurrent(screen);
      running = true;
      new Thread(this).start();
   }

   protected void pauseApp() {
      game.pauseGame();
      GameScreen.paused = true;
   }

   public void destroyApp(boolean unconditional) {
      running = false;
   }

   public void run() {
      while (running) {
         long start = System.currentTimeMillis();
         frame();
         long wait = 70 - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(wait > 10 ? wait : 10);
         } catch (InterruptedException e) {
         }
      }
   }

   /**
    * One frame: the keys, a pending screen change, the drawing, then the frame is shown. The title
    * draws until it hands over to screen 5.
    */
   void frame() {
      Screen.keyPressed = Screen.lastKey;
      Screen.keyAction = Screen.heldKey != Screen.NO_KEY ? Screen.heldKey : Screen.lastKey;
      Screen.lastKey = Screen.NO_KEY;
      game.applyPendingScreen();
      if (GameScreen.currentScreen < 0) {
         game.renderFrame(Screen.screenGraphics);
      } else {
         game.renderCurrent(Screen.screenGraphics);
      }
      // After an exit the display is gone, and a frame is not shown.
      if (running) {
         screen.repaint();
         screen.serviceRepaints();
      }
   }
}
