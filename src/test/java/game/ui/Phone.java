package game.ui;

import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.dralatec.pub.Screen;

/**
 * Starts the game in a headless MicroEmulator, stops the MIDlet's loop thread and runs its frames
 * one by one, with keys put in through the emulator's display as a player's are.
 */
final class Phone {
	static STA midlet;

	/** A new start, with an empty record store. */
	static void start() throws Exception {
		Screen.setData(null);
		Screen.lastKey = Screen.heldKey = Screen.NO_KEY;
		GameScreen.paused = false;
		STA.midlet = null;
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader",
				"system", "game.ui.STA" });
		while (STA.midlet == null || !STA.midlet.running) {
			Thread.sleep(10);
		}
		midlet = STA.midlet;
		midlet.running = false;
		Thread.sleep(200);
	}

	/** The title, with -7 at the sound prompt, the load and the cover, to the main menu. */
	static void toMainMenu(int promptKey) throws Exception {
		frames(21);
		press(promptKey);
		until(0);
		while (GameScreen.currentScreen == 0) {
			press(-5);
		}
		until(2);
		frames(10);
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			midlet.frame();
		}
	}

	static void until(int screen) {
		for (int i = 0; i < 2000 && GameScreen.currentScreen != screen; i++) {
			midlet.frame();
		}
		if (GameScreen.currentScreen != screen) {
			throw new AssertionError("screen " + GameScreen.currentScreen + ", not " + screen);
		}
	}

	static void press(int key) throws Exception {
		down(key);
		up(key);
		midlet.frame();
	}

	static void down(int key) throws Exception {
		display().keyPressed(key);
		while (Screen.heldKey != key) {
			Thread.sleep(1);
		}
	}

	static void up(int key) throws Exception {
		display().keyReleased(key);
		while (Screen.heldKey == key) {
			Thread.sleep(1);
		}
	}

	/** Moves the main menu's cursor down rows times and takes that row. */
	static void choose(int rows) throws Exception {
		for (int i = 0; i < rows; i++) {
			press(-2);
			frames(7);
		}
		press(-5);
	}

	static boolean exited() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Object get(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
