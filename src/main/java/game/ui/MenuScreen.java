package game.ui;

import javax.microedition.lcdui.Graphics;

import com.dralatec.bin.BinArchive;
import com.dralatec.group.base.ResourceLoader;
import com.dralatec.group.map.TileMap;
import com.dralatec.pub.Screen;

/**
 * Screen 6: a stage played on its map. Phase 1 is a stage opened and not yet shown, 2 is play and
 * 3 the options menu over it. It serves the map its archives: the map archive, whose sections
 * start every 20 entries, and the tile sets.
 */
public final class MenuScreen implements ResourceLoader {
   public static int stageIndex;
   public static int subStageIndex;
   private static MenuScreen active;
   private static int pausedLevel;
   public int phase;
   public int menuDepth;
   public boolean menuBusy;
   private GameScreen screen;
   private GameView view = new GameView();
   private TileMap map;
   private BinArchive mapArchive;
   private BinArchive[] tileSets = new BinArchive[256];
   private int subMenu;
   private int inputMode;
   private int moveX;
   private int moveY;
   private int shownX;
   private int shownY;

   public MenuScreen(GameScreen screen) {
      this.screen = screen;
      active = this;
   }

   /**
    * The options menu is open over play.
    */
   public static boolean isPaused() {
      return active != null && active.phase == 3;
   }

   /**
    * A screen change is requested and not yet made.
    */
   public static boolean isTransitioning() {
      return GameScreen.pendingScreen >= 0;
   }

   /**
    * The phone has paused the app.
    */
   public static boolean isInputBlocked() {
      return GameScreen.paused;
   }

   public static long now() {
      return System.currentTimeMillis();
   }

   /**
    * While the app is paused in play nothing sounds, and the sound players are let go.
    */
   public static void pauseSounds() {
      pausedLevel = Screen.soundLevel;
      Screen.soundLevel = 0;
   }

   public static void stopSounds() {
      try {
         GameScreen.confirmSound.release();
         GameScreen.moveSound.release();
      } catch (Exception e) {
      }
   }

   public static void resumeSounds() {
      Screen.soundLevel = pausedLevel;
   }

   public static void restartSounds() {
      GameScreen.confirmSound = GameScreen.loadSound("confirm");
      GameScreen.moveSound = GameScreen.loadSound("move");
   }

   /**
    * Opens the stage's map, with the view at its top left. Play starts when screen 6 shows.
    */
   public final void selectLevel(int stage, int subStage) {
      stageIndex = stage;
      subStageIndex = subStage;
      phase = 1;
      view.scrollX = view.scrollY = shownX = shownY = moveX = moveY = 0;
      try {
         if (GameView.effects == null) {
            GameView.effects = new BinArchive("effects", 7, 7);
         }
      } catch (Exception e) {
      }
      if (map == null) {
         map = new TileMap(this, view);
      }
      map.open(stage);
      for (int i = 0; i < map.mapData.actions.length; i++) {
         map.classifyFrame(i);
      }
      map.flushBuffer();
   }

   public final void setStage(int stage) {
      selectLevel(stage, 0);
   }

   /**
    * The row that the options menu opens on.
    */
   public final void setSubMenu(int row) {
      subMenu = row;
   }

   public final void setInputMode(int mode) {
      inputMode = mode;
   }

   /**
    * Moves the options menu's cursor to the row.
    */
   public final void setTarget(int row) {
      screen.optionCursor = row;
   }

   /**
    * Opens the options menu over play.
    */
   public final void confirm() {
      openMenu(3);
   }

   public final void openMenu(int phase) {
      this.phase = phase;
      if (phase == 3) {
         screen.optionCursor = subMenu;
      }
   }

   public final void updateMenu() {
      if (phase == 1) {
         screen.playBgm();
         phase = 2;
      }
   }

   /**
    * In play the view moves 8 pixels a frame the way the held arrow points, within the map.
    */
   public final void tickMenu() {
      if (phase != 2) {
         return;
      }
      view.scrollX = Math.max(0, Math.min(view.scrollX + moveX * 8, map.mapWidth - view.getViewWidth()));
      view.scrollY = Math.max(0, Math.min(view.scrollY + moveY * 8, map.mapHeight - view.getViewHeight()));
   }

   /**
    * Brings the map's buffer to where the view is.
    */
   public final void layoutMenu() {
      map.scrollX(view.scrollX - shownX);
      map.scrollY(view.scrollY - shownY);
      shownX = view.scrollX;
      shownY = view.scrollY;
   }

   /**
    * key is the key held. A soft key opens the options menu once per press, and is used up so
    * that the menu does not take it too.
    */
   public final void handleKey(int key) {
      moveX = moveY = 0;
      if (phase != 2) {
         return;
      }
      switch (key) {
      case -1:
      case 50:
         moveY = -1;
         break;
      case -2:
      case 56:
         moveY = 1;
         break;
      case -3:
      case 52:
         moveX = -1;
         break;
      case -4:
      case 54:
         moveX = 1;
      }
      if (Screen.keyPressed == -6 || Screen.keyPressed == -7) {
         Screen.keyPressed = Screen.NO_KEY;
         confirm();
      }
   }

   /**
    * The map, its frames with an action over it, and in phase 3 the options menu.
    */
   public final void drawMenu(Graphics g) {
      map.paint(0, 0);
      for (int i = 0; i < map.mapData.actions.length; i++) {
         if (map.mapData.actions[i] != 0) {
            map.drawEffect(0, 0, i);
         }
      }
      if (phase == 3) {
         screen.drawOptionsMenu(g);
      }
   }

   public final void quitGame() {
      map.dispose();
      map = null;
      tileSets = new BinArchive[256];
      phase = 0;
      Screen.stopMusic();
   }

   /**
    * Draws item n, frame 42 + n of the small sheet; the stage list shows stages 1 to 6 so.
    */
   public final void drawItem(int item, int palette, int x, int y, int anchor) {
      GameScreen.smallSheet.setFrame(42 + item, (byte) palette);
      Screen.screenGraphics.drawImage(GameScreen.smallSheet.image, x, y, anchor);
   }

   public final BinArchive getArchive(int which, int index) {
      try {
         if (which == 0) {
            if (mapArchive == null) {
               mapArchive = new BinArchive("map", 0, 0);
            }
            return mapArchive;
         }
         if (tileSets[index] == null) {
            tileSets[index] = new BinArchive("tile" + index, 4096, 0);
         }
         return tileSets[index];
      } catch (Exception e) {
         return null;
      }
   }

   public final int getOffset(int which) {
      return which * 20;
   }
}
