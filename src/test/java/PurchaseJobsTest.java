/*
 * Plays shop purchases and flight from the world HUD of a new game by tapping screen points
 * through GameDriver, then checks the static state of EquipMenu and GameCanvas. Each paid purchase
 * sets Connection.paid only inside try/finally, so a failed assertion cannot leave later purchases
 * answered as paid. dialogTexts reads what the purchase dialog shows by painting it into a
 * Graphics that only records strings, and smsRecords counts what was saved. The tests run in name
 * order and share one session, so j30Flight starts in the world that j23ShopPurchase leaves.
 */
import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.cldc.sms.Connection;

/** J23 商城 purchases and J30 flight, played from the world HUD of a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseJobsTest {

	@BeforeClass
	public static void toWorld() {
		GameDriver.newGame();
		settle();
	}

	/** J23: 商城 list -> 购买金钱 -> 购买: unpaid it fails and grants nothing; paid it grants 50000 and is saved. */
	@Test
	public void j23ShopPurchase() throws Exception {
		// The refused purchase must leave this unchanged, and the paid one must add exactly 50000.
		int money = GameCanvas.game.timeLeft;
		openShopItem(0);
		assertTrue(EquipMenu.isShowingDialog);
		assertTrue(dialogTexts().contains("购买"));
		buy();
		// buy waits until resultState leaves 0; here 2 is the refused answer and 1 the paid one.
		assertEquals(2, resultState());
		assertTrue(dialogTexts().contains("购买失败"));
		assertEquals(money, GameCanvas.game.timeLeft);
		// An empty "sms" store shows that the refused purchase saved nothing.
		assertEquals(0, smsRecords());
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		assertFalse(EquipMenu.isShowingDialog);
		// Confirming the result returns to the shop list (subState 13), so the next openShopItem
		// skips the HUD button.
		assertEquals(13, GameDriver.subState());

		Connection.paid = true;
		try {
			openShopItem(0);
			buy();
			assertEquals(1, resultState());
			assertTrue(dialogTexts().contains("购买金钱成功"));
			assertEquals(money + 50000, GameCanvas.game.timeLeft);
			assertEquals(1, Connection.sent.size());
			assertEquals(1, smsRecords());
			GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
			assertFalse(EquipMenu.isShowingDialog);
		} finally {
			Connection.paid = false;
		}
		// This tap leaves the shop; the achievement notice then shows as subState 14.
		GameDriver.tap(500, 330);
		GameDriver.waitFor("the achievement 第一桶金", () -> GameDriver.subState() == 14);
		closeNotice();
	}

	/** J30: flight is refused until 御剑飞行 is bought; bought, the HUD button flies and lands. */
	@Test
	public void j30Flight() throws Exception {
		// Before item 3 is bought, the flight button at 600,132 shows a notice whose helpLines,
		// joined, give the shop hint.
		GameDriver.tap(600, 132);
		GameDriver.waitFor("the notice", () -> GameDriver.subState() == 14);
		assertEquals("请在商城菜单中购买", String.join("", (String[]) GameDriver.get("helpLines")));
		assertFalse(flying());
		closeNotice();

		Connection.paid = true;
		try {
			openShopItem(3);
			buy();
			assertEquals(1, resultState());
		} finally {
			Connection.paid = false;
		}
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		assertTrue(flying());
		GameDriver.tap(500, 330);
		GameDriver.waitFor("the flight achievement", () -> GameDriver.subState() == 14);
		closeNotice();
		GameDriver.tap(600, 132);
		// Once the item is bought, each tap flips the flight flag: this one lands, the next flies
		// again.
		GameDriver.waitFor("landing", () -> !flying());
		GameDriver.tap(600, 132);
		GameDriver.waitFor("flying", PurchaseJobsTest::flying);
	}

	// ---- helpers ----

	/** Taps through the opening scene until the world stays quiet. */
	static void settle() {
		GameDriver.waitFor("the opening dialogue", () -> GameDriver.subState() == 10);
		// The loop ends only after 2500 ms in which the world stayed in state 5/11; any other
		// state restarts the quiet timer, and 40 s is the limit.
		long end = System.currentTimeMillis() + 40000;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 2500) {
			assertTrue("the world never settled", System.currentTimeMillis() < end);
			if (GameDriver.gameState() == 5 && GameDriver.subState() == 11) {
				GameDriver.sleep(100);
			} else {
				if (GameDriver.gameState() == 5) {
					// NO is tapped only in game state 5, to skip dialogue there.
					GameDriver.tap(GameDriver.NO_X, GameDriver.NO_Y);
				}
				GameDriver.sleep(100);
				quietSince = System.currentTimeMillis();
			}
		}
	}

	/** From the world: 商城 button, down arrow to the row, confirm. */
	static void openShopItem(int row) {
		if (GameDriver.subState() != 13) {
			GameDriver.tap(600, 82);
			GameDriver.waitFor("the shop list", () -> GameDriver.subState() == 13);
		}
		// The highlighted row is currentZone plus scrollOffset, and each down-arrow tap moves it
		// one: row 3 from row 0 takes three taps.
		while ((Integer) GameDriver.get("currentZone") + (Integer) GameDriver.get("scrollOffset") < row) {
			GameDriver.tap(90, 325);
		}
		GameDriver.tap(500, 270);
		GameDriver.waitFor("the purchase dialog", () -> EquipMenu.isShowingDialog);
	}

	/** Taps 购买 and waits until the purchase has an answer. */
	static void buy() {
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		GameDriver.waitFor("the purchase answer", () -> resultState() != 0);
	}

	/** Buys with the billing stand-in answering paid for this purchase only. */
	static void buyPaid() {
		Connection.paid = true;
		try {
			buy();
		} finally {
			Connection.paid = false;
		}
	}

	static void closeNotice() {
		// At most ten taps on NO, then a wait for the world.
		for (int i = 0; i < 10 && GameDriver.subState() != 11; i++) {
			GameDriver.tap(GameDriver.NO_X, GameDriver.NO_Y);
		}
		GameDriver.waitFor("the world", () -> GameDriver.subState() == 11);
	}

	static boolean flying() {
		// Flight is read from the tutorialDone flag, which the flight button toggles.
		return GameCanvas.tutorialDone;
	}

	static int resultState() {
		return (Integer) GameDriver.field(EquipMenu.class, null, "resultState");
	}

	/** The strings the purchase dialog draws now. */
	static List<String> dialogTexts() {
		final List<String> texts = new Vector<String>();
		// Only drawString and drawSubstring keep anything; colour, clip, fill and image calls do
		// nothing.
		EquipMenu.paintDialog(new Graphics() {
			public void setColor(int rgb) {
			}

			public void setClip(int x, int y, int width, int height) {
			}

			public void clipRect(int x, int y, int width, int height) {
			}

			public void setFont(javax.microedition.lcdui.Font font) {
			}

			public int getColor() {
				return 0;
			}

			public void fillRect(int x, int y, int width, int height) {
			}

			public void drawImage(javax.microedition.lcdui.Image image, int x, int y, int anchor) {
			}

			public void drawRegion(javax.microedition.lcdui.Image image, int sx, int sy, int width, int height, int transform, int x, int y, int anchor) {
			}

			public void drawString(String text, int x, int y, int anchor) {
				texts.add(text);
			}

			public void drawSubstring(String text, int offset, int length, int x, int y, int anchor) {
				// The substring runs from offset to offset + length, so offset 2 with length 3
				// keeps characters 2 to 4.
				texts.add(text.substring(offset, offset + length));
			}
		});
		return texts;
	}

	/** Records in the "sms" store. */
	static int smsRecords() throws Exception {
		// The true argument creates the store if it is absent, so an unused store counts as 0
		// records.
		RecordStore store = RecordStore.openRecordStore("sms", true);
		try {
			return store.getNumRecords();
		} finally {
			store.closeRecordStore();
		}
	}
}
