import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The bag (BattleState) and the menu's item page: stacks, buckets, use and sell. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BagRulesTest {
	@BeforeClass
	public static void toFreePlay() {
		MenuJobsTest.toFreePlay();
	}

	@Test
	public void a_stacksAndBuckets() {
		BattleState bag = GameCanvas.game.battleState;
		bag.addItem(0, 90);
		bag.addItem(0, 20);
		assertEquals(99, BattleJobsTest.count(0));
		bag.addItem(1, 150);
		assertEquals(99, BattleJobsTest.count(1));
		bag.addItem(3, 0);
		assertEquals(-1, bag.indexOf(3));
		bag.addItem(2, 1);
		bag.addItem(5, 1);
		assertEquals(3, bag.consumables.length);
		assertEquals(1, bag.materials.length);
		bag.removeItem(5, 1);
		assertEquals(-1, bag.indexOf(5));
		assertNull(bag.materials);
		bag.removeItem(8, 1);
		assertEquals(3, bag.itemData.length);
	}

	@Test
	public void b_useAndSellOnTheItemPage() {
		PlayerData game = GameCanvas.game;
		BattleState bag = game.battleState;
		game.setHp(0);
		MenuJobsTest.openPage(4);
		// no life left: the life herb is not used
		MenuJobsTest.ok();
		MenuJobsTest.ok();
		MenuJobsTest.ok();
		assertEquals(2, MenuJobsTest.menu("itemState"));
		assertEquals(99, BattleJobsTest.count(0));
		game.setHp(1);
		MenuJobsTest.ok();
		assertEquals(4, MenuJobsTest.menu("itemState"));
		assertEquals(98, BattleJobsTest.count(0));
		assertEquals(1 + game.getMaxHp() / 4, game.getHp());
		MenuJobsTest.ok();
		// sell the single 百花露 (row 2): +10 and its row is gone
		int money = game.timeLeft;
		MenuJobsTest.down(2);
		MenuJobsTest.ok();
		MenuJobsTest.down(1);
		MenuJobsTest.ok();
		assertEquals(3, MenuJobsTest.menu("itemState"));
		// back in the sale dialog reopens the option box on the same row
		MenuJobsTest.back();
		assertEquals(1, MenuJobsTest.menu("itemState"));
		MenuJobsTest.ok();
		assertEquals(3, MenuJobsTest.menu("itemState"));
		MenuJobsTest.ok();
		assertEquals(money + 10, game.timeLeft);
		assertEquals(-1, bag.indexOf(2));
		assertEquals(2, bag.consumables.length);
		// selling the last one empties the list
		bag.removeItem(1, 99);
		bag.removeItem(0, 97);
		MenuJobsTest.ok();
		MenuJobsTest.down(1);
		MenuJobsTest.ok();
		MenuJobsTest.ok();
		assertEquals(0, bag.itemData.length);
		assertNull(bag.consumables);
		assertEquals(0, MenuJobsTest.menu("itemState"));
		MenuJobsTest.leaveMenu();
	}
}
