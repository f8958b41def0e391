import com.tencent.mbox.cp.InfoListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameCanvas 类：游戏主画布，为 Canvas 类的子类，实现了 Runnable 与 InfoListener 接口
 * 根据当前游戏状态绘制各个画面。
 */
public final class GameCanvas extends Canvas implements InfoListener, Runnable {

    // 屏幕的宽度和高度
    public static int screenWidth = 640;
    public static int screenHeight = 360;

    private static String[] messages = null;
    private static Image leftButton2 = null;
    private static Image cornerIcon = null;
    private static Image[] backgrounds = null;
    static boolean soundEnabled = false;
    private static boolean blackout = false;
    private static boolean active = false;
    private static int gameState = -1;
    private static int subState = -1;
    public static int frameCount2 = 0;
    static boolean dialogShown = false;
    static boolean paused = false;

    static boolean dirty = false;
    private static Font font;

    static int selectedRow = 0;
    static GameData game;
    private static BattleScene battleScreen;
    static Image[] panelImages = null;
    private static String[] helpLines = null;

    private int charIndex = 0;
    private String[] dialogLines = null;

    private Image backgroundImage = null; //背景图
    private Image icon = null;
    private MagicEffect coinSound = null;

    private byte animOffset;
    private boolean animForward;
    private int exitPrompt = 0;

    static boolean[] archiveExists = {false, false, false};
    public static final String[] mapNames = {"", "", "", "", "", "", "", "", "无霜城结界",
            "南北之极", "大地图"};
    static int[] characterIds = {0, 0, 0};
    static int[] characterLevels = {0, 0, 0};

    /**
     * Sets the font on every repaint so that every screen, including the pause screen, draws text
     * in this font.
     */
    protected final void paint(Graphics gfx) {
        int itemHeight;
        gfx.setFont(font);
        // 处理暂停状态
        if (active) {
            // The counter wraps from 999 back to 0. The pause prompt below is shown while
            // frameCount2 % 15 is 0 to 10, so it is visible 11 frames out of every 15.
            if (++frameCount2 > 999) {
                frameCount2 = 0;
            }
            gfx.setColor(0);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
            gfx.setColor(16777215);
            gfx.drawString("游戏暂停", screenWidth >> 1, screenHeight / 2 - 44, 17);
            if (frameCount2 % 15 <= 10) {
                gfx.drawString("按5键继续", screenWidth / 2, screenHeight - 30, 17);
            }
            // The pause screen returns here, so the shared overlay and the blackout fill at the
            // end of paint are skipped.
            return;
        }

        switch (gameState) {
            // 根据游戏状态 绘制不同的页面
            case 3:// 菜单各子界面
                // 箭头左右摆动
                if (animForward) {
                    // The arrow offset moves by 2 each frame and turns around at 6 and at 0,
                    // giving 0,2,4,6,4,2,0. Because animForward starts false, the very first frame
                    // dips to -2.
                    animOffset += 2;
                    if (animOffset >= 6) {
                        animForward = false;
                    }
                } else {
                    animOffset -= 2;
                    if (animOffset <= 0) {
                        animForward = true;
                    }
                }
                int arrowX;
                if (subState == 0) {
                    // 绘制背景图
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    gfx.drawImage(backgrounds[0], 0, 0, 0);
                    gfx.drawImage(backgrounds[1], screenWidth / 2, screenHeight, 17);
                }
                // 绘制角色选择
                if (subState == 1) {
                    // 箭头与头像的基准纵坐标
                    itemHeight = screenHeight - 50;
                    // 绘制背景图
                    gfx.drawImage(backgrounds[0], 0, 0, 0);
                    gfx.drawImage(backgrounds[1], screenWidth / 2, 107, 17);
                    // 绘制左箭头
                    gfx.drawImage(backgrounds[2], screenWidth / 2 - 70 - 34 + animOffset, itemHeight + 7, 0);

                    // The arrows sway in opposite directions. With a width of 640, the left arrow
                    // sits at 216+offset and the right arrow at 390-offset.
                    arrowX = screenWidth / 2 + 70 - animOffset;
                    // 绘制右箭头
                    DrawUtil.drawTransformed(gfx, backgrounds[2], (byte) 2, arrowX, itemHeight + 7);
                    // 绘制头像
                    gfx.drawImage(backgrounds[charIndex + 3], screenWidth / 2, itemHeight + 5, 17);
                }
                if (subState == 5) {
                    // 绘制背景图
                    gfx.drawImage(backgrounds[0], 0, 0, 0);
                    gfx.drawImage(backgrounds[1], screenWidth / 2, screenHeight, 17);
                    // 绘制存档选择框
                    itemHeight = 6 + 6 * DrawUtil.lineHeight;
                    // This is the left edge of a 240-wide box centred on the screen. With a width
                    // of 640 it is 200.
                    int centerY = screenWidth / 2 - 120;
                    int y = screenHeight / 2 - itemHeight / 2;
                    drawColoredPanel(gfx, panelImages, centerY, y, 240, itemHeight, 16449435);

                    // 绘制选中项目

                    gfx.setColor(9876112);
                    // The highlight is inset 3 px on each side (240 - 6 = 234) and is one two-line
                    // row high, offset by selectedRow.
                    gfx.fillRect(centerY + 3, y + 3 + 2 * DrawUtil.lineHeight * selectedRow, 234, 2 * DrawUtil.lineHeight);
                    for (int row = 0; row < 3; row++) {
                        if (archiveExists[row]) {
                            gfx.setColor(0);
                            String str;
                            // Ids below 60 index characterNames. Ids from 60 index mapNames at id
                            // - 60, so the map range is 60 to 70.
                            if (characterIds[row] < 60) {
                                str = ""+characterNames[characterIds[row]];
                            } else {
                                str = ""+mapNames[characterIds[row] - 60];
                            }
                            gfx.drawString(str, screenWidth / 2, y + 3 + (row << 1) * DrawUtil.lineHeight, 17);
                            gfx.drawString("人物等级：" + characterLevels[row], screenWidth / 2, y + 3 + (row << 1) * DrawUtil.lineHeight + DrawUtil.lineHeight, 17);
                        } else {
                            gfx.setColor(0);
                            // An empty slot's text is pushed down half a line so it sits in the
                            // middle of its two-line row.
                            gfx.drawString("无存档", screenWidth / 2, y + 3 + (row << 1) * DrawUtil.lineHeight + DrawUtil.lineHeight / 2, 17);
                        }
                    }
                    // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, pinning the soft-key images
                    // to the bottom corners. Anchor 17 elsewhere is TOP|HCENTER.
                    gfx.drawImage(leftButton2, 0, screenHeight, 36); // 绘制左撇按钮
                    gfx.drawImage(cornerIcon, screenWidth, screenHeight, 40); // 绘制右撇按钮
                }

                // 绘制更多界面
                if (subState == 2) {
                    drawMoreScreen(gfx);
                }
                // 绘制关于界面
                if (subState == 3) {
                    drawAboutScreen(gfx);
                }
                if (subState == 4) {
                    Graphics gfx2 = gfx;
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    drawPanel(gfx2, panelImages, 0, 0, screenWidth, screenHeight);
                    DrawUtil.drawOutlinedText(gfx2, "游戏设置", screenWidth >> 1, 10, 1525021, 7535032, 17);
                    gfx2.setColor(2820611);
                    if (soundEnabled) {
                        gfx2.drawString("游戏音效：开", screenWidth / 2, 60, 17);
                    } else {
                        gfx2.drawString("游戏音效：关", screenWidth / 2, 60, 17);
                    }

                    gfx2.drawImage(leftButton2, 0, screenHeight, 36); // 绘制左撇按钮
                    gfx2.drawImage(cornerIcon, screenWidth, screenHeight, 40); // 绘制右撇按钮
                }
                if (subState == 7) {
                    drawRanking(gfx);
                }
                if (subState == 6) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    gfx.setColor(-1);
                    gfx.drawString("是否退出游戏？", screenWidth / 2, screenHeight / 2 - 11, 17);
                    // On exit confirmation the two soft-key images swap corners compared with the
                    // other screens.
                    gfx.drawImage(cornerIcon, 0, screenHeight, 36); // 绘制左撇按钮
                    gfx.drawImage(leftButton2, screenWidth, screenHeight, 40); // 绘制右撇按钮
                }


                if (subState == 14) { // 绘制帮助
                    DrawUtil.paintOverlay(gfx);
                    // The help box keeps a 120 px margin on each side. Its height grows by 22 px
                    // per help line.
                    drawItemList(gfx, 120, screenHeight / 2 - 20 * helpLines.length / 2, screenWidth - 240, 10 + 22 * helpLines.length);
                }
                // This is drawn after every sub-screen, so while exitPrompt is non-zero it covers
                // whatever subState drew.
                if (exitPrompt > 0) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    if (exitPrompt == 1) { // 如果是确定退出
                        gfx.setColor(-1);
                        gfx.drawString("确定退出", screenWidth / 2, screenHeight / 2 - 11, 17);
                        gfx.drawImage(cornerIcon, 0, screenHeight, 36); // 绘制左撇按钮
                        gfx.drawImage(leftButton2, screenWidth, screenHeight, 40); // 绘制右撇按钮
                    }
                }
                break;
            // 绘制游戏画布
            case 5:
                renderFrame(gfx);
                break;
            case 46:
                battleScreen.render(gfx);
                if (DialogLayer.isShowingDialog) {
                    DialogLayer.paintDialog(gfx);
                }
                break;
            case 7:
                drawTextPage(gfx);
                break;
            case 2:
            case 4:
            case 6:
            case 45:
            case 47:
                drawLoadingScreen(gfx);
                break;
            case 0:
                int delayFrames = 20;
                // The splash uses the coloured fill while frameCount2 is at most 20 and black
                // after that. The image is centred with anchor 3 (VCENTER|HCENTER).
                if (frameCount2 <= delayFrames) {
                    gfx.setColor(16617990);
                } else {
                    gfx.setColor(0);
                }

                gfx.fillRect(0, 0, screenWidth, screenHeight);
                gfx.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
                break;
            case 1:
                String str1 = "开启音乐吗？";
                String str2 = "（关闭音乐游戏更加流畅）";
                String str3= "（游戏仅支持横屏）";
                gfx.setColor(0);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                gfx.setColor(16777215);
                // The three lines are spaced 22 px apart, starting 11 px above the vertical
                // centre.
                gfx.drawString(str1, screenWidth >> 1, (screenHeight >> 1) - 11, 17);
                gfx.drawString(str2, screenWidth >> 1, (screenHeight >> 1) + 11, 17);
                gfx.drawString(str3, screenWidth >> 1, (screenHeight >> 1) + 33, 17);
                gfx.drawImage(leftButton2, 0, screenHeight, 36);// 绘制左撇按钮
                gfx.drawImage(cornerIcon, screenWidth, screenHeight, 40);// 绘制右撇按钮
                break;

            default:
                break;
        }

        DrawUtil.paintOverlay( gfx);
        // When blackout is set, everything already painted is covered in black, except in loading
        // states 2, 4, 6 and 45, which stay visible.
        if (!blackout || gameState == 4 || gameState == 2 || gameState == 6 || gameState == 45) {
            return;
        }
        gfx.setColor(0);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Rebuilds base stats, slots and items, then sorts battleState.items into armors, weapons and
     * accessories in two passes. The first pass counts each kind, and the second fills arrays
     * sized exactly to those counts.
     */
    public static void rebuildTileLists() {
        game.loadBaseStats();
        game.rebuildSlots();
        game.rebuildItems();
        BattleState state;
        (state = game.battleState).items = null;
        if (state.itemData != null) {
            for (int idx = 0; idx < state.counts.length; idx++) {
                state.counts[idx] = 0;
            }

            state.items = new Item[state.itemData.length];

            for (int idx = 0; idx < state.items.length; idx++) {
                state.items[idx] = new Item(state.itemData[idx][0], state.itemData[idx][1]);

                // Kinds 0, 1, 2, 3 and 6 go to armors, 4 to weapons and 5 to accessories. Any
                // other kind stays in items but joins no bucket.
                if (state.items[idx].kind == 0 || state.items[idx].kind == 1 ||
                        state.items[idx].kind == 2 || state.items[idx].kind == 3 ||
                        state.items[idx].kind == 6) {
                    state.counts[0]++;
                } else if (state.items[idx].kind == 4) {
                    state.counts[1]++;
                } else if (state.items[idx].kind == 5) {
                    state.counts[2]++;
                }
            }

            // A bucket with a zero count is not reallocated, so it keeps whatever array it already
            // held.
            if (state.counts[0] != 0) {
                state.armors = new Item[state.counts[0]];
            }

            if (state.counts[1] != 0) {
                state.weapons = new Item[state.counts[1]];
            }

            if (state.counts[2] != 0) {
                state.accessories = new Item[state.counts[2]];
            }

            // The counts are reset so they act as fill cursors. After the second pass they equal
            // the bucket sizes again.
            for (int idx = 0; idx < state.counts.length; idx++) {
                state.counts[idx] = 0;
            }

            for (int idx = 0; idx < state.items.length; idx++) {
                if (state.items[idx].kind == 0 || state.items[idx].kind == 1 ||
                        state.items[idx].kind == 2 || state.items[idx].kind == 3 ||
                        state.items[idx].kind == 6) {
                    state.armors[state.counts[0]++] = state.items[idx];
                } else if (state.items[idx].kind == 4) {
                    state.weapons[state.counts[1]++] = state.items[idx];
                } else if (state.items[idx].kind == 5) {
                    state.accessories[state.counts[2]++] = state.items[idx];
                }
            }
        }
    }

}
