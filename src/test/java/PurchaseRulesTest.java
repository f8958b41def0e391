import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.cldc.sms.Connection;

/** Rules of the SMS purchases: refusals grant nothing, paid purchases apply and are saved, licence gates. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseRulesTest {
	@org.junit.Rule
	public org.junit.rules.Timeout timeout = org.junit.rules.Timeout.seconds(60);

	@BeforeClass
	public static void toWorld() {
		GameDriver.newGame();
		PurchaseJobsTest.settle();
	}

	/** 混元金丹 (item 12): refused shows 升级失败 and keeps the level; paid adds 10 levels and resets its count. */
	@Test
	public void a_levelPill() throws Exception {
		int level = GameCanvas.game.getLevel();
		PurchaseJobsTest.openShopItem(2);
		PurchaseJobsTest.buy();
		assertTrue(PurchaseJobsTest.dialogTexts().contains("升级失败"));
		assertEquals(level, GameCanvas.game.getLevel());
		assertEquals(0, PurchaseJobsTest.smsRecords());
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);

		PurchaseJobsTest.openShopItem(2);
		PurchaseJobsTest.buyPaid();
		assertTrue(PurchaseJobsTest.dialogTexts().contains("升级成功"));
		assertEquals(level + 10, GameCanvas.game.getLevel());
		assertEquals(0, savedCount(12));
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		GameDriver.tap(500, 330);
		leaveNotices();
	}

	/** Activation door (chapter 16, map 11's top wall -> 12) in billing mode 0: two messages, the door opens at the second. */
	@Test
	public void b_activationTakesTwoMessages() throws Exception {
		GameCanvas.savedLives = 16;
		// as a door does: the event table starts empty, and the map is entered
		GameDriver.set("eventMap", null);
		GameDriver.callHeld("enterMap", 11, 26, 5, 0);
		GameDriver.waitFor("map 11", () -> GameDriver.gameState() == 5 && currentMap() == 11);
		leaveNotices();
		walkUpUntil(() -> EquipMenu.isShowingDialog);
		assertEquals(7, selectedItem());
		// as prepareItem(7) sets it in billing mode 0
		EquipMenu.purchaseLimits[7] = 2;
		Connection.sent.clear();
		Connection.paid = true;
		try {
			GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
			GameDriver.waitFor("the first message", () -> Connection.sent.size() == 1);
			assertEquals(1, EquipMenu.purchaseCounts[7]);
			assertFalse(EquipMenu.fullVersionUnlocked);
			assertEquals(0, PurchaseJobsTest.resultState());
			assertEquals(1, savedCount(7));
			PurchaseJobsTest.buy();
		} finally {
			Connection.paid = false;
		}
		assertEquals(2, Connection.sent.size());
		assertTrue(EquipMenu.fullVersionUnlocked);
		assertTrue(PurchaseJobsTest.dialogTexts().contains("游戏激活成功"));
		assertEquals(2, savedCount(7));
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		assertFalse(EquipMenu.isShowingDialog);
		walkUpUntil(() -> currentMap() == 12);
		GameDriver.waitFor("map 12", () -> GameDriver.gameState() == 5 && GameDriver.subState() == 11);
	}

	/** 破 (item 10) in a scripted fight: refused shows 使用破失败 and the fight goes on; paid starts the kill-all sequence. */
	@Test
	public void c_battlePo() throws Exception {
		startScriptedFight();
		// 破 is row 4, on top of the command cross
		for (int i = 0; i < 4 && battleInt("cursorRow") != 4; i++) {
			GameDriver.tap(90, 226);
		}
		assertEquals(4, battleInt("cursorRow"));
		GameDriver.tap(540, 118);
		GameDriver.waitFor("the 破 dialog", () -> EquipMenu.isShowingDialog);
		assertEquals(10, selectedItem());
		PurchaseJobsTest.buy();
		assertTrue(PurchaseJobsTest.dialogTexts().contains("使用破失败"));
		assertFalse(GameCanvas.menuClosing);
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		assertFalse(EquipMenu.isShowingDialog);
		GameDriver.sleep(300);
		assertNotEquals(7, battleInt("state"));

		GameDriver.waitFor("the command cross", () -> battleInt("state") == 2);
		GameDriver.tap(540, 118);
		GameDriver.waitFor("the 破 dialog", () -> EquipMenu.isShowingDialog);
		PurchaseJobsTest.buyPaid();
		assertTrue(PurchaseJobsTest.dialogTexts().contains("使用破成功"));
		assertEquals(0, savedCount(10));
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		GameDriver.waitFor("the kill-all sequence", () -> battleInt("state") == 7);
		// victory: the rewards (12) and level-up (10) pages are closed with confirm, messages with a tap
		for (int i = 0; i < 30 && GameDriver.get("battleScreen") != null; i++) {
			boolean page = battleInt("state") == 12 || battleInt("state") == 10;
			GameDriver.tap(page ? 540 : 320, page ? 118 : 180);
		}
		GameDriver.waitFor("the map", () -> GameDriver.subState() != 120 && GameDriver.subState() != 121);
		leaveNotices();
	}

	/** Boss defeat after activation: the revive (item 11) is no longer free; refused shows 复活队友失败, no revive item, back to the title. */
	@Test
	public void d_reviveRefused() throws Exception {
		assertTrue(EquipMenu.fullVersionUnlocked);
		startScriptedFight();
		GameCanvas.game.setHp(0);
		GameDriver.waitFor("the revive dialog", () -> EquipMenu.isShowingDialog);
		assertEquals(11, selectedItem());
		int revives = BattleJobsTest.count(5);
		PurchaseJobsTest.buy();
		assertTrue(PurchaseJobsTest.dialogTexts().contains("复活队友失败"));
		assertFalse(GameCanvas.menuOpen);
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		assertEquals(revives, BattleJobsTest.count(5));
		GameDriver.waitFor("the title", () -> GameDriver.gameState() == 3);
	}

	// ---- helpers ----

	/**
	 * Starts the chapter-4 scripted fight as a script's end row of type 3 does, with the fight intro
	 * already seen (as a saved game has it), so the command cross opens at once. The fight takes its
	 * actor from the map, boss1 on map 0; the chapter is one with no cartoon, so a won fight only
	 * returns to the map.
	 */
	static void startScriptedFight() throws Exception {
		if (currentMap() != 0) {
			GameDriver.set("eventMap", null);
			GameDriver.callHeld("enterMap", 0, 14, 14, 1);
			GameDriver.waitFor("map 0", () -> GameDriver.gameState() == 5 && currentMap() == 0 && GameDriver.subState() == 11);
		}
		GameCanvas.savedLives = 17;
		Config.bonusIntroShown = true;
		GameCanvas.eventPending = true;
		GameCanvas.eventRunning = false;
		GameCanvas.eventTimer = 4;
		GameDriver.call("saveHeroState");
		GameDriver.call("resetCamera");
		GameDriver.waitFor("the battle", () -> GameDriver.subState() == 120);
		GameDriver.waitFor("the command cross", () -> battleInt("state") == 2);
	}

	static int battleInt(String name) {
		return (Integer) BattleJobsTest.battle(name);
	}

	static int currentMap() {
		return (Integer) GameDriver.get("currentMap");
	}

	static int selectedItem() {
		return (Integer) GameDriver.field(EquipMenu.class, null, "selectedItem");
	}

	static void walkUpUntil(java.util.function.BooleanSupplier condition) {
		for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) {
			GameDriver.hold(BattleJobsTest.UP_X, BattleJobsTest.UP_Y, 150);
		}
		assertTrue("walking up did not reach it", condition.getAsBoolean());
	}

	/** Closes the notices (achievements) that follow, until the world stays quiet. */
	static void leaveNotices() {
		long quietSince = System.currentTimeMillis();
		for (int i = 0; i < 50 && System.currentTimeMillis() - quietSince < 800; i++) {
			if (GameDriver.subState() != 11) {
				GameDriver.tap(GameDriver.NO_X, GameDriver.NO_Y);
				quietSince = System.currentTimeMillis();
			}
			GameDriver.sleep(100);
		}
		assertEquals(11, GameDriver.subState());
	}

	static final class Saved {
		int[] counts = new int[16];
		boolean fullVersionUnlocked;
	}

	/** The "sms" record as saveRoleData wrote it. */
	static Saved savedRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("sms", true);
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			Saved saved = new Saved();
			for (int i = 0; i < saved.counts.length; i++) {
				saved.counts[i] = in.readInt();
			}
			in.readInt();
			in.readInt();
			in.readInt();
			saved.fullVersionUnlocked = in.readBoolean();
			return saved;
		} finally {
			store.closeRecordStore();
		}
	}

	static int savedCount(int item) throws Exception {
		return savedRecord().counts[item];
	}
}
