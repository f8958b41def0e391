/**
 * The battle shop: itemGroups[0] is its stock, the life and mana medicines (items 0 to 3) at the
 * prices of ItemDescriptions.itemTable.
 */
public class Shop {
	Item[][] itemGroups;

	Shop(int shopId) {
		itemGroups = new Item[1][4];
		for (int i = 0; i < itemGroups[0].length; i++) {
			itemGroups[0][i] = new Item(i, 1);
		}
	}
}
