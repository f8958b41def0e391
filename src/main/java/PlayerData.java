/*
 * Tracks the hero's level, HP, MP, experience and worn equipment, and derives combat stats from
 * them. The constructor calls initialize, which resets the static skill-slot levels and
 * achievement flags, points baseStats at the shared ItemDescriptions array, and builds the items,
 * battle state and panels. The constructor then equips default items and applies level 50. Each
 * stat getter adds a base stat, the level times a growth stat, and the matching stat of each worn
 * item it finds in items. HP, MP, attack and crit also get a fixed bonus once
 * WeaponUpgradePanel.unlocked[5] is true. After changing level or equipment, callers refresh HP
 * and MP through applyLevel or recalcCombatStats.
 */
import java.util.Vector;

/**
 * Player stats. values holds: [0] level, [1] HP, [2] MP, [3] experience, [4]
 * to [7] item ids for equipment slots 0 to 3. Many fields are static and are reset by each
 * construction.
 */
public final class PlayerData {
    /**
     * Once shared, the getters read indices 0 to 5 as base max HP, max MP, attack, crit rate,
     * dodge rate and defense, and indices 7 to 12 as the matching per-level growth.
     */
    int[] baseStats = null;
    public static int equipSlots = 4;
    /**
     * Index expected in each of the six skill slots. rebuildSlots updates an existing Skill only
     * when its index matches this one.
     */
    private static int[] slotIndex = new int[]{0, 1, 2, 3, 4, 5};
    public static boolean[] slotLocked = new boolean[]{false, false, false, false, false, false};
    public static boolean[] equipped = new boolean[]{false, false, false, false};
    public static boolean[] slotOwned = new boolean[]{false, false, false, false, false, false};
    /**
     * Level per skill slot. A negative level keeps that skill out of availableSlots.
     */
    public static int[] slotLevels = new int[]{0, -1, -1, -1, -1, -1};
    public static boolean[] visited = null;
    public static boolean[] cleared = null;
    int[] values = null;
    public Apparel[] items = null;
    public BattleState battleState = null;
    public SayPanel questPanel = null;
    public WeaponUpgradePanel weaponPanel = null;
    public int gold = 0;
    public int steps = 0;
    int timeLeft = 0;
    int combo = 0;
    boolean alive = false;
    boolean dirty = false;
    static int rage = 50;
    static int counter = 0;
    static boolean pointsGained = false;
    /**
     * Flat bonuses that the max HP, max MP, attack and crit getters add while
     * WeaponUpgradePanel.unlocked[5] is true.
     */
    private static int maxHpBonus = 1000;
    private static int maxMpBonus = 1000;
    private static int attackBonus = 255;
    private static int critBonus = 255;
    public Skill[] slots = null;
    public Skill[] availableSlots = null;
    public static int[] savedPosition = new int[]{0, 0, 1};
    /**
     * Base item id of each equipment slot. The constructor equips base + 7, or base + 9 where
     * equipped[i] is set, so slot 1 gets 17 or 19.
     */
    int[] slotOffsets = new int[]{0, 10, 20, 30};
    int expEarned = 0;
    int previousLevel = 0;
    boolean manaShown = false;
    static boolean achievementsLocked = false;

    /**
     * initialize must run first, because it creates questPanel and the items. The level is applied
     * last, so HP and MP include the equipment set here.
     */
    PlayerData() {
        this.dirty = false;
        this.initialize();
        // timeLeft still holds its initial 0 here, so a new player starts with 500.
        this.timeLeft += 500;
        this.combo = 0;
        this.alive = false;
        rage = 99;
        counter = 0;
        this.questPanel.loadEntries();
        for (int i = 0; i < 4; ++i) {
            this.setItem(i, this.slotOffsets[i] + 7);
            if (!equipped[i]) continue;
            this.setItem(i, this.slotOffsets[i] + 9);
        }
        this.applyLevel(50);
    }

    private void initialize() {
        // Slots flagged in slotLocked start at level 10 and all others at 0, so no slot starts
        // with a negative level.
        slotLevels = new int[6];
        for (int i = 0; i < slotLevels.length; ++i) {
            slotLevels[i] = 0;
            if (!slotLocked[i]) continue;
            slotLevels[i] = 10;
        }
        // Both flag arrays get one entry per achievement name.
        visited = new boolean[ItemDescriptions.achievementNames.length];
        for (int i = 0; i < visited.length; ++i) {
            visited[i] = false;
        }
        cleared = new boolean[ItemDescriptions.achievementNames.length];
        for (int i = 0; i < cleared.length; ++i) {
            cleared[i] = false;
        }
        this.baseStats = new int[14];
        this.values = new int[8];
        this.slots = null;
        this.availableSlots = null;
        // Replaces the fresh array with a shared reference, so writes through baseStats change
        // ItemDescriptions.baseStats. That array needs at least 13 entries.
        this.baseStats = ItemDescriptions.baseStats;
        // Placeholder items with id -1 fill every slot until rebuildItems replaces them below,
        // once values[4] to values[7] hold real ids.
        this.items = new Apparel[equipSlots];
        for (int i = 0; i < this.items.length; ++i) {
            this.items[i] = new Apparel(-1);
        }
        this.rebuildSlots();
        this.values[0] = 1;
        this.values[3] = 0;
        // values[6] takes the slot 3 offset (30) and values[7] the slot 2 offset (20). Equipment
        // slot 2 therefore starts with id 30 and slot 3 with id 20 until the constructor calls
        // setItem.
        this.values[4] = this.slotOffsets[0];
        this.values[5] = this.slotOffsets[1];
        this.values[7] = this.slotOffsets[2];
        this.values[6] = this.slotOffsets[3];
        this.rebuildItems();
        this.battleState = new BattleState();
        this.questPanel = new SayPanel();
        this.weaponPanel = new WeaponUpgradePanel();
        WeaponUpgradePanel.loadUnlocks();
        // Computed after rebuildItems and loadUnlocks, because getMaxHp and getMaxMp read the
        // items and WeaponUpgradePanel.unlocked.
        this.values[1] = this.getMaxHp();
        this.values[2] = this.getMaxMp();
    }

    /**
     * Sets the level and refills HP and MP to the new maximums. values[3] becomes the experience
     * required at that level, so level 50 gives 50 * 20 - 30 = 970.
     */
    public final void applyLevel(int level) {
        this.values[0] = level;
        this.values[1] = this.getMaxHp();
        this.values[2] = this.getMaxMp();
        this.values[3] = this.getRequiredExp();
    }

    public final void recalcCombatStats() {
        this.values[1] = this.getMaxHp();
        this.values[2] = this.getMaxMp();
    }

    /**
     * A slot flagged in equipped gets Apparel 9 while values[slot + 4] keeps its stored id. Other
     * slots are rebuilt from that stored id.
     */
    public final void rebuildItems() {
        this.items = null;
        this.items = new Apparel[equipSlots];
        for (int i = 0; i < this.items.length; ++i) {
            if (equipped[i]) {
                this.items[i] = new Apparel(9);
                continue;
            }
            this.items[i] = new Apparel(this.values[i + 4]);
        }
    }

    /**
     * HP and MP are not recomputed here. Call recalcCombatStats afterwards. A bad slot is
     * caught and printed rather than thrown.
     */
    public final void setItem(int slot, int itemId) {
        try {
            // The id is stored before the Apparel is built, so an exception from the constructor
            // leaves values updated and items[slot] null.
            this.values[slot + 4] = itemId;
            this.items[slot] = null;
            this.items[slot] = new Apparel(this.values[slot + 4]);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("主角类换装备函数出错").append(ex).toString());
        }
    }

    /**
     * Creates any missing Skill, updates and refreshes each existing one whose index matches
     * slotIndex, and leaves the others untouched. availableSlots is then rebuilt, in slot order,
     * from the non-null slots with level 0 or more.
     */
    public final void rebuildSlots() {
        Vector vector = new Vector<Object>();
        if (this.slots == null) {
            this.slots = new Skill[6];
        }
        for (int i = 0; i < 6; ++i) {
            if (this.slots[i] == null) {
                this.slots[i] = new Skill(slotIndex[i], slotLevels[i]);
                continue;
            }
            if (this.slots[i].index != slotIndex[i]) continue;
            this.slots[i].level = slotLevels[i];
            this.slots[i].refresh();
        }
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i] == null || this.slots[i].level < 0) continue;
            vector.addElement(this.slots[i]);
        }
        this.availableSlots = new Skill[vector.size()];
        for (int i = 0; i < this.availableSlots.length; ++i) {
            this.availableSlots[i] = (Skill) vector.elementAt(i);
        }
    }

    public final void refillMp() {
        this.values[2] = this.getMaxMp();
    }

    /**
     * Type 2 restores fully when both percents are 100. Otherwise it heals by a percentage of the
     * maximum, capped at the maximum: max 200, current 120 and 50% give 200. Types 0 and 1 apply
     * only while HP is above 0, and only when exactly one of the percents is nonzero.
     */
    public final void applyBonus(Item item) {
        if (item.kind == 0 || item.kind == 1 || item.kind == 2) {
            if (item.kind == 2) {
                if (item.hpPercent == 100 && item.mpPercent == 100) {
                    this.values[1] = this.getMaxHp();
                    this.values[2] = this.getMaxMp();
                } else {
                    // The percent arithmetic is integer: a maximum of 150 at 33% adds 49.
                    this.values[1] = PlayerData.addCapped(this.getHp(), this.getMaxHp() * item.hpPercent / 100, this.getMaxHp());
                    this.values[2] = PlayerData.addCapped(this.getMp(), this.getMaxMp() * item.mpPercent / 100, this.getMaxMp());
                }
            } else if (this.getHp() > 0) {
                if (item.hpPercent > 0 && item.mpPercent == 0) {
                    this.values[1] = PlayerData.addCapped(this.getHp(), this.getMaxHp() * item.hpPercent / 100, this.getMaxHp());
                } else if (item.hpPercent == 0 && item.mpPercent > 0) {
                    this.values[2] = PlayerData.addCapped(this.getMp(), this.getMaxMp() * item.mpPercent / 100, this.getMaxMp());
                }
            }
        }
    }

    /**
     * Returns max when the sum reaches or passes it: 180 + 40 with max 200 gives 200, while 150 +
     * 40 gives 190.
     */
    private static int addCapped(int current, int amount, int max) {
        return current + amount >= max ? max : current + amount;
    }

    /**
     * Linear search that returns the first slot whose Apparel has this id, or -1 for a negative
     * id, null items or no match. If two slots hold the same id, each getter finds the first slot
     * for both, so that item's stat is counted twice.
     */
    private int findItemIndex(int id) {
        int index = -1;
        if (this.items != null && id >= 0) {
            for (int i = 0; i < this.items.length; ++i) {
                if (this.items[i].itemId != id) continue;
                index = i;
                break;
            }
        } else {
            index = -1;
        }
        return index;
    }

    public final int getLevel() {
        return this.values[0];
    }

    public final void setLevel(int value) {
        this.values[0] = value;
    }

    public final int getHp() {
        return this.values[1];
    }

    public final void setHp(int value) {
        this.values[1] = value;
    }

    public final int getMp() {
        return this.values[2];
    }

    public final void setMp(int value) {
        this.values[2] = value;
    }

    public final int getExp() {
        return this.values[3];
    }

    public final void setExp(int value) {
        this.values[3] = value;
    }

    /**
     * Level 1 needs 2, level 2 needs 10 and each further level needs 20 more. Level 0 or below
     * gives 1.
     */
    public final int getRequiredExp() {
        return this.values[0] > 1 ? this.values[0] * 20 - 30 : (this.values[0] == 1 ? 2 : 1);
    }

    /**
     * With base 100, growth 5 and level 50, the total starts at 350 before items and the bonus.
     * Each worn slot's id is looked up in items.
     */
    public final int getMaxHp() {
        int maxHp = this.baseStats[0] + this.values[0] * this.baseStats[7];
        for (int i = 0; i < PlayerData.equipSlots; ++i) {
            int itemIndex;
            if ((itemIndex = this.findItemIndex(this.values[i + 4])) < 0) continue;
            maxHp += this.items[itemIndex].maxHp;
        }
        if (WeaponUpgradePanel.unlocked[5]) {
            maxHp += maxHpBonus;
        }
        return maxHp;
    }

    public final int getMaxMp() {
        int maxMp = this.baseStats[1] + this.values[0] * this.baseStats[8];
        for (int i = 0; i < PlayerData.equipSlots; ++i) {
            int itemIndex;
            if ((itemIndex = this.findItemIndex(this.values[i + 4])) < 0) continue;
            maxMp += this.items[itemIndex].maxMp;
        }
        if (WeaponUpgradePanel.unlocked[5]) {
            maxMp += maxMpBonus;
        }
        return maxMp;
    }

    public final int getAttack() {
        int attack = this.baseStats[2] + this.values[0] * this.baseStats[9];
        for (int i = 0; i < PlayerData.equipSlots; ++i) {
            int itemIndex;
            if ((itemIndex = this.findItemIndex(this.values[i + 4])) < 0) continue;
            attack += this.items[itemIndex].attack;
        }
        if (WeaponUpgradePanel.unlocked[5]) {
            attack += attackBonus;
        }
        return attack;
    }

    public final int getCritRate() {
        int critRate = this.baseStats[3] + this.values[0] * this.baseStats[10];
        for (int i = 0; i < PlayerData.equipSlots; ++i) {
            int itemIndex;
            if ((itemIndex = this.findItemIndex(this.values[i + 4])) < 0) continue;
            critRate += this.items[itemIndex].critRate;
        }
        if (WeaponUpgradePanel.unlocked[5]) {
            critRate += critBonus;
        }
        return critRate;
    }

    /**
     * Unlike maximum HP and MP, attack and crit rate, dodge rate and defense get no unlock bonus.
     */
    public final int getDodgeRate() {
        int dodgeRate = this.baseStats[4] + this.values[0] * this.baseStats[11];
        for (int i = 0; i < PlayerData.equipSlots; ++i) {
            int itemIndex;
            if ((itemIndex = this.findItemIndex(this.values[i + 4])) < 0) continue;
            dodgeRate += this.items[itemIndex].dodgeRate;
        }
        return dodgeRate;
    }

    public final int getDefense() {
        int defense = this.baseStats[5] + this.values[0] * this.baseStats[12];
        for (int i = 0; i < PlayerData.equipSlots; ++i) {
            int itemIndex;
            if ((itemIndex = this.findItemIndex(this.values[i + 4])) < 0) continue;
            defense += this.items[itemIndex].defense;
        }
        return defense;
    }

    /**
     * Points baseStats at the shared array again, the same assignment initialize makes.
     */
    public final void loadBaseStats() {
        this.baseStats = ItemDescriptions.baseStats;
    }
}
