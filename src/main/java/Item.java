/**
 * One owned or sold item: a row of ItemDescriptions.itemTable {kind, price, hp%, mp%} named by
 * ItemDescriptions.itemNames. Kind 0 restores life, 1 mana, 5 is a quest item.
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
		name = ItemDescriptions.itemNames[id];
		kind = ItemDescriptions.itemTable[id][0];
		price = ItemDescriptions.itemTable[id][1];
		hpPercent = ItemDescriptions.itemTable[id][2];
		mpPercent = ItemDescriptions.itemTable[id][3];
	}
}
