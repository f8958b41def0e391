import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The closing scene after the last dialogue: a framed "全剧终" on black shows for a while, then
 * GameCanvas.endingTimer is set to 1 so the canvas returns to the world.
 */
public class EndingScene {
	private static final int length = 100;
	private Image[] panelImages;
	private int ticks = 0;

	EndingScene(Image[] panelImages, int mode) {
		this.panelImages = panelImages;
	}

	void update() {
		if (++ticks >= length) {
			GameCanvas.endingTimer = 1;
		}
	}

	void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (panelImages != null) {
			GameCanvas.drawPanel(g, panelImages, GameCanvas.screenWidth / 2 - 80, GameCanvas.screenHeight / 2 - 25, 160, 50);
		}
		g.setColor(0xffffff);
		g.drawString("全剧终", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
	}

	void release() {
		panelImages = null;
	}
}
