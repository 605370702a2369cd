/*
 * Runs the game's front end: an opening logo sequence, then a set of numbered screens (cover, main
 * menu, start menu, stage list, option pages and exit dialog), with the game itself handed to a
 * MenuScreen. renderFrame drives the logo sequence until it ends by calling requestScreen. From
 * then on, requestScreen and queueScreen only record a pending screen id. applyPendingScreen later
 * swaps it in, frees what the old screen held through leaveScreen and loads what the new one
 * needs. Each frame, renderCurrent draws the current screen from Screen.keyPressed or keyAction,
 * then draws the dialog and toast overlays. Progress and sound settings live in static fields that
 * saveProgress and loadProgress write to and read from Screen storage.
 */
package game.ui;

import com.dralatec.bin.BinArchive;
import com.dralatec.bin.Palette;
import com.dralatec.functions.RenderUtil;
import com.dralatec.group.base.ResourceLoader;
import com.dralatec.group.role.RoleSprite;
import com.dralatec.pub.Screen;
import com.dralatec.pub.Sound;
import com.dralatec.pub.TextBlock;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields hold the screen ids, the shared BinArchive sheets and the saved progress, so every
 * screen method sees the same values. Instance fields hold the animation counters for each screen.
 */
public final class GameScreen implements ResourceLoader {
   /**
    * Set when the logo sound starts in title state 1. State 25 holds its last frame until
    * MenuScreen.now() is at least 4000 past this value.
    */
   public long lastTick = 0L;
   Image background = null;
   Image[] logos;
   Image gameLogo;
   Image soundIcon;
   Image logoA = null;
   Image logoB = null;
   public Image exitBackground= null;
   Image levelStar = null;
   Sound titleSound = null;
   /**
    * 0 shows the confirm question and 1 shows the exitTexts lines over exitBackground. Reaching 2
    * calls openUrl.
    */
   public int exitStep;
   private String[] exitTexts = new String[]{"更多精彩游戏", "尽在游戏频道", "wap.channel.example"};
   /**
    * Frame counter for the logo sequence: state -1 holds for 20 frames, and states 1 and 25 hold
    * for 10.
    */
   public int frameCounter;
   /**
    * When true, openUrl calls Screen.exitApp right after the platform request, whether or not that
    * request threw.
    */
   public static boolean exitRequested;
   /**
    * Logo sequence state, from -1 to 25. Each frame that does not return early advances it by one.
    */
   public int state = -1;
   private boolean initialized = false;
   SceneDrawer sceneDrawer;
   MenuScreen subScreen;
   /**
    * Id of the screen renderCurrent draws. The constructor sets it to -1, which matches no case,
    * so only the overlays run until a screen is applied.
    */
   static int currentScreen;
   /**
    * -1 means no switch is waiting. Otherwise it is the id that applyPendingScreen moves into
    * currentScreen.
    */
   static int pendingScreen = -1;
   static int lastScreen = -1;
   public static int transitionTick;
   public static BinArchive rawSheet;
   public static BinArchive smallSheet;
   public static BinArchive coverSheet;
   public static BinArchive oneSheet;
   /**
    * Copied from queueScreen's immediate flag. When it is false, applyPendingScreen still changes
    * currentScreen but skips leaveScreen and the per-screen loading, then sets the flag back to
    * true.
    */
   private static boolean skipTransition = true;
   public static int pageMode = 0;
   private RoleSprite roleSprite = null;
   /**
    * Cover animation phase: -2 intro, -1 fire flash, 0 fade-in, 1 and 2 drop-in, 3 idle and 4
    * slide-out. loadCoverSheet resets it to -2 unless the previous screen was 0.
    */
   private int animPhase = 0;
   private int animTick = 0;
   private int slideX = 0;
   /**
    * Y positions read two frames each as animTick runs from 0 to 9 in phase 1. The last entry, 44,
    * is where the figure then stays.
    */
   private final int[] textYs = new int[]{258, 176, 112, 42, 44};
   private final int[] textOffsetsY = new int[]{-46, 9, 7, 9, 7};
   private int scrollX = 0;
   private int introStep = 0;
   /**
    * Rises by 5 per frame in intro step 1, so it takes 30 frames to go from -150 to 0.
    * drawScrollingBand puts the band bottom at 320 minus this, which is 470 at the start.
    */
   private int introOffset = -150;
   /**
    * One fill value per frame of intro step 0, each scaled by 100/256. For example, 200 becomes
    * 78.
    */
   private int[] introAlphas = new int[]{200, 180, 150, 125, 100};
   private int introDiv = 1;
   /**
    * Nine x/y pairs (18 ints), one for each cloud frame 0 to 8 in coverSheet.
    */
   private int[] cloudPositions = new int[]{20, 19, 57, 19, 78, 29, 99, 22, 120, 25, 144, 18, 167, 18, 187, 22, 209, 20};
   /**
    * Counts from 0 to 54 and then wraps. Only the first 9 steps (divided by cloudDiv) show a cloud
    * frame, so most of each cycle shows none.
    */
   private int cloudTick = 0;
   private int cloudDiv = 1;
   /**
    * Current volume step. Screen.soundLevel is derived as 80 * sliderValue / sliderMax, so step 2
    * gives 40 and step 4 gives 80.
    */
   public static int sliderValue = 0;
   public static int sliderMax = 4;
   /**
    * Volume step written to storage key 209. Both renderFrame and loadProgress turn a stored 0
    * into 2.
    */
   public static int savedSlider = 0;
   private TextBlock pageText;
   private TextBlock helpText;
   private TextBlock aboutText;
   /**
    * Copied from pageText.lineCount in loadPageText. It bounds scrolling and the row loop in
    * drawTextPage.
    */
   private int pageLines;
   private int pageScroll;
   public boolean dialogVisible = false;
   private String dialogText = "";
   /**
    * 0 means no toast. setToast sets it to 1, and drawToast adds 1 each frame. A key only
    * dismisses the toast once this is above 1, so the key press that raised the toast does not
    * close it in the same frame.
    */
   private int toastState = 0;
   private String toastText = "";
   private byte[] toastLines;
   /**
    * Frames before the toast closes itself. -1 makes it sticky until a key is pressed. clearToast
    * restores it to 10.
    */
   private int toastDuration = 10;
   public boolean toastSticky = false;
   /**
    * Vertical shift added to the toast box. showToastAt sets it so the box top sits at y 75.
    */
   private int toastOffset = 0;
   public int toastResult = -1;
   /**
    * Which page screen 11 shows: 1 stage list, 4 volume bars, 5 and 6 text pages. queueScreen sets
    * it when it redirects an alias id to 11.
    */
   public int selectedMenu = 0;
   /**
    * Y of the page title. It starts at 100 + selectedMenu * 26 and drops 40 per frame down to 15.
    * For selectedMenu 5, it is drawn at 230, 190, 150, 110, 70 and 30, then stops at 15, where the
    * page body appears.
    */
   private int slideY = 0;
   private int starOffset = 0;
   private int starStep = 1;
   /**
    * Step 1 from 0 makes it run 0 to 6. It then reverses at 6 and again at -1, so the arrow bobs
    * over 8 pixels.
    */
   private int bobOffset = 0;
   private int bobStep = 1;
   /**
    * Nonzero while the page title flashes after a page switch. It counts 1 to 4 and then goes back
    * to 0.
    */
   private int flashFrame = 0;
   /**
    * Highlighted main menu row, 0 to 7. loadPageText also sets it so the menu comes back on the
    * page's row.
    */
   private int menuCursor = 0;
   /**
    * Cycles 0 to 5. Dividing by 3 picks sheet frame 36 or 37 for the cursor markers, so each
    * marker frame shows for three frames.
    */
   public int animFrame = 0;
   /**
    * Set to 200 on entering screen 2. It then falls by 31 per frame, drawn as 200, 169, 138, 107,
    * 76, 45, 14 and -17, and it is cleared once it drops below -30. Rows take no input while it is
    * nonzero.
    */
   private int shakeOffset = 0;
   /**
    * Cursor animation counter, 0 when idle. A key sets it to 1, and advanceCursor counts it up.
    * The cursor index changes when cursorMove / cursorRate reaches 4, and the animation ends once
    * the quotient passes 6.
    */
   public int cursorMove = 0;
   public int cursorDir = 1;
   public int cursorRate = 1;
   private int subMenuCursor = 0;
   public int optionCursor = 0;
   private int confirmChoice = 0;
   private int stageCursor = 0;
   public static Sound confirmSound;
   public static Sound moveSound;
   public static Palette[] palettes = new Palette[]{new Palette(new int[]{10812, 4892},
         new int[]{4194424, 1900854}),
         new Palette(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
         new Palette(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
         new Palette(new int[]{10812, 4892}, new int[]{10812, 4892}),
         new Palette(new int[]{6622212, 11546410, 16539729, 16749465},
         new int[]{6452343, 10597558, 13952747, 16056319}), new Palette(16777215),
         new Palette(new int[]{1717350, 4353456, 7710457, 11327743},
         new int[]{6295560, 11742758, 16736593, 16748953}),
         new Palette(new int[]{1717350, 4353456, 7710457, 11327743},
         new int[]{2118659, 6066719, 9558079, 12573561}),
         new Palette(new int[]{1717350, 4353456, 7710457, 11327743},
         new int[]{989468, 3093054, 4804697, 6054248}), new Palette(16711680)};
   public static int unlockedLevel = 0;
   public static boolean[] levelUnlocked = new boolean[]{false, false, false, false, false, false};
   public static int savedValue = 0;
   public static boolean stageCleared = false;
   public static boolean bossActive = false;
   public static boolean paused = false;
   public static boolean hintShown = false;
   public static boolean musicOn = false;
   public static boolean soundOn = false;
   public static boolean newGameStarted = false;

   /**
    * platformRequest is the standard MIDlet call that asks the device to open a URL. Any exception
    * from it is dropped.
    */
   private static void openUrl(String url) {
      try {
         STA.midlet.platformRequest(url);
      } catch (Exception e) {
      }

      if (exitRequested) {
         Screen.exitApp();
      }

   }

   /**
    * Two-step exit flow driven by Screen.keyPressed. On step 0, -7 returns to the main menu
    * (screen 2). On step 1, -7 quits the app. Each -6 moves one step forward, and reaching step 2
    * launches the URL through openUrl.
    */
   private void drawExitDialog(Graphics g) {
      switch(Screen.keyPressed) {
      case -7:
         switch(this.exitStep) {
         case 0:
            this.requestScreen(2);
            break;
         case 1:
            Screen.exitApp();
         }
         break;
      case -6:
         ++this.exitStep;
         switch(this.exitStep) {
         case 2:
            exitRequested = true;
            openUrl("http://carrier.example/gcomm1/portal/spchannel.do?url=http://store.example/wap/s.do?j=3channel");
         }
      }

      // Step 0 draws its question on a plain background from Screen.setColor(0). Step 1 draws
      // exitBackground full screen, anchored top-left (20).
      switch(this.exitStep) {
      case 0:
         Screen.setColor(0);
         break;
      case 1:
         g.drawImage(this.exitBackground, 0, 0, 20);
      }

      g.setColor(16777215);
      // The exitTexts lines are drawn 23 pixels apart, at y 88, 111 and 134, centered on x 120
      // (anchor 17, TOP|HCENTER).
      int posY = 88;
      switch(this.exitStep) {
      case 0:
         g.drawString("确认退出？", 120, 160, 17);
         break;
      case 1:
         for(int line = 0; line < exitTexts.length; ++line) {
            g.drawString(exitTexts[line], 120, posY, 17);
            posY += 23;
         }
      }

      // Softkey labels follow the step, so the same keys read as yes/no on step 0 and as
      // confirm/exit on step 1.
      drawLeftSoftkey(this.exitStep == 0 ? "是" : "确认", 16777215);
      drawRightSoftkey(this.exitStep == 0 ? "否" : "退出", 16777215);
   }

   /**
    * Logo sequence state machine. Cases that return keep the same state next frame. Cases that
    * break fall through to the ++state at the end, so states 2 to 24 each show for exactly one
    * frame, and only states -1, 0, 1 and 25 wait.
    */
   private void drawTitleScene(Graphics gr) {
      switch(this.state) {
      case -1:
         // The first images load lazily, once, and any load failure is silently ignored. State 0
         // nulls them again before loading the intro images, to keep memory low.
         if (this.gameLogo == null) {
            System.gc();

            try {
               this.gameLogo = Image.createImage("/gameLogo.png");
               soundIcon = Image.createImage("/soundAsk.png");
               this.levelStar = Image.createImage("/levelstar.png");
            } catch (Exception e) {
            }
         }

         gr.drawImage(this.gameLogo, 0, 0, 20);
         gr.drawImage(this.levelStar, 15, 160, 20);
         ++this.frameCounter;
         if (this.frameCounter < 20) {
            return;
         }

         this.frameCounter = 0;
         break;
      case 0:
         gr.drawImage(this.gameLogo, 0, 0, 20);
         gr.drawImage(soundIcon, 0, 261, 20);
         gr.drawImage(this.levelStar, 15, 160, 20);
         // -7 starts silent (sound level 0), while the confirm keys restore the saved volume. For
         // example, savedSlider 2 gives soundLevel 80 * 2 / 4 = 40. Either way, state becomes 1
         // and the intro images are loaded.
         if (Screen.keyPressed == -7) {
            Screen.soundLevel = 0;
            sliderValue = 0;
            this.state = 1;

            try {
               this.gameLogo = null;
               this.levelStar = null;
               soundIcon = null;
               System.gc();
               this.background = Image.createImage("/bg.png");
               this.logos = new Image[6];

               for(int i = 0; i < 6; ++i) {
                  this.logos[i] = Image.createImage("/logo" + i + ".png");
               }

               this.logoA = Image.createImage("/logo51.png");
               this.logoB = Image.createImage("/logo52.png");
               this.exitBackground = Image.createImage("/last.png");
            } catch (Exception e) {
            }
         } else if (Screen.keyPressed == -6 || Screen.keyPressed == -5 || Screen.keyPressed == 53 || Screen.keyPressed == 103) {
            sliderValue = savedSlider;
            Screen.soundLevel = 80 * sliderValue / sliderMax;
            this.state = 1;

            try {
               this.gameLogo = null;
               this.levelStar = null;
               soundIcon = null;
               System.gc();
               this.background = Image.createImage("/bg.png");
               this.logos = new Image[6];

               for(int i = 0; i < 6; ++i) {
                  this.logos[i] = Image.createImage("/logo" + i + ".png");
               }

               this.logoA = Image.createImage("/logo51.png");
               this.logoB = Image.createImage("/logo52.png");
               this.exitBackground = Image.createImage("/last.png");
            } catch (Exception e) {
            }
         }

         return;
      // On the first frame of state 1, the logo sound starts if sound is on, and lastTick records
      // when it started. The state then holds for 10 frames.
      case 1:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logos[2], 46, 131, 20);
         gr.drawImage(this.logos[0], 97, 139, 20);
         gr.drawImage(this.logos[1], 149, 139, 20);
         // frameCounter is 0 only on the first of the 10 frames, so the sound starts just once.
         if (this.frameCounter == 0) {
            try {
               if (Screen.soundLevel != 0) {
                  this.lastTick = MenuScreen.now();
                  Screen.playSound(loadSound("gj"), false);
               }
            } catch (Exception e) {
            }
         }

         ++this.frameCounter;
         if (this.frameCounter < 10) {
            return;
         }

         this.frameCounter = 0;
         break;
      // States 2 to 24 are single-frame poses that draw the intro images at fixed spots.
      case 2:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logos[2], 46, 134, 20);
         gr.drawImage(this.logos[0], 97, 142, 20);
         gr.drawImage(this.logos[1], 149, 142, 20);
         break;
      case 3:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logos[2], 46, 143, 20);
         gr.drawImage(this.logos[0], 97, 151, 20);
         gr.drawImage(this.logos[1], 149, 151, 20);
         break;
      case 4:
         gr.drawImage(this.background, 0, 0, 20);
         break;
      case 5:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logoA, 95, 124, 20);
         break;
      case 6:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logoB, 95, 123, 20);
         break;
      case 7:
         gr.drawImage(this.background, 0, 0, 20);
         break;
      case 8:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logoA, 95, 124, 20);
         break;
      case 9:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logoB, 95, 123, 20);
         gr.drawImage(this.logos[5], 152, 118, 20);
         break;
      case 10:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logoA, 43, 124, 20);
         gr.drawImage(this.logoB, 147, 123, 20);
         break;
      case 11:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logoB, 43, 123, 20);
         gr.drawImage(this.logos[5], 97, 118, 20);
         gr.drawImage(this.logoA, 147, 124, 20);
         break;
      case 12:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logoB, 95, 123, 20);
         gr.drawImage(this.logos[5], 152, 118, 20);
         break;
      case 13:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logoA, 43, 124, 20);
         gr.drawImage(this.logoB, 147, 123, 20);
         break;
      case 14:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logoB, 43, 123, 20);
         gr.drawImage(this.logos[2], 97, 145, 20);
         gr.drawImage(this.logoA, 147, 124, 20);
         break;
      case 15:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logos[2], 97, 143, 20);
         gr.drawImage(this.logos[5], 152, 121, 20);
         break;
      case 16:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logos[5], 47, 121, 20);
         gr.drawImage(this.logos[2], 97, 130, 20);
         break;
      case 17:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logoB, 43, 123, 20);
         gr.drawImage(this.logos[2], 97, 126, 20);
         gr.drawImage(this.logoA, 147, 124, 20);
         break;
      case 18:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logos[2], 97, 127, 20);
         gr.drawImage(this.logos[5], 152, 122, 20);
         break;
      case 19:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logos[3], 45, 167, 20);
         gr.drawImage(this.logos[2], 97, 131, 20);
         break;
      case 20:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logos[3], 45, 132, 20);
         gr.drawImage(this.logos[2], 97, 131, 20);
         gr.drawImage(this.logos[5], 152, 124, 20);
         break;
      case 21:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logos[3], 45, 127, 20);
         gr.drawImage(this.logos[2], 97, 131, 20);
         gr.drawImage(this.logoB, 147, 123, 20);
         break;
      case 22:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logos[3], 45, 124, 20);
         gr.drawImage(this.logos[2], 97, 131, 20);
         break;
      case 23:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logos[3], 45, 127, 20);
         gr.drawImage(this.logos[2], 97, 131, 20);
         gr.drawImage(this.logos[4], 150, 150, 20);
         break;
      case 24:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logos[3], 45, 127, 20);
         gr.drawImage(this.logos[2], 97, 131, 20);
         gr.drawImage(this.logos[4], 150, 141, 20);
         break;
      case 25:
         gr.drawImage(this.background, 0, 0, 20);
         gr.drawImage(this.logos[3], 45, 127, 20);
         gr.drawImage(this.logos[2], 97, 131, 20);
         gr.drawImage(this.logos[4], 150, 133, 20);
         // On the tenth frame of state 25, the sequence waits until 4000 has passed on
         // MenuScreen.now() since lastTick. It then releases every intro image and requests screen
         // 5.
         if (this.frameCounter == 9) {
            if (MenuScreen.now() - this.lastTick < 4000L) {
               return;
            }

            this.releaseImages();
            System.gc();
            this.requestScreen(5);
            SceneDrawer.nextScene = -1;
            this.state = -1;
         }

         ++this.frameCounter;
         if (this.frameCounter < 10) {
            return;
         }

         this.frameCounter = 0;
      }

      // Reached only through break, so holding states never advance here.
      ++this.state;
   }

   /**
    * Screen setup and reading the saved volume happen only on the first call. Every call then
    * draws one frame of the logo sequence.
    */
   public final void renderFrame(Graphics gr) {
      if (!this.initialized) {
         this.initialized = true;
         Screen.initScreen();
         // A stored 0 is treated as unset and becomes step 2, the same rule loadProgress applies.
         savedSlider = Screen.readValue(209, 0);
         if (savedSlider == 0) {
            savedSlider = 2;
         }
      }

      this.drawTitleScene(gr);
   }

   /**
    * Expects logos to be loaded, since it indexes all six entries. It is only called from state
    * 25, after state 0 has filled the array.
    */
   private void releaseImages() {
      this.gameLogo = null;
      soundIcon = null;
      this.background = null;

      for(int i = 0; i < 6; ++i) {
         this.logos[i] = null;
      }

      this.logos = null;
      this.logoA = null;
      this.logoB = null;
      this.levelStar = null;

      try {
         this.titleSound.release();
      } catch (Exception e) {
      }

      this.titleSound = null;
   }

   /**
    * currentScreen starts at -1 so renderCurrent draws no screen until the first requestScreen has
    * been applied.
    */
   public GameScreen(Screen screen) {
      currentScreen = -1;
      this.sceneDrawer = new SceneDrawer(this);
   }

   /**
    * Opens the raw and small sheets and rewinds each one. It runs the Progress load and unload
    * pass, then hands entry 2 of rawSheet to Screen. The final rewind leaves rawSheet at its
    * start, which loadTextData also relies on, since it rewinds after every read too.
    */
   private void loadSheets() throws Exception {
      rawSheet = new BinArchive("raw", 0, 0);
      rawSheet.rewind();
      smallSheet = new BinArchive("small", 66, 66);
      smallSheet.rewind();
      Progress.loadAll();
      Progress.unloadAll();
      Screen.setData(rawSheet.readEntry(2));
      rawSheet.rewind();
   }

   private static void loadSounds() throws Exception {
      confirmSound = new Sound("confirm");
      moveSound = new Sound("move");
   }

   /**
    * Dispatches on the tens digit of stageId. For example, 15 gives 1 and loads the sheets and
    * sounds, while 110 to 119 give 11 and init the screen and load progress. Group 0 must run
    * before screens 6 or 7 are used, because they call subScreen.
    */
   public final void enterStage(int stageId) throws Exception {
      switch(stageId / 10) {
      case 0:
         this.subScreen = new MenuScreen(this);
         break;
      case 1:
         loadSheets();
         loadSounds();
         break;
      case 2:
         break;
      case 3:
         RenderUtil.initBuffers();
         break;
      case 11:
         Screen.initScreen();
         this.loadProgress();
      }

   }

   /**
    * When the game screen (6) is in phase 2, its sounds are paused and stopped. Music always
    * stops.
    */
   public final void pauseGame() {
      if (!MenuScreen.isTransitioning()) {
         if (currentScreen == 6 && this.subScreen.phase == 2) {
            MenuScreen.pauseSounds();
            MenuScreen.stopSounds();
         }

         Screen.stopMusic();
         // Clearing keyMask drops keys that were held when the game was paused.
         Screen.keyMask = 0;
      }
   }

   /**
    * Restores what pauseGame stopped: the game sounds and background music on screen 6 in phase 2,
    * or the cover track on screen 0.
    */
   public final void resumeGame() {
      if (currentScreen == 6 && this.subScreen.phase == 2) {
         MenuScreen.resumeSounds();
         MenuScreen.restartSounds();
      }

      if (currentScreen == 0) {
         Screen.playSound(loadSound("cover"), false);
      }

      Screen.keyMask = 0;
      if (currentScreen == 6 && this.subScreen.phase == 2) {
         this.playBgm();
      }

   }

   /**
    * keyMask holds one bit per keyToIndex slot. For example, keyCode 53 maps to index 5, so the
    * test reads bit 5 (value 32).
    */
   public final boolean isKeyPressed(int keyCode) {
      return (Screen.keyMask >> keyToIndex(keyCode) & 1) > 0;
   }

   public static boolean hasKeyInput() {
      return Screen.keyMask != 0;
   }

   /**
    * Digit codes 48 to 57 (MIDP KEY_NUM0 to KEY_NUM9) map to 0 to 9, 42 (KEY_STAR) to 10 and 35
    * (KEY_POUND) to 11. The negative codes get 12 to 18, and any other code shares index 29.
    */
   public static int keyToIndex(int keyCode) {
      if (keyCode >= 48 && keyCode <= 57) {
         return keyCode - 48;
      } else {
         switch(keyCode) {
         case -7:
            return 13;
         case -6:
            return 12;
         case -5:
            return 14;
         case -4:
            return 16;
         case -3:
            return 15;
         case -2:
            return 18;
         case -1:
            return 17;
         case 35:
            return 11;
         case 42:
            return 10;
         default:
            return 29;
         }
      }
   }

   /**
    * Must run between frames. It moves pendingScreen into currentScreen, remembers the old id in
    * lastScreen, frees the old screen's resources, loads the new screen's resources, and finally
    * restarts the scene.
    */
   public final void applyPendingScreen() {
      if (pendingScreen >= 0) {
         lastScreen = currentScreen;
         currentScreen = pendingScreen;
         pendingScreen = -1;
         // With skipTransition false, only the id swap above happens.
         if (skipTransition) {
            transitionTick = 0;
            // leaveScreen switches on lastScreen, so it has to follow the assignment above.
            this.leaveScreen();
            // Clears held keys so the key that caused the switch does not also act on the new
            // screen.
            Screen.keyMask = 0;
            switch(currentScreen) {
            case 0:
               RenderUtil.buildPalette();
               Screen.playSound(loadSound("cover"), false);
               this.loadCoverSheet();
               this.loadOneSheet();
               this.menuCursor = 0;
               break;
            // Stops the cover music and starts the row shake (shakeOffset 200) that the main menu
            // plays before accepting input.
            case 2:
               Screen.stopMusic();
               this.loadCoverSheet();
               this.shakeOffset = 200;
               break;
            case 11:
               // Starts the title one menu row below the main menu layout. For example,
               // selectedMenu 4 starts at 204.
               this.slideY = 100 + this.selectedMenu * 26;
               // pageMode 0 means the page was entered from the main menu (screen 2). Only in
               // mode 0 can left and right switch between pages 5 and 6, so the second text block
               // is loaded only in that mode.
               pageMode = lastScreen == 2 ? 0 : 1;
               // From the options menu (pageMode 1), only helpText is loaded. That path arrives
               // through alias 3, which sets selectedMenu to 5.
               if (this.selectedMenu >= 5) {
                  this.helpText = this.loadTextData(1);
                  if (pageMode == 0) {
                     this.aboutText = this.loadTextData(0);
                  }
               }

               this.loadPageText();
               break;
            // Each visit to the exit dialog starts again at the confirm question.
            case 126:
               this.exitStep = 0;
            }

            // Runs only after the screen's resources are loaded.
            this.sceneDrawer.startScene();
         } else {
            skipTransition = true;
         }

      }
   }

   /**
    * Returns oneSheet for any which and index. loadOneSheet passes this object to RoleSprite.
    */
   public final BinArchive getArchive(int which, int index) {
      return oneSheet;
   }

   public final int getOffset(int which) {
      return 0;
   }

   /**
    * Loads only when oneSheet is null. Each failure is dropped on its own, so oneSheet and
    * roleSprite can end up in different states.
    */
   public final void loadOneSheet() {
      if (oneSheet == null) {
         try {
            oneSheet = new BinArchive("one", 11, 11);
         } catch (Exception e) {
         }

         try {
            this.roleSprite = new RoleSprite(this, "onedata", 26);
         } catch (Exception e) {
         }
      }

   }

   /**
    * coverSheet is created once and is not released by leaveScreen, so later screens reuse it.
    */
   private void loadCoverSheet() {
      if (coverSheet == null) {
         try {
            coverSheet = new BinArchive("cover", 66, 66);
         } catch (Exception e) {
         }
      }

      // Restarts the cover animation from the intro unless the previous screen was the cover
      // itself.
      if (lastScreen != 0) {
         this.animTick = 0;
         this.animPhase = -2;
      }

   }

   /**
    * Does nothing during a transition. Otherwise it expects both oneSheet and roleSprite to be
    * loaded, as they are after screen 0.
    */
   public final void releaseOneSheet() {
      if (!MenuScreen.isTransitioning()) {
         oneSheet.close();
         oneSheet = null;
         this.roleSprite.release();
         this.roleSprite = null;
         System.gc();
      }
   }

   /**
    * Frees what the screen being left loaded. Leaving the cover stops its music and frees
    * oneSheet. Leaving a page screen releases both text blocks and drops pageText.
    */
   private void leaveScreen() {
      this.sceneDrawer.clearScene();
      switch(lastScreen) {
      case 0:
         Screen.stopMusic();
         this.releaseOneSheet();
         break;
      case 11:
         if (this.helpText != null) {
            this.helpText.release();
         }

         if (this.aboutText != null) {
            this.aboutText.release();
         }

         this.helpText = null;
         this.aboutText = null;
         this.pageText = null;
      }

   }

   /**
    * Ignored while MenuScreen reports input blocked, so a screen change cannot be queued then.
    */
   public final void requestScreen(int screenId) {
      if (!MenuScreen.isInputBlocked()) {
         this.queueScreen(screenId, true);
      }
   }

   /**
    * Ids 9, 3, 10 and 8 are aliases for page screen 11 with selectedMenu 6, 5, 4 and 1. The nested
    * requestScreen overwrites pendingScreen with 11. For example, queueing 3 leaves selectedMenu 5
    * and pendingScreen 11.
    */
   private void queueScreen(int screen, boolean immediate) {
      skipTransition = immediate;
      pendingScreen = screen;
      if (screen == 9) {
         this.selectedMenu = 6;
         this.requestScreen(11);
      }

      if (screen == 3) {
         this.selectedMenu = 5;
         this.requestScreen(11);
      }

      if (screen == 10) {
         this.selectedMenu = 4;
         this.requestScreen(11);
      }

      if (screen == 8) {
         this.selectedMenu = 1;
         this.requestScreen(11);
      }

   }

   /**
    * Labels sit on a 240-wide screen: the left one at x 6 anchored TOP|LEFT (20), the right one at
    * x 234 anchored TOP|RIGHT (24), both at y 301.
    */
   public static void drawLeftSoftkey(String text, int color) {
      Screen.screenGraphics.setColor(color);
      Screen.screenGraphics.drawString(text, 6, 301, 20);
   }

   public static void drawRightSoftkey(String text, int color) {
      Screen.screenGraphics.setColor(color);
      Screen.screenGraphics.drawString(text, 234, 301, 24);
   }

   /**
    * Screen 6 calls subScreen's update, tick, layout, key and draw steps in that fixed order each
    * frame, with Screen.keyAction as the key. Ids with no case, such as -1, draw nothing.
    */
   public final void renderCurrent(Graphics gr) {
      if (!MenuScreen.isInputBlocked()) {
         switch(currentScreen) {
         case 0:
            this.drawCoverScene();
            break;
         case 2:
            this.drawMainMenu(gr);
            break;
         case 6:
            this.subScreen.updateMenu();
            this.subScreen.tickMenu();
            this.subScreen.layoutMenu();
            this.subScreen.handleKey(Screen.keyAction);
            this.subScreen.drawMenu(gr);
            break;
         case 7:
            this.drawSubMenu(gr);
            break;
         case 8:
            this.drawStageList(gr);
            break;
         case 11:
            this.drawMenuPage(gr);
            break;
         case 126:
            this.drawExitDialog(gr);
         }

         // The scene update, dialog and toast run after every screen, so the overlays draw on top.
         this.sceneDrawer.updateScene();
         this.drawDialog(gr);
         this.drawToast(gr);
      }
   }

   /**
    * Draws the cover animation and, once it reaches idle phase 3, overlays the blinking frame 7 or
    * 8 at (120, 255).
    */
   private void drawCoverScene() {
      Screen.setColor(0);
      this.runAnimPhase();
      if (this.animPhase == 3) {
         oneSheet.selectFrame(7 + this.animTick / 2);
         Screen.screenGraphics.drawImage(oneSheet.image, 120, 255, 17);
         // Any key starts the exit slide.
         if (Screen.keyPressed != Screen.NO_KEY) {
            this.animPhase = 4;
            this.slideX = 0;
         }
      }

   }

   /**
    * Frame 9 is anchored BOTTOM|HCENTER at 320 - x. Frame 4 scrolls left 30 pixels per frame along
    * y 328 (anchor BOTTOM|LEFT), with a second copy drawn just to its right while the first does
    * not reach x 240.
    */
   private void drawScrollingBand(int x) {
      if (!MenuScreen.isTransitioning()) {
         oneSheet.selectFrame(9);
         Screen.screenGraphics.drawImage(oneSheet.image, 120, 320 - x, 33);
         oneSheet.selectFrame(4);
         int width = oneSheet.image.getWidth();
         Screen.screenGraphics.drawImage(oneSheet.image, this.scrollX, 328, 36);
         // The second copy is only needed while the first ends before the right edge.
         if (this.scrollX + width < 240) {
            Screen.screenGraphics.drawImage(oneSheet.image, this.scrollX + width, 328, 36);
         }

         // When the strip has moved fully off the left edge, it jumps back by one width. For
         // example, with width 100, -90 becomes -120 and then -20.
         this.scrollX -= 30;
         if (this.scrollX + width < 0) {
            this.scrollX += width;
         }

      }
   }

   /**
    * Intro steps: 0 fades over five frames, and 1 raises the band until introOffset reaches 0.
    * From 2 on, roleSprite frame (introStep - 2) / introDiv is drawn. Frames 10, 11, 20, 24 and 25
    * are replaced by a fire flash. Once the frame index passes 25, animPhase moves to -1.
    */
   private void drawIntroSequence() {
      Screen.setColor(2080);
      // With introDiv 1, introStep 12 gives 10 and takes the flash branch.
      switch((this.introStep - 2) / this.introDiv) {
      case 10:
      case 11:
      case 20:
      case 24:
      case 25:
         RenderUtil.drawFire(Screen.screenGraphics, true);
         Screen.setColor((this.introStep - 2) / this.introDiv == 10 || (this.introStep - 2) / this.introDiv != 25 ? 16777215 : 0);
         // animTick is 0 when this branch is entered, so the test below passes at once and each
         // flash index lasts one frame.
         ++this.animTick;
         if (this.animTick > 0) {
            ++this.introStep;
            this.animTick = 0;
         }

         if ((this.introStep - 2) / this.introDiv > 25) {
            ++this.animPhase;
         }

         return;
      default:
         switch(this.introStep) {
         case 0:
            this.drawScrollingBand(this.introOffset);
            // animTick runs 0 to 4 here and indexes introAlphas. Once it reaches the array length,
            // it resets and the step advances.
            RenderUtil.fillTiled(0, 0, 240, 320, 0, this.introAlphas[this.animTick] * 100 / 256);
            ++this.animTick;
            if (this.animTick >= this.introAlphas.length) {
               ++this.introStep;
               this.animTick = 0;
            }
            break;
         // Raising introOffset by 5 per frame brings the band from 470 up to the bottom edge at
         // 320.
         case 1:
            this.drawScrollingBand(this.introOffset);
            this.introOffset += 5;
            if (this.introOffset >= 0) {
               ++this.introStep;
               this.introOffset = 0;
            }
            break;
         // Frames with indices other than the flash ones come from roleSprite.
         default:
            this.drawScrollingBand(this.introOffset);
            this.roleSprite.selectFrame((this.introStep - 2) / this.introDiv);
            this.roleSprite.moveTo(0, 0, 0);
            ++this.introStep;
            if ((this.introStep - 2) / this.introDiv > 25) {
               ++this.animPhase;
            }
         }

      }
   }

   public final void drawMenuItem(int index) {
      this.drawScrollingBand(0);
      this.roleSprite.selectFrame(index);
      this.roleSprite.moveTo(0, 0, 0);
   }

   /**
    * Skipped during a transition. Otherwise frame 24 is drawn top-centered at y -10, so its top is
    * cut off by 10 pixels.
    */
   private void drawCoverTitle(Graphics g) {
      if (!MenuScreen.isTransitioning()) {
         coverSheet.selectFrame(24);
         g.drawImage(coverSheet.image, 120, -10, 17);
      }
   }

   private void drawCoverFooter(Graphics gr) {
      coverSheet.selectFrame(23);
      gr.drawImage(coverSheet.image, 220, 79, 24);
      smallSheet.selectFrame(8);
      Screen.screenGraphics.drawImage(smallSheet.image, 120, 320, 33);
   }

   /**
    * One step of the cover animation per call. Phases -1, 0, 1 and 2 count animTick and move to
    * the next phase when done. Phase 3 waits for drawCoverScene to see a key, and phase 4 slides
    * the figure out and then requests the main menu.
    */
   private void runAnimPhase() {
      switch(this.animPhase) {
      case -2:
         this.drawIntroSequence();
         break;
      // Flashes the fire for 7 frames (animTick 0 to 6) before the fade-in.
      case -1:
         RenderUtil.drawFire(Screen.screenGraphics, true);
         Screen.setColor(0);
         ++this.animTick;
         if (this.animTick > 6) {
            this.animTick = 0;
            ++this.animPhase;
         }
         break;
      // The fill value falls as animTick rises. For animTick 0 it is 255 * 100 / 256 = 99. For
      // animTick 10 it is (255 - 155 * 10 / 5 / 2) * 100 / 256 = 39, the same dim level
      // drawMenuPage uses.
      case 0:
         drawCoverTitle(Screen.screenGraphics);
         drawCoverFooter(Screen.screenGraphics);
         RenderUtil.drawFire(Screen.screenGraphics, true);
         if (this.animTick < 0) {
            Screen.setColor(0);
            ++this.animTick;
            break;
         }

         RenderUtil.fillTiled(0, 0, 240, 320, 0, (255 - 155 * this.animTick / 5 / 2) * 100 / 256);
         ++this.animTick;
         if (this.animTick > 10) {
            this.animTick = 0;
            ++this.animPhase;
         }
         break;
      // Frame 10 drops through textYs, two frames per entry, over 10 frames, and ends at 44 + 3.
      case 1:
         drawCoverTitle(Screen.screenGraphics);
         RenderUtil.drawFire(Screen.screenGraphics, true);
         oneSheet.selectFrame(10);
         // animTick / 2 runs 0 to 4, so each of the five Y values shows for two frames.
         Screen.screenGraphics.drawImage(oneSheet.image, 120, this.textYs[this.animTick / 2] + 3, 17);
         drawCoverFooter(Screen.screenGraphics);
         ++this.animTick;
         if (this.animTick >= 10) {
            this.animTick = 0;
            ++this.animPhase;
         }
         break;
      // With the figure at rest, cloud frame 52 slides through textOffsetsY over the next 10
      // frames.
      case 2:
         drawCoverTitle(Screen.screenGraphics);
         RenderUtil.drawFire(Screen.screenGraphics, true);
         oneSheet.selectFrame(10);
         Screen.screenGraphics.drawImage(oneSheet.image, 120, this.textYs[this.textYs.length - 1] + 3, 17);
         coverSheet.selectFrame(52);
         Screen.screenGraphics.drawImage(coverSheet.image, 120, this.textOffsetsY[this.animTick / 2], 17);
         drawCoverFooter(Screen.screenGraphics);
         ++this.animTick;
         if (this.animTick >= 10) {
            this.animTick = 0;
            ++this.animPhase;
         }
         break;
      // Idle loop. drawCharacterFull keeps animTick cycling through 0 to 3, and drawCoverScene
      // reads it to pick frame 7 or 8.
      case 3:
         this.drawCharacter(Screen.screenGraphics, true, 120);
         break;
      // slideX drops 40 per frame, and the figure's x is 120 + slideX.
      case 4:
         this.slideX -= 40;
         this.drawCharacter(Screen.screenGraphics, true, 120 + this.slideX);
         // The menu is requested once slideX passes below the negative of oneSheet.getHeight(10).
         if (this.slideX < -oneSheet.getHeight(10)) {
            this.requestScreen(2);
         }
         break;
      default:
         break;
      }

   }

   private void drawCharacter(Graphics gr, boolean drawPerson, int offsetX) {
      this.drawCharacterFull(gr, drawPerson, offsetX, true);
   }

   /**
    * Layer order: title, fire, figure frame 10, cloud frame 52 and the cycling cloud, then figure
    * frame 5 or 6, then the footer. drawPerson and drawCloud each skip their layers, and the menus
    * call this with drawPerson false.
    */
   private void drawCharacterFull(Graphics gr, boolean drawPerson, int offsetX, boolean drawCloud) {
      Screen.setColor(0);
      drawCoverTitle(Screen.screenGraphics);
      RenderUtil.drawFire(gr, true);
      if (drawPerson) {
         oneSheet.selectFrame(10);
         Screen.screenGraphics.drawImage(oneSheet.image, offsetX, this.textYs[this.textYs.length - 1] + 3, 17);
      }

      // setFrame with -1 is used here, while the cycling clouds below use selectFrame.
      if (drawCloud) {
         coverSheet.setFrame(52, (byte)-1);
         gr.drawImage(coverSheet.image, 120, this.textOffsetsY[this.textOffsetsY.length - 1], 17);
         // Only cloud steps 0 to 8 have a frame. Each is drawn at its x/y pair from
         // cloudPositions, with x moved 1 to the right.
         if (this.cloudTick / this.cloudDiv < 9) {
            coverSheet.selectFrame(this.cloudTick / this.cloudDiv);
            // cloudPositions holds x/y pairs, one per cloud frame
            gr.drawImage(coverSheet.image, this.cloudPositions[this.cloudTick / this.cloudDiv * 2] + 1, this.cloudPositions[this.cloudTick / this.cloudDiv * 2 + 1], 20);
         }

         // cloudTick advances even when no cloud frame is drawn, which gives the pause between
         // cloud runs.
         ++this.cloudTick;
         if (this.cloudTick / this.cloudDiv >= 55) {
            this.cloudTick = 0;
         }
      }

      // animTick / 2 alternates frame 5 and 6, two frames each. The frame is drawn at offsetX -
      // 103, so it follows the slide-out.
      if (drawPerson) {
         oneSheet.selectFrame(5 + this.animTick / 2);
         gr.drawImage(oneSheet.image, offsetX - 103, 266, 20);
      }

      if (drawCloud) {
         this.drawCoverFooter(Screen.screenGraphics);
      }

      // animTick is shared with runAnimPhase. Wrapping it to 0 to 3 keeps the phase 3 frames in
      // range.
      ++this.animTick;
      this.animTick %= 4;
   }

   /**
    * Draws the volume icon centered (anchor 3) and blacks out the bars at and above sliderValue.
    * The confirm and back keys store the step and save. Left and right change it, and soundLevel
    * is recomputed at once.
    */
   private void drawVolumeBars(Graphics gr) {
      smallSheet.selectFrame(41);
      gr.drawImage(smallSheet.image, 120, 170, 3);
      gr.setColor(0);

      // Bar i is at x 139 + 8i, 7 + 4i tall, ending at y 179. For example, with sliderValue 2,
      // bars 2 and 3 are covered, the first by a 3 by 15 rectangle at (155, 164).
      for(int i = sliderValue; i < 4; ++i) {
         gr.fillRect(139 + i * 8, 172 - i * 4, 3, 7 + i * 4);
      }

      // Any of -7, -6 or -5 leaves to screen 2 and writes the step through saveProgress.
      switch(Screen.keyPressed) {
      case -7:
      case -6:
      case -5:
         this.requestScreen(2);
         savedSlider = sliderValue;
         this.saveProgress();
         break;
      // For example, step 3 gives soundLevel 80 * 3 / 4 = 60. The move sound then plays at the new
      // level.
      case -4:
      case 54:
      case 104:
         sliderValue = Screen.increment(sliderValue, 5, false);
         Screen.soundLevel = 80 * sliderValue / sliderMax;
         Screen.playSound(moveSound, false);
         break;
      case -3:
      case 52:
      case 102:
         sliderValue = Screen.decrement(sliderValue, 5, false);
         Screen.soundLevel = 80 * sliderValue / sliderMax;
         Screen.playSound(moveSound, false);
      }

   }

   /**
    * Reads Screen.keyAction, not keyPressed. Back returns to screen 2 from the main menu path or
    * screen 6 from the options path. Up and down scroll one line at a time.
    */
   private void drawTextPage(Graphics gr) {
      // Both pageScroll and pageLines must be set by loadPageText before this runs.
      switch(Screen.keyAction) {
      case -7:
         if (pageMode == 0) {
            this.requestScreen(2);
         } else {
            this.requestScreen(6);
         }
         break;
      case -2:
      case 56:
      case 98:
         // Scrolling stops once the last 10 lines are on screen. For example, with 25 lines
         // pageScroll stops at 15.
         if (this.pageScroll + 10 < pageLines) {
            this.pageScroll = Screen.increment(this.pageScroll, pageLines, false);
         }
         break;
      case -1:
      case 50:
      case 116:
         if (this.pageScroll > 0) {
            this.pageScroll = Screen.decrement(this.pageScroll, pageLines, false);
         }
      }

      // Rows start at y 60 inside the 220-pixel scrollbar track at x 230.
      int posY = 60;
      gr.setColor(9546);
      gr.drawRect(230, 60, 2, 220);
      gr.setColor(745597);
      gr.fillRect(231, 60, 1, 220);
      gr.setColor(4848122);
      // The thumb is sized for 10 rows of lineCount. For example, with 44 lines it is 2200 / 44 =
      // 50 tall, and at pageScroll 11 its top is 60 + 11 * 220 / 44 = 115.
      gr.fillRect(231, 60 + this.pageScroll * 220 / pageText.lineCount, 1, 2200 / pageText.lineCount);
      gr.setColor(11063039);

      // Shows at most 10 rows from pageScroll. Text rows take 20 pixels, and icon rows take the
      // height of small frame 20 plus 2.
      for(int line = this.pageScroll; line < this.pageScroll + 10 && line < pageLines; ++line) {
         // lines of the form "img:<n>" show an icon instead of text
         if (pageText.lineAt(line).startsWith("img:")) {
            String iconIndex = pageText.lineAt(line).substring(4, pageText.lineAt(line).length());
            // Icon numbers below 5 get frame 20 behind them. The icon itself is frame 10 + n,
            // centered at (20, posY + 10).
            if (Integer.parseInt(iconIndex) < 5) {
               smallSheet.selectFrame(20);
               gr.drawImage(smallSheet.image, 10, posY, 20);
            }

            smallSheet.selectFrame(10 + Integer.parseInt(iconIndex));
            gr.drawImage(smallSheet.image, 20, posY + 10, 3);
            posY += smallSheet.getHeight(20) + 2;
         } else {
            gr.drawString(pageText.lineAt(line), 10, posY, 20);
            posY += 20;
         }
      }

   }

   /**
    * Stores the text for drawDialog. drawMainMenu and drawOptionsMenu check dialogVisible
    * themselves and take the yes and no keys.
    */
   public final void showDialog(String text, boolean withYesNo) {
      this.dialogVisible = true;
      this.dialogText = text;
   }

   public final void hideDialog() {
      this.dialogVisible = false;
      this.dialogText = "";
   }

   /**
    * Draws the yes/no band at the bottom: a tinted fill from y 245, 66 tall, edged by tiled frame
    * 32 at y 236 and 311. The question is centered at y 264, and the two labels sit at the bottom
    * corners with BOTTOM|LEFT (36) and BOTTOM|RIGHT (40) anchors.
    */
   private void drawDialog(Graphics gr) {
      if (!MenuScreen.isInputBlocked()) {
         if (this.dialogVisible) {
            // Skipped while input is blocked, so the band disappears during transitions.
            RenderUtil.fillTiled(0, 245, 240, 66, 1850475, 80);
            RenderUtil.tileHorizontally(smallSheet.selectFrame(32), 0, 236, 240);
            RenderUtil.tileHorizontally(smallSheet.selectFrame(32), 0, 311, 240);
            RenderUtil.drawOutlinedString(gr, this.dialogText, 120, 264, 17, 11599614, 17020);
            RenderUtil.drawOutlinedString(gr, "是", 5, 306, 36, 11599614, 17020);
            RenderUtil.drawOutlinedString(gr, "否", 235, 306, 40, 11599614, 17020);
         }

      }
   }

   /**
    * duration counts frames of drawToast, and -1 keeps the toast until a key is pressed. Nothing
    * happens while input is blocked.
    */
   public final void showToast(String text, int duration) {
      if (!MenuScreen.isInputBlocked()) {
         this.toastDuration = duration;
         this.setToast(text);
         this.toastOffset = 0;
      }
   }

   /**
    * Places the box top at y 75 and stores selectAction in toastResult. For a one-line toast, the
    * box is 38 tall, so the offset is 75 - (160 - 19) = -66.
    */
   public final void showToastAt(String text, int duration, int selectAction) {
      this.showToast(text, duration);
      // Reads toastLines, so it relies on showToast having wrapped the text.
      this.toastOffset = 75 - (160 - (28 * this.toastLines[0] + 10) / 2);
      this.toastResult = selectAction;
   }

   /**
    * Resets the position, result and frame count, and wraps the text into toastLines. It keeps the
    * current toastDuration, so a direct call like the one in drawStageList uses whatever duration
    * is left, 10 after a clear.
    */
   private void setToast(String text) {
      this.toastOffset = 0;
      this.toastState = 1;
      this.toastText = text;
      this.toastResult = -1;
      // drawToast reads line lengths from this result.
      this.toastLines = TextBlock.wrap(this.toastText, 200, 6);
      if (this.toastDuration == -1) {
         this.toastSticky = true;
      }

   }

   /**
    * Besides hiding the toast, it raises subScreen.menuDepth by one up to 4 and clears menuBusy,
    * so it needs subScreen to exist.
    */
   private void clearToast() {
      if (!MenuScreen.isInputBlocked()) {
         this.toastState = 0;
         this.toastLines = null;
         this.toastDuration = 10;
         this.toastResult = -1;
         this.toastSticky = false;
         // The cap keeps repeated toasts from pushing menuDepth past 4.
         if (this.subScreen.menuDepth < 4) {
            ++this.subScreen.menuDepth;
         }

         this.subScreen.menuBusy = false;
      }
   }

   /**
    * Draws the toast centered on y 160 plus toastOffset. A key closes it from its second frame on.
    * Otherwise it closes when toastState reaches toastDuration, which with duration 10 means 9
    * drawn frames.
    */
   private void drawToast(Graphics gr) {
      // toastState > 1 ignores the frame the toast was raised on.
      if (Screen.keyPressed != Screen.NO_KEY && this.toastState > 1) {
         this.clearToast();
      }

      if (this.toastState > 0) {
         if (this.toastText.length() > 0) {
            // 28 pixels per line plus 10. For example, 2 lines give 66, so the box spans y 127 to
            // 193 and frame 32 is tiled 9 above and just below it.
            int boxHeight = 28 * this.toastLines[0] + 10;
            RenderUtil.fillTiled(0, (320 - boxHeight) / 2 + this.toastOffset, 240, boxHeight, 1850475, 90);
            RenderUtil.tileHorizontally(smallSheet.selectFrame(32), 0, (320 - boxHeight) / 2 - 9 + this.toastOffset, 240);
            RenderUtil.tileHorizontally(smallSheet.selectFrame(32), 0, (320 - boxHeight) / 2 + boxHeight + this.toastOffset, 240);
            int top = 160 - boxHeight / 2 + this.toastOffset;
            // A single line uses the whole string, so toastLines is only used for the count.
            if (this.toastLines[0] == 1) {
               drawOutlinedText(gr, this.toastText, 120, top + 10, 17, 11599614, 17020);
            } else {
               // toastLines[0] is the line count, toastLines[n] the length of line n - 1
               int start = 0;

               // At most two rows are drawn, whatever the line count.
               for(int line = 0; line < 2 && line < this.toastLines[0]; ++line) {
                  if (line == 0) {
                     start = 0;
                  } else {
                     // start adds up the lengths of the lines before this one. The last line
                     // always ends at the end of the text.
                     start += this.toastLines[line];
                  }

                  int end;
                  if (line + 1 >= this.toastLines[0]) {
                     end = this.toastText.length();
                  } else {
                     end = start + this.toastLines[line + 1];
                  }

                  // The clamp keeps substring inside the text if the lengths add up past it.
                  if (end >= this.toastText.length()) {
                     end = this.toastText.length();
                  }

                  drawOutlinedText(gr, this.toastText.substring(start, end), 120, top + 10 + 28 * line, 17, 11599614, 17020);
               }
            }
         }

         // Sticky toasts still count up, but only a key closes them.
         ++this.toastState;
         if (this.toastDuration != -1) {
            if (this.toastState >= this.toastDuration) {
               this.clearToast();
            }

         }
      }
   }

   /**
    * Four copies in outerColor, offset one pixel right, down, up and left, make the outline, and
    * innerColor is drawn last on top. anchorY is passed straight through as the drawString anchor.
    */
   public static void drawOutlinedText(Graphics gr, String text, int posX, int posY, int anchorY, int innerColor, int outerColor) {
      gr.setColor(outerColor);
      gr.drawString(text, posX + 1, posY, anchorY);
      gr.setColor(outerColor);
      gr.drawString(text, posX, posY + 1, anchorY);
      gr.setColor(outerColor);
      gr.drawString(text, posX, posY - 1, anchorY);
      gr.setColor(outerColor);
      gr.drawString(text, posX - 1, posY, anchorY);
      gr.setColor(innerColor);
      gr.drawString(text, posX, posY, anchorY);
   }

   /**
    * Reads entry ind of rawSheet and rewinds the sheet. It returns null if reading fails, and
    * loadPageText would then fail on lineCount.
    */
   private TextBlock loadTextData(int ind) {
      TextBlock block = null;
      try {
         block = new TextBlock(rawSheet.readEntry(ind));
         rawSheet.rewind();
      } catch (Exception e) {
      }

      return block;
   }

   /**
    * The title slides up from slideY. Once it has settled at 15, it can flash after a page switch,
    * and the page body is drawn under panel frame 25.
    */
   private void drawMenuPage(Graphics gr) {
      this.drawCharacterFull(gr, false, 120, false);
      // each nibble of 1698939408 selects the title frame of one menu entry
      if (this.slideY <= 15) {
         // Dims the top 60 pixels behind the settled title.
         RenderUtil.fillTiled(0, 0, 240, 60, 0, 39);
         // Flash frames 1 to 3 draw the title from three frame ranges with setFrameFaded. Case 4
         // and 0 draw it normally.
         switch(this.flashFrame) {
         case 1:
            coverSheet.setFrameFaded(39 + (1698939408 >> (this.selectedMenu << 2) & 15), (byte)-1, 20);
            break;
         case 2:
            coverSheet.setFrameFaded(26 + (1698939408 >> (this.selectedMenu << 2) & 15), (byte)-1, 20);
            break;
         case 3:
            coverSheet.setFrameFaded(9 + (1698939408 >> (this.selectedMenu << 2) & 15), (byte)-1, 20);
            break;
         default:
            coverSheet.selectFrame(9 + (1698939408 >> (this.selectedMenu << 2) & 15));
         }

         // The flash runs 4 frames and then stops by itself.
         if (this.flashFrame > 0) {
            ++this.flashFrame;
            if (this.flashFrame > 4) {
               this.flashFrame = 0;
            }
         }

         gr.drawImage(coverSheet.image, 120, this.slideY, 17);
         ++this.animFrame;
         this.animFrame %= 6;
         // The bouncing side markers show only on text pages reached from the main menu, where
         // left and right switch pages. They use the same turnaround rule as bobOffset.
         if (pageMode == 0 && this.selectedMenu >= 5) {
            smallSheet.selectFrame(28);
            gr.drawImage(smallSheet.image, 170 + this.starOffset, 25, 6);
            Screen.drawImageAt(smallSheet.image, 70 - this.starOffset, 25, 10);
            this.starOffset += this.starStep;
            if (this.starOffset > 5 || this.starOffset < 0) {
               this.starStep = -this.starStep;
            }
         }
      } else {
         coverSheet.selectFrame(9 + (1698939408 >> (this.selectedMenu << 2) & 15));
         gr.drawImage(coverSheet.image, 120, this.slideY, 17);
      }

      // Moving after drawing means the first frame shows the start position.
      this.slideY -= 40;
      if (this.slideY < 15) {
         this.slideY = 15;
      }

      // Left and right cycle between pages 5 and 6 (7 goes to 5, 4 goes to 6). Each switch reloads
      // the text, resets scrolling and starts the title flash.
      if (this.slideY <= 15) {
         if (pageMode == 0 && this.selectedMenu >= 5) {
            switch(Screen.keyPressed) {
            case -4:
            case 54:
            case 104:
               Screen.playSound(confirmSound, false);
               ++this.selectedMenu;
               if (this.selectedMenu > 6) {
                  this.selectedMenu = 5;
               }

               this.loadPageText();
               this.flashFrame = 1;
               break;
            case -3:
            case 52:
            case 102:
               Screen.playSound(confirmSound, false);
               --this.selectedMenu;
               if (this.selectedMenu < 5) {
                  this.selectedMenu = 6;
               }

               this.loadPageText();
               this.flashFrame = 1;
            }
         }

         // Text pages draw the panel from x 0 with TOP|LEFT. The other pages center it on x 120.
         coverSheet.setFrameFaded(25, (byte)-1, 30);
         // Pages without a case draw only the panel and the arrow.
         switch(this.selectedMenu) {
         case 1:
            gr.drawImage(coverSheet.image, 120, 55, 17);
            this.drawStageList(gr);
            break;
         case 4:
            gr.drawImage(coverSheet.image, 120, 55, 17);
            this.drawVolumeBars(gr);
            break;
         case 5:
         case 6:
            gr.drawImage(coverSheet.image, 0, 55, 20);
            this.drawTextPage(gr);
            break;
         default:
            break;
         }

         // The arrow bobs on every page once the title has settled.
         this.drawArrow(gr, 1, true);
      }

   }

   /**
    * Frame 5 + frameIndex is anchored VCENTER|RIGHT (10) at the right edge, 300 - bobOffset down.
    * animate false draws it without moving.
    */
   public final void drawArrow(Graphics gr, int frameIndex, boolean animate) {
      smallSheet.selectFrame(5 + frameIndex);
      gr.drawImage(smallSheet.image, 240, 300 - this.bobOffset, 10);
      if (animate) {
         this.bobOffset += this.bobStep;
         if (this.bobOffset > 5 || this.bobOffset < 0) {
            this.bobStep = -this.bobStep;
         }
      }

   }

   /**
    * Pages 5 and 6 need helpText or aboutText already loaded, or lineCount cannot be read.
    * menuCursor is set to the page so the main menu highlights the same row on return.
    */
   private void loadPageText() {
      if (!MenuScreen.isTransitioning()) {
         switch(this.selectedMenu) {
         case 5:
            this.pageText = this.helpText;
            this.pageLines = this.pageText.lineCount;
            break;
         case 6:
            this.pageText = this.aboutText;
            this.pageLines = this.pageText.lineCount;
            break;
         default:
            break;
         }

         this.pageScroll = 0;
         this.menuCursor = this.selectedMenu;
      }
   }

   /**
    * Eight rows, 26 pixels apart from y 100. While shaking, even rows shift left and odd rows
    * shift right by the shake amount. After that, the highlighted row animates and input is read
    * only while no cursor animation runs.
    */
   private void drawMainMenu(Graphics gr) {
      // The shake value is taken before this frame changes it, so the rows and the test below use
      // the same value.
      int shake = this.shakeOffset;
      this.drawCharacter(gr, false, 120);
      int posY = 100;

      // each nibble of 1698939408 selects the button frame of one menu row
      for(int item = 0; item < 8; ++item) {
         // No row is highlighted during the shake.
         if (item == this.menuCursor && shake == 0) {
            drawMenuButton(gr, 1698939408 >> (item << 2) & 15, posY);
            // The cursor moves at the midpoint of the 6-frame animation. With cursorRate 1, that
            // is after the frame drawn with cursorMove 4.
            if (this.cursorMove / this.cursorRate == 4 && this.cursorMove % this.cursorRate == 0) {
               if (this.cursorDir == 1) {
                  this.menuCursor = Screen.increment(this.menuCursor, 8, true);
               } else {
                  this.menuCursor = Screen.decrement(this.menuCursor, 8, true);
               }
            }

            advanceCursor();
         } else {
            coverSheet.selectFrame(39 + (1698939408 >> (item << 2) & 15));
            gr.drawImage(coverSheet.image, 120 - (item % 2 == 0 ? 1 : -1) * shake, posY, 17);
         }

         posY += 26;
      }

      // The last shake frame flashes the screen white through Screen.setColor and ends the shake.
      if (shake != 0) {
         this.shakeOffset -= 31;
         if (this.shakeOffset < -30) {
            Screen.setColor(16777215);
            this.shakeOffset = 0;
         }

      } else if (this.cursorMove == 0) {
         // With the dialog up, -7 only closes it and -6 closes it and quits.
         if (this.dialogVisible) {
            switch(Screen.keyPressed) {
            case -7:
               this.hideDialog();
               break;
            case -6:
               this.hideDialog();
               Screen.exitApp();
            }

         } else {
            // -1 means no selection this frame. Up and down only start the cursor animation.
            int choice = -1;
            switch(Screen.keyPressed) {
            case -6:
            case -5:
            case 53:
            case 103:
               choice = this.menuCursor;
               Screen.playSound(moveSound, false);
               break;
            case -2:
            case 56:
            case 98:
               if (this.cursorMove == 0) {
                  this.cursorDir = 1;
                  this.cursorMove = 1;
               }

               Screen.playSound(confirmSound, false);
               break;
            case -1:
            case 50:
            case 116:
               if (this.cursorMove == 0) {
                  this.cursorDir = -1;
                  this.cursorMove = 1;
               }

               Screen.playSound(confirmSound, false);
            }

            // Rows: 0 start menu (7), 1 stage list if level 0 is unlocked, 2 new game once
            // stageCleared, 3 open the URL and exit, 4 volume (alias 10), 5 and 6 text pages
            // (aliases 3 and 9), 7 exit dialog (126).
            switch(choice) {
            case 0:
               this.requestScreen(7);
               break;
            case 1:
               // The alias 8 opens the stage list on page screen 11.
               if (!levelUnlocked[0]) {
                  this.showToast("目前没有可选关卡！", 10);
               } else {
                  this.requestScreen(8);
               }
               break;
            case 2:
               if (!stageCleared) {
                  this.showToast("通关后方可进入！", 20);
               } else {
                  this.startNewGame();
               }
               break;
            case 3:
               exitRequested = true;
               openUrl("http://carrier.example/gcomm1/portal/spchannel.do?url=http://store.example/wap/s.do?j=3channel");
               break;
            case 4:
               this.requestScreen(10);
               break;
            case 5:
               this.requestScreen(3);
               break;
            case 6:
               this.requestScreen(9);
               break;
            case 7:
               this.requestScreen(126);
            }

         }
      }
   }

   /**
    * The animation phase, cursorMove / cursorRate, picks the backing frame 22 strength (25, 15 or
    * 5) and the button frame from three ranges (9, 26 or 39 plus buttonIndex). The strongest
    * change is at phases 3 and 4, around the cursor step.
    */
   private void drawMenuButton(Graphics gr, int buttonIndex, int posY) {
      switch(this.cursorMove / this.cursorRate) {
      case 1:
      case 6:
         coverSheet.setFrameFaded(22, (byte)-1, 25);
         gr.drawImage(coverSheet.image, 120, posY - 5, 17);
         coverSheet.setFrameFaded(9 + buttonIndex, (byte)-1, 40);
         break;
      case 2:
      case 5:
         coverSheet.setFrameFaded(22, (byte)-1, 15);
         gr.drawImage(coverSheet.image, 120, posY - 5, 17);
         coverSheet.setFrameFaded(26 + buttonIndex, (byte)-1, 40);
         break;
      case 3:
      case 4:
         coverSheet.setFrameFaded(22, (byte)-1, 5);
         gr.drawImage(coverSheet.image, 120, posY - 5, 17);
         coverSheet.setFrameFaded(39 + buttonIndex, (byte)-1, 40);
         break;
      default:
         coverSheet.setFrameFaded(22, (byte)-1, 25);
         gr.drawImage(coverSheet.image, 120, posY - 5, 17);
         coverSheet.selectFrame(9 + buttonIndex);
      }

      gr.drawImage(coverSheet.image, 120, posY, 17);
      smallSheet.selectFrame(36 + this.animFrame / 3);
      // The markers move out and back: the offset is (3 - |3 - p|) * 10, so the left marker goes
      // 50, 40, 30, 20, 20, 30, 40 over phases 0 to 6, and the right one mirrors it from 190.
      gr.drawImage(smallSheet.image, 50 - (3 - Math.abs(3 - this.cursorMove / this.cursorRate)) * 10, posY + 12, 3);
      Screen.drawImageAt(smallSheet.image, 190 + (3 - Math.abs(3 - this.cursorMove / this.cursorRate)) * 10, posY + 12, 3);
   }

   /**
    * Called once per frame for the highlighted row. cursorMove counts on only while it is above 0.
    * With rate 1, it is drawn as 1 to 6 and then reset, so an animation lasts 6 frames.
    */
   private void advanceCursor() {
      ++this.animFrame;
      this.animFrame %= 6;
      if (this.cursorMove > 0) {
         ++this.cursorMove;
      }

      if (this.cursorMove / this.cursorRate > 6) {
         this.cursorMove = 0;
      }

   }

   /**
    * Two rows at y 130 and 158. -7 goes back to the main menu. Row 0 starts a game, and row 1
    * continues only when unlockedLevel is at least 1.
    */
   private void drawSubMenu(Graphics gr) {
      if (!MenuScreen.isInputBlocked()) {
         int choice = -1;
         // The up and down keys both set cursorDir to -1.
         switch(Screen.keyPressed) {
         case -7:
            this.requestScreen(2);
            break;
         case -6:
         case -5:
         case 53:
         case 103:
            Screen.playSound(moveSound, false);
            choice = this.subMenuCursor;
            break;
         case -2:
         case 56:
         case 98:
            Screen.playSound(confirmSound, false);
            if (this.cursorMove == 0) {
               this.cursorDir = -1;
               this.cursorMove = 1;
            }
            break;
         case -1:
         case 50:
         case 116:
            Screen.playSound(confirmSound, false);
            if (this.cursorMove == 0) {
               this.cursorDir = -1;
               this.cursorMove = 1;
            }
         }

         // Runs before drawing, so the screen switch is queued in the same frame as the key.
         switch(choice) {
         case 0:
            this.startGame();
            break;
         case 1:
            // unlockedLevel is 0 until a game has been started or loaded from storage.
            if (unlockedLevel < 1) {
               this.showToast("目前不能继续游戏！", 10);
               break;
            }

            this.loadSavedGame();
         }

         this.drawCharacter(gr, false, 120);
         // Rows are 28 apart here, not 26 as in the main menu.
         int posY = 130;

         // each nibble of 135 selects the button frame of one row
         for(int item = 0; item < 2; ++item) {
            if (item == this.subMenuCursor) {
               drawMenuButton(gr, 135 >> (item << 2) & 15, posY);
               if (this.cursorMove / this.cursorRate == 4 && this.cursorMove % this.cursorRate == 0) {
                  if (this.cursorDir == 1) {
                     this.subMenuCursor = Screen.increment(this.subMenuCursor, 2, true);
                  } else {
                     this.subMenuCursor = Screen.decrement(this.subMenuCursor, 2, true);
                  }
               }

               advanceCursor();
            } else {
               coverSheet.selectFrame(39 + (135 >> (item << 2) & 15));
               gr.drawImage(coverSheet.image, 120, posY, 17);
            }

            posY += 28;
         }

         this.drawArrow(gr, 1, true);
      }
   }

   /**
    * Options overlay on a fully dimmed screen: five rows from y 90, 28 apart. With the dialog up,
    * -6 acts on confirmChoice and -7 closes the dialog. Otherwise -7 and row 0 resume the game
    * with its music.
    */
   public final void drawOptionsMenu(Graphics gr) {
      RenderUtil.fillTiled(0, 0, 240, 320, 0, 62);
      gr.setColor(16777215);
      int posY = 90;
      // each nibble selects the button frame of one row; the sound row differs by sound state
      int buttonCodes = Screen.soundLevel == 0 ? 431288 : 431272;

      // Same cursor animation as the main menu, wrapping over 5 rows.
      for(int item = 0; item < 5; ++item) {
         if (item == this.optionCursor) {
            drawMenuButton(gr, buttonCodes >> (item << 2) & 15, posY);
            if (this.cursorMove / this.cursorRate == 4 && this.cursorMove % this.cursorRate == 0) {
               if (this.cursorDir == 1) {
                  this.optionCursor = Screen.increment(this.optionCursor, 5, true);
               } else {
                  this.optionCursor = Screen.decrement(this.optionCursor, 5, true);
               }
            }

            advanceCursor();
         } else {
            coverSheet.selectFrame(39 + (buttonCodes >> (item << 2) & 15));
            gr.drawImage(coverSheet.image, 120, posY, 17);
         }

         posY += 28;
      }

      // Keys other than -6 and -7 leave the dialog open. -7 breaks out to hideDialog.
      if (this.dialogVisible) {
         switch(Screen.keyPressed) {
         case -7:
            break;
         case -6:
            // confirmChoice 4 closes the dialog, ends the game through subScreen and quits the
            // app.
            if (this.confirmChoice == 4) {
               this.hideDialog();
               this.subScreen.quitGame();
               Screen.exitApp();
               return;
            }

            if (this.confirmChoice == 3) {
               this.subScreen.quitGame();
               this.requestScreen(2);
               break;
            }

            return;
         default:
            return;
         }

         // Reached from -7 or from choice 3, which has already queued the main menu.
         this.hideDialog();
      } else {
         // -1 means no row was chosen this frame.
         int choice = -1;
         switch(Screen.keyPressed) {
         case -7:
            this.playBgm();
            this.subScreen.openMenu(2);
            break;
         case -6:
         case -5:
         case 53:
         case 103:
            choice = this.optionCursor;
            break;
         case -2:
         case 56:
         case 98:
            Screen.playSound(confirmSound, false);
            if (this.cursorMove == 0) {
               this.cursorDir = 1;
               this.cursorMove = 1;
            }
            break;
         case -1:
         case 50:
         case 116:
            Screen.playSound(confirmSound, false);
            if (this.cursorMove == 0) {
               this.cursorDir = -1;
               this.cursorMove = 1;
            }
         }

         // Row 1 toggles sound, row 2 opens help (alias 3, text page 5), row 3 asks before
         // quitting to the menu, and row 4 opens the exit dialog.
         switch(choice) {
         case 0:
            this.playBgm();
            this.subScreen.openMenu(2);
            break;
         case 1:
            // Turning sound on restores savedSlider, or 2 if that is 0. For example, savedSlider 3
            // gives soundLevel 60. Turning it off sets 0.
            sliderValue = Screen.soundLevel == 0 ? (savedSlider > 0 ? savedSlider : 2) : 0;
            Screen.soundLevel = 80 * sliderValue / sliderMax;
            Screen.playSound(moveSound, false);
            break;
         case 2:
            this.requestScreen(3);
            this.subScreen.openMenu(2);
            break;
         case 3:
            this.showDialog("确定退出？", true);
            this.confirmChoice = 3;
            break;
         case 4:
            this.requestScreen(126);
         }
      }

   }

   /**
    * Returns null instead of throwing, and callers pass the result straight to playSound or
    * playMusic.
    */
   public static Sound loadSound(String name) {
      try {
         return new Sound(name);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * The boss track plays when any Progress boss flag or bossActive is set. Otherwise it plays for
    * stage 2, sub-stage 3. Other stages up to 2 play bg_01, and later ones play bg_02.
    */
   public final void playBgm() {
      Screen.stopMusic();
      // Music is stopped first so only one track plays.
      if (!Progress.bossA && !Progress.bossB && !Progress.bossC && !bossActive) {
         if (MenuScreen.stageIndex == 2 && MenuScreen.subStageIndex == 3) {
            Screen.playMusic(loadSound("boss"));
         } else if (MenuScreen.stageIndex <= 2) {
            Screen.playMusic(loadSound("bg_01"));
         } else {
            Screen.playMusic(loadSound("bg_02"));
         }
      } else {
         Screen.playMusic(loadSound("boss"));
      }

   }

   /**
    * The list shows as many rows as there are unlocked levels, and the cursor wraps over that
    * count. The chosen row is used directly as the levelUnlocked index, so the layout assumes the
    * unlocked levels come first.
    */
   private void drawStageList(Graphics gr) {
      int unlockedCount = 0;

      for(int i = 0; i < 6; ++i) {
         if (levelUnlocked[i]) {
            ++unlockedCount;
         }
      }

      // Confirm starts the level under the cursor, and -7 goes back to the main menu.
      int choice = -1;
      switch(Screen.keyPressed) {
      case -7:
         this.requestScreen(2);
         break;
      case -6:
      case -5:
      case 53:
      case 103:
         Screen.playSound(moveSound, false);
         choice = this.stageCursor;
         break;
      case -2:
      case 56:
      case 98:
         Screen.playSound(confirmSound, false);
         this.stageCursor = Screen.increment(this.stageCursor, unlockedCount, true);
         break;
      case -1:
      case 50:
      case 116:
         Screen.playSound(confirmSound, false);
         this.stageCursor = Screen.decrement(this.stageCursor, unlockedCount, true);
      }

      // A locked entry shows a toast instead of starting.
      if (choice >= 0) {
         if (levelUnlocked[choice]) {
            this.startLevel(choice);
         } else {
            // setToast is called directly, so the toast keeps the current toastDuration.
            this.setToast("目前不能选择此关！");
         }
      }

      // Centers the rows, 32 apart, in the 230-pixel area below y 50. For example, 3 unlocked
      // levels give 50 + (230 - 96) / 2 + 12 = 129, so the rows are at 129, 161 and 193.
      int posY = 50 + (230 - 32 * unlockedCount) / 2 + 12;

      for(int stage = 0; stage < unlockedCount; ++stage) {
         this.subScreen.drawItem(stage + 1, -1, 150, posY, 10);
         if (stage == this.stageCursor) {
            smallSheet.selectFrame(36 + this.animFrame / 3);
            gr.drawImage(smallSheet.image, 50, posY + 9, 3);
            Screen.drawImageAt(smallSheet.image, 190, posY + 9, 3);
            ++this.animFrame;
            this.animFrame %= 6;
         }

         posY += 32;
      }

   }

   /**
    * Only index 1 has an action, sending subScreen to target 0. pressItem below follows the same
    * rule.
    */
   public final void focusItem(int index) {
      switch(index) {
      case 1:
         this.subScreen.setTarget(0);
      }

   }

   public final void pressItem(int index) {
      switch(index) {
      case 1:
         this.subScreen.confirm();
      }

   }

   /**
    * Starts from stage 1 with input mode 1 and clears newGameStarted.
    */
   private void startNewGame() {
      this.subScreen.setStage(1);
      this.subScreen.setSubMenu(0);
      this.subScreen.setInputMode(1);
      this.requestScreen(6);
      newGameStarted = false;
   }

   /**
    * Starts from level 0 with input mode 0 and menuDepth 0. unlockedLevel is taken from
    * MenuScreen.stageIndex after selectLevel has run.
    */
   private void startGame() {
      bossActive = false;
      this.subScreen.selectLevel(0, 0);
      this.subScreen.setSubMenu(0);
      this.subScreen.setInputMode(0);
      this.requestScreen(6);
      // For example, stageIndex 0 gives unlockedLevel 1, which enables continue in drawSubMenu.
      unlockedLevel = MenuScreen.stageIndex + 1;
      this.subScreen.menuDepth = 0;
      newGameStarted = true;
      if (!newGameStarted) {
         this.subScreen.menuDepth = 11;
      }

   }

   /**
    * Resumes one level below unlockedLevel. For example, unlockedLevel 3 selects level 2.
    */
   private void loadSavedGame() {
      bossActive = false;
      // This needs unlockedLevel to be at least 1, which drawSubMenu checks before calling here.
      this.subScreen.selectLevel(unlockedLevel - 1, 0);
      this.subScreen.setSubMenu(0);
      this.subScreen.setInputMode(1);
      this.requestScreen(6);
      newGameStarted = false;
      if (!newGameStarted) {
         this.subScreen.menuDepth = 11;
      }

   }

   /**
    * Same setup as loadSavedGame, but with the level chosen in the stage list.
    */
   private void startLevel(int index) {
      bossActive = false;
      this.subScreen.selectLevel(index, 0);
      this.subScreen.setSubMenu(0);
      this.subScreen.setInputMode(1);
      this.requestScreen(6);
      newGameStarted = false;
      if (!newGameStarted) {
         this.subScreen.menuDepth = 11;
      }

   }

   /**
    * Storage keys: 17 unlockedLevel, 132 savedValue, 193 stageCleared, 33 with index 0 to 5 for
    * levelUnlocked, and 209 the volume step. loadProgress reads the same keys, so the two must
    * change together. Flags are stored as 1 or 0, and flushSave runs last.
    */
   public final void saveProgress() {
      Screen.saveValue(unlockedLevel, 17, 0);
      Screen.saveValue(savedValue, 132, 0);
      Screen.saveValue(stageCleared ? 1 : 0, 193, 0);

      for(int i = 0; i < 6; ++i) {
         Screen.saveValue(levelUnlocked[i] ? 1 : 0, 33, i);
      }

      Screen.saveValue(savedSlider, 209, 0);
      Screen.flushSave();
   }

   /**
    * Does nothing while input is blocked. A flag reads as true only for a stored 1.
    */
   private void loadProgress() {
      if (!MenuScreen.isInputBlocked()) {
         unlockedLevel = Screen.readValue(17, 0);
         savedValue = Screen.readValue(132, 0);
         stageCleared = Screen.readValue(193, 0) == 1;

         for(int i = 0; i < 6; ++i) {
            levelUnlocked[i] = Screen.readValue(33, i) == 1;
         }

         savedSlider = Screen.readValue(209, 0);
         // A saved step of 0 reads back as 2, so a silent setting is not kept across runs.
         if (savedSlider == 0) {
            savedSlider = 2;
         }

      }
   }
}
