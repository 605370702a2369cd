package com.dralatec.pub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Player;

/**
 * A sound read from the jar's /name.wav. Screen.playSound starts a player of it each time.
 */
public final class Sound {
	byte[] data;
	Player player;

	public Sound(String name) throws Exception {
		InputStream in = getClass().getResourceAsStream("/" + name + ".wav");
		if (in == null) {
			throw new Exception("no sound " + name);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			out.write(b);
		}
		in.close();
		data = out.toByteArray();
	}

	public void release() {
		if (player != null) {
			player.close();
			player = null;
		}
		data = null;
	}
}
