/**
 * The reward of one chest: a row {kind, amount, target} of ItemDescriptions.chestTable. Kind 0
 * is money; any other kind gives amount of item target.
 */
public class PanelInfo {
	String text;
	int kind;
	int amount;
	int target;

	PanelInfo(int id) {
		kind = ItemDescriptions.chestTable[id][0];
		amount = ItemDescriptions.chestTable[id][1];
		target = ItemDescriptions.chestTable[id][2];
		if (kind == 0) {
			text = "获得金钱" + amount;
		} else {
			text = "获得" + ItemDescriptions.itemNames[target] + "×" + amount;
		}
	}
}
