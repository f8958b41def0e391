/**
 * One owned or sold item: a row of ItemDescriptions.skillTable {kind, price, hp%, mp%} named by
 * ItemDescriptions.treasureNames. Kind 0 restores life, 1 mana, 5 is a quest item.
 */
public class Item {
	int id;
	String name;
	int quantity;
	int kind;
	int price;
	int hpPercent;
	int mpPercent;
	/** Mana that a kind 6 item adds. */
	int value;

	Item(int id, int count) {
		this.id = id;
		this.quantity = count;
		name = ItemDescriptions.treasureNames[id];
		kind = ItemDescriptions.skillTable[id][0];
		price = ItemDescriptions.skillTable[id][1];
		hpPercent = ItemDescriptions.skillTable[id][2];
		mpPercent = ItemDescriptions.skillTable[id][3];
	}
}
