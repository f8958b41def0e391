/**
 * One equipped piece. Ids run 0 to 39 in four groups of ten tiers (armour, robe, boots, charm:
 * PlayerData.slotOffsets), and 40 is the demon blade; -1 is an empty slot. The stats add to the
 * PlayerData getters of the same names. cost and requiredLevel are the price of the upgrade to
 * the next tier; requiredLevel 100 means there is none.
 */
public class Apparel {
	private static final String[] groupNames = { "护甲", "法衣", "鞋子", "饰品" };
	int itemId;
	String name = "";
	String description = "";
	int maxHp;
	int maxMp;
	int attack;
	int critRate;
	int dodgeRate;
	int defense;
	int cost;
	int requiredLevel = 100;

	Apparel(int itemId) {
		this.itemId = itemId;
		if (itemId < 0) {
			return;
		}
		if (itemId == 40) {
			name = "妖刀";
			attack = 300;
		} else {
			int tier = itemId % 10 + 1;
			name = groupNames[itemId / 10] + "+" + tier;
			switch (itemId / 10) {
			case 0:
				maxHp = 100 * tier;
				defense = 10 * tier;
				break;
			case 1:
				maxMp = 60 * tier;
				break;
			case 2:
				dodgeRate = 5 * tier;
				critRate = 5 * tier;
				break;
			default:
				attack = 15 * tier;
				break;
			}
			if (tier < 10) {
				cost = 1000 * tier;
				requiredLevel = 10 * tier - 5;
			}
		}
		description = name + "：";
	}
}
