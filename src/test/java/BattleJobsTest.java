import static org.junit.Assert.*;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J18 battle and J28 level up: played from a new game (chapter 2 on map 0; a type-90 monster
 * stands at (424,200) on map 3, behind the door in map 0's bottom wall). The scripted fight, the
 * level rewards and 剑境 are played in the story (StoryJobsTest).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobsTest {
	static final int CONFIRM_X = 540, CONFIRM_Y = 118, CANCEL_Y = 178;
	static final int UP_X = 91, UP_Y = 227, DOWN_Y = 326, LEFT_X = 42, RIGHT_X = 141, SIDE_Y = 276;

	@BeforeClass
	public static void toChapterTwo() {
		GameDriver.newGame();
		settle(2);
	}

	/** Plays through the opening scenes (dialogue, story page, notices) until the world of the chapter. */
	static void settle(int chapter) {
		long end = System.currentTimeMillis() + 30000;
		while (!(GameDriver.gameState() == 5 && GameCanvas.player != null && GameDriver.subState() == 11 && !GameCanvas.locked
				&& (Integer) GameDriver.get("savedLives") == chapter)) {
			assertTrue("opening scenes end", System.currentTimeMillis() < end);
			if (GameDriver.subState() == 10 || GameDriver.subState() == 14) {
				GameDriver.tap(320, 180);
			}
			if (GameDriver.subState() == 16) {
				GameDriver.tap(GameDriver.NO_X, GameDriver.NO_Y);
			}
			GameDriver.sleep(300);
		}
		GameDriver.sleep(300);
	}

	/** Holds a d-pad key until the hero passes x (dx) or y (dy), or stops. */
	static void walk(int dx, int dy, int x, int y) {
		for (int i = 0; i < 60 && GameDriver.subState() == 11; i++) {
			Npc hero = GameCanvas.player;
			if (dx != 0 && (dx > 0 ? hero.posX >= x : hero.posX <= x) || dy != 0 && (dy > 0 ? hero.posY >= y : hero.posY <= y)) {
				return;
			}
			GameDriver.hold(dx > 0 ? RIGHT_X : dx < 0 ? LEFT_X : UP_X, dy > 0 ? DOWN_Y : dy < 0 ? UP_Y : SIDE_Y, 100);
		}
	}

	/** From the start on map 0 down through the door in its bottom wall to map 3, the hero above the monster. */
	static void toMapThree() {
		walk(0, 1, 0, 264);
		walk(1, 0, 412, 0);
		door(0, 1, 3);
	}

	/** Holds the d-pad toward the door until the next map stands. */
	static void door(int dx, int dy, int map) {
		int x = dx > 0 ? RIGHT_X : dx < 0 ? LEFT_X : UP_X, y = dy > 0 ? DOWN_Y : dy < 0 ? UP_Y : SIDE_Y;
		GameDriver.canvas.pointerPressed(x, y);
		GameDriver.waitFor("the door to map " + map, () -> (Integer) GameDriver.get("currentMap") == map);
		GameDriver.canvas.pointerReleased(x, y);
		GameDriver.waitFor("map " + map, () -> GameDriver.gameState() == 5 && GameDriver.subState() == 11 && GameCanvas.player != null);
		GameDriver.sleep(300);
	}

	static Object battle(String name) {
		return GameDriver.field(BattleScene.class, GameDriver.get("battleScreen"), name);
	}

	static int count(int id) {
		int row = GameCanvas.game.battleState.indexOf(id);
		return row < 0 ? 0 : GameCanvas.game.battleState.itemData[row][1];
	}

	static int battleState() {
		return GameDriver.get("battleScreen") == null ? -1 : (Integer) battle("state");
	}

	static void waitBattle(int state) {
		try {
			GameDriver.waitFor("battle state " + state, () -> {
				if (battleState() >= 0 && (Boolean) battle("showMessage")) {
					GameDriver.tap(320, 180);
				}
				return battleState() == state;
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + " at battle state " + battleState() + " message " + battle("showMessage"));
		}
		if (state == 12) {
			GameDriver.waitFor("the rewards", () -> (Boolean) battle("wonFlag"));
		}
	}

	/** Taps the confirm button until the battle leaves the state. */
	static void confirmIn(int state) {
		waitBattle(state);
		long end = System.currentTimeMillis() + 10000;
		while (battleState() == state && System.currentTimeMillis() < end) {
			GameDriver.tap(CONFIRM_X, CONFIRM_Y);
		}
	}

	/** Dismisses the notices that world ticks raise (e.g. achievements), returning their texts. */
	static String notices() {
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			GameDriver.sleep(300);
			if (GameDriver.subState() != 14 || (Boolean) GameDriver.get("isTalkMode")) {
				break;
			}
			texts.append(String.join("", (String[]) GameDriver.get("helpLines"))).append('/');
			GameDriver.sleep(1300);
			GameDriver.tap(320, 180);
		}
		return texts.toString();
	}

	@Test
	public void a_touchingTheMonsterStartsAFightWonWithALevelUp() {
		toMapThree();
		Npc monster = GameCanvas.sprites[2];
		assertEquals(90, monster.npcType);
		assertTrue("a map monster can be fought at once", monster.enabled);
		int level = GameCanvas.game.getLevel();
		int money = GameCanvas.game.timeLeft;
		int points = PlayerData.counter;
		walk(0, 1, 0, 204);
		GameDriver.waitFor("the battle", () -> GameDriver.subState() == 120);
		EnemyInfo enemy = ((EnemyInfo[]) battle("enemies"))[0];
		assertSame(monster, ((Npc[]) battle("enemySprites"))[0]);
		assertTrue("a level from map 3's zone: " + enemy.level, enemy.level >= 1 && enemy.level <= 3);
		// An enemy dodges one blow in fifty (EnemyInfo.dodgeRate); the menu then comes back for another.
		do {
			confirmIn(2);
			confirmIn(3);
			GameDriver.waitFor("the blow", () -> enemy.hp == 0 || battleState() == 2);
		} while (enemy.hp > 0);
		waitBattle(12);
		assertEquals(3 * enemy.level * EquipMenu.expMultiplier, battle("expGained"));
		assertEquals(money + enemy.level * EquipMenu.attackBonus, GameCanvas.game.timeLeft);
		assertEquals(points + 1, PlayerData.counter);
		confirmIn(12);
		// J28: the level-up page
		assertEquals(10, battleState());
		assertEquals(level, GameCanvas.game.previousLevel);
		assertTrue(GameCanvas.game.getLevel() > level);
		assertEquals(GameCanvas.game.getMaxHp(), GameCanvas.game.getHp());
		confirmIn(10);
		GameDriver.waitFor("the world", () -> GameDriver.subState() == 11 && GameDriver.get("battleScreen") == null);
		assertFalse("the beaten monster waits to respawn", monster.enabled);
	}

	@Test
	public void b_commandCrossShopItemsAndAnAreaSkill() {
		Npc monster = GameCanvas.sprites[2];
		GameDriver.waitFor("the monster's respawn and the fight", () -> GameDriver.subState() == 120);
		waitBattle(2);
		int money = GameCanvas.game.timeLeft;
		int herbs = count(0);
		// shop (row 0, right of the centre): buy one 柴胡草
		GameDriver.tap(RIGHT_X, SIDE_Y);
		confirmIn(2);
		assertEquals(5, battleState());
		GameDriver.tap(CONFIRM_X, CONFIRM_Y);
		GameDriver.tap(CONFIRM_X, CONFIRM_Y);
		assertEquals(money - ItemDescriptions.itemTable[0][1], GameCanvas.game.timeLeft);
		assertEquals(herbs + 1, count(0));
		int used = GameCanvas.game.battleState.consumables[0].id;
		int items = count(used);
		GameDriver.tap(CONFIRM_X, CONFIRM_Y);
		GameDriver.tap(CONFIRM_X, CANCEL_Y);
		// items (row 3, below): use it; the enemy turn follows and the menu comes back
		waitBattle(2);
		GameDriver.tap(UP_X, DOWN_Y);
		confirmIn(2);
		assertEquals(6, battleState());
		GameDriver.tap(CONFIRM_X, CONFIRM_Y);
		GameDriver.tap(CONFIRM_X, CONFIRM_Y);
		GameDriver.waitFor("the enemy turn", () -> battleState() == 9);
		waitBattle(2);
		assertEquals(items - 1, count(used));
		// skills (row 1, left): 火龙傲天 hits every enemy, timed by its effect frames
		int mana = GameCanvas.game.getMp();
		GameDriver.tap(LEFT_X, SIDE_Y);
		confirmIn(2);
		assertEquals(4, battleState());
		GameDriver.tap(UP_X, DOWN_Y);
		GameDriver.tap(CONFIRM_X, CONFIRM_Y);
		GameDriver.tap(CONFIRM_X, CONFIRM_Y);
		waitBattle(12);
		assertEquals(mana - GameCanvas.game.slots[1].cost, GameCanvas.game.getMp());
		confirmIn(12);
		GameDriver.waitFor("the world", () -> GameDriver.subState() == 11 && GameDriver.get("battleScreen") == null);
		assertFalse(monster.enabled);
	}
}
