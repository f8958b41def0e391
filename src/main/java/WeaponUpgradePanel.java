/*
 * Runs a touch panel for six artifacts laid out in three columns and two rows. handleInput moves
 * through three states: 0 picks a slot, 1 chooses between raising one level and going straight to
 * max, and 2 confirms spending 500 times the current level from GameCanvas.game.timeLeft. draw
 * renders whichever state the same fields hold. The instance fields state, selected and
 * subSelected, plus the static unlocked and levels arrays, are shared by both methods; unlocked
 * and levels start null, so loadUnlocks must run before handleInput, draw, unlock or getRate.
 * Results are reported by setting GameMenuScreen.messageText and showMessage.
 */
import javax.microedition.lcdui.Graphics;

// 武器升级面板
// 显示武器升级界面，处理升级和直接满级逻辑
public final class WeaponUpgradePanel {

    // 6个武器/技能名称
    // 群杀、诛灭、反击、幻刺、吸阳、六道轮回
    static final String[] artifactNames = {
        "【群杀】", "【诛灭】", "【反击】", "【幻刺】", "【吸阳】", "【六道轮回】"
    };
    // 基础触发系数（每个武器的基础触发概率）
    private static int[] baseRates = {15, 15, 15, 5, 15, 0};
    // 每级触发增加量
    private static int[] rateGrowth = {5, 5, 5, 5, 5, 0};
    // 每个系统的最大等级
    static final int[] maxLevels = {7, 7, 7, 3, 7, 1};

    // 当前选中的武器索引和子菜单索引
    private int state = 0;  // 状态：0=选择武器，1=子菜单，2=确认升级
    private int subState = 0;  // 子状态
    /**
     * Index 0 to 5 into artifactNames, unlocked, levels and maxLevels; its grid column is
     * selected%3 and its row is selected/3.
     */
    private int selected = 0;   // 当前选中的武器
    /**
     * 0 means raise one level and 1 means go straight to max; the value wraps between the two.
     */
    private int subSelected = 0; // 子菜单选中的项（0=提升等级，1=直接满级）

    // 面板位置
    private int buttonX = 460;
    /**
     * Confirm hit box is at (buttonX, buttonY) and back is 60 pixels below, both 86x37, and every
     * state uses them.
     */
    private int buttonY = 250;

    /**
     * The constructor does nothing, because every instance field is set where it is declared.
     */
    WeaponUpgradePanel() {
    }

    // 重置状态
    final void reset() {
        // subSelected is not cleared here, because it is set back to 0 each time state 1 is
        // entered.
        state = 0;
        subState = 0;
        selected = 0;
    }

    // 处理输入
    final void handleInput() {
        // 状态0：选择武器
        if (state == 0) {
            // The three state blocks are separate ifs, so a state change made in one block lets
            // the next block run in the same call.
            if (GameCanvas.clickedIn(buttonX, buttonY, 86, 37)) {
                GameCanvas.resetKeys();
                // 检查武器是否已解锁
                if (!unlocked[selected]) {
                    // A locked slot only shows a message and keeps the panel in state 0.
                    GameMenuScreen.messageText = "此神器未开启";
                    GameMenuScreen.showMessage = true;
                    state = 0;
                } else {
                    state = 1;  // 进入子菜单
                    // The submenu always opens with the first option selected.
                    subSelected = 0;
                }
            } else if (GameCanvas.clickedIn(buttonX, buttonY + 60, 86, 37)) {
                // 返回上级菜单
                GameCanvas.resetKeys();
                state = 0;
                subState = 0;
                selected = 0;
                // The panel is cleared to its first slot before control passes back through
                // GameMenuScreen.setState(0).
                GameMenuScreen.setState(0);
            } else if (GameCanvas.clickedButton(GameCanvas.menuX, GameCanvas.menuY + 49, 44, 44)) {
                // 向左选择武器
                GameCanvas.resetKeys();
                selected--;
                // Left and right step through the slots in a line, wrapping around: from 3 (row 2,
                // column 1), left goes to 2 (row 1, column 3), and from 0, left goes to 5.
                if (selected < 0) selected = 5;
            } else if (GameCanvas.clickedButton(GameCanvas.menuX + 143 - 44, GameCanvas.menuY + 49, 44, 44)) {
                // 向右选择武器
                GameCanvas.resetKeys();
                selected++;
                if (selected > 5) selected = 0;
            } else if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY, 44, 44)) {
                // 向上选择武器（3列布局）
                GameCanvas.resetKeys();
                selected = selected - 3;
                // With only two rows, up switches rows and keeps the column: 1 becomes -2 and then
                // 4.
                if (selected < 0) selected += 6;
            } else if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY + 143 - 44, 44, 44)) {
                // 向下选择武器（3列布局）
                GameCanvas.resetKeys();
                selected = selected + 3;
                // Down does the same switch: 4 becomes 7 and then 1.
                if (selected > 5) selected -= 6;
            }
        }

        // 状态1：武器子菜单
        if (state == 1) {
            if (GameCanvas.clickedIn(buttonX, buttonY, 86, 37)) {
                GameCanvas.resetKeys();
                // 检查是否已满级
                if (levels[selected] < maxLevels[selected]) {
                    // Both options are offered only below max level, so state 2 is reached only
                    // when an upgrade is still possible.
                    if (subSelected == 0) {
                        // 进入确认升级界面
                        state = 2;
                    } else if (subSelected == 1) {
                        // 调用装备菜单直接满级
                        EquipMenu.selectedSlot = 0 + selected;
                        // EquipMenu gets the slot number and an upgradeType of 2, and the panel
                        // returns to state 0, all before prepareItem(1) is called.
                        EquipMenu.upgradeType = 2;
                        state = 0;
                        subSelected = 0;
                        EquipMenu.prepareItem(1);
                    }
                } else {
                    // At max level the confirm button shows this message and returns to state 0
                    // instead of opening the cost prompt.
                    GameMenuScreen.messageText = "达到最高等级";
                    GameMenuScreen.showMessage = true;
                    state = 0;
                }
            } else if (GameCanvas.clickedIn(buttonX, buttonY + 60, 86, 37)) {
                // Back from the submenu returns to slot selection and keeps the current slot.
                GameCanvas.resetKeys();
                state = 0;
            } else if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY, 44, 44)) {
                GameCanvas.resetKeys();
                subSelected--;
                // With two options, up and down both just toggle between 0 and 1.
                if (subSelected < 0) subSelected = 1;
            } else if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY + 143 - 44, 44, 44)) {
                GameCanvas.resetKeys();
                subSelected++;
                if (subSelected > 1) subSelected = 0;
            }
        }

        // 状态2：确认升级
        if (state == 2) {
            if (GameCanvas.clickedIn(buttonX, buttonY, 86, 37)) {
                GameCanvas.resetKeys();
                // 计算升级所需金钱（500 * 等级值）
                int cost = 500 * levels[selected];
                // The cost grows with the current level: level 1 costs 500 and level 3 costs 1500.
                // Paying is allowed when the cost exactly equals timeLeft, which is the money
                // balance here.
                if (cost <= GameCanvas.game.timeLeft) {
                    // 金钱足够，扣除并升级
                    GameCanvas.game.timeLeft -= cost;
                    // This cannot pass maxLevels, because state 2 is entered only after the level
                    // check in state 1.
                    levels[selected]++;
                    GameMenuScreen.messageText = "升级成功";
                    GameMenuScreen.showMessage = true;
                    // messageType is 0 on success and 1 when the balance is too low.
                    GameMenuScreen.messageType = 0;
                    state = 0;
                } else {
                    // 金钱不足
                    GameMenuScreen.messageText = "金钱不够";
                    GameMenuScreen.showMessage = true;
                    GameMenuScreen.messageType = 1;
                    state = 0;
                }
            } else if (GameCanvas.clickedIn(buttonX, buttonY + 60, 86, 37)) {
                GameCanvas.resetKeys();
                // Back from the cost prompt returns to the submenu, not to slot selection.
                state = 1;
            }
        }
    }

    // 绘制武器升级面板
    final void draw(Graphics g, int x, int y) {
        // X和Y偏移数组（3列2行布局）
        int[] xOffsets = {33, 88, 143};
        // Slot i is centred at column x+xOffsets[i%3] and row y+yOffsets[i/3]; anchor 17 is
        // Graphics.HCENTER|Graphics.TOP.
        int[] yOffsets = {32, 92};

        // 绘制上方按钮
        g.drawImage(GameCanvas.iconImages[12], buttonX, buttonY, 0);
        // The confirm button is always drawn, while the back button below it is hidden whenever a
        // message is showing.
        g.drawImage(GameCanvas.iconImages[8], buttonX + 11, buttonY + 3, 0);

        // 如果没有消息显示，绘制下方按钮
        if (!GameMenuScreen.showMessage) {
            g.drawImage(GameCanvas.iconImages[12], buttonX, buttonY + 60, 0);
            g.drawImage(GameCanvas.iconImages[9], buttonX + 11, buttonY + 3 + 60, 0);
        }

        // 绘制标签页背景
        g.drawImage(GameCanvas.listImages[1], x, y, 0);
        BackgroundRenderer.drawFrame(g, GameCanvas.listImages[2], x + 5, y + 1, 26, 13, 5);

        // 绘制底部说明区域背景
        g.drawImage(GameCanvas.listImages[21], x, y + 148, 0);

        // 绘制6个武器槽位
        for (int i = 0; i < 6; i++) {
            // Example: slot 4 uses column 88 and row 92.
            g.drawImage(GameCanvas.listImages[9], x + xOffsets[i % 3], y + yOffsets[i / 3], 17);
        }

        // 绘制选中武器的名称
        g.setColor(0xFF0000);
        // The name is centred on the whole screen rather than on the panel's x.
        g.drawString(artifactNames[selected], GameCanvas.screenWidth / 2, y + 10, 17);

        // 绘制选中武器的指示光标
        g.drawImage(GameCanvas.listImages[8], x + xOffsets[selected % 3] + 10, y + yOffsets[selected / 3] + 38, 0);

        // 设置描述文本
        String description = null;
        int idx = selected;

        // The shown rate is baseRates+rateGrowth*level, the same formula as getRate: slot 0 at
        // level 3 gives 15+5*3=30, and slot 3 at level 1 gives 5+5=10.
        if (unlocked[idx]) {
            // 根据不同武器类型设置不同的描述
            if (idx == 0) {
                description = "普通攻击有" + (baseRates[idx] + rateGrowth[idx] * levels[idx]) + "%几率攻击全体敌人。";
            } else if (idx == 1) {
                description = "普通攻击有" + (baseRates[idx] + rateGrowth[idx] * levels[idx]) + "%几率对敌人发动秒杀。";
            } else if (idx == 2) {
                description = "受到攻击后有" + (baseRates[idx] + rateGrowth[idx] * levels[idx]) + "%几率发动反击。";
            } else if (idx == 3) {
                description = "增加自身闪避" + (baseRates[idx] + rateGrowth[idx] * levels[idx]) + "。";
            } else if (idx == 4) {
                description = "受到伤害有" + (baseRates[idx] + rateGrowth[idx] * levels[idx]) + "%几率转化为人物生命。";
            } else if (idx == 5) {
                // Slot 5 has fixed text because its base and growth values are both 0.
                description = "生命最大值+1000，法术最大值+1000，攻击+255，防御+255。";
            }

            // 添加升级信息
            if (levels[idx] < maxLevels[idx]) {
                // Slot 5 has a max level of 1 and every level starts at 1 or above, so an unlocked
                // slot 5 always takes the max-level branch.
                if (idx == 0 || idx == 1 || idx == 2 || idx == 4) {
                    description = description + "升级提升" + rateGrowth[idx] + "%几率。";
                }
                if (idx == 3) {
                    description = description + "升级提升" + rateGrowth[idx] + "速度。";
                }
            } else {
                description = description + "已达到最高级。";
            }
        } else if (idx == 5) {
            // Only slot 5 names its unlock condition; the other locked slots just say they are not
            // open.
            description = "未开启（支线【神匠】完成后开启）";
        } else {
            description = "未开启";
        }

        // 绘制描述文本
        GameCanvas.drawTextBox(g, 0, description, x + 5 + 1, y + 147 + 6, 164, BackgroundRenderer.lineHeight);
        BackgroundRenderer.resetClip(g);

        // 绘制武器图标和等级信息
        for (int i = 0; i < 6; i++) {
            // Unlocked slots draw sqIcons[i+6] with a level badge, and locked slots draw
            // sqIcons[i].
            if (unlocked[i]) {
                // 绘制已开启的武器图标
                g.drawImage(GameCanvas.sqIcons[i + 6], x + xOffsets[i % 3] + 1, y + yOffsets[i / 3] + 12, 17);
                // 绘制等级标记
                g.drawImage(GameCanvas.listImages[10], x + xOffsets[i % 3] - 20, y + yOffsets[i / 3] + 30, 0);

                // 如果已满级，绘制满级图标
                if (levels[i] == maxLevels[i]) {
                    // A full-level slot shows the max badge in place of its level number.
                    g.drawImage(GameCanvas.listImages[11], x + xOffsets[i % 3] - 20 + 17, y + yOffsets[i / 3] + 33, 0);
                } else {
                    // 绘制当前等级
                    BackgroundRenderer.drawText(g, "" + levels[i], GameCanvas.nIcons[3],
                        x + xOffsets[i % 3] - 20 + 20, y + yOffsets[i / 3] + 31);
                }
            } else {
                // 未开启的武器只显示未开启图标
                g.drawImage(GameCanvas.sqIcons[i], x + xOffsets[i % 3] + 1, y + yOffsets[i / 3] + 12, 17);
            }
        }

        // 状态1：绘制子菜单
        if (state == 1 && !GameMenuScreen.showMessage) {
            // The menu panel sits at y+60 and is 160x52; its two rows are 22 pixels apart, and the
            // cursor follows them at menuY+11+subSelected*22.
            int menuY = y + 104 - 44;
            GameCanvas.drawColoredPanel(g, GameCanvas.panelImages, x + 8, menuY, 160, 52, 9481585);
            // Each option is drawn in black unless it is the selected one, which is red.
            g.setColor(0);

            // 提升等级选项
            if (subSelected == 0) {
                g.setColor(0xFF0000);
            }
            g.drawString("提升等级", GameCanvas.screenWidth / 2, menuY + 4, 17);

            // 直接满级选项
            g.setColor(0);
            if (subSelected == 1) {
                g.setColor(0xFF0000);
            }
            g.drawString("直接满级", GameCanvas.screenWidth / 2, menuY + 4 + 22, 17);

            // 绘制选中光标
            g.drawImage(GameCanvas.listImages[8],
                GameCanvas.screenWidth / 2 + 40,
                menuY + 11 + subSelected * 22, 0);
        }

        // 状态2：绘制确认升级界面
        if (state == 2) {
            int menuY = y + 104 - 44;
            GameCanvas.drawColoredPanel(g, GameCanvas.panelImages, x + 8, menuY, 160, 52, 9481585);
            g.setColor(0);
            // The cost shown uses the same 500*level formula that handleInput charges.
            g.drawString("是否升级神器？", GameCanvas.screenWidth / 2, menuY + 4, 17);
            g.setColor(0xFF0000);
            // 显示升级所需金钱
            g.drawString("（需要" + 500 * levels[selected] + "金钱）",
                GameCanvas.screenWidth / 2, menuY + 4 + 22, 17);
        }
    }

    // 武器解锁状态数组
    static boolean[] unlocked = null;
    // 每个武器的等级数组
    static int[] levels = null;

    // 加载解锁状态
    public static void loadUnlocks() {
        // Both arrays are rebuilt from PlayerData.slotOwned: an owned slot is unlocked and set to
        // its max level, and any other slot is locked at level 1.
        unlocked = null;
        unlocked = new boolean[6];
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = false;
            // 如果记录中该武器已拥有，则解锁
            if (PlayerData.slotOwned[i]) {
                unlocked[i] = true;
            }
        }

        // 初始化等级
        levels = null;
        levels = new int[6];
        for (int i = 0; i < levels.length; i++) {
            // Starting at level 1 means the first upgrade costs 500.
            levels[i] = 1;  // 默认等级1
            // 如果记录中该武器已拥有，则设为满级
            if (PlayerData.slotOwned[i]) {
                levels[i] = maxLevels[i];
            }
        }
    }

    // 解锁武器
    public static void unlock(int idx) {
        // Unlocking leaves the level unchanged, so a slot unlocked this way stays at level 1 until
        // it is upgraded; an idx outside 0 to 5 throws ArrayIndexOutOfBoundsException.
        unlocked[idx] = true;
    }

    // 获取武器触发概率
    public static int getRate(int idx) {
        // 概率 = 基础值 + 成长值 * 当前等级
        int rate = baseRates[idx] + rateGrowth[idx] * levels[idx];
        // Example: slot 1 at level 7 gives 15+5*7=50, and slot 5 always gives 0.
        return rate;
    }
}
