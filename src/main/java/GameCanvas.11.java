import com.tencent.mbox.cp.InfoListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements InfoListener, Runnable {
	public static int screenWidth = 640;
	public static boolean paused = false;
	static String[] textLines = null;
	private static String[] actionNames = null;
	private int frameCount = 0;
	static boolean soundEnabled = false;
	private static int stateTimer = 0;
	private static int currentMap = 0;
	private String[] lines = null;
	private static int subState = -1;
	public static int screenState = 0;
	private static iApp app = null;
	static boolean dialogShown = false;
	static boolean downPressed = false;
	static boolean fireReleased = false;
	static boolean moveUp = false;
	static boolean moveDown = false;
	static boolean moveLeft = false;
	static boolean flagReady = false;
	static int spriteCount;
	private static String[] stringPool = new String[100];
	static Sprite player = null;
	static Sprite[] sprites = new Sprite[100];
	private static Font font;
	static boolean connected = false;
	private Image backgroundImage = null;
	static Effect attackSound = null;
	private static int exitDirection = 0;
	private static boolean resumeFlag = false;
	private static boolean soundChoice = false;
	static boolean altMode = false;
	private static Player music;
	private static int currentTrack = -1;
	static boolean[] archiveExists = {false, false, false};
	static GameState game;
	private static BattleScene battleScreen;
	private boolean hudHidden;
	private boolean routeReady;
	private int routeStep;
	private int[][] eventMap;
	static boolean bonusStage = false;
	static int bonusId = 0;
	private int bgOffsetLeft;
	private int bgOffsetRight;
	private int bandHeight;
	private int introOffsetX;
	private int introOffsetY;
	static int[][] routePoints = null;
	static int bonusReward = 0;
	private boolean initialized;
	static int counter2 = 0;
	private static int savedTimer;
	private boolean overlayOpen;
	static boolean dialogActive = false;
	private static int nextAchievementIndex = 0;
	private static boolean canEnterHell = false;
	static int chapter = 0;
	private static int menuSelection = 0;
	static int killTotal = 0;
	private static int comboCount2 = 0;
	static int eventCount = 0;
	static int[] characterIds = {0, 0, 0};
	static int[] characterLevels = {0, 0, 0};


	public final void keyPressed(int keyCode) {
		// While the sound prompt is pending, only fire keys do anything; they apply the
		// highlighted choice and close the prompt.
		if (resumeFlag) {
			if (keyCode == 53 || keyCode == -5) {
				resumeFlag = false;
				if (soundChoice) {
					soundEnabled = true;
					soundChoice = false;
					return;
				}
				soundEnabled = false;
			}

		} else if (!paused) {
			// 50, 52, 54 and 56 are the MIDP codes for keypad 2, 4, 6 and 8, and 53 is keypad 5.
			// The negative codes are device-specific keys mapped to the same actions.
			switch(keyCode) {
			case -22:
			case -11:
			case -7:
			case 22:
				downPressed = true;
				return;
			case -21:
			case -6:
			case 21:
				dialogShown = true;
				return;
			case -5:
			case 53:
				fireReleased = true;
				return;
			case -4:
			case 54:
				// Direction keys are ignored while a dialog or overlay is open, except in
				// sub-state 17.
				if (!dialogActive && !overlayOpen || subState == 17) {
					flagReady = true;
					return;
				}
				break;
			case -3:
			case 52:
				if (!dialogActive && !overlayOpen || subState == 17) {
					moveLeft = true;
					return;
				}
				break;
			case -2:
			case 56:
				if (!dialogActive && !overlayOpen || subState == 17) {
					moveDown = true;
				}
				break;
			case -1:
			case 50:
				if (!dialogActive && !overlayOpen || subState == 17) {
					moveUp = true;
					return;
				}
			}

		}
	}

	/**
	 * Releases clear their flags in every state, so a key held when a dialog opens is still
	 * cleared.
	 */
	public final void keyReleased(int keyCode) {
		switch(keyCode) {
		case -22:
		case -11:
		case -7:
		case 22:
			downPressed = false;
			return;
		case -21:
		case -6:
		case 21:
			dialogShown = false;
			return;
		case -5:
		case 53:
			fireReleased = false;
			return;
		case -4:
		case 54:
			flagReady = false;
			return;
		case -3:
		case 52:
			moveLeft = false;
			return;
		case -2:
		case 56:
			moveDown = false;
			break;
		case -1:
		case 50:
			moveUp = false;
			return;
		}
	}

	public static void resetKeys() {
		// Also zeroes counter2, so call this wherever both key flags and that counter must start
		// fresh.
		counter2 = 0;
		dialogShown = false;
		downPressed = false;
		fireReleased = false;
		moveUp = false;
		moveDown = false;
		moveLeft = false;
		flagReady = false;
	}


	private void playMusic(int trackId) {
		// With sound off, the player is always released and the current track is forgotten. 400 is
		// STARTED and 300 is PREFETCHED in MMAPI.
		if (!soundEnabled) {
			try {
				if (music != null) {
					if (music.getState() == 400) {
						music.stop();
						music.close();
					}

					if (music.getState() == 300) {
						music.deallocate();
					}

					music = null;
					currentTrack = -1;
				}

			} catch (Exception e) {
				System.out.println("@@eee2@@");
				e.printStackTrace();
			}
		} else {
			// 111 stops the current track without starting another one
			try {
				if (trackId == 111 && music != null) {
					if (music.getState() == 400) {
						music.stop();
						music.close();
					}

					if (music.getState() == 300) {
						music.deallocate();
					}

					// The player reference is kept, and currentTrack is -1, so the next request
					// for any track builds a new player.
					currentTrack = -1;
					return;
				}
			} catch (Exception e) {
				System.out.println("e");
				e.printStackTrace();
			}

			// Asking for the track already playing does nothing, so it is not restarted.
			if (currentTrack != trackId) {
				try {
					if (music != null && currentTrack != -1) {
						if (music.getState() == 400) {
							music.stop();
							music.close();
						}

						if (music.getState() == 300) {
							music.deallocate();
							music.close();
						}
					}

					switch(trackId) {
					case 0:
						music = Manager.createPlayer(this.getClass().getResourceAsStream("/music/menu.mid"), "audio/midi");
						break;
					case 1:
						music = Manager.createPlayer(this.getClass().getResourceAsStream("/music/game.mid"), "audio/midi");
						break;
					case 2:
						music = Manager.createPlayer(this.getClass().getResourceAsStream("/music/battle.mid"), "audio/midi");
						break;
					case 3:
						music = Manager.createPlayer(this.getClass().getResourceAsStream("/logo.mid"), "audio/midi");
					}

					if (music != null) {
						music.realize();
						music.prefetch();
						if (trackId == 3) {
							// The logo tune plays once; every other track loops forever.
							music.setLoopCount(1);
						} else {
							music.setLoopCount(-1);
						}

						music.start();
					}

					currentTrack = trackId;
				} catch (Exception e) {
					System.out.println("playSound  方法异常      " + e);
					e.printStackTrace();
					// Resetting the track lets a later call with the same id try again.
					currentTrack = -1;
				}

			}
		}
	}

	public static void loadSlot(int slot) {
		try {
			// Records are stored as "wwtw" plus the slot, and the whole save is record 1. Fields
			// must be read in exactly the order saveSlot writes them. An exception is only
			// printed, so fields read before it keep their new values.
			RecordStore store = RecordStore.openRecordStore("wwtw" + slot, true);
			if (store.getNumRecords() > 0) {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(1));
				DataInputStream input = new DataInputStream(byteStream);
				// Always three values with no length prefix, so saveSlot must always write exactly
				// three.
				GameState.rewardTiers = new int[3];

				int i;
				for(i = 0; i < GameState.rewardTiers.length; ++i) {
					GameState.rewardTiers[i] = input.readInt();
				}

				GameState.slotLevels = new int[input.readInt()];

				for(i = 0; i < GameState.slotLevels.length; ++i) {
					GameState.slotLevels[i] = input.readInt();
					// A locked slot always loads at level 10, whatever was saved.
					if (GameState.slotLocked[i]) {
						GameState.slotLevels[i] = 10;
					}
				}

				GameState.visited = new boolean[input.readInt()];

				for(i = 0; i < GameState.visited.length; ++i) {
					GameState.visited[i] = input.readBoolean();
				}

				GameState.cleared = new boolean[input.readInt()];

				for(i = 0; i < GameState.cleared.length; ++i) {
					GameState.cleared[i] = input.readBoolean();
				}

				game.values = new int[input.readInt()];

				for(i = 0; i < game.values.length; ++i) {
					game.values[i] = input.readInt();
				}

				KeyState.initialized = input.readBoolean();
				SayPanel.unlocked = new boolean[input.readInt()];

				for(i = 0; i < SayPanel.unlocked.length; ++i) {
					SayPanel.unlocked[i] = input.readBoolean();
				}

				SayPanel.rewarded = new boolean[input.readInt()];

				for(i = 0; i < SayPanel.rewarded.length; ++i) {
					SayPanel.rewarded[i] = input.readBoolean();
				}

				WeaponUpgradePanel.unlocked = new boolean[input.readInt()];

				for(i = 0; i < WeaponUpgradePanel.unlocked.length; ++i) {
					WeaponUpgradePanel.unlocked[i] = input.readBoolean();
					// An owned slot loads as unlocked and at its maximum upgrade level, overriding
					// the saved values.
					if (GameState.slotOwned[i]) {
						WeaponUpgradePanel.unlocked[i] = true;
					}
				}

				WeaponUpgradePanel.levels = new int[input.readInt()];

				for(i = 0; i < WeaponUpgradePanel.levels.length; ++i) {
					WeaponUpgradePanel.levels[i] = input.readInt();
					if (GameState.slotOwned[i]) {
						WeaponUpgradePanel.levels[i] = WeaponUpgradePanel.maxLevels[i];
					}
				}

				int j;
				// The battle data is present only when the saved flag is false; saveSlot sets the
				// flag to true exactly when the data was null.
				if (!KeyState.initialized) {
					game.battleState.data = new int[input.readInt()][];

					for(i = 0; i < game.battleState.data.length; ++i) {
						game.battleState.data[i] = new int[input.readInt()];

						for(j = 0; j < game.battleState.data[i].length; ++j) {
							game.battleState.data[i][j] = input.readInt();
						}
					}
				}

				// Fixed at 70 by 5 with no length prefix, so the saved array must have the same
				// shape.
				InfoScreen.tileFlags = new boolean[70][5];

				for(i = 0; i < InfoScreen.tileFlags.length; ++i) {
					for(j = 0; j < InfoScreen.tileFlags[i].length; ++j) {
						InfoScreen.tileFlags[i][j] = input.readBoolean();
					}
				}

				// The key state count comes from initKeyStates, not from the record, so it must
				// match the count that was saved.
				KeyState.initKeyStates();

				for(i = 0; i < KeyState.keyStates.length; ++i) {
					KeyState.keyStates[i] = input.readInt();
				}

				currentMap = input.readInt();
				GameState.maxLevel = input.readInt();
				GameState.counter = input.readInt();
				nextAchievementIndex = input.readInt();
				canEnterHell = input.readBoolean();
				game.timeLeft = input.readInt();
				game.combo = input.readInt();
				game.dirty = input.readBoolean();
				chapter = input.readInt();
				altMode = input.readBoolean();
				eventCount = input.readInt();
				savedTimer = input.readInt();
				Config.bonusIntroShown = input.readBoolean();
				killTotal = input.readInt();
				comboCount2 = input.readInt();
				input.close();
				byteStream.close();
			}

			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void resetGame() {
		// A new game starts with exit direction 1 and a fresh state object.
		exitDirection = 1;
		chapter = 0;
		menuSelection = 0;
		currentMap = 0;
		InfoScreen.reset();
		KeyState.initKeyStates();
		game = new GameState();
	}

	// Writes the fields in the same order that loadSlot reads them.
	public static void saveSlot(int slot) {
		// Runs before anything is written so the tile lists written below are current.
		try {
			rebuildTileLists();
			if (game.battleState.data == null) {
				KeyState.initialized = true;
			} else {
				KeyState.initialized = false;
			}

			// slot is also the index into these three-entry arrays, so only 0 to 2 fit.
			characterIds[slot] = currentMap;
			characterLevels[slot] = game.values[0];
			RecordStore store = RecordStore.openRecordStore("wwtw" + slot, true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(byteStream);

			int i;
			int j;
			for(i = 0; i < GameState.rewardTiers.length; ++i) {
				output.writeInt(GameState.rewardTiers[i]);
			}

			output.writeInt(GameState.slotLevels.length);

			for(i = 0; i < GameState.slotLevels.length; ++i) {
				output.writeInt(GameState.slotLevels[i]);
			}

			output.writeInt(GameState.visited.length);

			for(i = 0; i < GameState.visited.length; ++i) {
				output.writeBoolean(GameState.visited[i]);
			}

			output.writeInt(GameState.cleared.length);

			for(i = 0; i < GameState.cleared.length; ++i) {
				output.writeBoolean(GameState.cleared[i]);
			}

			output.writeInt(game.values.length);

			for(i = 0; i < game.values.length; ++i) {
				output.writeInt(game.values[i]);
			}

			output.writeBoolean(KeyState.initialized);
			output.writeInt(SayPanel.unlocked.length);

			for(i = 0; i < SayPanel.unlocked.length; ++i) {
				output.writeBoolean(SayPanel.unlocked[i]);
			}

			output.writeInt(SayPanel.rewarded.length);

			for(i = 0; i < SayPanel.rewarded.length; ++i) {
				output.writeBoolean(SayPanel.rewarded[i]);
			}

			output.writeInt(WeaponUpgradePanel.unlocked.length);

			for(i = 0; i < WeaponUpgradePanel.unlocked.length; ++i) {
				output.writeBoolean(WeaponUpgradePanel.unlocked[i]);
			}

			output.writeInt(WeaponUpgradePanel.levels.length);

			for(i = 0; i < WeaponUpgradePanel.levels.length; ++i) {
				output.writeInt(WeaponUpgradePanel.levels[i]);
			}

			if (!KeyState.initialized) {
				output.writeInt(game.battleState.data.length);

				for(i = 0; i < game.battleState.data.length; ++i) {
					output.writeInt(game.battleState.data[i].length);

					for(j = 0; j < game.battleState.data[i].length; ++j) {
						output.writeInt(game.battleState.data[i][j]);
					}
				}
			}

			for(i = 0; i < InfoScreen.tileFlags.length; ++i) {
				for(j = 0; j < InfoScreen.tileFlags[i].length; ++j) {
					output.writeBoolean(InfoScreen.tileFlags[i][j]);
				}
			}

			for(i = 0; i < KeyState.keyStates.length; ++i) {
				output.writeInt(KeyState.keyStates[i]);
			}

			output.writeInt(currentMap);
			output.writeInt(GameState.maxLevel);
			output.writeInt(GameState.counter);
			output.writeInt(nextAchievementIndex);
			output.writeBoolean(canEnterHell);
			output.writeInt(game.timeLeft);
			output.writeInt(game.combo);
			output.writeBoolean(game.dirty);
			output.writeInt(chapter);
			output.writeBoolean(altMode);
			output.writeInt(eventCount);
			output.writeInt(savedTimer);
			output.writeBoolean(Config.bonusIntroShown);
			output.writeInt(killTotal);
			output.writeInt(comboCount2);
			byte[] bytes = byteStream.toByteArray();
			// RMS numbers the first added record 1, which is the id loadSlot reads.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, bytes, 0, bytes.length);
			} else {
				store.addRecord(bytes, 0, bytes.length);
			}

			output.close();
			byteStream.close();
			store.closeRecordStore();
		} catch (Exception e) {
		}

	}

	public static void checkSlot(int slot) {
		try {
			// Opening with create set to true makes an empty store for a slot that had none, and
			// it then counts as having no save.
			RecordStore store = RecordStore.openRecordStore("wwtw" + slot, true);
			if (store.getNumRecords() > 0) {
				archiveExists[slot] = true;
			} else {
				archiveExists[slot] = false;
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}

	}

	// An "@" in the text draws the following character again in red.
	private static void drawMarkedTextShadow(Graphics graphics, String text, int x, int y, int color, int shadowColor, int width, int anchor, int length) {
		// length is clamped to 0 to text length, so callers can pass a growing count to reveal
		// text a character at a time.
		if (length < 0) {
			length = 0;
		}

		if (length > text.length()) {
			length = text.length();
		}

		graphics.setFont(font);
		int oldColor = graphics.getColor();
		String drawn = "";
		boolean marked = false;

		for(int index = 0; index < length; ++index) {
			String ch = text.substring(index, index + 1);
			if (ch.equals("@")) {
				marked = true;
			} else {
				// Columns come from characters drawn so far, so "@" uses no space. For "a@bc", b
				// is drawn at x plus one charWidth.
				Tools.drawBorderedString(graphics, ch, Tools.charWidth * drawn.length() + x, y, 12115, 1035179, 0);
				if (marked) {
					Tools.drawBorderedString(graphics, ch, Tools.charWidth * drawn.length() + x, y, 7208960, 16711680, 0);
					marked = false;
				}

				drawn = drawn + ch;
			}
		}

		graphics.setColor(oldColor);
	}

	// An "@" in the text draws the following character again in red.
	public static void drawMarkedText(Graphics graphics, String text, int x, int y, int color, int width, int length) {
		// length is clamped to 0 to text length, so callers can pass a growing count to reveal
		// text a character at a time.
		if (length < 0) {
			length = 0;
		}

		if (length > text.length()) {
			length = text.length();
		}

		graphics.setFont(font);
		int oldColor = graphics.getColor();
		graphics.setColor(color);
		String drawn = "";
		boolean marked = false;

		for(int index = 0; index < length; ++index) {
			String ch = text.substring(index, index + 1);
			if (ch.equals("@")) {
				marked = true;
			} else {
				// Columns come from characters drawn so far, so "@" uses no space. For "a@bc", b
				// is drawn at x plus one charWidth.
				graphics.drawString(ch, Tools.charWidth * drawn.length() + x, y, 0);
				if (marked) {
					graphics.setColor(16711680);
					graphics.drawString(ch, Tools.charWidth * drawn.length() + x, y, 0);
					graphics.setColor(color);
					marked = false;
				}

				drawn = drawn + ch;
			}
		}

		graphics.setColor(oldColor);
	}

	/**
	 * eventMap holds key and value pairs. Only the first entry with the key is updated, and a
	 * missing key is ignored.
	 */
	private void setEventValue(int key, int value) {
		if (eventMap != null) {
			for(int index = 0; index < eventMap.length; ++index) {
				if (eventMap[index][0] == key) {
					eventMap[index][1] = value;
					break;
				}
			}

		}
	}

	/**
	 * Appends with no duplicate check. If a key is added twice, set and remove only reach the
	 * first copy.
	 */
	private void addEvent(int key, int value) {
		if (eventMap == null) {
			eventMap = new int[1][2];
			eventMap[0][0] = key;
			eventMap[0][1] = value;
		} else {
			int[][] copy = new int[eventMap.length][2];

			int index;
			for(index = 0; index < copy.length; ++index) {
				System.arraycopy(eventMap[index], 0, copy[index], 0, 2);
			}

			eventMap = null;
			eventMap = new int[copy.length + 1][2];

			for(index = 0; index < copy.length; ++index) {
				System.arraycopy(copy[index], 0, eventMap[index], 0, 2);
			}

			eventMap[copy.length][0] = key;
			eventMap[copy.length][1] = value;
		}
	}

	private void removeEvent(int key) {
		if (eventMap != null) {
			int foundIndex = 0;
			boolean found = false;

			for(int index = 0; index < eventMap.length; ++index) {
				if (eventMap[index][0] == key) {
					found = true;
					foundIndex = index;
					break;
				}
			}

			if (found) {
				// The map goes back to null rather than an empty array, which addEvent expects.
				if (eventMap.length == 1) {
					eventMap = null;
					return;
				}

				int[][] copy = new int[eventMap.length - 1][2];

				int index;
				// Entries after the removed one shift down. Removing key 7 from keys 3, 7, 9
				// leaves 3, 9.
				for(index = 0; index < copy.length; ++index) {
					if (index < foundIndex) {
						System.arraycopy(eventMap[index], 0, copy[index], 0, 2);
					} else if (index >= foundIndex) {
						System.arraycopy(eventMap[index + 1], 0, copy[index], 0, 2);
					}
				}

				eventMap = null;
				eventMap = new int[copy.length][2];

				for(index = 0; index < eventMap.length; ++index) {
					System.arraycopy(copy[index], 0, eventMap[index], 0, 2);
				}
			}
		}

	}

	private void resetCamera() {
		introOffsetX = 0;
		introOffsetY = -20;
		bandHeight = 0;
		bgOffsetLeft = 0;
		// The right background edge starts at the screen width.
		bgOffsetRight = screenWidth;
		hudHidden = true;
		routeStep = 0;
		routePoints = null;
		bonusReward = 0;
		initialized = false;
	}

	private void setupRouteBattle() {
		// The battle is set up once, until resetCamera clears the flag.
		if (!initialized) {
			initialized = true;
			BattleScene.enemyCount = 0;
			sprites[0].active = false;
			if (!bonusStage) {
				// Nearby active sprites of kinds 90..100 join the battle
				int index;
				// Index 0 was just deactivated, so the scan starts at 1. The range check is a
				// square of 80 pixels on each axis, not a circle.
				for(index = 1; index < spriteCount; ++index) {
					if (sprites[index].active && sprites[index].kind >= 90 && sprites[index].kind <= 100 && Math.abs(sprites[index].x - player.x) < 80 && Math.abs(sprites[index].y - player.y) < 80) {
						++BattleScene.enemyCount;
						sprites[index].inBattle = true;
					}
				}

				// Enemy id range and level come from per-map tables, indexed by the current map.
				index = currentMap;
				int[][] points = new int[BattleScene.enemyCount][2];

				for(int enemy = 0; enemy < points.length; ++enemy) {
					// Each normal enemy entry is an id and a level. Bonus entries below carry a
					// third value.
					points[enemy][0] = Tools.random(enemyIdMin[index], enemyIdMax[index]);
					points[enemy][1] = enemyLevels[index];
				}

				routePoints = points;
				routeReady = true;
			} else {
				int id = bonusId;
				int[][] points = null;
				switch(id) {
				case 4:
					points = new int[1][3];
					bonusReward = 11;
					points[0][0] = 27;
					points[0][1] = 50;
					points[0][2] = 10;
					break;
				case 14:
					points = new int[1][3];
					bonusReward = 12;
					points[0][0] = 5;
					points[0][1] = 15;
					points[0][2] = 11;
					break;
				case 20:
					points = new int[1][3];
					bonusReward = 13;
					points[0][0] = 10;
					points[0][1] = 25;
					points[0][2] = 12;
					break;
				case 24:
					points = new int[1][3];
					bonusReward = 14;
					points[0][0] = 13;
					points[0][1] = 35;
					points[0][2] = 13;
					break;
				case 26:
					points = new int[1][3];
					bonusReward = 15;
					points[0][0] = 13;
					points[0][1] = 45;
					points[0][2] = 14;
					break;
				case 32:
					points = new int[1][3];
					bonusReward = 16;
					points[0][0] = 4;
					points[0][1] = 60;
					points[0][2] = 15;
					break;
				case 35:
					points = new int[1][3];
					bonusReward = 17;
					points[0][0] = 17;
					points[0][1] = 72;
					points[0][2] = 16;
					break;
				case 36:
					points = new int[1][3];
					bonusReward = 18;
					points[0][0] = 18;
					points[0][1] = 99;
					points[0][2] = 17;
					break;
				case 39:
					points = new int[1][3];
					bonusReward = 19;
					points[0][0] = 18;
					points[0][1] = 90;
					points[0][2] = 18;
					break;
				case 45:
					points = new int[1][3];
					bonusReward = 20;
					points[0][0] = 37;
					points[0][1] = 99;
					points[0][2] = 19;
					break;
				case 120:
					points = new int[1][3];
					bonusReward = 19;
					points[0][0] = 120;
					points[0][1] = 90;
					points[0][2] = 19;
					break;
				case 121:
					points = new int[1][3];
					bonusReward = 4;
					points[0][0] = 121;
					points[0][1] = 20;
					points[0][2] = 11;
					break;
				case 122:
					points = new int[1][3];
					bonusReward = 5;
					points[0][0] = 122;
					points[0][1] = 40;
					points[0][2] = 14;
					break;
				case 123:
					points = new int[1][3];
					bonusReward = 17;
					points[0][0] = 123;
					points[0][1] = 60;
					points[0][2] = 15;
					break;
				case 124:
					points = new int[1][3];
					bonusReward = 9;
					points[0][0] = 124;
					points[0][1] = 1;
					points[0][2] = 0;
				}

				routePoints = points;
				BattleScene.enemyCount = points.length;
				// The first bonus battle opens with its intro. The shown flag is saved with the
				// slot, so the intro plays once per save.
				if (Config.bonusIntroShown) {
					routeReady = true;
				} else {
					routeReady = false;
					Config.bonusIntroShown = true;
				}
			}

			battleScreen = new BattleScene(routeReady);
			battleScreen.bossMode = true;
			if (bonusStage) {
				// Bonus battle 36 is the only one not run in boss mode.
				if (bonusId == 36) {
					battleScreen.bossMode = false;
				} else {
					battleScreen.bossMode = true;
				}
			}

			// The scene is initialised before its images load and before it starts.
			battleScreen.init();
			battleScreen.loadImages();
			battleScreen.start();
		}

	}
}
