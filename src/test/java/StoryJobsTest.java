/*
 * Plays the story in one continuous session in which each test starts where the previous one
 * stopped, so the name-sorted order is required. The through helper taps past dialogue (subState
 * 10) and notices (14), answers No at subState 16, and records each notice in seen until its
 * condition holds. free waits on through for free play in a chapter, using savedLives as the
 * chapter number. Fights are won by winWithTheFirstSkill and left by closeRewards. Walking, doors
 * and purchases reuse BattleJobsTest, PurchaseJobsTest and PurchaseRulesTest.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story played as a user plays it, one session from a new game to the end: the chapter
 * scenes (J15) with their moving sprite and CG, the scripted fight (J18), the level reward (J26),
 * 剑境 (J21), the activation door (J23) and, behind it, the ending (J24).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryJobsTest {

	@BeforeClass
	public static void toChapterTwo() {
		// A new game is followed by chapter 2's free play, where every later test begins.
		GameDriver.newGame();
		free(2);
	}

	@Test
	public void a_chapterTwoSceneMovesItsNpcInSight() {
		// The type-5 sprite is the one the scene moves; sprite() fails the test if none is loaded.
		Npc guard = sprite(5);
		int y = guard.posY;
		BattleJobsTest.walk(0, -1, 0, 120);
		GameDriver.waitFor("the scene's dialogue", () -> GameDriver.subState() == 10);
		// The guard has moved 48 units up by the time the dialogue opens, so the scene ran its
		// movement where the hero can see it.
		assertEquals(y - 48, guard.posY);
		assertFalse("the cover is lifted", (Boolean) GameDriver.get("screenCovered"));
		through("the quiz", () -> GameDriver.subState() == 17);
		// Key -5 is fire in the key table of TitleRulesTest; it ends the quiz before chapter 3's
		// free play.
		GameDriver.key(-5);
		free(3);
	}

	@Test
	public void b_chapterThreeDoorLeadsToTheScriptedFight() {
		BattleJobsTest.walk(0, 1, 0, 224);
		BattleJobsTest.door(1, 0, 1);
		BattleJobsTest.walk(-1, 0, 0, 0);
		// subState 120 is the battle screen, the same condition the boss fight waits for later.
		through("the scripted fight", () -> GameDriver.subState() == 120);
		assertEquals(0, GameDriver.get("currentMap"));
		assertEquals(4, GameCanvas.eventTimer);
		// the first scripted fight opens with its help pages; enemy blows then deal 1
		BattleJobsTest.confirmIn(15);
		winWithTheFirstSkill();
		closeRewards();
		// Both conditions are needed: savedLives reaching 4 alone would also hold during free
		// play, after the dialogue is gone.
		through("chapter 4's scene", () -> (Integer) GameDriver.get("savedLives") == 4 && GameDriver.subState() == 10);
		// The dialogue shown must equal entry 2 of /say/5.say, joined across its wrapped lines.
		assertEquals(BackgroundRenderer.loadText("/say/5.say", 2), String.join("", (String[]) GameDriver.get("dialogLines")));
	}

	@Test
	public void c_chaptersOnToThirteenWithTheCg() {
		through("the CG of chapter 6", () -> (Boolean) GameDriver.get("introActive"));
		assertEquals(6, GameDriver.get("savedLives"));
		assertEquals(5, GameDriver.get("currentMap"));
		assertNotNull(GameDriver.get("cgImage"));
		// The step counter must not advance during a second of waiting, showing the CG holds the
		// game until right soft key -7 is pressed.
		int step = GameCanvas.stepCount;
		GameDriver.sleep(1000);
		assertEquals("the CG waits", step, GameCanvas.stepCount);
		GameDriver.key(-7);
		GameDriver.waitFor("the CG ends", () -> !(Boolean) GameDriver.get("introActive"));
		through("chapter 12's notice", () -> (Integer) GameDriver.get("savedLives") == 12 && GameDriver.subState() == 14);
		assertEquals(7, GameDriver.get("currentMap"));
		// The chapter 12 notice text is entry 1 of /say/ts.say.
		assertEquals(BackgroundRenderer.loadText("/say/ts.say", 1), String.join("", (String[]) GameDriver.get("helpLines")));
		free(13);
		assertEquals(7, GameDriver.get("currentMap"));
	}

	@Test
	public void d_levelRewardShowsItsText() {
		// the achievement can come a few ticks after free play starts
		through("the achievement notice", () -> seen.toString().contains("获得成就" + ItemDescriptions.achievementNames[5]) && GameDriver.subState() == 11);
		// Tapping the reward button opens subState 21, whose text is the current index's entry of
		// /say/999.say wrapped at 168. Closing it advances the index by one, so the next reward
		// shows the next entry.
		int index = (Integer) GameDriver.get("levelRewardIndex");
		GameDriver.tap(34, 133);
		assertEquals(21, GameDriver.subState());
		assertArrayEquals(BackgroundRenderer.wrapText(BackgroundRenderer.loadText("/say/999.say", index), 168), (String[]) GameDriver.get("creditText"));
		GameDriver.tap(500, 328);
		assertEquals(index + 1, GameDriver.get("levelRewardIndex"));
		BattleJobsTest.notices();
		assertEquals(11, GameDriver.subState());
	}

	@Test
	public void e_swordRealmBossIsBeatenAndUnlocksItsWeapon() {
		// This tap asks whether to enter the realm; Yes leads to map 6, and the wait also needs a
		// player object before walking.
		GameDriver.tap(34, 83);
		assertEquals("是否进入剑境？", String.join("", (String[]) GameDriver.get("helpLines")));
		GameDriver.sleep(1300);
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		GameDriver.waitFor("map 6", () -> (Integer) GameDriver.get("currentMap") == 6 && GameDriver.gameState() == 5 && GameCanvas.player != null);
		GameDriver.sleep(500);
		BattleJobsTest.walk(0, 1, 0, 200);
		BattleJobsTest.walk(-1, 0, 238, 0);
		// At this spot the hero faces interaction 121, and tapping the action area opens its
		// prompt (subState 14).
		assertEquals(121, GameCanvas.player.interactType);
		GameDriver.tap(550, 297);
		assertEquals(14, GameDriver.subState());
		GameDriver.sleep(1300);
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		GameDriver.waitFor("the boss fight", () -> GameDriver.subState() == 120);
		// The counter is read before the fight, because winning must add exactly 500 and unlock
		// sword 2.
		int points = PlayerData.counter;
		winWithTheFirstSkill();
		assertTrue(WeaponUpgradePanel.unlocked[2]);
		assertEquals(points + 500, PlayerData.counter);
		closeRewards();
		through("map 6 again", () -> GameDriver.subState() == 11);
		assertEquals(6, GameDriver.get("currentMap"));
		BattleJobsTest.walk(1, 0, 296, 0);
		BattleJobsTest.walk(0, 1, 0, 400);
		// the exit leads back to where the hero stood on map 7
		GameDriver.waitFor("back on map 7", () -> (Integer) GameDriver.get("currentMap") == 7 && GameDriver.gameState() == 5);
	}

	@Test
	public void f_chapterThirteenTriggerLeadsOnToTheActivationDoor() {
		// walking down through the trigger asks first, as the hero is below level 15's advice
		BattleJobsTest.walk(0, 1, 0, 400);
		// The level prompt is a talk-mode notice; answering Yes goes on to chapter 14 on map 9.
		GameDriver.waitFor("the level prompt", () -> GameDriver.subState() == 14 && (Boolean) GameDriver.get("isTalkMode"));
		GameDriver.sleep(1300);
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		through("chapter 14's notice on map 9", () -> (Integer) GameDriver.get("savedLives") == 14 && GameDriver.subState() == 14);
		assertEquals(9, GameDriver.get("currentMap"));
		free(15);
		BattleJobsTest.walk(0, 1, 0, 224);
		// The door leads to map 11, the map of the activation door.
		BattleJobsTest.door(1, 0, 11);
		BattleJobsTest.walk(0, -1, 0, 0);
		free(16);
		assertEquals(11, GameDriver.get("currentMap"));
	}

	@Test
	public void g_activationDoorStaysShutUnpaidAndOpensPaid() throws Exception {
		// The door's dialog first offers item 7. A plain buy shows the failure text, sends no SMS
		// records and leaves the game locked. The paid buy unlocks the game, saves the unlocked
		// flag and lets the hero walk on to map 12.
		BattleJobsTest.walk(1, 0, 416, 0);
		PurchaseRulesTest.walkUpUntil(() -> EquipMenu.isShowingDialog);
		assertEquals(7, PurchaseRulesTest.selectedItem());
		PurchaseJobsTest.buy();
		assertTrue(PurchaseJobsTest.dialogTexts().contains("游戏激活失败"));
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		assertFalse(EquipMenu.fullVersionUnlocked);
		assertEquals(0, PurchaseJobsTest.smsRecords());
		PurchaseRulesTest.walkUpUntil(() -> EquipMenu.isShowingDialog);
		assertEquals(11, PurchaseRulesTest.currentMap());
		PurchaseJobsTest.buyPaid();
		assertTrue(PurchaseJobsTest.dialogTexts().contains("游戏激活成功"));
		assertTrue(EquipMenu.fullVersionUnlocked);
		assertTrue(PurchaseRulesTest.savedRecord().fullVersionUnlocked);
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		PurchaseRulesTest.walkUpUntil(() -> PurchaseRulesTest.currentMap() == 12);
		GameDriver.waitFor("map 12", () -> GameDriver.gameState() == 5 && GameDriver.subState() == 11);
	}

	@Test
	public void h_endingBehindTheDoorThenTheTitle() {
		BattleJobsTest.walk(0, -1, 0, 0);
		// subState 30 is the ending. The ending scene object exists only while it runs, then the
		// game returns to the title (gameState 3, subState 1).
		through("the ending", () -> GameDriver.subState() == 30);
		assertEquals(51, GameDriver.get("dialogId"));
		assertNotNull(GameDriver.get("endingScene"));
		GameDriver.waitFor("back from the ending", () -> GameDriver.subState() != 30);
		assertNull(GameDriver.get("endingScene"));
		GameDriver.waitFor("the title", () -> GameDriver.gameState() == 3 && GameDriver.subState() == 1);
	}

	/** Casts 风啸斩 (the first skill, which the first scripted fight asks for) until the enemy falls, then closes the rewards. */
	static void winWithTheFirstSkill() {
		// The first enemy is fetched once, and its hp drives the loop. Each round waits for battle
		// state 2, taps the left skill button and confirms in states 2 and 4, plus 3 when that
		// state appears. The round then waits for the blow.
		EnemyInfo enemy = ((EnemyInfo[]) BattleJobsTest.battle("enemies"))[0];
		while (enemy.hp > 0) {
			BattleJobsTest.waitBattle(2);
			GameDriver.tap(BattleJobsTest.LEFT_X, BattleJobsTest.SIDE_Y);
			BattleJobsTest.confirmIn(2);
			BattleJobsTest.confirmIn(4);
			if (BattleJobsTest.battleState() == 3) {
				BattleJobsTest.confirmIn(3);
			}
			// The wait also ends when the battle returns to state 2, so a surviving enemy gets
			// another cast. Any message shown meanwhile is tapped away.
			GameDriver.waitFor("the blow", () -> {
				if ((Boolean) BattleJobsTest.battle("showMessage")) {
					GameDriver.tap(320, 180);
				}
				return enemy.hp == 0 || BattleJobsTest.battleState() == 2;
			});
		}
		BattleJobsTest.waitBattle(12);
	}

	static void closeRewards() {
		while (GameDriver.get("battleScreen") != null) {
			// Battle states 12 and 10 are pages closed by the confirm button; any other state is
			// tapped at the screen centre until the battle screen is gone.
			boolean page = BattleJobsTest.battleState() == 12 || BattleJobsTest.battleState() == 10;
			GameDriver.tap(page ? BattleJobsTest.CONFIRM_X : 320, page ? BattleJobsTest.CONFIRM_Y : 180);
		}
	}

	/** Plays on until the hero walks freely in the chapter. */
	static void free(int chapter) {
		// savedLives serves as the chapter number, and locked must be clear so the hero can move.
		through("free play in chapter " + chapter, () -> GameDriver.gameState() == 5 && GameDriver.subState() == 11 && !GameCanvas.locked
				&& (Integer) GameDriver.get("savedLives") == chapter);
		GameDriver.sleep(300);
	}

	/** The notices that through() closed. */
	static final StringBuilder seen = new StringBuilder();

	/** Taps through dialogues, notices and story pages until the condition holds. */
	static void through(String what, java.util.function.BooleanSupplier until) {
		// The condition is tested before any tap, so a state that already satisfies it is never
		// tapped away.
		GameDriver.waitFor(what, () -> {
			if (until.getAsBoolean()) {
				return true;
			}
			int sub = GameDriver.subState();
			if (GameDriver.gameState() == 5 && sub == 14) {
				// Each notice text is stored before the tap below closes it, with '/' between
				// notices, which lets later tests look for one that has already gone.
				seen.append(String.join("", (String[]) GameDriver.get("helpLines"))).append('/');
			}
			if (GameDriver.gameState() == 5 && (sub == 10 || sub == 14)) {
				GameDriver.tap(320, 180);
			} else if (GameDriver.gameState() == 5 && sub == 16) {
				GameDriver.tap(GameDriver.NO_X, GameDriver.NO_Y);
			}
			return false;
		});
	}

	/**
	 * Returns the first loaded sprite of the given type.
	 */
	private static Npc sprite(int type) {
		for (int i = 0; i < GameCanvas.spriteCount; i++) {
			if (GameCanvas.sprites[i].npcType == type) {
				return GameCanvas.sprites[i];
			}
		}
		throw new AssertionError("no sprite of type " + type);
	}
}
