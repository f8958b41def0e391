/**
 * One of the six skills, built from its row of ItemDescriptions.skillTable:
 * {targetKind, targets, rate, cost, cost per level, rate per level, requiredLevel, maxLevel, hits,
 * hitType, upgradeCost, upgradeCost per level, effectKind 0, effectAnim 0, castAnim, effectKind 1,
 * effectAnim 1, -}. Level -1 is not learned.
 */
public class Skill {
	int index;
	int level;
	int maxLevel;
	int requiredLevel;
	/** Mana a cast takes. */
	int cost;
	/** Money the next level takes. */
	int upgradeCost;
	String name;
	String costText;
	/** Hit pattern 0..5: the row of BattleScene's chains. */
	int type;
	/** Damage or heal in percent. */
	int rate;
	int hits;
	int targets;
	int targetKind;
	int hitType;
	int[] castAnim;
	int[] effectKinds;
	int[] effectAnims;

	Skill(int index, int level) {
		this.index = index;
		this.level = level;
		refresh();
	}

	/** Recomputes the values of the current level. */
	void refresh() {
		int[] row = ItemDescriptions.skillTable[index];
		int learned = Math.max(level, 0);
		name = ItemDescriptions.skillNames[index];
		type = index;
		targetKind = row[0];
		targets = row[1];
		rate = row[2] + row[5] * learned;
		cost = row[3] + row[4] * learned;
		requiredLevel = row[6];
		maxLevel = row[7];
		hits = row[8];
		hitType = row[9];
		upgradeCost = row[10] + row[11] * learned;
		effectKinds = new int[] { row[12], row[15] };
		effectAnims = new int[] { row[13], row[16] };
		castAnim = new int[hits];
		for (int i = 0; i < hits; i++) {
			castAnim[i] = row[14];
		}
		costText = "消耗法力" + cost;
	}
}
