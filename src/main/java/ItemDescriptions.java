/**
 * Holds fixed game data and builds the Chinese display text for quests, items, skills and apparel.
 * The data is kept as parallel name arrays and integer tables, read by index. Each builder method
 * reads an id or type field from the object it is given and compares it against a fixed set of
 * cases. It then returns the matching sentence, and any number it shows comes from that same
 * object. No builder reads the tables or any shared state, so the methods can be called in any
 * order.
 */
public final class ItemDescriptions {

    /**
     * Index 0 and indexes 38 to 69 (dialogue ids with no name of their own) hold only spaces, so
     * they show as blank.
     */
    static final String speakerNames[] = {"  ", "林枫", "兔子", "白\u5ef2", "紫萱", "蜀山弟子", "长青子", "特效电", "玉虚子", "姥姥", "鬼吏", "霸天", "雨柔", "孟婆", "玲珑", "判官", "地藏菩萨", "阎王", "鬼皇", "虚空门", "冥界船夫", "残影1", "紫萱虚空门", "少女", "剑灵", "帮助", "龙头", "灯笼鬼", "蜀山弟子2", "蜀山弟子3", "蜀山弟子4", "紫萱（影）", "风", "铁链左", "铁链右", "魔剑", "内丹", "鬼皇龙", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  ", "  "};

    /**
     * Nine entries. Nothing here links them by index to speakerNames or npcNames.
     */
    static final String personalityTypes[] = {"青年", "老人", "地痞", "文艺青年", "小仙女", "侠客", "普通青年", "胆小鬼", "少年"};

    /**
     * Six entries, and not one of them lines up with speakerNames by index, even where the same
     * name appears there.
     */
    static final String npcNames[] = {"蜀山弟子", "林师弟", "孝子", "指引道人", "准提道人", "神匠"};

    /**
     * The order here must match the index cases in buildQuestText (0 to 4), or a quest would show
     * another quest's text.
     */
    static final String questNames[] = {"举手之劳", "孝子心愿", "花非花", "雾非雾", "神匠再世"};

    /**
     * Five rows of ten values each, the same count as questNames. Every row must keep all ten
     * columns.
     */
    static final int questTable[][] = {{-1, 2, 40, 41, -1, -1, 3, 0, -1, 0}, {-1, 1, 42, -1, 5, 10, 0, 500, -1, 0}, {3, 1, 43, -1, 4, 1, 2, 6, 1, 0}, {4, 1, 44, -1, 120, 5000, 2, 7, 1, 0}, {-1, 1, 45, -1, 120, 20000, 3, 1, -1, 0}};

    static final String achievementNames[] = {"剑境来宾", "躲避高手", "煞星下凡", "疯狂杀戮", "弑神", "略有精通", "小有所成", "大家风范", "独领风骚", "第一桶金", "家财万贯", "富可敌国", "一技之长", "万法皆通", "御风而行", "第一滴血", "上古神威", "收集者", "乐于助人"};

    static final String taskNames[] = {"激活第一件法宝", "通过飞行游戏", "获得10场战斗胜利", "获得50场战斗胜利", "获得500场战斗胜利", "人物升到10级", "人物升到20级", "人物升到40级", "人物升到70级", "人物金钱到达5000", "人物金钱到达50000", "人物金钱到达99999", "人物一个技能升级到满级", "人物全部技能满级", "开启飞行", "第一次使用原地复活", "第一次使用破", "打开10个宝箱", "完成【举手之劳】任务"};

    /**
     * achievementPoints, achievementNames and taskNames all hold 19 entries. Adding or removing an entry
     * in one without the others leaves them different lengths.
     */
    static final int achievementPoints[] = {100, 100, 100, 200, 300, 100, 200, 300, 400, 100, 300, 500, 100, 500, 500, 500, 500, 100, 100};

    /**
     * Ten rows of three columns each.
     */
    static final int chestTable[][] = {{0, 100, 0}, {0, 200, 0}, {1, 1, 0}, {1, 1, 1}, {1, 1, 2}, {1, 1, 3}, {1, 1, 4}, {1, 10, 5}, {0, 5000, 0}, {0, 20000, 0}};

    /**
     * Several names appear at more than one index ("蜀山弟子" at 1 and 12, "鬼吏" at 6 and 13, "孟婆" at
     * 14 and 15, "鬼皇" at 18 and 19). A monster must therefore be looked up by index, never by
     * name.
     */
    static final String monsterNames[] = {"蜜蜂", "蜀山弟子", "蝴蝶精", "软泥怪", "月光兽", "地狱犬", "鬼吏", "吊死鬼", "灯笼怪", "麒麟兽", "白无常", "灯笼鬼", "蜀山弟子", "鬼吏", "孟婆", "孟婆", "紫萱", "阎王", "鬼皇", "鬼皇", "真鬼皇"};

    /**
     * Nine entries. They line up with the nine rows of itemTable and the id cases 0 to 8 in
     * buildItemEffectText.
     */
    static final String itemNames[] = {"柴胡草", "灵芝膏", "百花露", "至尊散", "花非花", "蝴蝶精元", "指引令牌", "准提令牌", "鬼界令牌"};

    /**
     * Nine rows of four columns, one per itemNames entry. Rows 0 and 1 are nonzero in the third
     * column and rows 2 and 3 in the fourth. Rows 4 to 8 are all the same.
     */
    static final int itemTable[][] = {{0, 120, 25, 0}, {0, 820, 50, 0}, {1, 130, 0, 30}, {1, 650, 0, 60}, {5, 0, 0, 0}, {5, 0, 0, 0}, {5, 0, 0, 0}, {5, 0, 0, 0}, {5, 0, 0, 0}};

    /**
     * Six entries, matching the six rows of skillTable and the type cases 0 to 5 in
     * buildSkillDescription.
     */
    static final String skillNames[] = {"风啸斩", "火龙傲天", "龙爆杀", "佛光普照", "御电诀", "幻杀"};

    /**
     * Every row holds 18 columns, so code that indexes a column expects all six rows to keep that
     * width.
     */
    static final int skillTable[][] = {{0, 1, 60, 10, 10, 30, 1, 10, 2, 2, 100, 100, 0, 0, 28, 1, 2, 0}, {0, 3, 30, 10, 10, 30, 5, 10, 5, 0, 100, 100, 2, 1, 18, 0, 0, 0}, {0, 1, 60, 10, 10, 10, 15, 10, 3, 2, 100, 100, 2, 0, 29, 8, 0, 0}, {0, 3, 40, 10, 10, 5, 20, 10, 6, 0, 100, 100, 7, 2, 20, 0, 0, 0}, {0, 1, 70, 10, 10, 5, 25, 10, 4, 3, 100, 100, 1, 1, 30, 0, 1, 0}, {0, 3, 30, 10, 10, 5, 30, 10, 10, 2, 100, 300, 2, 3, 27, 7, 1, 0}};

    /**
     * Fourteen values in one flat array, not a table.
     */
    static final int baseStats[] = {210, 110, 20, 10, 150, 100, 0, 60, 40, 6, 5, 2, 2, 0};

    /**
     * Nineteen values from 5 to 95 in steps of 5. The array is public and not final, so any code
     * can change its elements or replace it.
     */
    public static int levelThresholds[] = {5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95};

    /**
     * Returns the quest's text by matching quest.index against 0 to 4. Any other index, including
     * a negative one, leaves s empty, so the result is "" rather than an error.
     */
    static String buildQuestText(Quest quest) {
        int i = quest.index;
        String s = "";
        if (i == 0) s = new StringBuffer().append(s).append("帮助寻找林师弟，【奖励】积分100。").toString();
        if (i == 1) s = new StringBuffer().append(s).append("打怪收集10个蝴蝶精元，帮助孝子，【奖励】积分200。").toString();
        if (i == 2) s = new StringBuffer().append(s).append("寻找花非花，【奖励】积分100。").toString();
        if (i == 3) s = new StringBuffer().append(s).append("资助准提道人，【奖励】积分200。").toString();
        if (i == 4) s = new StringBuffer().append(s).append("完成神匠打造，【奖励】积分500。").toString();
        return s;
    }

    /**
     * Only ids 0 to 3 put a number into the text. Ids 0 and 1 show hpPercent and ids 2 and 3 show
     * mpPercent, each followed by "%". For example, id 0 with hpPercent 25 gives
     * "回复生命25%，紫金入药，十分难得。". Ids 4 to 8 show fixed text, and any other id returns "".
     */
    static String buildItemEffectText(Item item) {
        int i = item.id;
        int hpPercent = item.hpPercent;
        int mpPercent = item.mpPercent;
        String s = "";
        if (i == 0) s = new StringBuffer().append(s).append("回复生命").append(hpPercent).append("%，紫金入药，十分难得。").toString();
        if (i == 1) s = new StringBuffer().append(s).append("回复生命").append(hpPercent).append("%，万年药引，大补异常。").toString();
        if (i == 2) s = new StringBuffer().append(s).append("回复法术").append(mpPercent).append("%，提神醒脑，可用于醒酒。").toString();
        if (i == 3) s = new StringBuffer().append(s).append("回复法术").append(mpPercent).append("%，固本还原之灵物。").toString();
        if (i == 4) s = new StringBuffer().append(s).append("任务物品，一种神秘花草。").toString();
        if (i == 5) s = new StringBuffer().append(s).append("任务物品，打怪后的掉落物。").toString();
        if (i == 6) s = new StringBuffer().append(s).append("指引道人的认可，好像是开启隐藏的要素。").toString();
        if (i == 7) s = new StringBuffer().append(s).append("准提道人的认可，好像是开启隐藏的要素。").toString();
        if (i == 8) s = new StringBuffer().append(s).append("前往鬼界的必备之物。").toString();
        return s;
    }

    /**
     * Builds the text as an optional prefix followed by one damage sentence chosen by skill.type,
     * with skill.rate shown as a percent.
     */
    static String buildSkillDescription(Skill skill, boolean learned) {
        String s = "";
        int pattern = skill.type;
        int rate = skill.rate;
        // The prefix is added only when learned is false. A requiredLevel of 0 is shown as 1. The
        // upgrade cost is shown only while level is below maxLevel. For example, requiredLevel 0,
        // level 1, maxLevel 5, upgradeCost 300, type 2 and rate 60 give
        // "1级可学习，继续升级需要300金钱。三段单体伤害，每击造成60%伤害。".
        if (!learned) {
            if (skill.level < skill.maxLevel) {
                s = new StringBuffer().append(s).append(skill.requiredLevel == 0 ? 1 : skill.requiredLevel).append("级可学习，").append("继续升级需要").append(skill.upgradeCost).append("金钱。").toString();
            } else {
                s = new StringBuffer().append(s).append(skill.requiredLevel == 0 ? 1 : skill.requiredLevel).append("级可学习。").toString();
            }
            // A type outside 0 to 5 adds no damage sentence, so the result is just the prefix.
            if (pattern == 0) s = new StringBuffer().append(s).append("两段单体伤害，每击造成").append(rate).append("%伤害。").toString();
            if (pattern == 1) s = new StringBuffer().append(s).append("五段全体伤害，每击造成").append(rate).append("%伤害。").toString();
            if (pattern == 2) s = new StringBuffer().append(s).append("三段单体伤害，每击造成").append(rate).append("%伤害。").toString();
            if (pattern == 3) s = new StringBuffer().append(s).append("六段全体伤害，每击造成").append(rate).append("%伤害。").toString();
            if (pattern == 4) s = new StringBuffer().append(s).append("四段单体伤害，每击造成").append(rate).append("%伤害。").toString();
            if (pattern == 5) s = new StringBuffer().append(s).append("十段全体伤害，每击造成").append(rate).append("%伤害。").toString();
        } else {
            if (pattern == 0) s = new StringBuffer().append(s).append("两段单体伤害，每击造成").append(rate).append("%伤害。").toString();
            if (pattern == 1) s = new StringBuffer().append(s).append("五段全体伤害，每击造成").append(rate).append("%伤害。").toString();
            if (pattern == 2) s = new StringBuffer().append(s).append("三段单体伤害，每击造成").append(rate).append("%伤害。").toString();
            if (pattern == 3) s = new StringBuffer().append(s).append("六段全体伤害，每击造成").append(rate).append("%伤害。").toString();
            if (pattern == 4) s = new StringBuffer().append(s).append("四段单体伤害，每击造成").append(rate).append("%伤害。").toString();
            if (pattern == 5) s = new StringBuffer().append(s).append("十段全体伤害，每击造成").append(rate).append("%伤害。").toString();
        }
        return s;
    }

    /**
     * Starts from apparel.description and appends to it, rather than starting from an empty
     * string. A null description comes out as the text "null" followed by the sentence, because
     * StringBuffer.append turns a null String into "null". An itemId outside 0 to 40 returns the
     * description unchanged.
     */
    public static String buildApparelDescription(Apparel apparel) {
        int i = apparel.itemId;
        String s = apparel.description;
        if (i == 0) s = new StringBuffer().append(s).append("普通衣服，寻常百姓经常穿着。").toString();
        if (i == 1) s = new StringBuffer().append(s).append("寻常衣服，做工精致。").toString();
        if (i == 2) s = new StringBuffer().append(s).append("羊皮所制，保暖很好。").toString();
        if (i == 3) s = new StringBuffer().append(s).append("上等皮革，比羊皮耐磨。").toString();
        // Ids 4 and 14 give the same text, as do ids 6 and 16 and ids 29 and 39. Text alone
        // therefore cannot tell these ids apart.
        if (i == 4) s = new StringBuffer().append(s).append("精钢所制，防御力较高。").toString();
        if (i == 5) s = new StringBuffer().append(s).append("华贵天成，人间名器。").toString();
        if (i == 6) s = new StringBuffer().append(s).append("凡间神器，绝非凡品。").toString();
        if (i == 7) s = new StringBuffer().append(s).append("辟邪驱魔，魔界名器。").toString();
        if (i == 8) s = new StringBuffer().append(s).append("金银交错，仙界名器。").toString();
        if (i == 9) s = new StringBuffer().append(s).append("天龙之魂，诛仙之物。").toString();
        if (i == 10) s = new StringBuffer().append(s).append("普通衣服，丝质顺滑。").toString();
        if (i == 11) s = new StringBuffer().append(s).append("舞女之饰，做工精致。").toString();
        if (i == 12) s = new StringBuffer().append(s).append("蚕丝所制，清爽透气。").toString();
        if (i == 13) s = new StringBuffer().append(s).append("绸缎精制，法力突出。").toString();
        if (i == 14) s = new StringBuffer().append(s).append("精钢所制，防御力较高。").toString();
        if (i == 15) s = new StringBuffer().append(s).append("月影朦胧，人间名器。").toString();
        if (i == 16) s = new StringBuffer().append(s).append("凡间神器，绝非凡品。").toString();
        if (i == 17) s = new StringBuffer().append(s).append("亦幻亦真，魔界名器。").toString();
        if (i == 18) s = new StringBuffer().append(s).append("仙界神鸟之羽所制，仙界名器。").toString();
        if (i == 19) s = new StringBuffer().append(s).append("天边晚霞幻化，灭魔之物。").toString();
        if (i == 20) s = new StringBuffer().append(s).append("普通鞋子，市井可见。").toString();
        if (i == 21) s = new StringBuffer().append(s).append("纯皮打造，穿着舒适。").toString();
        if (i == 22) s = new StringBuffer().append(s).append("猛虎皮所制，十分吓人。").toString();
        if (i == 23) s = new StringBuffer().append(s).append("薄底快靴，似能穿云而去。").toString();
        if (i == 24) s = new StringBuffer().append(s).append("飞火流星，如飞虹而来。").toString();
        if (i == 25) s = new StringBuffer().append(s).append("夜色闪闪，人间名器。").toString();
        if (i == 26) s = new StringBuffer().append(s).append("月色蝶影，绝非凡品。").toString();
        if (i == 27) s = new StringBuffer().append(s).append("天火祥云，魔界名器。").toString();
        if (i == 28) s = new StringBuffer().append(s).append("夕阳之作，仙界名器。").toString();
        if (i == 29) s = new StringBuffer().append(s).append("上古轩辕，人皇之物。").toString();
        if (i == 30) s = new StringBuffer().append(s).append("低价金属，毫无价值。").toString();
        if (i == 31) s = new StringBuffer().append(s).append("银饰精品，相对值钱。").toString();
        if (i == 32) s = new StringBuffer().append(s).append("稀有金饰，价值不菲。").toString();
        if (i == 33) s = new StringBuffer().append(s).append("四方朝贺，价值连城。").toString();
        if (i == 34) s = new StringBuffer().append(s).append("风云际会，无价之宝。").toString();
        if (i == 35) s = new StringBuffer().append(s).append("乾坤倒置，所向睥睨。").toString();
        if (i == 36) s = new StringBuffer().append(s).append("摄人心神，绝非凡品。").toString();
        if (i == 37) s = new StringBuffer().append(s).append("噬魂之物，魔界名器。").toString();
        if (i == 38) s = new StringBuffer().append(s).append("玄乎奇幻，仙界名器。").toString();
        if (i == 39) s = new StringBuffer().append(s).append("上古轩辕，人皇之物。").toString();
        if (i == 40) s = new StringBuffer().append(s).append("三界之源，妖刀初现。").toString();
        return s;
    }
}
