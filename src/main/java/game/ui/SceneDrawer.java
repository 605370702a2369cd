package game.ui;

import com.dralatec.pub.Screen;

/**
 * Runs screen 5, the load that the title hands over to: one group of GameScreen.enterStage each
 * frame, under a bar that shows how far it is, then the cover.
 */
public final class SceneDrawer {
   /**
    * The group loaded last; the title sets -1 before the load.
    */
   public static int nextScene;
   /**
    * The menu screen, the sheets and sounds, the buffers, the progress.
    */
   private static final int[] STAGES = { 0, 10, 30, 110 };
   private GameScreen screen;
   private boolean loading;

   public SceneDrawer(GameScreen screen) {
      this.screen = screen;
   }

   public final void startScene() {
      loading = GameScreen.currentScreen == 5;
   }

   public final void clearScene() {
      loading = false;
   }

   public final void updateScene() {
      if (!loading) {
         return;
      }
      if (++nextScene < STAGES.length) {
         try {
            screen.enterStage(STAGES[nextScene]);
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else {
         loading = false;
         screen.requestScreen(0);
      }
      Screen.setColor(0);
      Screen.screenGraphics.setColor(16777215);
      Screen.screenGraphics.drawRect(40, 158, 160, 4);
      Screen.screenGraphics.fillRect(40, 158, 160 * nextScene / STAGES.length, 4);
   }
}
