/*
 * Drives one save slot through a full write and read in the running game. Test a sets every saved
 * field group to known values, saves into slot 2 through the menu, scrambles the live state, loads
 * the slot, and checks that each group came back along with the rules applied on load. Test b
 * saves slot 0 with no bag and checks that loading keeps the bag empty. MenuJobsTest reaches free
 * play and drives the slot menu. The name-sorted order matters, because b expects the counter
 * value that a loaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The slot record "wwtw<n>": every field group comes back as saved, and the rules loadSlot applies. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveRulesTest {
	@BeforeClass
	public static void toFreePlay() {
		MenuJobsTest.toFreePlay();
	}

	/**
	 * Mode 1 of MenuJobsTest.slot loads, as mode 0 is used for saving. The wait ends on gameState
	 * 5 with subState 11, the state these tests treat as walking in the world.
	 */
	private static void loadSlot(int slot) {
		MenuJobsTest.slot(1, slot);
		GameDriver.waitFor("the loaded world", () -> GameDriver.gameState() == 5 && GameDriver.subState() == 11);
	}

	@Test
	public void a_everyFieldGroupComesBack() {
		PlayerData game = GameCanvas.game;
		// all achievements taken, so no world tick changes these before the save
		int[] skills = { 3, 2, 1, 0, 5, 4 };
		PlayerData.slotLevels = skills.clone();
		PlayerData.visited[2] = true;
		Arrays.fill(PlayerData.cleared, true);
		int[] values = { 44, 123, 45, 67, 3, 13, 23, 33 };
		// The clone keeps `values` as the expected copy, since game.values[0] is overwritten
		// further down before the load.
		game.values = values.clone();
		boolean[] quests = { true, false, true, false, true };
		boolean[] rewarded = { true, false, false, false, true };
		// Both arrays are cloned for the same reason: SayPanel.unlocked[0] is changed before the
		// load and compared with `quests` after it.
		SayPanel.unlocked = quests.clone();
		SayPanel.rewarded = rewarded.clone();
		boolean[] swords = { true, false, true, false, false, false };
		int[] swordLevels = { 3, 1, 7, 1, 1, 1 };
		// WeaponUpgradePanel.levels[0] is reset to 1 later, so the expected `swordLevels` must not
		// share the game's array.
		WeaponUpgradePanel.unlocked = swords.clone();
		WeaponUpgradePanel.levels = swordLevels.clone();
		// The bag holds {id, count} pairs, which the itemData assertion after the load checks as
		// {0,5} and {4,1}.
		game.battleState.addItem(0, 5);
		game.battleState.addItem(4, 1);
		InfoScreen.chestFlags[3][2] = true;
		KeyState.keyStates[7] = 9;
		KeyState.keyStates[40] = 2;
		PlayerData.rage = 77;
		PlayerData.counter = 1234;
		// These fields are reached by name through GameDriver rather than directly.
		GameDriver.set("levelRewardIndex", 3);
		GameDriver.set("levelRewardReady", true);
		game.timeLeft = 4321;
		game.combo = 55;
		game.dirty = true;
		GameCanvas.menuOffset = 6;
		Config.bonusIntroShown = true;
		GameCanvas.menuTimer = 8;
		GameDriver.set("menuIndex", 9);
		// The play clock keeps running, so the load is only required not to go below this reading.
		int timer = (Integer) GameDriver.get("playTime");
		MenuJobsTest.slot(0, 2);
		assertEquals("存档成功", MenuJobsTest.message());
		// The slot list summary records map 0 and takes 44 from values[0] as the hero level.
		assertEquals(0, GameCanvas.slotMapIds[2]);
		assertEquals(44, GameCanvas.slotHeroLevels[2]);
		// The hero's x is kept to check that the load puts the hero back in place.
		int x = ((Npc) GameDriver.get("player")).posX;
		// everything else, then the rules: a locked skill loads at 10, an owned sword unlocked at its maximum
		PlayerData.slotLevels = new int[6];
		game.values[0] = 9;
		KeyState.keyStates[7] = 0;
		SayPanel.unlocked[0] = false;
		WeaponUpgradePanel.levels[0] = 1;
		game.battleState.addItem(1, 1);
		InfoScreen.chestFlags[3][2] = false;
		PlayerData.counter = 0;
		game.timeLeft = 0;
		GameCanvas.savedLives = 7;
		Config.bonusIntroShown = false;
		// Worked numbers: saved skills {3,2,1,0,5,4} load as {3,2,1,0,5,10} with slot 5 locked.
		// Sword 3, saved locked at level 1, loads unlocked at level 3 because slot 3 is owned.
		PlayerData.slotLocked[5] = true;
		PlayerData.slotOwned[3] = true;
		MenuJobsTest.leaveMenu();
		loadSlot(2);
		// Both flags are set back right after the load, so test b and other classes do not inherit
		// them.
		PlayerData.slotLocked[5] = false;
		PlayerData.slotOwned[3] = false;
		// Re-read so the assertions look at whatever instance the load left in GameCanvas.game.
		game = GameCanvas.game;
		assertEquals(x, ((Npc) GameDriver.get("player")).posX);
		assertArrayEquals(new int[] { 3, 2, 1, 0, 5, 10 }, PlayerData.slotLevels);
		assertTrue(PlayerData.visited[2] && !PlayerData.visited[1]);
		assertFalse(Arrays.toString(PlayerData.cleared).contains("false"));
		assertArrayEquals(values, game.values);
		assertEquals("饰品+4", game.items[3].name);
		assertArrayEquals(quests, SayPanel.unlocked);
		assertArrayEquals(rewarded, SayPanel.rewarded);
		assertArrayEquals(new boolean[] { true, false, true, true, false, false }, WeaponUpgradePanel.unlocked);
		assertArrayEquals(new int[] { 3, 1, 7, 3, 1, 1 }, WeaponUpgradePanel.levels);
		// Item 1, added after the save, must be gone, and the two saved entries split into one
		// consumable and one material.
		assertArrayEquals(new int[][] { { 0, 5 }, { 4, 1 } }, game.battleState.itemData);
		assertEquals(1, game.battleState.consumables.length);
		assertEquals(1, game.battleState.materials.length);
		assertTrue(InfoScreen.chestFlags[3][2]);
		assertEquals(9, KeyState.keyStates[7]);
		assertEquals(0, GameDriver.get("currentMap"));
		assertEquals(77, PlayerData.rage);
		assertEquals(1234, PlayerData.counter);
		assertEquals(3, GameDriver.get("levelRewardIndex"));
		assertEquals(true, GameDriver.get("levelRewardReady"));
		assertEquals(4321, game.timeLeft);
		assertEquals(55, game.combo);
		assertTrue(game.dirty);
		// Set to 7 before the load; the saved 2 must replace it.
		assertEquals(2, GameCanvas.savedLives);
		assertEquals(6, GameCanvas.menuOffset);
		assertTrue((Integer) GameDriver.get("playTime") >= timer);
		assertTrue(Config.bonusIntroShown);
		assertEquals(8, GameCanvas.menuTimer);
		assertEquals(9, GameDriver.get("menuIndex"));
	}

	@Test
	public void b_anEmptyBagStaysEmpty() {
		// A null itemData is the empty bag here, and the load must keep it null, not an empty
		// array.
		GameCanvas.game.battleState.itemData = null;
		MenuJobsTest.slot(0, 0);
		assertEquals("存档成功", MenuJobsTest.message());
		MenuJobsTest.leaveMenu();
		// This item is added after the save, so only a load that restores the empty bag clears it
		// again.
		GameCanvas.game.battleState.addItem(2, 3);
		loadSlot(0);
		assertNull(GameCanvas.game.battleState.itemData);
		assertNull(GameCanvas.game.battleState.consumables);
		assertEquals(1234, PlayerData.counter);
	}
}
