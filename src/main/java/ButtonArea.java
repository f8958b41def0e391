import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A small bitmap font of 12 x 12 glyphs. load(name) reads /font/name.png, one row of glyph
 * cells, and /font/name.txt, the characters of those cells in the same order (UTF-8).
 */
public class ButtonArea {
	private static final int cell = 12;
	private Image glyphs = null;
	private String characters = "";

	void load(String name) {
		glyphs = BackgroundRenderer.loadImage("/font/" + name + ".png");
		characters = BackgroundRenderer.readResource("/font/" + name + ".txt").trim();
	}

	/** Draws text with its top left corner at x, y (the only anchor the game uses). */
	void drawString(Graphics g, String text, int x, int y, int anchor) {
		for (int i = 0; i < text.length(); i++) {
			int index = characters.indexOf(text.charAt(i));
			if (index >= 0) {
				BackgroundRenderer.drawFrame(g, glyphs, x + i * cell, y, cell, cell, index);
			}
		}
	}
}
