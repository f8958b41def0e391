// 菜单文本常量类
public final class MenuText {

    // 主菜单项
    static final String[] mainMenuItems = {
        "新游戏", "继续游戏", "QQ社区", "积分榜单",
        "游戏帮助", "游戏关于", "游戏设置", "QQ游戏中心", "退出游戏"
    };

    // 帮助菜单项
    static final String[] helpMenuItems = {
        "装备升级", "战斗选项", "神器说明", "游戏操作", "剑境说明"
    };

    // 帮助页面文本
    static final String[] helpTexts = {
        "游戏中主角达到等级要求可以通过【金钱】升级自身装备。",

        "【攻】：近身攻击,装备神器后有几率触发特殊神器效果。\n" +
        "【技】：威力大于普通攻击的进攻方式，通过升级，威力巨大，但是会消耗更多的魔法。\n" +
        "【物】：己方所拥有的各种药品都在这里。\n" +
        "【商】：战斗中的商店可以保证提供一些必要的药品。",

        "角色普通攻击有几率触发装配【神器】后的【神器】效果，配合高等级【神器】，可以完成群体秒杀效果，技能级别可以通过【金钱】升级，升级后威力巨大。",

        "触摸【确定】按钮对话，触摸【菜单】按钮打开功能菜单。\n" +
        "触摸屏幕左下的四项箭头按钮分别为向上、下、左、右移动。\n" +
        "触摸其他按钮打开相应的界面。",

        "剑境：触摸【剑境】按钮进入剑境挑战镇魔兽，胜利可以获得魔剑【神器】。\n特性的升级：通过【金钱】可以将获得的【神器】升至满级，每升一级【神器】效果触发几率提升。"
    };

    // 剧情文本
    static final String[] loreText = {
        "天下玄门出蜀山，不只是因为蜀山派实力超群，弟子众多，而是因为因为蜀山的禁地封印着一把穿越千年的@上@古@魔@剑！",
        "",
        "",
        ""
    };

    // 提示文本列表
    static final String[] tipTexts = {
        "技能装备要在左软键对应菜单中进行升级",
        "敌人级别过高时切勿冒险挑战。",
        "完成支线任务可以获得积分",
        "有的宝箱中藏有珍贵道具，千万不要错过！",
        "注意多存档，尤其在剧情触发前。",
    };

    // 未使用的暂停菜单与商人对话文本
    static {
        // Both arrays are locals of the static initializer, so they exist only while the class is
        // being initialized and no other code can reach them.
        String[] pauseMenuItems = {
            "返回游戏", "操作说明", "游戏设置", "保存退出", "退出游戏"
        };
        // The '@' characters appear inside the strings just as they do in loreText, so they are
        // left exactly as written.
        String[] shopLines = {
            "神兵利器应有尽有！",
            "我卖的都是世界上最好的装备，客官！",
            "各种@仙@丹@妙@药，应有尽有！",
            "客官住店吗？1000金一晚上，20级以下免费。",
            "要是有好的装备，不来强化就太可惜了",
        };
    }

    /**
     * The constructor does nothing, because every member of this class is a static array that is
     * filled in when the class loads.
     */
    MenuText() {
    }
}
