import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battle rules in fights against the map-3 monster: hit, dodge and crit rolls, armour, skill
 * damage, the free revive on defeat, rewards with their multipliers and the level-up loop.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest {
	static final int CONFIRM_X = 540, CONFIRM_Y = 118;

	@BeforeClass
	public static void toTheMonster() {
		GameDriver.newGame();
		BattleJobsTest.settle(2);
		BattleJobsTest.toMapThree();
		BattleJobsTest.walk(0, 1, 0, 204);
		GameDriver.waitFor("the battle", () -> GameDriver.subState() == 120);
		BattleJobsTest.waitBattle(2);
	}

	static EnemyInfo enemy() {
		return ((EnemyInfo[]) BattleJobsTest.battle("enemies"))[0];
	}

	/** Confirms the centre command (attack) and its target, then waits for the menu again. */
	/** Casts skill 0 on the first enemy and waits out the enemy's turn. */
	static void castFirstSkill() {
		GameDriver.tap(BattleJobsTest.LEFT_X, BattleJobsTest.SIDE_Y);
		GameDriver.tap(CONFIRM_X, CONFIRM_Y);
		GameDriver.tap(CONFIRM_X, CONFIRM_Y);
		GameDriver.tap(CONFIRM_X, CONFIRM_Y);
		GameDriver.waitFor("the enemy turn", () -> BattleJobsTest.battleState() == 9);
		BattleJobsTest.waitBattle(2);
	}

	static void attack() {
		GameDriver.tap(CONFIRM_X, CONFIRM_Y);
		GameDriver.tap(CONFIRM_X, CONFIRM_Y);
		GameDriver.waitFor("the enemy turn", () -> BattleJobsTest.battleState() == 9);
		BattleJobsTest.waitBattle(2);
	}

	@Test
	public void a_hitsDodgesCritsArmourAndSkills() {
		EnemyInfo enemy = enemy();
		int armour = GameCanvas.game.getDefense();
		int power = GameCanvas.game.getAttack();
		enemy.maxHp = enemy.hp = 1000000;
		enemy.dodgeRate = 10000;
		enemy.critRate = 10000;
		enemy.damage = armour + 30;
		int life = GameCanvas.game.getHp();
		attack();
		assertEquals("a dodge deals nothing", 1000000, enemy.hp);
		int loss = life - GameCanvas.game.getHp();
		assertTrue("a crit doubles damage less armour: " + loss, loss == 60 || loss == 0);
		enemy.dodgeRate = 0;
		enemy.critRate = 0;
		life = GameCanvas.game.getHp();
		attack();
		loss = 1000000 - enemy.hp;
		assertTrue("an attack deals the hero's attack power, doubled on a crit: " + loss, loss == power || loss == 2 * power);
		assertTrue("enemy damage less armour", life - GameCanvas.game.getHp() == 30 || life == GameCanvas.game.getHp());
		// 风啸斩: two hits of attack power x rate %, each rolled 90..110 % and doubled on a crit
		int hp = enemy.hp;
		int mana = GameCanvas.game.getMp();
		int base = power * GameCanvas.game.slots[0].rate / 100;
		castFirstSkill();
		loss = hp - enemy.hp;
		assertTrue("skill damage " + loss + " from " + base, loss >= 2 * (base * 90 / 100) && loss <= 4 * (base * 110 / 100));
		assertEquals(mana - GameCanvas.game.slots[0].cost, GameCanvas.game.getMp());
		// mana from the store is taken first, the rest from the hero's mana
		GameCanvas.game.combo = 4;
		mana = GameCanvas.game.getMp();
		castFirstSkill();
		assertEquals(0, GameCanvas.game.combo);
		assertEquals(mana - (GameCanvas.game.slots[0].cost - 4), GameCanvas.game.getMp());
	}

	@Test
	public void b_defeatOffersTheFreeReviveAndTheFightGoesOn() {
		EnemyInfo enemy = enemy();
		enemy.damage = 100000000;
		// a dodged blow gives the menu back; attack again until one lands
		GameDriver.waitFor("the revive offer", () -> {
			if (BattleJobsTest.battleState() == 2) {
				GameDriver.tap(CONFIRM_X, CONFIRM_Y);
				GameDriver.tap(CONFIRM_X, CONFIRM_Y);
			}
			return EquipMenu.isShowingDialog;
		});
		assertTrue(GameCanvas.game.getHp() <= 0);
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		assertFalse(EquipMenu.isShowingDialog);
		BattleJobsTest.waitBattle(2);
		assertEquals(GameCanvas.game.getMaxHp(), GameCanvas.game.getHp());
		assertEquals(120, GameDriver.subState());
	}

	@Test
	public void c_rewardsMultiplyAndExpCarriesAcrossLevels() {
		EnemyInfo enemy = enemy();
		enemy.damage = 0;
		enemy.hp = 1;
		enemy.level = 7;
		EquipMenu.expMultiplier = 2;
		EquipMenu.attackBonus = 3;
		GameCanvas.game.setLevel(1);
		GameCanvas.game.setExp(0);
		int money = GameCanvas.game.timeLeft;
		int points = PlayerData.counter;
		int herbs = BattleJobsTest.count(0) + BattleJobsTest.count(1);
		GameDriver.tap(CONFIRM_X, CONFIRM_Y);
		GameDriver.tap(CONFIRM_X, CONFIRM_Y);
		BattleJobsTest.waitBattle(12);
		assertEquals(3 * 7 * 2, BattleJobsTest.battle("expGained"));
		assertEquals(money + 7 * 3, GameCanvas.game.timeLeft);
		assertEquals(points + 1, PlayerData.counter);
		int[][] drops = (int[][]) BattleJobsTest.battle("rewardDrops");
		int dropped = 0;
		for (int i = 0; i < (Integer) BattleJobsTest.battle("rewardCount"); i++) {
			dropped += drops[i][1];
		}
		assertEquals("drops go to the bag", herbs + dropped, BattleJobsTest.count(0) + BattleJobsTest.count(1));
		// 42 exp from level 1: 2 to level 2, 10 to level 3, 30 to level 4, none left
		assertEquals(4, GameCanvas.game.getLevel());
		assertEquals(0, GameCanvas.game.getExp());
		assertEquals(GameCanvas.game.getMaxHp(), GameCanvas.game.getHp());
		BattleJobsTest.confirmIn(12);
		assertEquals(10, BattleJobsTest.battleState());
		assertEquals(1, GameCanvas.game.previousLevel);
		BattleJobsTest.confirmIn(10);
		GameDriver.waitFor("the world", () -> GameDriver.get("battleScreen") == null && GameDriver.subState() != 121);
	}
}
