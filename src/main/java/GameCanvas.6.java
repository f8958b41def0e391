import com.qq.sms.QQSMS;
import com.tencent.mbox.cp.InfoListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// GameCanvas 类，继承自 Canvas 类，用于游戏的主要界面
public final class GameCanvas extends Canvas implements InfoListener, Runnable {

	// 屏幕宽度和高度
	public static int screenWidth = 640;
	public static int screenHeight = 360;
	public static boolean busy = false;
	static String[] stringTable = null;
	private static String[] messages = null;
	private int offsetY = 0;
	static boolean soundEnabled = false;
	private static int currentZone = 0;
	private static int scrollOffset = 0;
	private static int currentMap = 0;
	private int charIndex = 0;
	private static int frameCount = 0;
	private String[] dialogLines = null;
	private static int gameState = -1;
	private static int subState = -1;
	public static int frameCount2 = 0;
	static boolean paused = false;
	static boolean flagReady = false;
	static int spriteCount;
	private static int effectCount;
	private static Image[] animFrames = new Image[100];
	static Npc player = null;

	static Npc[] sprites = new Npc[100];
	private Sprite[] effects = new Sprite[100];
	public static QQSMS sms;
	static boolean connected = false;
	private static Image background = null;
	private Image backgroundImage = null;
	private static Image[] backgrounds = null;
	private Image bannerImage = null;
	private Image bottomBarImage = null;
	static int menuIconX = screenWidth - 130;
	static int fadeAlpha2 = 0;
	private int cameraX = 0;
	private int cameraY = 0;
	private static String[] mapNames2 = null;
	private String[] hintLines = null;

	private static int eventFlag = 0;

	private Image[] cgImages;
	private String[] cgText;
	private int[] saveData;
	private static boolean inputLocked = false;
	private static boolean inputWasLocked = false;
	private boolean blocked;
	private boolean levelDone;
	private boolean blinkArrows;
	private static int heroStatus = 0;
	private boolean isTalkMode;
	private boolean confirmMode;
	private int choice;
	private int cameraOffsetX;
	private int cameraOffsetY;
	static PlayerData game;

	static boolean flagA = false;
	static boolean bossSpawned = false;
	static int lastChoiceIndex = 0;
	static int counter2 = 0;
	private int[][] cartoonFrames;
	private boolean dialogOpen;
	static boolean recording = false;
	static int stepCount = 0;
	static int savedLives = 0;

	/**
	 * Paints once under the new state before the per-state loading below, then zeroes both frame
	 * counters so each state starts timing from frame 0.
	 */
	final void changeState(int state) {
		gameState = state;
		repaint();
		serviceRepaints();
		frameCount2 = 0;
		frameCount = 0;
		resetKeys();
		switch (state) {

		case 0:// 显示logo界面
			backgroundImage = BackgroundRenderer.loadImage("/logo.png");
			return;
		case 1:
			frameCount = 0;
			backgroundImage = null;
			backgrounds = null;
			return;
		case 2: {
			subState = 0;
			fadeAlpha2 = 0;
			subState = 1;
			stringTable = null;
			messages = null;
			int tipIndex = BackgroundRenderer.randomInt(0,
					MenuText.tipTexts.length - 1);
			// Wraps to two characters less than the screen width, leaving one column each side; if
			// charWidth were 16, 640 / 16 = 40 columns, so lines are 38 * 16 = 608 px.
			hintLines = BackgroundRenderer.wrapText(MenuText.tipTexts[tipIndex],
					((GameCanvas.screenWidth / BackgroundRenderer.charWidth) - 2)
							* BackgroundRenderer.charWidth);
			// Forces the tip screen onto the display before the scene and image caches are cleared
			// below.
			repaint();// 重绘界面
			serviceRepaints();
			cameraOffsetX = 0;
			cameraOffsetY = 0;
			frameCount = 0;
			spriteCount = 0;
			effectCount = 0;
			player = null;
			clearSceneData();
			GameCanvas.clearImageCache();

			counter2 = 0;
			return;
		}
		case 3:
			cameraX = 0;
			cameraY = 0;
			charIndex = 0;

			for (int i = 0; i < 3; ++i) {
				loadCgPage(i);
			}
			subState = 1;
			return;
		case 4: {
			subState = 0;
			cgImages = null;
			cgText = null;
			stringTable = null;
			messages = null;
			mapNames2 = null;
			frameCount = 0;
			player = null;
			spriteCount = 0;
			effectCount = 0;
			int tipIndex = BackgroundRenderer.randomInt(0,
					MenuText.tipTexts.length - 1);
			hintLines = BackgroundRenderer.wrapText(MenuText.tipTexts[tipIndex],
					((GameCanvas.screenWidth / BackgroundRenderer.charWidth) - 2)
							* BackgroundRenderer.charWidth);
			bannerImage = null;
			bottomBarImage = null;
			repaint();
			serviceRepaints();
			return;
		}
		case 5:
			switchScene(11);
			return;
		case 6: {
			cgImages = null;
			cgText = null;
			subState = 0;
			mapNames2 = null;
			frameCount = 0;
			player = null;
			spriteCount = 0;
			effectCount = 0;
			int tipIndex = BackgroundRenderer.randomInt(0,
					MenuText.tipTexts.length - 1);
			hintLines = BackgroundRenderer.wrapText(MenuText.tipTexts[tipIndex],
					((GameCanvas.screenWidth / BackgroundRenderer.charWidth) - 2)
							* BackgroundRenderer.charWidth);
			clearSceneData();
			GameCanvas.clearImageCache();
			repaint();
			serviceRepaints();
			return;
		}
		case 7:
			GameCanvas.eventFlag = 0;
			subState = 0;
			return;
		case 45:
			stringTable = null;
			messages = null;
			mapNames2 = null;
			player = null;
			spriteCount = 0;
			effectCount = 0;
			clearMapImage();
			clearSceneData();
			GameCanvas.clearImageCache();

			// Nulls every slot, not only the counts, so no effect or sprite objects are still
			// referenced after the reset.
			for (int k = 0; k < effects.length; ++k) {
				effects[k] = null;
			}
			effectCount = 0;

			for (int k = 0; k < sprites.length; ++k) {
				sprites[k] = null;
			}
			spriteCount = 0;
			repaint();
			serviceRepaints();
			return;

		case 46:
			switchScene(11);
		case 47:
		default:
			break;
		}

	}

	private void drawTextPage(Graphics graphics) {
		// Centres a column 12 characters narrower than the screen; with charWidth 16, (640 - 28 *
		// 16) / 2 = 96 px.
		int left = (GameCanvas.screenWidth
				- (GameCanvas.screenWidth / BackgroundRenderer.charWidth - 12)
						* BackgroundRenderer.charWidth)
				/ 2;

		graphics.setColor(0);
		graphics.fillRect(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
		// Clips off the bottom 20 px so text lines appear from that edge as they scroll.
		graphics.setClip(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight - 20);
		// 文字自下而上滚动
		for (int line = 0; line < cgText.length; ++line) {
			// Each line sits 20 px below the previous one and moves up as eventFlag grows; the
			// colours are white (0xFFFFFF) and red (0xFF0000).
			drawBorderedText(graphics, cgText[line], left,
					GameCanvas.screenHeight - 20 + line * 20 - eventFlag,
					16777215, 16711680, cgText[line].length());
		}

		BackgroundRenderer.resetClip(graphics);
		// Anchor 17 is HCENTER | TOP.
		graphics.drawImage(cgImages[0], GameCanvas.screenWidth / 2, 20, 17);
		BackgroundRenderer.resetClip(graphics);
		// Anchor 40 is BOTTOM | RIGHT, which pins the image to the lower-right corner.
		graphics.drawImage(background, GameCanvas.screenWidth,
				GameCanvas.screenHeight, 40);
	}

	private void handleInput2() {
		if (isTalkMode) {
			// The two 51 x 51 corner squares at the bottom of the screen act as the right and left
			// buttons.
			if (clickedIn(GameCanvas.screenWidth - 51,
					GameCanvas.screenHeight - 51, 51, 51)) {
				resetKeys();
				if (!confirmMode) {
					blocked = true;
				} else {
					switchScene(11);
				}
			} else if (clickedIn(0, GameCanvas.screenHeight - 51, 51, 51)) {
				resetKeys();
				blocked = false;
				if (!confirmMode) {
					switchScene(11);
					loadCartoon(savedLives);
					return;
				}
				if (choice == -1) {
					// Keeps the current map and player position so the player can be put back
					// after map 6.
					saveData[0] = currentMap;
					saveData[1] = player.posX;
					saveData[2] = player.posY;
					saveData[3] = player.direction;

					enterMap(6, 18, 5, 1);
				} else if (choice == 0) {
					player.locked = false;
					flagA = true;
					lastChoiceIndex = 120;
					bossSpawned = true;
					heroStatus = sprites[0].state;
					sprites[0].setState(5);
					saveHeroState();
					startEvent();
					switchScene(11);
				} else if (choice == 1) {
					player.locked = false;
					flagA = true;
					lastChoiceIndex = 121;
					bossSpawned = true;
					heroStatus = sprites[0].state;
					sprites[0].setState(5);
					saveHeroState();
					startEvent();
					switchScene(11);
				} else if (choice == 2) {
					player.locked = false;
					flagA = true;
					lastChoiceIndex = 122;
					bossSpawned = true;
					heroStatus = sprites[0].state;
					sprites[0].setState(5);
					saveHeroState();
					startEvent();
					switchScene(11);
				} else if (choice == 3) {
					player.locked = false;
					flagA = true;
					lastChoiceIndex = 123;
					bossSpawned = true;
					heroStatus = sprites[0].state;
					sprites[0].setState(5);
					saveHeroState();
					startEvent();
					switchScene(11);
				}
			}
			if (blocked) {
				switchScene(11);
				// Each facing direction triggers its paired index: 2 and 3 swap, as do 0 and 1.
				if (player.direction == 2) {
					setTrigger(3, 1);
				} else if (player.direction == 3) {
					setTrigger(2, 1);
				} else if (player.direction == 0) {
					setTrigger(1, 1);
				} else if (player.direction == 1) {
					setTrigger(0, 1);
				}
			}

		} else if (!dialogOpen) {
			// Taps are ignored for the first 30 frames after a state change, because changeState
			// resets frameCount2.
			if (frameCount2 > 30
					&& clickedIn(0, 0, GameCanvas.screenWidth,
							GameCanvas.screenHeight)) {
				resetKeys();
				if (!blocked) {
					if (recording) {
						// A cartoon step whose second value is 32 grants one item of kind 8 before
						// advancing.
						if (cartoonFrames[stepCount][1] == 32) {
							game.battleState.addItem(8, 1);
						}
						stepCount++;
					}
					// State 3 returns to scene 1; every other state returns to scene 11.
					if (gameState == 3) {
						switchScene(1);
					} else {
						switchScene(11);
					}
					return;
				}
				switchScene(11);
				if (player.direction == 2) {
					setTrigger(3, 1);
				} else if (player.direction == 3) {
					setTrigger(2, 1);
				} else if (player.direction == 0) {
					setTrigger(1, 1);
				} else if (player.direction == 1) {
					setTrigger(0, 1);
				}
			}

		} else {
			// While a dialog is open, taps are only consumed.
			if (clickedIn(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight)) {
				resetKeys();
			}
		}
	}

	protected final void hideNotify() {
		resetKeys();
		inputLocked = false;
		// Records in inputWasLocked that sound was on, then mutes while the canvas is hidden.
		if (soundEnabled) {
			inputWasLocked = true;
		}

		soundEnabled = false;
	}

	protected final void showNotify() {
	}

	private void updateEffects() {

		// Only the first effectCount slots are scanned; empty or inactive slots are skipped.
		for (int i = 0; i < effectCount; ++i) {
			if (effects[i] != null && effects[i].active) {
				Sprite effect;
				if ((effect = effects[i]).active) {
					effect.sheet.advance();
				}
			}
		}
	}

	private void updateSprites() {
		// 随机选出一个处于待机状态的怪物开始攻击
		int index = BackgroundRenderer.randomInt(0, spriteCount - 1);
		for (int i = 0; i < spriteCount; ++i) {
			if (sprites[i] != null && sprites[i].alive
					&& sprites[i].type == 67) {
				if (i == index && sprites[i].state == 5) {
					sprites[i].setState(4);
				}
				if (sprites[i].state == 4 && sprites[i].isAnimationDone()) {
					sprites[i].setState(3);
				}
				if (sprites[i].state == 3) {
					if (sprites[i].isAnimationDone()) {
						sprites[i].setState(5);
					}

					// A hit counts only during state 3, and levelDone makes it fire once.
					if (!levelDone && sprites[i].collidesWith(player)) {
						sprites[0].setState(22);
						resetKeys();
						busy = true;
						levelDone = true;
					}
				}
			}
		}
	}

	private static void updateQuests() {

		// Quest states move from 1 to 2 once their condition holds.
		if (QuestData.keyStates[42] == 1) {
			int f5 = 0;
			if (game.battleState.items != null) {
				for (int k = 0; k < game.battleState.items.length; ++k) {
					if (game.battleState.items[k].kind == 5) {
						// This takes the count of the last matching entry; it does not add up the
						// entries.
						f5 = game.battleState.items[k].count;
					}
				}
			}
			if (f5 >= 10) {
				QuestData.keyStates[42] = 2;
			}
		}
		if (QuestData.keyStates[43] == 1) {
			int f4 = 0;
			if (game.battleState.items != null) {
				for (int k = 0; k < game.battleState.items.length; ++k) {
					if (game.battleState.items[k].kind == 4) {
						f4 = game.battleState.items[k].count;
					}
				}
			}
			if (f4 > 0) {
				QuestData.keyStates[43] = 2;
			}
		}

		// Quest 44 also requires map 24 and at least 5000 time left.
		if (QuestData.keyStates[44] == 1 && currentMap == 24) {
			int f6 = 0;
			if (game.battleState.items != null) {
				for (int k = 0; k < game.battleState.items.length; ++k) {
					if (game.battleState.items[k].kind == 6) {
						f6 = game.battleState.items[k].count;
					}
				}
			}
			if (f6 > 0 && game.timeLeft >= 5000) {
				QuestData.keyStates[44] = 2;
			}
		}

		// Quest 45 adds up kinds 6 and 7 and requires map 33, at least two items and 20000 time
		// left.
		if (QuestData.keyStates[45] == 1 && currentMap == 33) {
			int f6 = 0;
			if (game.battleState.items != null) {
				for (int k = 0; k < game.battleState.items.length; ++k) {
					if (game.battleState.items[k].kind == 6
							|| game.battleState.items[k].kind == 7) {
						f6 += game.battleState.items[k].count;
					}
				}
			}
			if (f6 >= 2 && game.timeLeft >= 20000) {
				QuestData.keyStates[45] = 2;
			}
		}
	}

	private static void initStatics() {
	}

}
