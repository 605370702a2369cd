package game.ui;

/**
 * Which of the three bosses are loaded. While one is, playBgm plays the boss track.
 */
public final class Progress {
   public static boolean bossA;
   public static boolean bossB;
   public static boolean bossC;

   public static void loadAll() {
      bossA = bossB = bossC = true;
   }

   public static void unloadAll() {
      bossA = bossB = bossC = false;
   }
}
