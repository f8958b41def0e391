/**
 * Looks up a quest's name and value row by index; a negative index leaves an empty name and seven
 * zeroed values.
 */
public final class Quest {
    private String name = "";
    private int[] values = null;
    int index = 0;
    String label = "";

    Quest(int index) {
        this.values = new int[7];
        this.index = index;
        if (index >= 0) {
            this.name = ItemDescriptions.questNames[index];
            this.values = ItemDescriptions.questTable[index];
        }

        this.label = this.name;
    }
}
