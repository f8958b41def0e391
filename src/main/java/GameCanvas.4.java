import com.qq.sms.QQSMS;
import com.tencent.mbox.cp.InfoListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements InfoListener, Runnable
{
	
	public static int screenHeight = 360;
	
	public static int screenWidth = 640;
	
	static String[] menuLabels = null;
	private static String[] messages = null;
	static boolean soundEnabled = false;
	private static int currentZone = 0;
	private static int scrollOffset = 0;
	private static int frameCount = 0;
	private String[] dialogLines = null;
	public static int frameCount2 = 0;
	static boolean paused = false;
	public static QQSMS sms;
	private static Image leftButton2 = null;
	private static Image cornerIcon = null;
	private Image backgroundImage = null;
	private static int dialogState = -1;
	private int buttonX = 460;
	private int buttonY = 250;
	static int menuX = 20;
	/**
	 * This is evaluated once at class load, giving 205. It does not follow later changes to
	 * screenHeight.
	 */
	static int menuY = screenHeight - 155;
	static int fadeAlpha2 = 0;
	private String[] hintLines = null;
	private boolean showingHelp;
	private boolean highlighted;
	/**
	 * This is computed once at class load from the initial height: (360 - 60) / 22 = 13 rows of 22
	 * px. Later changes to screenHeight do not update it.
	 */
	private static int linesPerPage = (screenHeight - 60) / 22;
	private boolean hasMorePages;
	private int mapIndex;
	private boolean hasNextAboutPage;
	private int aboutPage;
	private int morePage;
	private static BattleScene battleScreen;
	static Image[] panelImages = null;
	static Image arrowImage = null;
	static Image[] listImages = null;
	private static Image[] battleXxxImages = null;
	static Image[] iconImages = null;
	private static String[] helpLines = null;
	
	private static void drawBackground(Graphics g)
	{
		// Tiles are 32 px (i << 5 is i * 32), and the extra column and row cover the remainder, so
		// 640 x 360 takes 21 x 12 tiles. They go first so the battle scene and any dialog paint
		// over them.
		for (int i = 0; i < 1 + screenWidth / 32; i++)
		{
			for (int j = 0; j < 1 + screenHeight / 32; j++)
			{
				g.drawImage(battleXxxImages[2], i << 5, j << 5, 0);
			}
		}
		battleScreen.render(g);
		if (EquipMenu.isShowingDialog)
		{
			EquipMenu.paintDialog(g);
		}
	}
	
	public static void drawTiledStrip(Graphics g, Image img, int x, int y, int w)
	{
		g.setClip(x, y, w, 16);
		// One extra tile covers the remainder of w, and the clip trims the overflow. w = 40 draws
		// three tiles over 48 px, shown as 40.
		for (int i = 0; i < 1 + w / 16; i++)
		{
			g.drawImage(img, x + i * 16, y, 0);
		}
		BackgroundRenderer.resetClip(g);
	}
	
	public static void drawPanel(Graphics g, Image[] imgs, int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
		g.setColor(9481585);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
		// The edges skip the first and last 16 px cells, which the corner tiles drawn afterwards
		// fill. The fill is inset 2 px so the frame covers its border.
		for (int i = 1; i < w / 16; i++)
		{
			g.drawImage(imgs[1], x + i * 16, y, 0);
			// A panel only 16 px tall draws its bottom pieces at y + 8, overlapping the top row.
			if (h == 16)
			{
				BackgroundRenderer.drawTile(g, imgs[1], (byte) 1, x + i * 16, y + 8);
			}
			else
			{
				BackgroundRenderer.drawTile(g, imgs[1], (byte) 1, x + i * 16, y + h - 16);
			}
		}
		for (int i = 1; i < h / 16; i++)
		{
			// Anchor 20 is TOP | LEFT, and anchor 0 is treated the same way.
			g.drawImage(imgs[2], x, y + (i << 4), 20);
			BackgroundRenderer.drawTile(g, imgs[2], (byte) 2, x + w - 16, y + (i << 4));
		}
		g.drawImage(imgs[0], x, y, 20);
		BackgroundRenderer.drawTile(g, imgs[0], (byte) 2, x + w - 16, y);
		if (h == 16)
		{
			BackgroundRenderer.drawTile(g, imgs[0], (byte) 1, x, y + 8);
			BackgroundRenderer.drawTile(g, imgs[0], (byte) 3, x + w - 16, y + 8);
		}
		else
		{
			BackgroundRenderer.drawTile(g, imgs[0], (byte) 1, x, y + h - 16);
			BackgroundRenderer.drawTile(g, imgs[0], (byte) 3, x + w - 16, y + h - 16);
		}
		BackgroundRenderer.resetClip(g);
	}
	
	/**
	 * This draws the same frame as drawPanel, with the caller's fill color in place of the fixed
	 * one.
	 */
	public static void drawColoredPanel(Graphics g, Image[] imgs, int x, int y, int w, int h, int color)
	{
		g.setClip(x, y, w, h);
		g.setColor(color);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
		for (int i = 1; i < w / 16; i++)
		{
			g.drawImage(imgs[1], x + i * 16, y, 0);
			if (h == 16)
			{
				BackgroundRenderer.drawTile(g, imgs[1], (byte) 1, x + i * 16, y + 8);
			}
			else
			{
				BackgroundRenderer.drawTile(g, imgs[1], (byte) 1, x + i * 16, y + h - 16);
			}
		}
		for (int i = 1; i < h / 16; i++)
		{
			g.drawImage(imgs[2], x, y + (i << 4), 20);
			BackgroundRenderer.drawTile(g, imgs[2], (byte) 2, x + w - 16, y + (i << 4));
		}
		g.drawImage(imgs[0], x, y, 20);
		BackgroundRenderer.drawTile(g, imgs[0], (byte) 2, x + w - 16, y);
		if (h == 16)
		{
			BackgroundRenderer.drawTile(g, imgs[0], (byte) 1, x, y + 8);
			BackgroundRenderer.drawTile(g, imgs[0], (byte) 3, x + w - 16, y + 8);
		}
		else
		{
			BackgroundRenderer.drawTile(g, imgs[0], (byte) 1, x, y + h - 16);
			BackgroundRenderer.drawTile(g, imgs[0], (byte) 3, x + w - 16, y + h - 16);
		}
		BackgroundRenderer.resetClip(g);
	}
	
	public static void drawProgressBar(Graphics g, int current, int total, int x, int y, int w, int h)
	{
		g.setColor(8221017);
		g.fillRect(x, y, 4, h);
		g.setColor(3457000);
		// The scroll thumb has height (h - 2) / total, offset in proportion to current. With h =
		// 102, total = 10 and current = 3, a 10 px thumb sits 31 px below y. total must be
		// nonzero, and when it exceeds h - 2 the thumb has zero height.
		g.fillRect(x + 1, y + 1 + (h - 2) * current / total, 2, (h - 2) / total);
	}
	
	private void handleInput()
	{
		if (dialogState == 0)
		{
			// up arrow: move the selection up, scrolling when at the top row
			if (clickedButton(menuX + 71 - 22, menuY, 44, 44))
			{
				GameCanvas.playClick();
				if (currentZone > 0)
				{
					currentZone--;
				}
				else if (scrollOffset > 0)
				{
					scrollOffset -= 1;
				}
				else
				{
					currentZone = 0;
					scrollOffset = 0;
					return;
				}
			}
			// down arrow: move the selection down, scrolling when at the last visible row
			else if (clickedButton(menuX + 71 - 22, menuY + 143 - 44, 44, 44))
			{
				GameCanvas.playClick();
				// At most five rows show. currentZone is the row within that window and
				// scrollOffset the first entry shown, so the selected entry is their sum.
				int nVisibleItems = listEntries.length > 5 ? 5 : listEntries.length;
				if (currentZone >= nVisibleItems - 1)
				{
					if (currentZone + scrollOffset < listEntries.length - 1)
					{
						scrollOffset++;
					}
				}
				else if (currentZone + scrollOffset < listEntries.length - 1)
				{
					currentZone++;
				}
			}
			else if (clickedIn(buttonX, buttonY + 60, 86, 37))
			{
				GameCanvas.playClick();
				scrollOffset = 0;
				currentZone = 0;
				switchScene(11);
				return;
			}
			else if (clickedIn(buttonX, buttonY, 86, 37))
			{
				GameCanvas.playClick();
				// This maps the selected entry to an item id, and entries past 7 do nothing.
				switch (currentZone + scrollOffset)
				{
				case 0:
					EquipMenu.prepareItem(5);
					break;
				case 1:
					EquipMenu.prepareItem(2);
					break;
				case 4:
					EquipMenu.prepareItem(13);
					break;
				case 3:
					EquipMenu.prepareItem(0);
					break;
				case 5:
					EquipMenu.prepareItem(14);
					break;
				case 2:
					EquipMenu.prepareItem(12);
					break;
				case 6:
					EquipMenu.prepareItem(6);
					break;
				case 7:
					EquipMenu.prepareItem(15);
					break;
				default:
					break;
				}
			}
		}
	}
	
	private static void drawBadge(Graphics g, int x, int y)
	{
		g.drawImage(iconImages[12], x, y, 0);
		g.drawImage(iconImages[9], x + 11, y + 3, 0);
	}
	
	private void drawItemList(Graphics g, int x, int y, int w, int h)
	{
		
		
		if (this.showingHelp)
		{
			drawPanel(g, panelImages, x, y, w, h + BackgroundRenderer.lineHeight);
			g.setColor(0);
			for (int i = 0; i < helpLines.length; i++)
			{
				// Anchor 17 is TOP | HCENTER, so lines center on the screen, not on x.
				g.drawString(helpLines[i], screenWidth / 2, y + 4 + i * BackgroundRenderer.lineHeight, 17);
			}
			// Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, pinning the icons to the screen
			// corners.
			g.drawImage(leftButton2, 0, screenHeight, 36);
			g.drawImage(cornerIcon, screenWidth, screenHeight, 40);
			return;
		}
		// the panel opens in three growing steps before its content is shown
		if (frameCount2 <= 0)
		{
			// With w = 300 the steps are 90, 180 and 270 px wide, each centered in w, so the first
			// starts at x + 105.
			drawPanel(g, panelImages, x + (w - w * 3 / 10) / 2, y, w * 3 / 10, h);
			return;
		}
		if (frameCount2 < 2)
		{
			drawPanel(g, panelImages, x + (w - w * 6 / 10) / 2, y, w * 6 / 10, h);
			return;
		}
		if (frameCount2 < 3)
		{
			drawPanel(g, panelImages, x + (w - w * 9 / 10) / 2, y, w * 9 / 10, h);
			return;
		}
		if (this.highlighted)
		{
			drawPanel(g, panelImages, x, y, w, h + 10);
		}
		else
		{
			drawPanel(g, panelImages, x, y, w, h);
		}
		g.setColor(0);
		for (int i = 0; i < helpLines.length; i++)
		{
			g.drawString(helpLines[i], screenWidth / 2, y + 4 + i * BackgroundRenderer.lineHeight, 17);
		}
		if (this.highlighted)
		{
			g.drawImage(listImages[1], x + 2, y + 2, 0);
			BackgroundRenderer.drawFramedImage(g, listImages[2], x + 2 + 5, y + 2 + 1, 26, 13, 6);
		}
	}
	
	public static void drawNavIcons(Graphics g)
	{
		
		g.drawImage(iconImages[10], menuX, menuY, 0);
		
		// These hit areas must match the ones handleInput tests, so the highlight marks the button
		// a click would act on.
		if (hoveringButton(menuX + 71 - 22, menuY, 44, 44))
		{
			BackgroundRenderer.drawTile(g, iconImages[11], (byte) 5, menuX + 53, menuY);
		}
		
		if (hoveringButton(menuX + 71 - 22, menuY + 143 - 44, 44, 44))
		{
			BackgroundRenderer.drawTile(g, iconImages[11], (byte) 6, menuX + 53, menuY + 143 - 60);
		}
		
		if (hoveringButton(menuX, menuY + 49, 44, 44))
		{
			g.drawImage(iconImages[11], menuX, menuY + 53, 0);
		}
		
		if (hoveringButton(menuX + 143 - 44, menuY + 49, 44, 44))
		{
			BackgroundRenderer.drawTile(g, iconImages[11], (byte) 2, menuX + 83, menuY + 53);
		}
	}
	
	private void drawAboutScreen(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawPanel(g, panelImages, 0, 0, screenWidth, screenHeight);
		BackgroundRenderer.drawText(g, "\u5173\u4e8e", screenWidth >> 1, 10,
			1525021, 7535032, 17);
		g.setColor(0);
		if (messages != null)
		{
			if (this.aboutPage < messages.length / linesPerPage)
			{
				for (int i = 0 + this.aboutPage * linesPerPage; i < 0
					+ this.aboutPage * linesPerPage + linesPerPage; i++)
				{
					g.drawString(messages[i], 10, 32 + (i - this.aboutPage * linesPerPage)
					* 22, 0);
				}
			}
			else
			{
				for (int i = 0 + this.aboutPage * linesPerPage; i < 0
					+ this.aboutPage * linesPerPage + messages.length % linesPerPage; i++)
				{
					g.drawString(messages[i], 10, 32 + (i - this.aboutPage * linesPerPage)
					* 22, 0);
				}
			}
		}
		if (this.hasNextAboutPage)
		{
			BackgroundRenderer.drawText(g, "\u7ffb\u9875", 20, screenHeight - 25, 1525021, 7535032, 0);
		}
		g.drawImage(cornerIcon, screenWidth, screenHeight, 40);
	}
	
	private void drawMoreScreen(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawPanel(g, panelImages, 0, 0, screenWidth, screenHeight);
		BackgroundRenderer.drawText(g, MenuText.helpMenuItems[this.mapIndex],
			screenWidth >> 1, 10, 1525021, 7535032, 17);
		BackgroundRenderer.drawTile(g, arrowImage, (byte) 4, screenWidth / 2
			- 10 - 100, 12);
		BackgroundRenderer.drawTile(g, arrowImage, (byte) 7, screenWidth / 2
			+ 10 + 100, 12);
		g.setColor(0);
		if (menuLabels != null)
		{
			// This uses the same paging as the About screen, over menuLabels and morePage.
			if (this.morePage < menuLabels.length / linesPerPage)
			{
				for (int i = 0 + this.morePage * linesPerPage; i < 0
					+ this.morePage * linesPerPage + linesPerPage; i++)
				{
					g.drawString(menuLabels[i], 20, 32 + (i - this.morePage * linesPerPage)
					* 22, 0);
				}
			}
			else
			{
				for (int i = 0 + this.morePage * linesPerPage; i < 0
					+ this.morePage * linesPerPage + menuLabels.length % linesPerPage; i++)
				{
					g.drawString(menuLabels[i], 20, 32 + (i - this.morePage * linesPerPage)
					* 22, 0);
				}
			}
		}
		if (this.hasMorePages)
		{
			BackgroundRenderer.drawText(g, "\u66f4\u591a", 20, screenHeight - 25, 1525021, 7535032, 0);
		}
		g.drawImage(cornerIcon, screenWidth, screenHeight, 40);
	}
	
	public static final void drawFade(Graphics g, int fromX, int fromY, int top,
		int width, int height)
	{
		int[] samples = new int[width << 2];
		for (int i = 0; i < width; i++)
		{
			// black with alpha 255 - fadeAlpha2
			int c = 128 - (-127 + fadeAlpha2) << 24;
			samples[i] = c;
			samples[i] = c;
			samples[i] = c;
			samples[i] = c;
		}
		int[] rgb = samples;
		for (int y = top; y < top + height; y++)
		{
			int rows = top + height - (y - top);
			// For top >= 0, rows never drops below 1 inside the loop, so each call paints exactly
			// one row from offset 0. Only the first width entries of samples are read.
			g.drawRGB(rgb, 0, width, 0, y, width, rows > 1 ? 1 : rows, true);
		}
	}
	
	private void drawLoadingScreen(Graphics g)
	{
	
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (this.hintLines != null)
		{
			g.setColor(16777215);
			for (int i = 0; i < this.hintLines.length; i++)
			{
				drawLoadingLine(g, this.hintLines[i],
					(screenWidth - (screenWidth / BackgroundRenderer.charWidth - 2)
					* BackgroundRenderer.charWidth) / 2, 50 + i * 20, -1,
					16711680, this.hintLines[i].length());
			}
		}
	
		g.setColor(16777215);
		// The dots cycle with frameCount, adding one per frame up to three.
		if (frameCount % 3 == 0)
		{
			g.drawString("\u52a0\u8f7d\u4e2d.", screenWidth / 2
				- BackgroundRenderer.charWidth, screenHeight - 50, 36);
		}
		if (frameCount % 3 == 1)
		{
			g.drawString("\u52a0\u8f7d\u4e2d..", screenWidth / 2
				- BackgroundRenderer.charWidth, screenHeight - 50, 36);
		}
		if (frameCount % 3 == 2)
		{
			g.drawString("\u52a0\u8f7d\u4e2d...", screenWidth / 2
				- BackgroundRenderer.charWidth, screenHeight - 50, 36);
		}
	
		g.setColor(11910600);
		g.fillRect(0, screenHeight - 40, screenWidth, 3);
	
		g.setColor(27903);
		// The bar fills as frameCount runs to 10. frameCount = 4 on a 640 px screen gives 256 px.
		g.fillRect(0, screenHeight - 40, screenWidth * frameCount / 10, 2);
	
		g.setColor(17827);
		g.fillRect(0, screenHeight - 40 + 2, screenWidth * frameCount / 10, 1);
	}
}
