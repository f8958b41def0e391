import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by the screens: resources, text layout and small drawing routines.
 * Text is laid out in cells of charWidth, the width of one CJK glyph of the small system font.
 */
public class BackgroundRenderer {
	private static final Font font = Font.getFont(0, 0, 8);
	static int charWidth = font.charWidth('伟');
	static int lineHeight = font.getHeight() + 4;
	/** Glyph order of the bitmap digit images: equal cells from left to right. */
	private static final String digits = "0123456789/*+-";
	private static final Random random = new Random();

	static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("Can't load image " + path);
			return null;
		}
	}

	/**
	 * Breaks text into lines of at most pixelWidth / charWidth characters. A newline starts a new
	 * line; "@" marks the next character red and takes no cell.
	 */
	static String[] wrapText(String text, int pixelWidth) {
		int perLine = Math.max(1, pixelWidth / charWidth);
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int cells = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\r') {
				continue;
			}
			if (c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
				cells = 0;
				continue;
			}
			if (c != '@' && cells == perLine) {
				lines.addElement(line.toString());
				line.setLength(0);
				cells = 0;
			}
			line.append(c);
			if (c != '@') {
				cells++;
			}
		}
		if (line.length() > 0 || lines.size() == 0) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Line number section (from 0) of a UTF-8 text resource; "" past its end. */
	static String loadText(String path, int section) {
		String[] lines = splitText(readResource(path), "\n");
		if (section < 0 || section >= lines.length) {
			return "";
		}
		String line = lines[section];
		return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
	}

	static String readResource(String path) {
		try {
			InputStream in = BackgroundRenderer.class.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			System.out.println("Can't load text " + path);
			return "";
		}
	}

	static String[] splitText(String text, String delimiter) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(delimiter, start)) >= 0) {
			parts.addElement(text.substring(start, end));
			start = end + delimiter.length();
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	static void resetClip(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/** Clears what a screen left behind: the origin and the clip. */
	static void renderBackground(Graphics g) {
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		resetClip(g);
	}

	/** Draws a whole image turned by a MIDP transform code (0 none .. 7). */
	static void drawTile(Graphics g, Image img, byte transform, int x, int y) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws cell index of a horizontal strip of w x h cells at x, y. */
	static void drawFrame(Graphics g, Image strip, int x, int y, int w, int h, int index) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.setClip(x, y, w, h);
		g.drawImage(strip, x - index * w, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** Text with a one-pixel outline. */
	static void drawText(Graphics g, String s, int x, int y, int outlineColor, int fillColor, int anchor) {
		g.setColor(outlineColor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(fillColor);
		g.drawString(s, x, y, anchor);
	}

	/** Digits and / * + - drawn from a strip of glyph cells, left edge at x. */
	static void drawText(Graphics g, String s, Image glyphs, int x, int y) {
		int w = glyphs.getWidth() / digits.length();
		for (int i = 0; i < s.length(); i++) {
			int index = digits.indexOf(s.charAt(i));
			if (index >= 0) {
				drawFrame(g, glyphs, x + i * w, y, w, glyphs.getHeight(), index);
			}
		}
	}

	static void drawTextCentered(Graphics g, String s, Image glyphs, int x, int y) {
		drawText(g, s, glyphs, x - s.length() * (glyphs.getWidth() / digits.length()) / 2, y);
	}

	/** A number from min to max, both included. */
	static int randomInt(int min, int max) {
		return min + (random.nextInt() >>> 1) % (max - min + 1);
	}

	/** True chance times in outOf. */
	static boolean rollHit(int chance, int outOf) {
		return randomInt(1, outOf) <= chance;
	}
}
