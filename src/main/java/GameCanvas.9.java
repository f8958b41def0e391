import com.qq.sms.QQSMS;
import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.InfoListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏画布类 - 菜单输入、排行榜绘制、精灵创建与玩家移动检测
 */
public final class GameCanvas extends Canvas implements InfoListener, Runnable {

    /**
     * 屏幕宽度（像素）
     */
    public static int screenWidth = 640;

    /**
     * 屏幕高度（像素）
     */
    public static int screenHeight = 360;

    /**
     * Cleared when the initial screen moves to the main menu.
     */
    public static boolean busy = false;

    /**
     * 当前帮助页折行后的文本
     */
    static String[] stringTable = null;

    /**
     * 关于页的文本行
     */
    private static String[] messages = null;

    /**
     * Reset to 0 together with offsetY before a save is loaded.
     */
    private int offsetX = 0;

    private int offsetY = 0;

    /**
     * 声音开关
     */
    static boolean soundEnabled = false;

    /**
     * 主菜单当前选中项
     */
    private int charIndex = 0;

    /**
     * 帧计数器
     */
    private static int frameCount = 0;

    private String[] dialogLines = null;

    /**
     * 当前界面状态
     * 0=初始, 1=主菜单, 2=帮助, 3=关于, 4=声音设置, 5=读取存档, 6=退出确认, 7=积分榜, 14=其他输入处理
     */
    private static int currentScreen = -1;

    public static int frameCount2 = 0;

    /**
     * 应用程序主类引用
     */
    private static iApp app = null;

    static boolean leftPressed = false;

    static boolean downPressed = false;

    static boolean paused = false;

    static boolean dirty = false;

    static boolean flagReady = false;

    /**
     * 精灵总数
     */
    static int spriteCount;

    /**
     * 图片缓存数量
     */
    private static int imageCacheCount = 0;

    /**
     * 图片缓存的路径数组
     */
    private static String[] actionNames = new String[100];

    /**
     * 图片缓存数组 - 存储已加载的图片对象
     */
    private static Image[] animFrames = new Image[100];

    /**
     * 玩家角色精灵对象
     */
    static Npc player = null;

    /**
     * 精灵数组（最多100个）
     */
    static Npc[] sprites = new Npc[100];

    public static QQSMS sms;

    /**
     * MBox客户端对象 - 用于社区和排行榜请求
     */
    public static MBoxClient mboxClient;

    static boolean connected = false;

    /**
     * 右下角小图标
     */
    private static Image cornerIcon = null;

    private Image backgroundImage = null;

    private MagicEffect coinSound = null;

    /**
     * 退出确认状态
     */
    private int optionState = 0;

    /**
     * 存档选择界面中选中的存档行
     */
    static int selectedRow = 0;

    /**
     * While true, teleports in canMovePlayer do not trigger.
     */
    private boolean blocked;

    /**
     * 分页时每页显示的行数（根据屏幕高度计算）
     */
    private static int linesPerPage = (GameCanvas.screenHeight - 60) / 22;

    /**
     * 帮助文字是否超过一页
     */
    private boolean hasMorePages;

    /**
     * 当前帮助页索引
     */
    private int mapIndex;

    /**
     * 关于页是否有更多页
     */
    private boolean hasNextAboutPage;

    /**
     * 关于页当前页码
     */
    private int aboutPage;

    /**
     * 帮助页当前页码
     */
    private int morePage;

    /**
     * Set true after a save has loaded.
     */
    private boolean inGame;

    /**
     * 当前地图的列数
     */
    private int mapCols;

    /**
     * 当前地图的行数
     */
    private int mapRows;

    /**
     * 地图每格的像素宽度
     */
    private int tileWidth;

    /**
     * 地图每格的像素高度
     */
    private int tileHeight;

    /**
     * 背景音乐播放器
     */
    private static Player music;

    /**
     * 各存档位是否有存档
     */
    static boolean[] archiveExists = {false, false, false};

    /**
     * NPC状态表，每项为 [精灵序号, 计数]；表中出现的NPC创建时隐藏
     */
    private int[][] mapBlocked;

    /**
     * 界面背景面板图片
     */
    static Image[] panelImages = null;

    /**
     * 当前章节
     */
    static int chapter = 0;

    /**
     * 积分榜 - 是否加载成功
     */
    private boolean infoReady;

    /**
     * 积分榜 - 加载中的计时
     */
    private int loadTimer;

    /**
     * 积分榜 - 加载是否已结束
     */
    private boolean rankFetched;

    /**
     * 积分榜 - 接收到的原始信息文本
     */
    private String infoText;

    /**
     * 积分榜 - 解析后的数据，每行为 [分数, 昵称]
     */
    private String[][] infoTable;


    /**
     * 绘制积分榜界面
     *
     * @param g 图形上下文
     */
    private void drawRanking(Graphics g) {
        // 填充背景
        g.setColor(0);
        // Three states: loading until rankFetched is set, then infoReady chooses between the list
        // and the failure text.
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawPanel(g, panelImages, 0, 0, screenWidth, screenHeight);
        BackgroundRenderer.drawText(g, "积分榜单", screenWidth >> 1, 2, 0x17451D, 0x72F9B8, Graphics.TOP | Graphics.HCENTER);

        int y = 21;

        // 数据加载中
        if (!rankFetched) {
            g.setColor(0);
            g.drawString("加载中。。。", screenWidth / 2, (screenHeight / 2 - 22), Graphics.TOP | Graphics.HCENTER);
        }
        // 加载成功后显示积分列表
        else if (infoReady) {
            // 无积分
            if (infoText.length() <= 0) {
                g.setColor(0);
                g.drawString("无积分", screenWidth / 2, (screenHeight / 2 - 22), Graphics.TOP | Graphics.HCENTER);
            } else {
                g.setColor(0);
                g.drawString("排名", 5, y, 0);
                g.drawString("分数", screenWidth / 2 - 16, y, 0);
                g.drawString("QQ昵称", screenWidth - 5, y, Graphics.RIGHT | Graphics.TOP);
                // 最多显示 screenHeight / 22 - 3 条记录
                for (int i1 = 0; i1 < (infoTable.length > ((screenHeight / 22) - 3) ? screenHeight / 22 - 3 : infoTable.length); i1++) {
                    g.drawString(String.valueOf(i1 + 1), 5, y + 22 + i1 * 22, 0);
                    g.drawString(infoTable[i1][0], screenWidth / 2, y + 22 + i1 * 22, Graphics.RIGHT | Graphics.TOP);
                    g.drawString(infoTable[i1][1], screenWidth - 5, y + 22 + i1 * 22, Graphics.RIGHT | Graphics.TOP);
                }
            }
        }
        // 加载失败
        else {
            g.setColor(0);
            g.drawString("加载失败", screenWidth / 2, (screenHeight / 2 - 22), Graphics.TOP | Graphics.HCENTER);
        }

        // 底部按钮和图标
        g.setColor(0);
        BackgroundRenderer.drawText(g, "QQ社区", 4, screenHeight, 0x17451D, 0x72F9B8, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(cornerIcon, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * 处理各菜单界面的触屏输入
     */
    private void setQQIconVisible() {
        updateMenuLayout(0);

        // 初始状态进入主菜单
        if (currentScreen == 0) {
            busy = false;
            currentScreen = 1;
        }

        // 主菜单时的按钮处理
        if (currentScreen == 1) {
            // 左箭头
            if (clickedIn(screenWidth / 2 - 70 - 34, screenHeight - 50 + 7, 34, 15)) {
                playCoinSound();
                // charIndex wraps to stay within 0..mainMenuItems.length-1.
                charIndex--;
                if (charIndex < 0) {
                    charIndex = MenuText.mainMenuItems.length - 1;
                }
            }
            // 右箭头
            if (clickedIn(screenWidth / 2 + 70, screenHeight - 50 + 7, 34, 15)) {
                playCoinSound();
                charIndex++;
                if (charIndex > MenuText.mainMenuItems.length - 1) {
                    charIndex = 0;
                }
            }
            // 右下角：确认退出
            if (clickedIn(screenWidth - 51, screenHeight - 51, 51, 51)) {
                playCoinSound();
                // Exit from this corner works only while optionState is 1, which menu item 8 sets.
                if (this.optionState == 1) {
                    try {
                        if (soundEnabled == true) {
                            music.stop();
                            music.deallocate();
                            music.close();
                        }
                        app.destroyApp(false);
                    } catch (Exception ex) {
                    }
                }
            }
            // 左下角：取消退出
            if (clickedIn(0, screenHeight - 51, 51, 51)) {
                playCoinSound();
                if (this.optionState == 1) {
                    this.optionState = 0;
                    // Returning here ends this call, so the same touch is not also tested against
                    // the confirm button or later screens.
                    return;
                }
            }
            // 确认选择
            if (clickedIn(screenWidth / 2 - 52, screenHeight - 50 + 5, 104, 17)) {
                playCoinSound();
                switch (charIndex) {
                    case 0:
                        changeState(6);
                        break;
                    case 1:
                        currentScreen = 5;
                        loadScores();
                        selectedRow = 0;
                        break;
                    case 2:
                        mboxClient.a(1, 10);
                        break;
                    case 3:
                        mboxClient.a(2005);
                        // Clears the previous result so the board starts in the loading state, and
                        // restarts the 50-call timeout.
                        loadTimer = 0;
                        rankFetched = false;
                        infoText = "";
                        currentScreen = 7;
                        break;
                    case 4:
                        mapIndex = 0;
                        stringTable = BackgroundRenderer.wrapText(MenuText.helpTexts[mapIndex], screenWidth - 60);
                        resetTextPaging();
                        currentScreen = 2;
                        break;
                    case 5:
                        linesPerPage = (GameCanvas.screenHeight - 60) / 22;
                        hasNextAboutPage = false;
                        // Same paging rule as resetTextPaging, applied to messages.
                        if ((messages.length - 1) / linesPerPage > 0) {
                            hasNextAboutPage = true;
                            aboutPage = 0;
                        } else {
                            hasNextAboutPage = false;
                            aboutPage = 0;
                        }
                        currentScreen = 3;
                        break;
                    case 6:
                        currentScreen = 4;
                        break;
                    case 7:
                        try {
                            MIDlet mi = (MIDlet) app;
                            mi.platformRequest(QQSMS.a_3());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 8:
                        // Each touch flips optionState between 0 and 1 and returns at once, so one
                        // touch flips it only once.
                        if (this.optionState == 0) {
                            this.optionState = 1;
                            return;
                        }
                        if (this.optionState == 1) {
                            this.optionState = 0;
                            return;
                        }
                        if (this.optionState == 2) {
                            try {
                                if (soundEnabled == true) {
                                    music.stop();
                                    music.deallocate();
                                    music.close();
                                }
                                app.destroyApp(false);
                            } catch (Exception ex) {
                            }
                        }
                        break;
                }
            }
        }
        if (currentScreen == 5) {
            // The panel is 6 + 6*lineHeight tall and 240 wide, centred. The three save rows are
            // each 2*lineHeight tall, starting at y+3, with hit width 234 = 240 - 6. ih << 1
            // equals 4*lineHeight, the offset of the third row.
            int h = 6 + (6 * BackgroundRenderer.lineHeight);
            int x = screenWidth / 2 - 120;
            int y = screenHeight / 2 - h / 2;
            int ih = 2 * BackgroundRenderer.lineHeight;
            if (clickedIn(x + 3, y + 3 + 0, 234, 2 * BackgroundRenderer.lineHeight)) {
                selectedRow = 0;
            }
            if (clickedIn(x + 3, y + 3 + 2 * BackgroundRenderer.lineHeight, 234, 2 * BackgroundRenderer.lineHeight)) {
                selectedRow = 1;

            }
            if (clickedIn(x + 3, y + 3 + (ih << 1), 234, 2 * BackgroundRenderer.lineHeight)) {
                selectedRow = 2;

            }
            if (clickedIn(0, screenHeight - 51, 51, 51)) {
                playCoinSound();
                // A slot loads only if archiveExists marks it. The scene is cleared before
                // loadSlot, and the tile lists are rebuilt after it.
                if (archiveExists[selectedRow]) {
                    offsetX = offsetY = 0;
                    resetScene();
                    loadSlot(selectedRow);
                    rebuildTileLists();
                    inGame = true;
                    changeState(4);
                } else {
                    startSceneEvent("没有存档", false);
                }
            } else if (clickedIn(screenWidth - 51, screenHeight - 51, 51, 51)) {
                playCoinSound();
                currentScreen = 1;
            }
        }
        if (currentScreen == 2) {
            linesPerPage = (GameCanvas.screenHeight - 60) / 22;
            if (hasMorePages && clickedIn(0, screenHeight - 51, 51, 51)) {
                playCoinSound();
                morePage++;
                // Wraps to the first page after the last. The page count is
                // (length-1)/linesPerPage + 1.
                if (morePage > (stringTable.length - 1) / linesPerPage) {
                    morePage = 0;
                }
            }
            // The two top arrows cycle through helpTexts with wraparound. They rewrap the new text
            // to screenWidth - 60 (580 px at width 640) and restart at page 0. Because of else-if,
            // a touch triggers at most one of these three.
            if (clickedIn(screenWidth / 2 - 80 - 60, 0, 60, 30)) {
                playCoinSound();
                mapIndex--;
                if (mapIndex < 0) {
                    mapIndex = MenuText.helpTexts.length - 1;
                }
                stringTable = BackgroundRenderer.wrapText(MenuText.helpTexts[mapIndex], screenWidth - 60);
                resetTextPaging();
            } else if (clickedIn(screenWidth / 2 + 80, 0, 60, 30)) {
                playCoinSound();
                mapIndex++;
                if (mapIndex > MenuText.helpTexts.length - 1) {
                    mapIndex = 0;
                }
                stringTable = BackgroundRenderer.wrapText(MenuText.helpTexts[mapIndex], screenWidth - 60);
                resetTextPaging();
            } else if (clickedIn(screenWidth - 51, screenHeight - 51, 51, 51)) {
                playCoinSound();
                currentScreen = 1;
            }
        }
        if (currentScreen == 3) {
            linesPerPage = (GameCanvas.screenHeight - 60) / 22;
            if (hasNextAboutPage && clickedIn(0, screenHeight - 51, 51, 51)) {
                playCoinSound();
                aboutPage++;
                if (aboutPage > (messages.length - 1) / linesPerPage) {
                    aboutPage = 0;
                }
            }
            if (clickedIn(screenWidth - 51, screenHeight - 51, 51, 51)) {
                playCoinSound();
                currentScreen = 1;
            }
        }
        if (currentScreen == 4) {
            if (clickedIn(screenWidth - 51, screenHeight - 51, 51, 51)) {
                playCoinSound();
                currentScreen = 1;
            }
            if (clickedIn(0, screenHeight - 51, 51, 51)) {
                playCoinSound();
                // Only the flag changes here; music is not started or stopped.
                if (soundEnabled == true) {
                    soundEnabled = false;
                } else {
                    soundEnabled = true;
                }
            }
        }
        if (currentScreen == 6) {
            if (clickedIn(screenWidth - 51, screenHeight - 51, 51, 51)) {
                playCoinSound();
                currentScreen = 1;
            }
            if (clickedIn(0, screenHeight - 51, 51, 51)) {
                playCoinSound();
                try {
                    if (soundEnabled == true) {
                        music.stop();
                        music.deallocate();
                        music.close();
                    }
                    app.destroyApp(false);
                } catch (Exception ex) {
                }
            }
        }
        if (currentScreen == 14) {
            handleInput2();
        }
        if (currentScreen == 7) {
            // 加载超时后结束等待
            if (!rankFetched) {
                // loadTimer counts calls made while on screen 7, not time. After 50 calls, loading
                // is treated as finished, and unless infoReady was set the board shows "加载失败".
                loadTimer++;
                if (loadTimer >= 50) {
                    rankFetched = true;
                    loadTimer = 0;
                }
            }
            if (clickedIn(screenWidth - 51, screenHeight - 51, 51, 51)) {
                playCoinSound();
                currentScreen = 1;
            }
            // The 80x40 area covers the "QQ社区" label drawn at the lower left.
            if (clickedIn(0, screenHeight - 40, 80, 40)) {
                playCoinSound();
                mboxClient.a(1, 10);
            }
        }
    }

    /**
     * 触发画布重绘
     *
     * @return 当前帧计数
     */
    private int requestFrame() {
        // serviceRepaints blocks until the requested paint has run, so the returned count refers
        // to a frame already drawn.
        frameCount++;
        repaint();
        serviceRepaints();
        return frameCount;
    }

    /**
     * 重置帮助文字的分页状态
     */
    private void resetTextPaging() {
        // At height 360 this gives (360-60)/22 = 13 lines per page. It is recomputed here because
        // screenHeight is public and can change after static init.
        linesPerPage = (GameCanvas.screenHeight - 60) / 22;
        hasMorePages = false;
        morePage = 0;
        // There is more than one page only when the lines exceed one page: 13 lines give 12/13 = 0
        // (one page), and 14 lines give 1 (two pages).
        if ((stringTable.length - 1) / linesPerPage > 0) {
            hasMorePages = true;
            morePage = 0;
        } else {
            hasMorePages = false;
            morePage = 0;
        }
    }

    /**
     * 释放图片缓存
     */
    private static void clearImageCache() {
        // The static references are dropped before System.gc() so the cached images can be
        // collected, unless something else still holds them.
        actionNames = null;
        animFrames = null;
        System.gc();
        actionNames = new String[100];
        animFrames = new Image[100];
        imageCacheCount = 0;
    }

    /**
     * 获取缓存图片 - 优先从缓存中获取，避免重复加载
     *
     * @param imagePath 图片路径
     * @return 图片对象
     */
    public static Image getCachedImage(String imagePath) {
        // Lookup is a linear string comparison over the filled slots, and imagePath must not be
        // null. At most 100 distinct paths fit between calls to clearImageCache; the next miss
        // after that indexes past the arrays.
        int cacheIndex = -1;

        // 查找缓存中是否已存在该图片
        for (int i = 0; i < imageCacheCount; i++) {
            if (imagePath.compareTo(actionNames[i]) == 0) {
                cacheIndex = i;
                break;
            }
        }

        // 缓存命中
        if (cacheIndex != -1) {
            return animFrames[cacheIndex];
        }

        // 缓存未命中，加载新图片
        actionNames[imageCacheCount] = imagePath;
        animFrames[imageCacheCount] = BackgroundRenderer.loadImage(imagePath);
        imageCacheCount++;

        return animFrames[imageCacheCount - 1];
    }

    /**
     * 添加NPC精灵到地图
     *
     * @param npcName NPC名称（用于加载精灵资源）
     * @param posX    初始X坐标
     * @param posY    初始Y坐标
     * @param frame   初始动画
     * @param type    NPC类型
     * @param phase   未使用
     */
    private void addNpc(String npcName, int posX, int posY, int frame, int type, int phase) {
        // 加载NPC精灵资源
        MagicEffect spriteData = new MagicEffect("/npc/" + npcName + ".sprite", "/npc/" + npcName + ".png");

        Npc npc = new Npc(spriteData);
        npc.npcType = type;
        npc.posX = posX;
        npc.posY = posY;
        npc.scrollX = posX;
        npc.scrollY = posY;
        npc.setAnimation(frame);
        // spawnX is the creation order in sprites, and mapBlocked entries match on it. Saved NPC
        // state only reaches the intended NPC if NPCs are added in a fixed order.
        npc.spawnX = spriteCount;              // 精灵序号
        sprites[spriteCount++] = npc;
        npc.enabled = true;
        npc.counter = 0;

        // 状态表中记录的NPC隐藏，并取出其计数
        if (mapBlocked != null) {
            for (int i = 0; i < mapBlocked.length; i++) {
                if (mapBlocked[i][0] == npc.spawnX) {
                    npc.enabled = false;
                    npc.counter = mapBlocked[i][1];
                    break;
                }
            }
        }
    }

    /**
     * 添加场景精灵
     *
     * @param spriteName 精灵名称（用于加载精灵资源）
     * @param posX       初始X坐标
     * @param posY       初始Y坐标
     * @param frame      初始动画
     * @param type       写入精灵的 phase
     */
    private static void addSceneSprite(String spriteName, int posX, int posY, int frame, int type) {
        // 加载场景精灵资源
        MagicEffect spriteData = new MagicEffect("/scene/" + spriteName + ".sprite", "/scene/" + spriteName + ".png");

        Npc npc = new Npc(spriteData);
        npc.npcType = 65;                             // 场景精灵类型
        npc.posX = posX;
        npc.posY = posY;
        npc.phase = type;
        npc.setAnimation(frame);
        npc.enabled = true;
        npc.spawnX = spriteCount;                     // 精灵序号
        sprites[spriteCount++] = npc;
    }

    /**
     * 添加精灵并按类型和章节决定是否启用
     *
     * @param spriteName 精灵名称（用于加载资源）
     * @param posX       初始X坐标
     * @param posY       初始Y坐标
     * @param frame      初始动画
     * @param type       精灵类型
     * @param phase      所属章节
     * @param mapIndex   写入精灵的 frame
     */
    private static void addSprite(String spriteName, int posX, int posY, int frame, int type, int phase, int mapIndex) {
        MagicEffect spriteData = null;

        // mjian、chuan、hongy 的资源在 /scene/ 下，其余在 /npc/ 下
        if (!spriteName.equals("mjian")
                && !spriteName.equals("chuan")
                && !spriteName.equals("hongy")) {
            spriteData = new MagicEffect("/npc/" + spriteName + ".sprite", "/npc/" + spriteName + ".png");
        } else {
            spriteData = new MagicEffect("/scene/" + spriteName + ".sprite", "/scene/" + spriteName + ".png");
        }


        Npc npc = new Npc(type, spriteData);
        npc.frame = mapIndex;
        npc.posX = posX;
        npc.posY = posY;
        npc.scrollX = posX;
        npc.scrollY = posY;
        npc.setAnimation(frame);

        // For type 88, spawnY stores its chapter, which the teleport check reads later. The sprite
        // is enabled only in that chapter and is never solid.
        if (npc.npcType == 88) {
            // 传送点：只在所属章节启用
            npc.spawnY = phase;
            if (phase == chapter) {
                npc.enabled = true;
                npc.solid = false;
            } else {
                npc.enabled = false;
                npc.solid = false;
            }
        } else if (npc.npcType == 56) {
            // 按章节放到固定位置
            npc.enabled = true;
            if (chapter == 18) {
                npc.posX = 255;
                npc.posY = 330;
            }
            if (chapter == 21) {
                npc.posX = 210;
                npc.posY = 405;
            }
            if (chapter == 25) {
                npc.posX = 323;
                npc.posY = 338;
            }
            if (chapter == 34) {
                npc.posX = 375;
                npc.posY = 405;
            }
            if (chapter == 37) {
                npc.posX = 450;
                npc.posY = 415;
            }
            if (chapter == 40) {
                npc.posX = 425;
                npc.posY = 338;
            }
        } else {
            // Phase 0 sprites are always enabled and solid. Others show, non-solid, only after
            // chapter 1, while phase >= chapter, and only if the type is not 65, 64, 63 or 51. For
            // example, phase 5 shows in chapters 2 to 5 but not in 6.
            if (phase == 0) {
                npc.enabled = true;
                npc.solid = true;
            } else {
                if (npc.npcType != 65
                        && npc.npcType != 64
                        && npc.npcType != 63
                        && npc.npcType != 51
                        && chapter > 1 && phase >= chapter) {
                    npc.enabled = true;
                    npc.solid = false;
                } else {
                    npc.enabled = false;
                    npc.solid = false;
                }
            }
        }
        npc.spawnX = spriteCount;
        sprites[spriteCount++] = npc;
    }

    /**
     * 将摄像机推进指定的图块列数和行数
     *
     * @param cols 推进列数
     * @param rows 推进行数
     */
    private void fillTiles(int cols, int rows) {
        // 水平方向推进
        int steps = cols * tileWidth;
        // Calls slideCameraStep once per stepX pixels, rounded up: 3 columns of 16 px at stepX 4
        // gives 12 calls. stepX and stepY must be positive, or the loops never end.
        for (int i = 0; i < steps; i += player.stepX) {
            slideCameraStep(3);
        }

        // 垂直方向推进
        steps = rows * tileHeight;
        for (int i = 0; i < steps; i += player.stepY) {
            slideCameraStep(1);
        }
    }

    /**
     * 将摄像机推进指定的图块列数和行数，并各多推进 8 像素
     */
    private void fillTilesPadded(int cols, int rows) {
        // 水平方向推进
        int steps = cols * tileWidth + 8;
        // The extra 8 px add calls: 3 columns of 16 px at stepX 4 gives 56/4 = 14 calls.
        for (int i = 0; i < steps; i += player.stepX) {
            slideCameraStep(3);
        }

        // 垂直方向推进
        steps = rows * tileHeight + 8;
        for (int i = 0; i < steps; i += player.stepY) {
            slideCameraStep(1);
        }
    }

    /**
     * 将摄像机推进指定的列数和行数
     */
    private void fillTilesAt(int cols, int rows) {
        // 水平方向推进
        for (int i = 0; i < cols; i++) {
            // Unlike fillTiles, these counts are calls to slideCamera, not pixels.
            slideCamera(3);
        }

        // 垂直方向推进
        for (int i = 0; i < rows; i++) {
            slideCamera(1);
        }
    }

    /**
     * 检查玩家是否按指定方向走到了触发点
     *
     * @param obj          触发点精灵
     * @param chapterIndex 章节
     * @param triggerType  触发方向 (0=上，1=下，2=左，3=右)
     * @return 是否触发
     */
    private static boolean isTriggerHit(Npc obj, int chapterIndex, int triggerType) {
        // posX/posY are treated as the centre, so this yields the top-left corner, which is then
        // moved one step ahead. A hit needs the facing, the chapter and triggerType to match, and
        // the result is compared with the trigger's posX/posY.
        int playerX = player.posX - (player.width >> 1);
        int playerY = player.posY - (player.height >> 1);

        // 计算玩家前进一步后的位置
        switch (player.step) {
            case 0: // 上
                playerY -= player.stepY;
                break;
            case 1: // 下
                playerY += player.stepY;
                break;
            case 2: // 左
                playerX -= player.stepX;
                break;
            case 3: // 右
                playerX += player.stepX;
                break;
            default:
                break;
        }

        // 向上走过触发点
        if (triggerType == 0 && player.step == 0
                && chapter == chapterIndex && playerY <= obj.posY) {
            return true;
        }
        // 向下走过触发点
        if (triggerType == 1 && player.step == 1
                && chapter == chapterIndex && playerY >= obj.posY) {
            return true;
        }
        // 向左走过触发点
        if (triggerType == 2 && player.step == 2
                && chapter == chapterIndex && playerX <= obj.posX) {
            return true;
        }
        // 向右走过触发点
        if (triggerType == 3 && player.step == 3
                && chapter == chapterIndex && playerX >= obj.posX) {
            return true;
        }

        return false;
    }

    /**
     * 检查玩家是否可以移动到目标位置
     *
     * @return 是否可以移动（false表示被阻挡）
     */
    private boolean canMovePlayer() {
        // Tests the player's box one step ahead. Map bounds come first: the top limit is y 16, and
        // the right and bottom edges are exclusive. Then come nine terrain points (corners, edge
        // midpoints, centre), then sprites, then teleports. Terrain is sampled only at those nine
        // points.
        int newX = player.posX - (player.width >> 1);
        int newY = player.posY - (player.height >> 1);


        // 根据移动方向计算新位置
        switch (player.step) {
            case 0:  // 上
                newY -= player.stepY;
                break;
            case 1:  // 下
                newY += player.stepY;
                break;
            case 2:  // 左
                newX -= player.stepX;
                break;
            case 3:  // 右
                newX += player.stepX;
                break;
        }
        // 检查地图边界
        if (newX < 0) {
            return false;
        } else if (newY < 16) {
            return false;// 顶部是 16
        } else if ((newX + player.width) >= mapCols * tileWidth) {
            return false;
        } else if ((newY + player.height) >= mapRows * tileHeight) {
            return false;
        }

        // 检查地形（9个检测点）
        if (!isWalkable((newX + (player.width >> 1)) / tileWidth, (newY) / tileHeight))//上
        {
            return false;
        }
        if (!isWalkable((newX + (player.width >> 1)) / tileWidth, (newY + player.height) / tileHeight))//下
        {
            return false;
        }
        if (!isWalkable((newX) / tileWidth, (newY + (player.height >> 1)) / tileHeight))//左
        {
            return false;
        }
        if (!isWalkable((newX + player.width) / tileWidth, (newY + (player.height >> 1)) / tileHeight)) {
            return false;//右
        }
        if (!isWalkable((newX) / tileWidth, (newY) / tileHeight))//左上
        {
            return false;
        }
        if (!isWalkable((newX + player.width) / tileWidth, (newY) / tileHeight))//右上
        {
            return false;
        }
        if (!isWalkable((newX + player.width) / tileWidth, (newY + player.height) / tileHeight))//右下
        {
            return false;
        }
        if (!isWalkable((newX) / tileWidth, (newY + player.height) / tileHeight))//左下
        {
            return false;
        }
        if (!isWalkable((newX + (player.width >> 1)) / tileWidth, (newY + (player.height >> 1)) / tileHeight))//中心

        {
            return false;
        }

        // 检查与其他精灵的碰撞
        boolean canMove = true;


        // Only enabled, on-screen sprites within 20 tiles on both axes count. The player is
        // excluded by comparing spawnX, its creation index.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null && sprites[i].enabled && isOnScreen(sprites[i])) {
                // 类型 3、4、2、88 不参与碰撞
                if (sprites[i].npcType == 3
                        || sprites[i].npcType == 4
                        || sprites[i].npcType == 2
                        || sprites[i].npcType == 88) {
                    continue;
                }

                // Distance is in whole tiles between positions. For example, 100 px apart with 16
                // px tiles gives 6 tiles.
                int curI=Math.abs(sprites[i].posX-player.posX)/tileWidth;
                int curJ=Math.abs(sprites[i].posY-player.posY)/tileHeight;

                // 只检查附近的其他精灵
                if (sprites[i].spawnX != player.spawnX&&curI<20&&curJ<20) {
                    if (sprites[i].overlaps(newX, newY, player)) {
                        canMove = false;
                    }
                    if (!canMove) {
                        // 类型大于4的精灵一般可穿过
                        if (sprites[i].npcType > 4) {
                            // Among the passable types above 4, type 65 with animIndex 0 and type
                            // 68 still block.
                            if (sprites[i].npcType == 65 && sprites[i].animIndex == 0) {
                                return false;
                            }
                            if (sprites[i].npcType == 68) {
                                return false;
                            }
                            // The first nearby overlapping sprite decides the result. Returning
                            // true here skips the remaining sprites and the teleport check below
                            // for this step.
                            return true;
                        }
                        return false;
                    }
                }
            }
        }

        // 检查传送点(类型88)
        for (int i = 0; i < spriteCount; i++) {
            // Reached only if no sprite collision returned earlier. A teleport must be enabled, on
            // screen and not the player.
            if (sprites[i] != null && sprites[i].enabled && isOnScreen(sprites[i]) &&
                    sprites[i].npcType == 88 &&
                    sprites[i].spawnX != player.spawnX) {
                // 各章节传送点的触发方向
                final int[] blockedCurrent = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 2, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                // 各章节建议的人物等级
                int level[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 25, 0, 0, 0, 35, 0, 45, 0, 0,
                        60, 0, 0, 0, 0, 0, 72, 0, 0, 0, 90, 0, 0, 0, 0, 99, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                // While blocked is true, no teleport fires. Both tables are indexed by the
                // teleport's chapter (spawnY), so every chapter given to a type-88 sprite must lie
                // within them. The direction codes follow isTriggerHit.
                if (blocked == false &&
                        isTriggerHit(
                                sprites[i],
                                sprites[i].spawnY,
                                blockedCurrent[sprites[i].spawnY])) {
                    // Only these chapters read the level table. They ask for confirmation instead
                    // of starting at once.
                    if (sprites[i].spawnY!=13&&
                     sprites[i].spawnY != 19 &&
                     sprites[i].spawnY != 23 &&
                     sprites[i].spawnY != 25 &&
                     sprites[i].spawnY != 28 &&
                     sprites[i].spawnY != 34 &&
                     sprites[i].spawnY != 38 &&
                     sprites[i].spawnY != 43)
                    {
                        playCoinSound();
                        loadCartoon(sprites[i].spawnY);
                        if (chapter == 21) {
                            enterMap(17, 0, 0, 0);
                        }
                        // Returning false blocks the step that reached the teleport. chapter is
                        // read after loadCartoon has run.
                        return false;
                    }
                    // 有等级要求的章节先询问是否尝试
                    startSceneEvent("人物未到"+level[sprites[i].spawnY]+"级，未升级装备和技能切勿尝试。\n是否要尝试？", true);
                }
            }
        }
        return true;
    }

}
