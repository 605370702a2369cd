package com.dralatec.pub;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The lines of a UTF-8 text entry.
 */
public final class TextBlock {
	public int lineCount;
	private Vector lines = new Vector();

	public TextBlock(byte[] data) throws Exception {
		String text = new String(data, "UTF-8");
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			lines.addElement(line);
			start = end + 1;
		}
		lineCount = lines.size();
	}

	public String lineAt(int index) {
		return (String) lines.elementAt(index);
	}

	public void release() {
		lines.removeAllElements();
		lineCount = 0;
	}

	/**
	 * Breaks text into lines no wider than width pixels in the default font, at most maxLines of
	 * them. [0] is the line count and [n] the length of line n - 1.
	 */
	public static byte[] wrap(String text, int width, int maxLines) {
		Font font = Font.getDefaultFont();
		byte[] result = new byte[maxLines + 1];
		int start = 0;
		while (start < text.length() && result[0] < maxLines) {
			int end = start + 1;
			while (end < text.length() && font.substringWidth(text, start, end + 1 - start) <= width) {
				end++;
			}
			result[++result[0]] = (byte) (end - start);
			start = end;
		}
		return result;
	}
}
