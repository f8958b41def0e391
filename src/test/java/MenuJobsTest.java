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
		StoryJobsTest.through("free play", () -> GameDriver.gameState() == 5 && GameDriver.subState() == 11 && !GameCanvas.locked);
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
		assertEquals(1, GameDriver.field(SayPanel.class, GameCanvas.game.questPanel, "tab"));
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
	public void e_j17_questsFortyTwoToFortyFiveByPlay() {
		// map 1, right of map 0: quest 43 asks for the 花非花 of its chest and gives a token
		BattleJobsTest.walk(0, 1, 0, 264);
		BattleJobsTest.walk(1, 0, 560, 0);
		BattleJobsTest.walk(0, -1, 0, 232);
		BattleJobsTest.door(1, 0, 1);
		questNpc(1, 43);
		assertEquals(-1, GameCanvas.game.battleState.indexOf(6));
		chest(1, 1);
		assertEquals(1, BattleJobsTest.count(4));
		questNpc(1, 43);
		assertEquals(1, BattleJobsTest.count(6));
		// back through map 0 and down to map 3: quest 42 asks for the ten flowers of its chest
		BattleJobsTest.walk(-1, 0, 104, 0);
		BattleJobsTest.walk(0, 1, 0, 232);
		BattleJobsTest.door(-1, 0, 0);
		BattleJobsTest.walk(0, 1, 0, 264);
		BattleJobsTest.walk(-1, 0, 424, 0);
		BattleJobsTest.door(0, 1, 3);
		questNpc(-1, 42);
		chest(-1, 10);
		int money = GameCanvas.game.timeLeft;
		questNpc(-1, 42);
		assertEquals(money + 500, GameCanvas.game.timeLeft);
		assertEquals(0, BattleJobsTest.count(5));
		// maps 24 and 33, through the doors on the right: each chest holds the money its quest asks
		row(288);
		BattleJobsTest.walk(1, 0, 560, 0);
		BattleJobsTest.walk(0, -1, 0, 232);
		BattleJobsTest.door(1, 0, 24);
		for (int quest = 44; quest <= 45; quest++) {
			questNpc(1, quest);
			chest(1, quest == 44 ? 5000 : 20000);
			money = GameCanvas.game.timeLeft;
			questNpc(1, quest);
			assertEquals(quest == 44 ? money - 5000 : money - 20000, GameCanvas.game.timeLeft);
			if (quest == 44) {
				assertEquals(1, BattleJobsTest.count(7));
				BattleJobsTest.walk(0, 1, 0, 232);
				BattleJobsTest.door(1, 0, 33);
			}
		}
		assertTrue(WeaponUpgradePanel.unlocked[5]);
		openPage(5);
		GameDriver.tap(RIGHT_X, SIDE_Y);
		Quest[] entries = (Quest[]) GameDriver.field(SayPanel.class, GameCanvas.game.questPanel, "entries");
		for (int i = 1; i <= 4; i++) {
			down(1);
			assertTrue(SayPanel.unlocked[i] && SayPanel.rewarded[i] && TitleJobsTest.screen().contains(entries[i].label));
		}
		leaveMenu();
	}

	/** Steps away from the sprite the hero stands against, out of its column. */
	static void stepBack(int dx) {
		BattleJobsTest.walk(-dx, 0, GameCanvas.player.posX - dx * 40, 0);
	}

	/** Steps up or down in short presses until the hero stands within 2 px of y (a step is 5 px), stepping back when a press carried him past it. */
	static void row(int y) {
		for (int i = 0; i < 300 && Math.abs(GameCanvas.player.posY - y) > 2; i++) {
			GameDriver.hold(PAD_X, GameCanvas.player.posY < y ? DOWN_Y : UP_Y, 30);
		}
	}

	/** Walks until the hero stands against a sprite of the type, then presses the action button. */
	static void face(int dx, int type) {
		for (int i = 0; i < 60 && !(GameCanvas.player.interactPending && GameCanvas.player.interactType == type); i++) {
			GameDriver.hold(dx > 0 ? RIGHT_X : LEFT_X, SIDE_Y, 80);
		}
		assertEquals(type, GameCanvas.player.interactType);
		GameDriver.tap(550, 297);
	}

	/** Talks to the quest NPC: the first talk accepts the quest, the talk once it is done takes the reward. */
	static void questNpc(int dx, int type) {
		int state = KeyState.keyStates[type];
		if (state == 1) {
			GameDriver.waitFor("quest " + type + " done", () -> KeyState.keyStates[type] == 2);
		}
		freePlay();
		int points = PlayerData.counter;
		if (state != 0) {
			stepBack(dx);
		}
		row(130);
		face(dx, type);
		GameDriver.waitFor("the talk", () -> GameDriver.subState() != 11);
		if (state == 0) {
			GameDriver.waitFor("the quest prompt", () -> {
				if (GameDriver.subState() == 10) {
					GameDriver.tap(320, 180);
				}
				return GameDriver.subState() == 20;
			});
			GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		}
		freePlay();
		assertEquals(state == 0 ? 1 : 2, KeyState.keyStates[type]);
		assertEquals(state != 0, SayPanel.rewarded[type - 41]);
		// the quest's points; an achievement's may come with them
		assertTrue(PlayerData.counter >= points + (state == 0 ? 0 : ((int[]) GameDriver.field(SayPanel.class, null, "rewards"))[type - 41]));
	}

	/** Opens the chest the hero walks against and takes what it holds. */
	static void chest(int dx, int amount) {
		int money = GameCanvas.game.timeLeft;
		stepBack(dx);
		row(288);
		face(dx, 65);
		GameDriver.waitFor("the chest panel", () -> GameDriver.subState() == 15);
		GameDriver.tap(550, 297);
		GameDriver.waitFor("the chest given", () -> GameDriver.subState() != 15);
		// a notice may follow (an achievement)
		freePlay();
		assertEquals(amount >= 100 ? money + amount : money, GameCanvas.game.timeLeft);
	}

	@Test
	public void f_j5_continueFromTheTitle() {
		systemRow(5);
		ok();
		GameDriver.waitFor("the title", () -> GameDriver.gameState() == 3 && GameDriver.subState() == 1);
		GameDriver.tap(407, 324);
		GameDriver.tap(320, 323);
		assertEquals(5, GameDriver.subState());
		assertArrayEquals(new boolean[] { false, true, false }, GameCanvas.archiveExists);
		assertEquals(0, GameCanvas.slotMapIds[1]);
		assertEquals(50, GameCanvas.slotHeroLevels[1]);
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		assertEquals(14, GameDriver.subState());
		assertEquals("没有存档", ((String[]) GameDriver.get("helpLines"))[0]);
		GameDriver.tap(320, 180);
		assertEquals(1, GameDriver.subState());
		GameDriver.tap(320, 323);
		int lineHeight = BackgroundRenderer.lineHeight;
		GameDriver.tap(320, 180 - (6 + 6 * lineHeight) / 2 + 3 + 3 * lineHeight);
		assertEquals(1, GameDriver.get("archiveIndex"));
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
		KeyState.keyStates[44] = 1;
		KeyState.keyStates[45] = 1;
		bag.addItem(5, 9);
		GameCanvas.game.timeLeft = 30000;
		bag.addItem(6, 1);
		bag.addItem(7, 1);
		GameDriver.sleep(300);
		freePlay();
		// 9 of 10 flowers; token 6 and the money but not on map 24 or 33
		assertEquals(1, KeyState.keyStates[42]);
		assertEquals(1, KeyState.keyStates[44]);
		assertEquals(1, KeyState.keyStates[45]);
		bag.addItem(5, 1);
		GameDriver.waitFor("quest 42 done", () -> KeyState.keyStates[42] == 2);
		talk(42);
		assertEquals(30500, GameCanvas.game.timeLeft);
		// a repeat talk gives nothing more
		talk(42);
		assertEquals(30500, GameCanvas.game.timeLeft);
	}
}
