/**
 * Battle values of one enemy: its name from ItemDescriptions.monsterNames[type], and values that
 * grow with its level and its tier (0..9 for map monsters, 10 and above for bosses, which also
 * cast the skill effect skillEffect with animation skillAnim; -1 is none). Dodge and crit rates are
 * on a scale of 10000.
 */
public class EnemyInfo {
	String name;
	int level;
	int hp;
	int maxHp;
	int damage;
	int dodgeRate;
	int critRate;
	int skillEffect = -1;
	int skillAnim;
	/** The monster type; 2 drops the quest item while that quest runs. */
	int category;

	EnemyInfo(int type, int level, int tier) {
		name = ItemDescriptions.monsterNames[type];
		category = type;
		this.level = level;
		maxHp = 60 + 40 * level;
		hp = maxHp;
		damage = 15 + 6 * level + 2 * tier;
		dodgeRate = 200 + 10 * tier;
		critRate = 200 + 10 * tier;
		if (tier >= 10) {
			skillEffect = type % 9;
			skillAnim = 0;
		}
	}
}
