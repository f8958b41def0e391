import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu jobs (J22, J10, J17, J31, J24, J5) played in one session, then the upgrade and
 * quest rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
	static final int OK_X = 503, OK_Y = 268, BACK_Y = 328, PAD_X = 91, UP_Y = 227, DOWN_Y = 326, LEFT_X = 42, RIGHT_X = 141, SIDE_Y = 276;

	@BeforeClass
	public static void toFreePlay() {
		GameDriver.newGame();
		freePlay();
		GameDriver.waitFor("chapter 2", () -> (Integer) GameDriver.get("savedLives") == 2);
		freePlay();
	}

	/** Taps through dialogues, notices and story pages until the hero walks freely. */
	static void freePlay() {
		GameDriver.waitFor("free play", () -> {
			int sub = GameDriver.subState();
			if (sub == 10 || sub == 14) {
				GameDriver.tap(320, 180);
			} else if (sub == 16) {
				GameDriver.tap(GameDriver.NO_X, GameDriver.NO_Y);
			}
			return GameDriver.gameState() == 5 && GameDriver.subState() == 11 && !(Boolean) GameDriver.get("locked");
		});
	}

	static Object menu(String name) {
		return GameDriver.field(GameMenuScreen.class, null, name);
	}

	static void ok() {
		GameDriver.tap(OK_X, OK_Y);
	}

	static void back() {
		GameDriver.tap(OK_X, BACK_Y);
	}

	static void down(int times) {
		for (int i = 0; i < times; i++) {
			GameDriver.tap(PAD_X, DOWN_Y);
		}
	}

	/** Right HUD menu button, the grid cursor to icon page - 1, confirm. */
	static void openPage(int page) {
		GameDriver.tap(600, 30);
		GameDriver.waitFor("the menu", () -> GameDriver.subState() == 12);
		if (page > 4) {
			GameDriver.tap(RIGHT_X, SIDE_Y);
		}
		down((page - 1) % 4);
		ok();
		assertEquals(page, menu("state"));
	}

	/** Dismisses the message the action showed and returns its text. */
	static String message() {
		assertTrue("a message shows", GameMenuScreen.showMessage);
		String text = GameMenuScreen.messageText;
		ok();
		assertFalse(GameMenuScreen.showMessage);
		return text;
	}

	static void leaveMenu() {
		for (int i = 0; i < 4 && GameDriver.subState() == 12; i++) {
			back();
		}
		// an achievement the page brought may show its notice first
		freePlay();
	}

	/** System page row (0 save, 1 load, 2 QQ社区, 3 help, 4 music, 5 title), confirmed. */
	static void systemRow(int row) {
		openPage(8);
		down(row);
		ok();
	}

	/** Save (row 0) or load (row 1) through the slot picker. */
	static void slot(int row, int slot) {
		systemRow(row);
		down(slot);
		ok();
		ok();
	}

	static void talk(int id) {
		GameDriver.call("startDialog", id, 0);
		GameDriver.waitFor("dialogue " + id + " ends", () -> {
			if (GameDriver.subState() == 10) {
				GameDriver.tap(320, 180);
			}
			return GameDriver.subState() != 10;
		});
		freePlay();
	}

	static int heroX() {
		return ((Npc) GameDriver.get("player")).posX;
	}

	@Test
	public void a_j22_menuPagesAndSkillUpgrade() {
		openPage(1);
		back();
		assertEquals(0, menu("state"));
		back();
		assertEquals(11, GameDriver.subState());
		openPage(2);
		int money = GameCanvas.game.timeLeft;
		int cost = GameCanvas.game.slots[0].upgradeCost;
		ok();
		ok();
		ok();
		assertEquals("升级成功", message());
		assertEquals(money - cost, GameCanvas.game.timeLeft);
		assertEquals(1, PlayerData.slotLevels[0]);
		assertEquals(1, GameCanvas.game.slots[0].level);
		leaveMenu();
		for (int page = 3; page <= 8; page++) {
			openPage(page);
			leaveMenu();
		}
	}

	@Test
	public void b_j10_musicToggle() {
		assertFalse(GameCanvas.soundEnabled);
		systemRow(4);
		assertEquals("音乐开启", message());
		assertTrue(GameCanvas.soundEnabled);
		leaveMenu();
		GameDriver.waitFor("the game music", () -> GameDriver.get("music") != null);
		systemRow(4);
		assertEquals("音乐关闭", message());
		leaveMenu();
		GameDriver.waitFor("the music stopped", () -> GameDriver.get("music") == null);
		assertFalse(GameCanvas.soundEnabled);
	}

	@Test
	public void c_j17_sideQuestAcceptedShownAndCompleted() throws ReflectiveOperationException {
		for (int i = 0; i < 20 && GameDriver.subState() == 11; i++) {
			GameDriver.hold(RIGHT_X, SIDE_Y, 60);
			GameDriver.tap(550, 297);
		}
		GameDriver.waitFor("the quest prompt", () -> {
			if (GameDriver.subState() == 10) {
				GameDriver.tap(320, 180);
			}
			return GameDriver.subState() == 20;
		});
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		assertEquals(1, KeyState.keyStates[40]);
		assertTrue(SayPanel.unlocked[0]);
		assertEquals(14, GameDriver.subState());
		freePlay();
		openPage(5);
		GameDriver.tap(RIGHT_X, SIDE_Y);
		assertEquals(1, GameDriver.field(SayPanel.class, GameCanvas.game.mapState, "tab"));
		leaveMenu();
		int points = PlayerData.counter;
		talk(41);
		assertEquals(2, KeyState.keyStates[40]);
		assertTrue(SayPanel.rewarded[0]);
		// 100 for the quest, 100 for the achievement 乐于助人 it brings
		assertEquals(points + 200, PlayerData.counter);
	}

	@Test
	public void d_j31_saveAndLoadFromTheSystemMenu() {
		GameDriver.hold(LEFT_X, SIDE_Y, 300);
		int x = heroX();
		int level = GameCanvas.game.getLevel();
		int money = GameCanvas.game.timeLeft;
		slot(0, 1);
		assertEquals("存档成功", message());
		assertTrue(GameCanvas.archiveExists[1]);
		leaveMenu();
		GameDriver.hold(LEFT_X, SIDE_Y, 400);
		assertTrue(heroX() != x);
		GameCanvas.game.timeLeft = money + 777;
		GameCanvas.game.setLevel(level + 1);
		KeyState.keyStates[40] = 0;
		GameDriver.set("savedLives", 5);
		slot(1, 1);
		GameDriver.waitFor("the loaded world", () -> GameDriver.gameState() == 5 && GameDriver.subState() == 11);
		assertEquals(x, heroX());
		assertEquals(0, GameDriver.get("currentMap"));
		assertEquals(2, GameDriver.get("savedLives"));
		assertEquals(money, GameCanvas.game.timeLeft);
		assertEquals(level, GameCanvas.game.getLevel());
		assertEquals(2, KeyState.keyStates[40]);
		assertEquals(1, PlayerData.slotLevels[0]);
	}

	@Test
	public void e_j24_endingPlaysThenTheTitle() {
		GameDriver.call("loadCartoon", 13);
		GameDriver.waitFor("the ending", () -> {
			if (GameDriver.subState() == 10) {
				GameDriver.tap(320, 180);
			}
			return GameDriver.subState() == 30;
		});
		assertNotNull(GameDriver.get("endingScene"));
		GameDriver.waitFor("back from the ending", () -> GameDriver.subState() != 30);
		assertNull(GameDriver.get("endingScene"));
		GameDriver.waitFor("the title", () -> GameDriver.gameState() == 3 && GameDriver.subState() == 1);
	}

	@Test
	public void f_j5_continueFromTheTitle() {
		GameDriver.tap(407, 324);
		GameDriver.tap(320, 323);
		assertEquals(5, GameDriver.subState());
		assertArrayEquals(new boolean[] { false, true, false }, GameCanvas.archiveExists);
		assertEquals(0, GameCanvas.slotLevels[1]);
		assertEquals(50, GameCanvas.slotMaps[1]);
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		assertEquals(14, GameDriver.subState());
		assertEquals("没有存档", ((String[]) GameDriver.get("helpLines"))[0]);
		GameDriver.tap(320, 180);
		assertEquals(1, GameDriver.subState());
		GameDriver.tap(320, 323);
		int lineHeight = BackgroundRenderer.lineHeight;
		GameDriver.tap(320, 180 - (6 + 6 * lineHeight) / 2 + 3 + 3 * lineHeight);
		assertEquals(1, GameDriver.get("sceneIndex"));
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		GameDriver.waitFor("the saved world", () -> GameDriver.gameState() == 5 && GameDriver.subState() == 11);
		assertEquals(2, GameDriver.get("savedLives"));
		assertEquals(0, GameDriver.get("currentMap"));
		assertEquals(2, KeyState.keyStates[40]);
		freePlay();
	}

	@Test
	public void r1_skillRules() {
		GameCanvas.game.timeLeft = 1000;
		GameCanvas.game.setLevel(20);
		PlayerData.slotLevels[3] = -1;
		GameCanvas.game.rebuildSlots();
		openPage(2);
		// slot 3 needs level 20: learning takes its cost and makes level 0
		down(3);
		ok();
		ok();
		ok();
		assertEquals("升级成功", message());
		assertEquals(0, PlayerData.slotLevels[3]);
		assertEquals(900, GameCanvas.game.timeLeft);
		// slot 4 needs level 25
		down(1);
		ok();
		ok();
		ok();
		assertEquals("人物等级不够", message());
		assertEquals(0, PlayerData.slotLevels[4]);
		// gold mode skips the level check
		EquipMenu.unlockFlag1 = true;
		ok();
		ok();
		ok();
		assertEquals("升级成功", message());
		assertEquals(1, PlayerData.slotLevels[4]);
		EquipMenu.unlockFlag1 = false;
		GameCanvas.game.setLevel(50);
		GameCanvas.game.timeLeft = 10;
		ok();
		ok();
		ok();
		assertEquals("金钱不够", message());
		assertEquals(1, PlayerData.slotLevels[4]);
		PlayerData.slotLevels[4] = GameCanvas.game.slots[4].maxLevel;
		GameCanvas.game.rebuildSlots();
		ok();
		ok();
		assertEquals("已达到最大等级", message());
		leaveMenu();
	}

	@Test
	public void r2_equipmentRules() {
		GameCanvas.game.setItem(0, 7);
		GameCanvas.game.setLevel(50);
		GameCanvas.game.timeLeft = 9000;
		openPage(3);
		Apparel armour = GameCanvas.game.items[0];
		ok();
		ok();
		ok();
		assertEquals("人物等级不够", message());
		GameCanvas.game.setLevel(armour.requiredLevel);
		GameCanvas.game.timeLeft = armour.cost - 1;
		ok();
		ok();
		ok();
		assertEquals("金钱不够", message());
		assertEquals(7, GameCanvas.game.items[0].itemId);
		GameCanvas.game.timeLeft = armour.cost;
		ok();
		ok();
		ok();
		assertEquals("升级成功", message());
		assertEquals(8, GameCanvas.game.items[0].itemId);
		assertEquals(0, GameCanvas.game.timeLeft);
		GameCanvas.game.setItem(0, 9);
		ok();
		ok();
		assertEquals("达到最高等级", message());
		leaveMenu();
	}

	@Test
	public void r3_weaponRules() {
		WeaponUpgradePanel.unlocked[1] = false;
		WeaponUpgradePanel.unlocked[0] = true;
		WeaponUpgradePanel.levels[0] = 1;
		GameCanvas.game.timeLeft = 499;
		openPage(6);
		GameDriver.tap(RIGHT_X, SIDE_Y);
		ok();
		assertEquals("此神器未开启", message());
		GameDriver.tap(LEFT_X, SIDE_Y);
		ok();
		ok();
		ok();
		assertEquals("金钱不够", message());
		GameCanvas.game.timeLeft = 500;
		ok();
		ok();
		ok();
		assertEquals("升级成功", message());
		assertEquals(2, WeaponUpgradePanel.levels[0]);
		assertEquals(0, GameCanvas.game.timeLeft);
		WeaponUpgradePanel.levels[0] = WeaponUpgradePanel.maxLevels[0];
		ok();
		ok();
		assertEquals("达到最高等级", message());
		leaveMenu();
	}

	@Test
	public void r4_questCompletionRules() {
		BattleState bag = GameCanvas.game.battleState;
		KeyState.keyStates[42] = 1;
		KeyState.keyStates[43] = 1;
		KeyState.keyStates[44] = 1;
		KeyState.keyStates[45] = 1;
		bag.addItem(5, 9);
		GameCanvas.game.timeLeft = 30000;
		bag.addItem(6, 1);
		bag.addItem(7, 1);
		GameDriver.sleep(300);
		freePlay();
		// 9 of 10 flowers; no 花非花; token 6 and the money but not on map 24 or 33
		assertEquals(1, KeyState.keyStates[42]);
		assertEquals(1, KeyState.keyStates[43]);
		assertEquals(1, KeyState.keyStates[44]);
		assertEquals(1, KeyState.keyStates[45]);
		bag.addItem(5, 1);
		bag.addItem(4, 1);
		GameDriver.waitFor("quests 42 and 43 done", () -> KeyState.keyStates[42] == 2 && KeyState.keyStates[43] == 2);
		talk(42);
		assertEquals(-1, bag.indexOf(5));
		assertEquals(30500, GameCanvas.game.timeLeft);
		talk(43);
		assertEquals(-1, bag.indexOf(4));
		assertEquals(2, bag.itemData[bag.indexOf(6)][1]);
		// a repeat talk gives nothing more
		talk(42);
		assertEquals(30500, GameCanvas.game.timeLeft);
		GameDriver.set("currentMap", 24);
		GameDriver.waitFor("quest 44 done", () -> KeyState.keyStates[44] == 2);
		GameDriver.set("currentMap", 0);
		assertEquals(1, KeyState.keyStates[45]);
		talk(44);
		assertEquals(25500, GameCanvas.game.timeLeft);
		assertEquals(2, bag.itemData[bag.indexOf(7)][1]);
		GameDriver.set("currentMap", 33);
		GameDriver.waitFor("quest 45 done", () -> KeyState.keyStates[45] == 2);
		GameDriver.set("currentMap", 0);
		talk(45);
		assertEquals(5500, GameCanvas.game.timeLeft);
		assertTrue(WeaponUpgradePanel.unlocked[5]);
		assertEquals(1, bag.itemData[bag.indexOf(6)][1]);
		assertTrue(SayPanel.rewarded[1] && SayPanel.rewarded[2] && SayPanel.rewarded[3] && SayPanel.rewarded[4]);
	}
}
