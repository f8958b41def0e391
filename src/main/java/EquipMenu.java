/*
 * Runs a full-screen SMS purchase dialog for sixteen numbered items and keeps the purchase record
 * in the RMS store named "sms". A caller sets the item through prepareItem, which builds the
 * wrapped prompt and picks the starting result screen. paintDialog then draws from lines and
 * resultState, and handleInput reads taps on the two bottom corners. A purchase tap calls
 * purchaseItem, which gets the message text and number from buildSmsCommand and sends them through
 * the SmsSender singleton. Once the item's count reaches its limit, it applies the item's effect
 * and writes all state with saveRoleData. loadRoleData reads the same byte layout back, and all
 * state is static and shared with GameCanvas and PlayerData.
 */
import com.qq.sms.QQSMS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

//短信购买弹窗 — 购买与RMS数据管理。
public final class EquipMenu {
    /**
     * Holds the prompt wrapped into screen-width lines. paintDialog draws it only while
     * resultState is 0, and both prepareItem and every successful send in purchaseItem replace it,
     * so prepareItem must run before the first paint.
     */
    private static String[] lines = null;
    /**
     * Chooses which screen paintDialog draws and what a bottom-left tap does in handleInput. A
     * value other than 0, 1 or 2 draws only the black fill and the panel.
     */
    private static int resultState = 0;      // 0表示未购买（购买/取消），1表示购买成功（确定），2表示购买失败（确定）
    /**
     * Index 0 to 15 into itemDescriptions, purchaseCounts and purchaseLimits. It is set only by
     * prepareItem and is read by every branch of paintDialog, purchaseItem and handleInput, so
     * those three must see the same value.
     */
    private static int selectedItem = 0;

    //经验倍数
    static int expMultiplier = 1;
    /**
     * Stored and restored with the purchase record, between the sixteen counts and expMultiplier.
     * Nothing in this class changes it at run time.
     */
    static int attackBonus = 1;
    //怒气倍数
    static int rageMultiplier = 1;
    //学习技能、升级装备不受等级限制的开关
    static boolean unlockFlag1 = false;
    /**
     * Set once item 14 has been fully paid. Like unlockFlag1 it is written by saveRoleData and
     * restored by loadRoleData, so it survives restarts once saved.
     */
    static boolean unlockFlag2 = false;
    /**
     * Read only when the flight item is confirmed: true picks animation frame player.step + 12
     * instead of player.step + 8. Being private, it is assigned only by loadRoleData.
     */
    private static boolean bonusFlag = false;
    //升满级的对象类型（0、1、2）
    static int upgradeType = 0;
    //要升满级的对象在数组中的位置
    static int selectedSlot = 0;

    /**
     * The singleton is fetched again before each send and released after a successful one. The
     * free revive path releases it too, but only when it is non-null.
     */
    private static SmsSender smsSender = null;
    /**
     * Number and message text handed to SmsSender.init as (channel, command). Each purchase branch
     * overwrites both from buildSmsCommand just before sending.
     */
    private static String channel = "10086";
    private static String command = "10086";
    //购买描述
    private static String[] itemDescriptions = {
            "想要自由自在不受敌人干扰吗？购买御剑飞行，跨障碍，不遇敌。只需信息费2元。需发送1条短信，2元/条。(不含通信费) ",
            "立即将所选中的装备、技能、神器升到满级。只需信息费2元，需发送1条短信，2元/条。(不含通信费)",
            "开启四倍经验杀敌，重新开始游戏无需再次购买。只需信息费2元。需发送1条短信，2元/条。(不含通信费)",
            "",
            "",
            "立刻获得金币50000。只需信息费2元。需发送1条短信，2元/条。(不含通信费) ",
            "购买法力凝露，储存9999点法力，让你战斗不在为魔法不够为难。只需信息费2元，需发送1条短信，2元/条。(不含通信费)",
            "点击【购买】可以激活正版，正版激活只需信息费4元。需发送1条短信，4元/条。(不含通信费) ",
            " ",
            " ",
            "想快速解决战斗秒杀敌方怪物吗？只需支付信息费2元，需发送1条短信，2元/条。(不含通信费)",
            "立即复活再次挑战。只需信息费2元。需发送1条短信，2元/条。(不含通信费)",
            "打怪太累，购买混元金丹连升10级。只需支付信息费2元，需发送1条短信，2元/条。(不含通信费)",
            "学习技能不受等级限制，让您战无不胜。只需信息费2元，需发送1条短信，2元/条。(不含通信费)",
            "升级装备不受人物等级限制，低等级同样可以拿到最高级的武器。只需信息费2元，需发送1条短信，2元/条。(不含通信费)",
            "购买十倍怒气，可以更快的进入暴怒状态，攻击翻倍。只需信息费2元。需发送1条短信，2元/条（不含通信费）"};
    // 每个物品的已购次数
    public static int[] purchaseCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // 各物品需发送的短信条数
    public static final int[] purchaseLimits = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    // 是否展示购买弹窗
    static boolean isShowingDialog = false;
    private static int lastCode = 0;
    // 是否已激活正版
    public static boolean fullVersionUnlocked = false;
    // 上一次生成的短信指令
    private static String lastSmsCommand = "";

    /**
     * Instances carry no state, because every member is static. The two local arrays below live
     * only for the length of the call.
     */
    public EquipMenu() {
        int[] firstTriple = {0, 0, 0};
        int[] secondTriple = {0, 0, 0};
    }

    /**
     * Opens the dialog for one item index, which must be 0 to 15. Item 11 shows a free-trial
     * prompt until fullVersionUnlocked is set, and item 7 words its prompt by QQSMS.a_4().
     * Example: for item 2, if purchaseCounts[2] is already 1 and the limit is 1, the dialog opens
     * straight on the success screen (resultState 1). A kept purchase is therefore never offered
     * twice.
     */
    public static void prepareItem(int item) {
        isShowingDialog = true;
        selectedItem = item;
        // Clears GameCanvas.busy. GameCanvas.pendingSceneName is reused to hold the prompt text
        // chosen below, which is then wrapped into lines.
        GameCanvas.busy = false;
        GameCanvas.pendingSceneName = null;
        // 复活：未激活正版时免费体验
        if (selectedItem == 11) {
            if (!fullVersionUnlocked) {
                GameCanvas.pendingSceneName = "关卡激活前，复活功能免费体验，确定复活？";
            } else {
                // After activation, revive shows its normal paid description.
                GameCanvas.pendingSceneName = itemDescriptions[selectedItem];
            }
            // 激活正版
        } else if (selectedItem == 7) {
            // When a_4() returns 0, activation takes two messages. The limit is therefore raised
            // before the count is compared at the end of this method, and the prompt below states
            // the same count.
            if (QQSMS.a_4() == 0) {
                // 此计费方式需发送两条短信
                purchaseLimits[selectedItem] = 2;
            }
            if (QQSMS.a_4() == 0) {
                GameCanvas.pendingSceneName = ("点击【购买】可以激活正版，正版激活只需信息费4元。需发送2条短信，2元/条。(不含通信费) ");
            } else {
                GameCanvas.pendingSceneName = ("点击【购买】可以激活正版，正版激活只需信息费4元。需发送1条短信，4元/条。(不含通信费) ");
            }
        } else {
            // Every other index uses its stored description. Indices 3 and 4 are empty strings and
            // 8 and 9 hold a single space, so they wrap to little or no text.
            GameCanvas.pendingSceneName = (itemDescriptions[selectedItem]);
        }
        // Worked width: on a 240-pixel screen with 12-pixel characters, text wraps at 240 - 24 =
        // 216 pixels.
        lines = null;
        // 根据字符宽度自动换行；宽度预留出左右各一个字符的空间
        lines = BackgroundRenderer.wrapText(GameCanvas.pendingSceneName, GameCanvas.screenWidth - BackgroundRenderer.charWidth * 2);
        // 若已达购买上限，则直接跳到成功提示
        if (purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
            // Starting on success lets handleInput go straight to the confirm path, so
            // purchaseItem is never reached for a purchase that is already complete.
            resultState = 1;
        } else {
            resultState = 0;
        }
    }

    /**
     * Redraws the whole dialog on each call: black fill, then the panel, then the screen for
     * resultState. Anchors are MIDP Graphics constants: 4|32 is LEFT|BOTTOM, 8|32 is RIGHT|BOTTOM
     * and 1|16 is HCENTER|TOP. The buttons therefore sit in the two bottom corners that
     * handleInput tests, and messages are centred on the screen's middle column.
     */
    static void paintDialog(Graphics g) {
        // 绘制全屏黑色背景
        g.setColor(0x000000);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // 绘制面板
        GameCanvas.drawPanel(g, GameCanvas.panelImages, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // 如果尚未购买，显示购买/取消选项
        if (resultState == 0) {
            // Lines start at y = 20 and are 22 pixels apart. x is computed from the first line's
            // length, so every line shares that left edge. Example: a 240-pixel screen, 12-pixel
            // characters and an 18-character first line give x = (240 - 216) / 2 = 12.
            for (int i = 0; i < lines.length; ++i) {
                // 逐行绘制说明文字
                GameCanvas.drawMarkedText(g, lines[i], (GameCanvas.screenWidth - lines[0].length() * BackgroundRenderer.charWidth) / 2, 20 + i * 22, 0x000000, 0xff0000, lines[i].length());
            }
            // 底部按钮：绘制【购买】和【取消】文字
            g.setColor(0x000000);
            // The left corner is the purchase button and the right corner is cancel. These match
            // the two corner areas handleInput tests.
            g.drawString("购买", 4, GameCanvas.screenHeight - 4, 4 | 32);
            g.drawString("取消", GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 4, 8 | 32);
        }
        // 如果已经成功购买，显示确认按钮和成功提示
        if (resultState == 1) {
            if (selectedItem == 0) {
                g.setColor(0x000000);
                g.drawString("已成功开启飞行", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
                g.drawString("（注意保存游戏）", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20 + 22, 1 | 16);
            }
            if (selectedItem == 1) {
                g.setColor(0x000000);
                g.drawString("直接升满成功", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
                g.drawString("（注意保存游戏）", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20 + 22, 1 | 16);
            }
            if (selectedItem == 2) {
                g.setColor(0x000000);
                g.drawString("已成功购买四倍经验", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
                g.drawString("（注意保存游戏）", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20 + 22, 1 | 16);
            }
            if (selectedItem == 5) {
                g.setColor(0x000000);
                g.drawString("购买金钱成功", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
                g.drawString("（注意保存游戏）", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20 + 22, 1 | 16);
            }
            if (selectedItem == 7) {
                g.setColor(0x000000);
                // 激活正版成功提示
                g.drawString("游戏激活成功", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
                g.drawString("（注意保存游戏）", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20 + 22, 1 | 16);
            }
            if (selectedItem == 9) {
                g.setColor(0x000000);
                g.drawString("游戏激活成功", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
                g.drawString("（注意保存游戏）", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20 + 22, 1 | 16);
            }
            if (selectedItem == 10) {
                g.setColor(0x000000);
                // 挑战怪物，秒杀敌方成功
                g.drawString("使用破成功", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
                g.drawString("（注意保存游戏）", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20 + 22, 1 | 16);
            }
            if (selectedItem == 11) {
                g.setColor(0x000000);
                // 成功复活，再次挑战
                g.drawString("成功复活所有人", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
                g.drawString("（注意保存游戏）", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20 + 22, 1 | 16);
            }
            if (selectedItem == 12) {
                g.setColor(0x000000);
                // 连升10级，购买混元金丹
                g.drawString("升级成功", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
                g.drawString("（注意保存游戏）", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20 + 22, 1 | 16);
            }
            // Items without their own message share this generic success text and the same hint
            // line.
            if (selectedItem == 3 || selectedItem == 4 || selectedItem == 6 || selectedItem == 13 || selectedItem == 14) {
                g.setColor(0x000000);
                // 这些物品共用同一个成功提示
                g.drawString("购买成功", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
                g.drawString("（注意保存游戏）", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20 + 22, 1 | 16);
            }
            if (selectedItem == 15) {
                g.setColor(0x000000);
                // 购买十倍怒气的提示
                g.drawString("已成功购买十倍怒气", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
                g.drawString("（注意保存游戏）", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20 + 22, 1 | 16);
            }
            // The confirm button is drawn for every item on the success screen, in the same corner
            // as the purchase button, so one tap position serves both.
            g.setColor(0x000000);
            g.drawString("确定", 4, GameCanvas.screenHeight - 4, 4 | 32);
        }
        // The failure screen shows one line per item, with no hint line. Activation items 7 and 9
        // and items 10 to 12 get their own wording, and the rest share the generic failure text.
        if (resultState == 2) {
            g.setColor(0x000000);
            if (selectedItem == 0) {
                g.drawString("购买失败", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
            }
            if (selectedItem == 1) {
                g.drawString("购买失败", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
            }
            if (selectedItem == 2) {
                g.drawString("购买失败", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
            }
            if (selectedItem == 3) {
                g.drawString("购买失败", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
            }
            if (selectedItem == 4) {
                g.drawString("购买失败", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
            }
            if (selectedItem == 5) {
                g.drawString("购买失败", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
            }
            if (selectedItem == 6) {
                g.drawString("购买失败", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
            }
            if (selectedItem == 7) {
                g.drawString("游戏激活失败", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
            }
            if (selectedItem == 9) {
                g.drawString("游戏激活失败", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
            }
            if (selectedItem == 10) {
                g.drawString("使用破失败", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
            }
            if (selectedItem == 11) {
                g.drawString("复活队友失败", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
            }
            if (selectedItem == 12) {
                g.drawString("升级失败", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
            }
            if (selectedItem == 13 || selectedItem == 14 || selectedItem == 15) {
                g.drawString("购买失败", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 1 | 16);
            }
            g.setColor(0x000000);
            g.drawString("确定", 4, GameCanvas.screenHeight - 4, 4 | 32);
        }
    }

    /**
     * Restores state from record 1 of the "sms" store, in exactly the order saveRoleData writes
     * it. The order is: 16 ints of counts, then attackBonus, expMultiplier and rageMultiplier,
     * then four booleans, then three boolean arrays, each led by its int length. With no records
     * nothing changes. An exception only prints a message, and fields read before it keep their
     * new values.
     */
    public static void loadRoleData() {
        try {
            RecordStore r;
            ByteArrayInputStream bais;
            DataInputStream dis;
            // Passing true to openRecordStore creates the store if it is absent, so a first run
            // finds zero records and keeps the defaults.
            if ((r = RecordStore.openRecordStore("sms", true)).getNumRecords() > 0) {
                dis = new DataInputStream(bais = new ByteArrayInputStream(r.getRecord(1)));
                for (int k = 0; k < purchaseCounts.length; ++k) {
                    purchaseCounts[k] = dis.readInt();
                }
                // These three ints and the four booleans after them must stay in the same order as
                // the writes in saveRoleData, or every later field shifts.
                attackBonus = dis.readInt();
                expMultiplier = dis.readInt();
                rageMultiplier = dis.readInt();
                fullVersionUnlocked = dis.readBoolean();
                unlockFlag1 = dis.readBoolean();
                unlockFlag2 = dis.readBoolean();
                bonusFlag = dis.readBoolean();
                // Each PlayerData array is replaced by a new one of the stored length, so the
                // arrays take the saved size rather than their current one.
                PlayerData.slotLocked = new boolean[dis.readInt()];
                for (int k = 0; k < PlayerData.slotLocked.length; ++k) {
                    PlayerData.slotLocked[k] = dis.readBoolean();
                }
                PlayerData.equipped = new boolean[dis.readInt()];
                for (int k = 0; k < PlayerData.equipped.length; ++k) {
                    PlayerData.equipped[k] = dis.readBoolean();
                }
                PlayerData.slotOwned = new boolean[dis.readInt()];
                for (int k = 0; k < PlayerData.slotOwned.length; ++k) {
                    PlayerData.slotOwned[k] = dis.readBoolean();
                }
                dis.close();
                bais.close();
            }
            r.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't load Role RMS");
        }
    }

    // 根据实际存储数量判断：不存在则新建，存在则更新
    private static void saveRoleData() {
        // Serialises all state into a single record, in the byte order loadRoleData expects, so
        // adding a field means changing both methods at the same spot. If the store holds any
        // record, record 1 is overwritten. Otherwise addRecord creates the first one, which in a
        // new MIDP store gets id 1. All three PlayerData arrays must be non-null. Any exception is
        // swallowed and nothing is stored.
        try {
            RecordStore r = RecordStore.openRecordStore("sms", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < purchaseCounts.length; i++) {
                dos.writeInt(purchaseCounts[i]);
            }
            dos.writeInt(attackBonus);
            dos.writeInt(expMultiplier);
            dos.writeInt(rageMultiplier);
            dos.writeBoolean(fullVersionUnlocked);
            dos.writeBoolean(unlockFlag1);
            dos.writeBoolean(unlockFlag2);
            dos.writeBoolean(bonusFlag);
            dos.writeInt(PlayerData.slotLocked.length);
            for (int i = 0; i < PlayerData.slotLocked.length; i++) {
                dos.writeBoolean(PlayerData.slotLocked[i]);
            }
            dos.writeInt(PlayerData.equipped.length);
            for (int i = 0; i < PlayerData.equipped.length; i++) {
                dos.writeBoolean(PlayerData.equipped[i]);
            }
            dos.writeInt(PlayerData.slotOwned.length);
            for (int i = 0; i < PlayerData.slotOwned.length; i++) {
                dos.writeBoolean(PlayerData.slotOwned[i]);
            }
            byte[] routeData = baos.toByteArray();
            // Overwriting record 1 rather than adding keeps exactly one record, which is the only
            // one loadRoleData reads.
            if (r.getNumRecords() > 0) {
                r.setRecord(1, routeData, 0, routeData.length);
            } else {
                r.addRecord(routeData, 0, routeData.length);
            }
            dos.close();
            baos.close();
            r.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Sends the message for selectedItem and applies its effect. Only the branch matching the
     * index runs, and each branch is skipped while SmsSender.sent is already true. On failure a
     * branch sets resultState 2 and leaves the count alone. On success it increments the count and
     * applies the effect, setting resultState 1, once the count reaches the limit. It then rewraps
     * the description at screen width minus 30 and saves. Items 10, 11, 12, 1, 5 and 6 reset their
     * count to 0 so they can be bought again. Items 13, 14, 15, 0, 2 and 7 keep it at the limit,
     * so reopening shows success.
     */
    private static void purchaseItem() {
        // 若消息未发送
        if (selectedItem == 10 && !SmsSender.sent) {
            // The text is taken from index 0 and the number from index 1 of two calls with the
            // same arguments. With a_4() == 0, group "03" and code 3 make the text end in "03 03
            // Z600".
            command = (buildSmsCommand("03", 3))[0];
            channel = (buildSmsCommand("03", 3))[1];
            smsSender = SmsSender.getInstance();
            smsSender.init(channel, command);    //记住init(channel,command)参数的位置不可错
            smsSender.send();
            // The two checks are opposite conditions, so exactly one of them fires after send.
            if (!SmsSender.sent) {
                resultState = 2;
            }
            if (SmsSender.sent) {
                purchaseCounts[selectedItem]++;
                if (purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
                    purchaseCounts[selectedItem] = 0;
                    // Only this item raises GameCanvas.menuClosing, and it does so after the count
                    // is reset.
                    GameCanvas.menuClosing = true;
                    resultState = 1;
                }
                lines = null;
                lines = BackgroundRenderer.wrapText(itemDescriptions[selectedItem], GameCanvas.screenWidth - 15 - 15);
                saveRoleData();
                smsSender.release();
            }
        }
        // 若消息未发送
        if (selectedItem == 11 && !SmsSender.sent) {
            // 如果当前不是正版
            if (!fullVersionUnlocked) {
                // 立即发放复活效果
                GameCanvas.menuOpen = true;
                // The free path sends nothing and does not touch purchaseCounts. It can therefore
                // repeat until fullVersionUnlocked is set.
                resultState = 1;
                if (smsSender != null) {
                    smsSender.release();
                }
            } else {
                // After activation, revive is paid with code 6 in group "03". A full payment
                // grants battleState.addItem(5, 1) and sets GameCanvas.menuOpen before showing
                // success.
                command = (buildSmsCommand("03", 6))[0];
                channel = (buildSmsCommand("03", 6))[1];
                smsSender = SmsSender.getInstance();
                smsSender.init(channel, command);    //记住init(channel,command)参数的位置不可错
                smsSender.send();
                if (!SmsSender.sent) {
                    resultState = 2;
                }
                if (SmsSender.sent) {
                    purchaseCounts[selectedItem]++;
                    if (purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
                        purchaseCounts[selectedItem] = 0;
                        GameCanvas.game.battleState.addItem(5, 1);
                        GameCanvas.menuOpen = true;
                        resultState = 1;
                    }
                    lines = null;
                    lines = BackgroundRenderer.wrapText(itemDescriptions[selectedItem], GameCanvas.screenWidth - 15 - 15);
                    saveRoleData();
                    smsSender.release();
                }
            }
        }
        // 若消息未发送
        if (selectedItem == 12 && !SmsSender.sent) {
            // A full payment raises the level by exactly 10 from getLevel(); for example, level 7
            // becomes 17.
            command = (buildSmsCommand("03", 7))[0];
            channel = (buildSmsCommand("03", 7))[1];
            smsSender = SmsSender.getInstance();
            smsSender.init(channel, command);    //记住init(channel,command)参数的位置不可错
            smsSender.send();
            if (!SmsSender.sent) {
                resultState = 2;
            }
            if (SmsSender.sent) {
                purchaseCounts[selectedItem]++;
                if (purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
                    purchaseCounts[selectedItem] = 0;
                    GameCanvas.game.applyLevel(GameCanvas.game.getLevel() + 10);
                    resultState = 1;
                }
                lines = null;
                lines = BackgroundRenderer.wrapText(itemDescriptions[selectedItem], GameCanvas.screenWidth - 15 - 15);
                saveRoleData();
                smsSender.release();
            }
        }
        // 若消息未发送
        if (selectedItem == 13 && !SmsSender.sent) {
            // Group "10", code 8. On success unlockFlag1 is set and the count stays at its limit,
            // so the unlock is kept and saved with the record.
            command = (buildSmsCommand("10", 8))[0];
            channel = (buildSmsCommand("10", 8))[1];
            smsSender = SmsSender.getInstance();
            smsSender.init(channel, command);    //记住init(channel,command)参数的位置不可错
            smsSender.send();
            if (!SmsSender.sent) {
                resultState = 2;
            }
            if (SmsSender.sent) {
                purchaseCounts[selectedItem]++;
                if (purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
                    unlockFlag1 = true;
                    resultState = 1;
                }
                lines = null;
                lines = BackgroundRenderer.wrapText(itemDescriptions[selectedItem], GameCanvas.screenWidth - 15 - 15);
                saveRoleData();
                smsSender.release();
            }
        }
        // 若消息未发送
        if (selectedItem == 14 && !SmsSender.sent) {
            // Works like item 13, but with code 9 and unlockFlag2.
            command = (buildSmsCommand("10", 9))[0];
            channel = (buildSmsCommand("10", 9))[1];
            smsSender = SmsSender.getInstance();
            smsSender.init(channel, command);    //记住init(channel,command)参数的位置不可错
            smsSender.send();
            if (!SmsSender.sent) {
                resultState = 2;
            }
            if (SmsSender.sent) {
                purchaseCounts[selectedItem]++;
                if (purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
                    unlockFlag2 = true;
                    resultState = 1;
                }
                lines = null;
                lines = BackgroundRenderer.wrapText(itemDescriptions[selectedItem], GameCanvas.screenWidth - 15 - 15);
                saveRoleData();
                smsSender.release();
            }
        }
        // 若消息未发送
        if (selectedItem == 15 && !SmsSender.sent) {
            // Code 12 already has two digits, so under a_4() == 0 it is written as "12" with no
            // leading zero. Success sets rageMultiplier to 10.
            command = (buildSmsCommand("10", 12))[0];
            channel = (buildSmsCommand("10", 12))[1];
            smsSender = SmsSender.getInstance();
            smsSender.init(channel, command);    //记住init(channel,command)参数的位置不可错
            smsSender.send();
            if (!SmsSender.sent) {
                resultState = 2;
            }
            if (SmsSender.sent) {
                purchaseCounts[selectedItem]++;
                if (purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
                    rageMultiplier = 10;
                    resultState = 1;
                }
                lines = null;
                lines = BackgroundRenderer.wrapText(itemDescriptions[selectedItem], GameCanvas.screenWidth - 15 - 15);
                saveRoleData();
                smsSender.release();
            }
        }
        // 若消息未发送
        if (selectedItem == 0 && !SmsSender.sent) {
            // The flight item sets no field here. Its effect is the count staying at the limit,
            // which handleInput turns into the flight animation on confirm.
            command = (buildSmsCommand("10", 4))[0];
            channel = (buildSmsCommand("10", 4))[1];
            smsSender = SmsSender.getInstance();
            smsSender.init(channel, command);    //记住init(channel,command)参数的位置不可错
            smsSender.send();
            if (!SmsSender.sent) {
                resultState = 2;
            }
            if (SmsSender.sent) {
                purchaseCounts[selectedItem]++;
                if (purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
                    resultState = 1;
                }
                lines = null;
                lines = BackgroundRenderer.wrapText(itemDescriptions[selectedItem], GameCanvas.screenWidth - 15 - 15);
                saveRoleData();
                smsSender.release();
            }
        }

        // 若消息未发送
        if (selectedItem == 1 && !SmsSender.sent) {
            // upgradeType and selectedSlot must be set before the dialog opens. Together they
            // choose which table is raised to its maximum at index selectedSlot.
            command = (buildSmsCommand("10", 11))[0];
            channel = (buildSmsCommand("10", 11))[1];
            smsSender = SmsSender.getInstance();
            smsSender.init(channel, command);    //记住init(channel,command)参数的位置不可错
            smsSender.send();
            if (!SmsSender.sent) {
                resultState = 2;
            }
            if (SmsSender.sent) {
                purchaseCounts[selectedItem]++;
                if (purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
                    purchaseCounts[selectedItem] = 0;
                    // 按类型将所选对象升到满级
                    if (upgradeType == 0) {
                        // Type 0 sets the level to 10 and marks the slot in slotLocked.
                        // rebuildSlots then runs after both changes.
                        PlayerData.slotLevels[selectedSlot] = 10;
                        PlayerData.slotLocked[selectedSlot] = true;
                        GameCanvas.game.rebuildSlots();
                    }
                    if (upgradeType == 1) {
                        // Type 1 sets the item at the slot's offset plus 9 and marks the slot in
                        // equipped, which the saveRoleData call below persists.
                        GameCanvas.game.setItem(selectedSlot, GameCanvas.game.slotOffsets[selectedSlot] + 9);
                        PlayerData.equipped[selectedSlot] = true;
                    }
                    if (upgradeType == 2) {
                        // Type 2 copies the level from maxLevels at the same index and marks the
                        // slot in slotOwned.
                        WeaponUpgradePanel.levels[selectedSlot] = WeaponUpgradePanel.maxLevels[selectedSlot];
                        PlayerData.slotOwned[selectedSlot] = true;
                    }
                    // Any other upgradeType still reports success, without changing a table.
                    resultState = 1;
                }
                lines = null;
                lines = BackgroundRenderer.wrapText(itemDescriptions[selectedItem], GameCanvas.screenWidth - 15 - 15);
                saveRoleData();
                smsSender.release();
            }
        }
        // 若消息未发送
        if (selectedItem == 2 && !SmsSender.sent) {
            // Four-times experience: expMultiplier becomes 4. The count is not reset, so once
            // saved it is restored on the next loadRoleData.
            command = (buildSmsCommand("10", 5))[0];
            channel = (buildSmsCommand("10", 5))[1];
            smsSender = SmsSender.getInstance();
            smsSender.init(channel, command);    //记住init(channel,command)参数的位置不可错
            smsSender.send();
            if (!SmsSender.sent) {
                resultState = 2;
            }
            if (SmsSender.sent) {
                purchaseCounts[selectedItem]++;
                if (purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
                    expMultiplier = 4;
                    resultState = 1;
                }
                lines = null;
                lines = BackgroundRenderer.wrapText(itemDescriptions[selectedItem], GameCanvas.screenWidth - 15 - 15);
                saveRoleData();
                smsSender.release();
            }
        }
        // 若消息未发送
        if (selectedItem == 5 && !SmsSender.sent) {
            // Group "06" is used only here. A full payment adds 50000 to GameCanvas.game.timeLeft
            // and resets the count so the item can be bought again.
            command = (buildSmsCommand("06", 2))[0];
            channel = (buildSmsCommand("06", 2))[1];
            smsSender = SmsSender.getInstance();
            smsSender.init(channel, command);    //记住init(channel,command)参数的位置不可错
            smsSender.send();
            if (!SmsSender.sent) {
                resultState = 2;
            }
            if (SmsSender.sent) {
                purchaseCounts[selectedItem]++;
                if (purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
                    purchaseCounts[selectedItem] = 0;
                    GameCanvas.game.timeLeft += 50000;
                    resultState = 1;
                }
                lines = null;
                lines = BackgroundRenderer.wrapText(itemDescriptions[selectedItem], GameCanvas.screenWidth - 15 - 15);
                saveRoleData();
                smsSender.release();
            }
        }
        // 若消息未发送
        if (selectedItem == 6 && !SmsSender.sent) {
            // A full payment adds 9999 to GameCanvas.game.combo and resets the count for repeat
            // buys.
            command = (buildSmsCommand("03", 10))[0];
            channel = (buildSmsCommand("03", 10))[1];
            smsSender = SmsSender.getInstance();
            smsSender.init(channel, command);    //记住init(channel,command)参数的位置不可错
            smsSender.send();
            if (!SmsSender.sent) {
                resultState = 2;
            }
            if (SmsSender.sent) {
                purchaseCounts[selectedItem]++;
                if (purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
                    purchaseCounts[selectedItem] = 0;
                    GameCanvas.game.combo += 9999;
                    resultState = 1;
                }
                lines = null;
                lines = BackgroundRenderer.wrapText(itemDescriptions[selectedItem], GameCanvas.screenWidth - 15 - 15);
                saveRoleData();
                smsSender.release();
            }
        }
        // 若消息未发送
        if (selectedItem == 7 && !SmsSender.sent) {
            // Activation uses code 1 in group "01". Under a_4() == 0 the code is zero-padded to
            // "01".
            command = (buildSmsCommand("01", 1))[0];
            channel = (buildSmsCommand("01", 1))[1];
            smsSender = SmsSender.getInstance();
            smsSender.init(channel, command);    //记住init(channel,command)参数的位置不可错
            smsSender.send();
            // The limit is raised to 2 after the send, so the first successful message brings the
            // count to 1 of 2. resultState then stays 0, and the purchase button is offered again
            // for the second message.
            if (QQSMS.a_4() == 0) {
                // 此计费方式需发送两条短信
                purchaseLimits[selectedItem] = 2;
            }
            if (!SmsSender.sent) {
                resultState = 2;
            }
            if (SmsSender.sent) {
                purchaseCounts[selectedItem]++;
                if (purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
                    fullVersionUnlocked = true;
                    resultState = 1;
                }
                lines = null;
                // The stored description for item 7 is replaced with the two-message wording, so
                // the rewrapped text matches the raised limit.
                if (QQSMS.a_4() == 0) {
                    itemDescriptions[selectedItem] = "点击【购买】可以激活正版，正版激活只需信息费4元。需发送2条短信，2元/条。(不含通信费) ";
                }
                lines = BackgroundRenderer.wrapText(itemDescriptions[selectedItem], GameCanvas.screenWidth - 15 - 15);
                saveRoleData();
                smsSender.release();
            }
        }
    }

    // 根据计费方式生成短信指令[0]与发送号码[1]
    private static String[] buildSmsCommand(String group, int code) {
        // Returns the message text at [0] and the number at [1]. With a_4() == 0, the text joins
        // fixed tokens, five QQSMS values, the group and a two-digit code, then is uppercased. For
        // example, group "10" with code 4 ends in "10 04 Z600", and with code 11 ends in "10 11
        // Z600". With a_4() == 1 both parts come from GameCanvas.sms.getCommands. Any other a_4()
        // value returns two empty strings.
        String[] SS = {"", ""};
        if (QQSMS.a_4() == 0) {
            // Codes up to 9 get a leading "0", so every code the callers pass takes two digits.
            if (code <= 9) {
                lastSmsCommand = ("1 " + 213 + " 103 Z600 " + QQSMS.b() + " "
                        + QQSMS.c() + " " + QQSMS.e() + " " + QQSMS.d() + " "
                        + QQSMS.f() + " " + group + " " + "0" + code + " " + "Z600");
            } else {
                lastSmsCommand = ("1 " + 213 + " 103 Z600 " + QQSMS.b() + " "
                        + QQSMS.c() + " " + QQSMS.e() + " " + QQSMS.d() + " "
                        + QQSMS.f() + " " + group + " " + code + " " + "Z600");
            }
            // lastSmsCommand keeps the text before uppercasing. Only the uppercased copy is
            // returned and sent.
            SS[0] = lastSmsCommand.toUpperCase();
            SS[1] = "1066000000";
            System.out.println("SS[0]指令 =" + SS[0] + " SS[1]通道" + SS[1]);
        } else if (QQSMS.a_4() == 1) {
            // For every group and code pair the callers pass, n depends only on the group. "01"
            // gives 1, "03" gives 2, "06" gives 3 and "10" gives 4; for example, code 7 (paired
            // with "03") maps to 2. A code outside 1 to 12 leaves n at 0.
            int n = 0;
            if (code == 1) {
                n = 1;
            }
            if (code == 2) {
                n = 3;
            }
            if (code == 3) {
                n = 2;
            }
            if (code == 4) {
                n = 4;
            }
            if (code == 5) {
                n = 4;
            }
            if (code == 6) {
                n = 2;
            }
            if (code == 7) {
                n = 2;
            }
            if (code == 8) {
                n = 4;
            }
            if (code == 9) {
                n = 4;
            }
            if (code == 10) {
                n = 2;
            }
            if (code == 11) {
                n = 4;
            }
            if (code == 12) {
                n = 4;
            }
            // getCommands is called twice with the same arguments, taking index 0 from the first
            // result and index 1 from the second.
            SS[0] = GameCanvas.sms.getCommands(n, 213)[0];
            SS[1] = GameCanvas.sms.getCommands(n, 213)[1];
        }
        return SS;
    }

    /**
     * Handles one round of taps for the open dialog; call it only after prepareItem, while
     * isShowingDialog is true. The bottom-left area tested by clickedIn means purchase or confirm,
     * and the bottom-right area means cancel. resetKeys clears the tap so it is handled only once.
     * Most item blocks first force the success screen when the count has reached the limit. In the
     * left-corner path the failure and success checks come before the purchase check. A purchase
     * made by this tap therefore leaves its result on screen until the next tap instead of closing
     * at once.
     */
    public static void handleInput() {
        if (selectedItem == 10) {
            // 已达购买上限则显示成功提示
            if (purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
                resultState = 1;
            }
            // 点击左下按钮
            if (GameCanvas.clickedIn(0, GameCanvas.screenHeight - 51, 51, 51)) {
                // Confirming a failure only closes the dialog. The count is unchanged, so
                // reopening offers the purchase again.
                GameCanvas.resetKeys();
                // 点击确定
                if (resultState == 2) {
                    isShowingDialog = false;
                }
                // 点击确定
                if (resultState == 1) {
                    // 退出遮挡层
                    isShowingDialog = false;
                }
                // 若尚未购买
                if (resultState == 0 && purchaseCounts[selectedItem] < purchaseLimits[selectedItem]) {
                    // 发送消息并弹出相应确认框
                    purchaseItem();
                }
            }
            // 点击右下按钮
            if (GameCanvas.clickedIn(GameCanvas.screenWidth - 51, GameCanvas.screenHeight - 51, 51, 51)) {
                // 取消
                GameCanvas.resetKeys();
                // Cancel only works on the purchase screen. On a result screen the right corner
                // shows no button and does nothing.
                if (resultState == 0) {
                    // 退出遮挡层
                    isShowingDialog = false;
                }
            }
        }
        // The flight block also switches the player's animation on the first confirmed success.
        if (selectedItem == 0) {
            // 已达购买上限则显示成功提示
            if (purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
                resultState = 1;
            }
            // 点击左下按钮
            if (GameCanvas.clickedIn(0, GameCanvas.screenHeight - 51, 51, 51)) {
                GameCanvas.resetKeys();
                // 点击确定
                if (resultState == 2) {
                    GameCanvas.resetKeys();
                    isShowingDialog = false;
                }
                // 点击确定
                if (resultState == 1) {
                    // 尚未切换时，按朝向设置飞行帧
                    if (!GameCanvas.tutorialDone) {
                        // The flight frame is chosen only once, because tutorialDone stops later
                        // confirms from changing it. Example: step 2 gives frame 10, or frame 14
                        // when bonusFlag is set.
                        if (bonusFlag) {
                            GameCanvas.sprites[0].setAnimation(GameCanvas.player.step + 12);
                        } else {
                            GameCanvas.sprites[0].setAnimation(GameCanvas.player.step + 8);
                        }
                        GameCanvas.tutorialDone = true;
                    }
                    // 退出遮挡层
                    isShowingDialog = false;
                }
                // 若尚未购买
                if (resultState == 0 && purchaseCounts[selectedItem] < purchaseLimits[selectedItem]) {
                    // 发送消息并弹出相应确认框
                    purchaseItem();
                }
            }
            // 点击右下按钮
            if (GameCanvas.clickedIn(GameCanvas.screenWidth - 51, GameCanvas.screenHeight - 51, 51, 51)) {
                // 取消
                GameCanvas.resetKeys();
                if (resultState == 0) {
                    // 退出遮挡层
                    isShowingDialog = false;
                }
            }
        }
        // The full-upgrade block follows the common pattern. Its effect was already applied in
        // purchaseItem, so confirming only closes the dialog.
        if (selectedItem == 1) {
            // 已达购买上限则显示成功提示
            if (purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
                resultState = 1;
            }
            // 点击左下按钮
            if (GameCanvas.clickedIn(0, GameCanvas.screenHeight - 51, 51, 51)) {
                GameCanvas.resetKeys();
                // 点击确定
                if (resultState == 2) {
                    isShowingDialog = false;
                }
                // 点击确定
                if (resultState == 1) {
                    isShowingDialog = false;
                }
                // 若尚未购买
                if (resultState == 0 && purchaseCounts[selectedItem] < purchaseLimits[selectedItem]) {
                    // 发送消息并弹出相应确认框
                    purchaseItem();
                }
            }
            // 点击右下按钮
            if (GameCanvas.clickedIn(GameCanvas.screenWidth - 51, GameCanvas.screenHeight - 51, 51, 51)) {
                // 取消
                GameCanvas.resetKeys();
                if (resultState == 0) {
                    // 退出遮挡层
                    isShowingDialog = false;
                }
            }
        }
        if (selectedItem == 2) {
            // 已达购买上限则显示成功提示
            if (purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
                resultState = 1;
            }
            // 点击左下按钮
            if (GameCanvas.clickedIn(0, GameCanvas.screenHeight - 51, 51, 51)) {
                GameCanvas.resetKeys();
                // 点击确定
                if (resultState == 2) {
                    isShowingDialog = false;
                }
                // 点击确定
                if (resultState == 1) {
                    // 退出遮挡层
                    isShowingDialog = false;
                }
                // 若尚未购买
                if (resultState == 0 && purchaseCounts[selectedItem] < purchaseLimits[selectedItem]) {
                    // 发送消息并弹出相应确认框
                    purchaseItem();
                }
            }
            // 点击右下按钮
            if (GameCanvas.clickedIn(GameCanvas.screenWidth - 51, GameCanvas.screenHeight - 51, 51, 51)) {
                // 取消
                GameCanvas.resetKeys();
                if (resultState == 0) {
                    // 退出遮挡层
                    isShowingDialog = false;
                }
            }
        }
        // Items 3, 4, 6, 13, 14 and 15 share one block, with the success check covering all six
        // indices.
        if (selectedItem == 3 || selectedItem == 4 || selectedItem == 6 || selectedItem == 13 || selectedItem == 14 || selectedItem == 15) {
            // 已达购买上限则显示成功提示
            if (purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
                resultState = 1;
            }
            // 点击左下按钮
            if (GameCanvas.clickedIn(0, GameCanvas.screenHeight - 51, 51, 51)) {
                GameCanvas.resetKeys();
                // 点击确定
                if (resultState == 2) {
                    isShowingDialog = false;
                }
                // 点击确定
                if (resultState == 1) {
                    isShowingDialog = false;
                }
                // 若尚未购买
                if (resultState == 0 && purchaseCounts[selectedItem] < purchaseLimits[selectedItem]) {
                    // 发送消息并弹出相应确认框
                    purchaseItem();
                }
            }
            // 点击右下按钮
            if (GameCanvas.clickedIn(GameCanvas.screenWidth - 51, GameCanvas.screenHeight - 51, 51, 51)) {
                // 取消
                GameCanvas.resetKeys();
                if (resultState == 0) {
                    // 退出遮挡层
                    isShowingDialog = false;
                }
            }
        }
        // This block has no limit check. purchaseItem resets item 5's count to 0 whenever a
        // payment reaches the limit.
        if (selectedItem == 5) {
            // 点击左下按钮
            if (GameCanvas.clickedIn(0, GameCanvas.screenHeight - 51, 51, 51)) {
                GameCanvas.resetKeys();
                // 点击确定
                if (resultState == 2) {
                    isShowingDialog = false;
                }
                // 点击确定
                if (resultState == 1) {
                    isShowingDialog = false;
                }
                // 若尚未购买
                if (resultState == 0 && purchaseCounts[selectedItem] < purchaseLimits[selectedItem]) {
                    // 发送消息并弹出相应确认框
                    purchaseItem();
                }
            }
            // 点击右下按钮
            if (GameCanvas.clickedIn(GameCanvas.screenWidth - 51, GameCanvas.screenHeight - 51, 51, 51)) {
                // 取消
                GameCanvas.resetKeys();
                if (resultState == 0) {
                    // 退出遮挡层
                    isShowingDialog = false;
                }
            }
        }
        // Activation adds state changes to the confirm and cancel taps, beyond closing the dialog.
        if (selectedItem == 7) {
            // 已达购买上限则显示成功提示
            if (purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
                resultState = 1;
            }
            // 点击左下按钮
            if (GameCanvas.clickedIn(0, GameCanvas.screenHeight - 51, 51, 51)) {
                GameCanvas.resetKeys();
                // 点击确定
                if (resultState == 2) {
                    // A failed activation clears GameCanvas.locked and busy and zeroes stepCount
                    // before closing.
                    GameCanvas.locked = false;
                    GameCanvas.busy = false;
                    GameCanvas.stepCount = 0;
                    // 退出遮挡层
                    isShowingDialog = false;
                }
                // 点击确定
                if (resultState == 1) {
                    // A successful activation advances stepCount by one before closing.
                    GameCanvas.stepCount++;
                    // 退出遮挡层
                    isShowingDialog = false;
                }
                // 若尚未购买
                if (resultState == 0 && purchaseCounts[selectedItem] < purchaseLimits[selectedItem]) {
                    // 发送消息并弹出相应确认框
                    purchaseItem();
                }
            }
            // 点击右下按钮
            if (GameCanvas.clickedIn(GameCanvas.screenWidth - 51, GameCanvas.screenHeight - 51, 51, 51)) {
                // 取消
                GameCanvas.resetKeys();
                if (resultState == 0) {
                    // 退出遮挡层
                    isShowingDialog = false;
                    // Cancelling activation calls setTrigger with the paired value for the current
                    // step: 0 and 1 swap, as do 2 and 3. For example, step 2 gives setTrigger(3,
                    // 1). A step outside 0 to 3 triggers nothing.
                    if (GameCanvas.player.step == 2) {
                        GameCanvas.setTrigger(3, 1);
                        return;
                    }
                    if (GameCanvas.player.step == 3) {
                        GameCanvas.setTrigger(2, 1);
                        return;
                    }
                    if (GameCanvas.player.step == 0) {
                        GameCanvas.setTrigger(1, 1);
                        return;
                    }
                    if (GameCanvas.player.step == 1) {
                        GameCanvas.setTrigger(0, 1);
                        return;
                    }
                }
            }
        }
        // Revive closes the dialog only on success. Failure and cancel both call changeState(2)
        // and leave isShowingDialog as it is.
        if (selectedItem == 11) {
            // 已达购买上限则显示成功提示
            if (purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
                resultState = 1;
            }
            // 点击左下按钮
            if (GameCanvas.clickedIn(0, GameCanvas.screenHeight - 51, 51, 51)) {
                GameCanvas.resetKeys();
                // 点击确定
                if (resultState == 2) {
                    GameCanvas.instance.changeState(2);
                }
                // 点击确定
                if (resultState == 1) {
                    isShowingDialog = false;
                }
                // 若尚未购买
                if (resultState == 0 && purchaseCounts[selectedItem] < purchaseLimits[selectedItem]) {
                    // 弹出相应对话框
                    purchaseItem();
                }
            }
            // 点击右下按钮
            if (GameCanvas.clickedIn(GameCanvas.screenWidth - 51, GameCanvas.screenHeight - 51, 51, 51)) {
                // 取消
                GameCanvas.resetKeys();
                if (resultState == 0) {
                    // 放弃复活
                    GameCanvas.instance.changeState(2);
                }
            }
        }
        // Level-up follows the common pattern. After a full payment the count is back at 0, so the
        // next prepareItem(12) shows the purchase screen again.
        if (selectedItem == 12) {
            // 已达购买上限则显示成功提示
            if (purchaseCounts[selectedItem] >= purchaseLimits[selectedItem]) {
                resultState = 1;
            }
            // 点击左下按钮
            if (GameCanvas.clickedIn(0, GameCanvas.screenHeight - 51, 51, 51)) {
                GameCanvas.resetKeys();
                // 点击确定
                if (resultState == 2) {
                    isShowingDialog = false;
                }
                // 点击确定
                if (resultState == 1) {
                    // 退出遮挡层
                    isShowingDialog = false;
                }
                // 若尚未购买
                if (resultState == 0 && purchaseCounts[selectedItem] < purchaseLimits[selectedItem]) {
                    // 弹出相应对话框
                    purchaseItem();
                }
            }
            // 点击右下按钮
            if (GameCanvas.clickedIn(GameCanvas.screenWidth - 51, GameCanvas.screenHeight - 51, 51, 51)) {
                // 取消
                GameCanvas.resetKeys();
                if (resultState == 0) {
                    // 退出遮挡层
                    isShowingDialog = false;
                }
            }
        }
    }
}
