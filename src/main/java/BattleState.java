/**
 * The bag of the game's PlayerData. itemData holds {id, count} rows (saved with the game, null
 * while empty); GameCanvas.rebuildTileLists makes one Item per row in items and sorts them into
 * consumables (kinds 0, 1, 2, 3, 6), weapons (kind 4) and materials (kind 5). A stack holds at
 * most 99.
 */
public class BattleState {
	static final int maxStack = 99;
	int[][] itemData = null;
	Item[] items = null;
	int[] counts = new int[3];
	Item[] consumables = null;
	Item[] weapons = null;
	Item[] materials = null;

	/** Row of the item in itemData and items, or -1. */
	int indexOf(int id) {
		if (itemData != null) {
			for (int i = 0; i < itemData.length; i++) {
				if (itemData[i][0] == id) {
					return i;
				}
			}
		}
		return -1;
	}

	void addItem(int id, int count) {
		int row = indexOf(id);
		if (row >= 0) {
			itemData[row][1] = Math.min(maxStack, itemData[row][1] + count);
		} else if (count > 0) {
			int[][] rows = new int[itemData == null ? 1 : itemData.length + 1][];
			for (int i = 0; i < rows.length - 1; i++) {
				rows[i] = itemData[i];
			}
			rows[rows.length - 1] = new int[] { id, Math.min(maxStack, count) };
			itemData = rows;
		}
		rebuild();
	}

	void removeItem(int id, int count) {
		int row = indexOf(id);
		if (row < 0) {
			return;
		}
		itemData[row][1] -= count;
		if (itemData[row][1] <= 0) {
			int[][] rows = new int[itemData.length - 1][];
			for (int i = 0, j = 0; i < itemData.length; i++) {
				if (i != row) {
					rows[j++] = itemData[i];
				}
			}
			itemData = rows;
		}
		rebuild();
	}

	/** Sorts the bag anew; an emptied bucket becomes null. */
	private void rebuild() {
		consumables = null;
		weapons = null;
		materials = null;
		GameCanvas.rebuildTileLists();
	}
}
