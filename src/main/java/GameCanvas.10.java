import com.qq.sms.QQSMS;
import com.tencent.mbox.cp.InfoListener;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas for map loading, camera scrolling and the player's checks against NPCs, triggers and
 * doors. Sprite positions are in map pixels. The camera offsets are added to them to get screen
 * pixels, and each offset stays between screen size minus map size and 0.
 */
public final class GameCanvas extends Canvas implements InfoListener, Runnable
{
    public static int screenWidth = 640;        // 屏幕宽度
    public static int screenHeight = 360;       // 屏幕高度
    public static boolean busy = false;
    private static String[] messages = null;
    static boolean soundEnabled = false;
    private static int currentZone = 0;
    private static int scrollOffset = 0;
    private static int currentMap = 0;           // 当前地图
    private int charIndex = 0;
    private String[] dialogLines = null;
    private int dialogId = 0;
    private static int gameState = -1;
    private static int subState = -1;
    public static int frameCount2 = 0;
    static boolean paused = false;
    static boolean downPressed = false;
    static boolean flagReady = false;
    static boolean hudHidden = false;
    static int spriteCount;                      // NPC数量
    private static int effectCount;              // 机关数量
    static Npc player = null;                    // 玩家对象
    static Npc[] sprites = new Npc[100];         // NPC数组
    private Sprite[] effects = new Sprite[100];  // 机关数组
    public static QQSMS sms;
    private Image backgroundImage = null;        // 背景图片
    private static int songId = -1;
    /**
     * Worked out once from the initial 640 x 360 (205, 510, 260); later changes to screenWidth or
     * screenHeight do not move them.
     */
    static int iconTopY = screenHeight - 155;
    static int menuIconX = screenWidth - 130;
    static int hintY = screenHeight - 100;
    private int passPauseTimer = 0;
    private int eventFlag = 0;
    private static int menuPage = 0;
    private static int entryDirection = 0;       // 进入地图时的朝向
    private int[] saveData;                      // 返回地点: [地图, x, y, 朝向]
    private boolean blocked;                     // 交互锁定标志
    private boolean viewingMap;
    static boolean altMode = false;
    private int[][] chapterMaps;                 // 各章节需要激活传送点的地图
    private int[][] eventPhase;                  // 与 chapterMaps 对应的传送点编号
    private int cameraOffsetX = 0;               // 摄像机X偏移
    private int cameraOffsetY = 0;               // 摄像机Y偏移
    private static Image mapImage = null;        // 地图图片
    private int layerCount;
    private Image bgTileA;
    private Image bgTileB;
    private Graphics mapGraphics;
    private Graphics scrollGraphics;
    private int mapWidth = 0;                    // 地图宽度(瓦片数)
    private int mapHeight = 0;                   // 地图高度(瓦片数)
    private int tileWidth = 0;                   // 瓦片宽度
    private int tileHeight = 0;                  // 瓦片高度
    private int sectionCount;
    private byte[][][] layer1;
    private byte[][][] layer2;
    private int[][] collisionMap;                // 碰撞地图
    private boolean loading;
    private int viewCols;
    private int viewRows;
    private int[][] eventMap;                    // 事件地图数据
    static boolean recording = false;
    static int stepCount = 0;
    static int chapter = 0;                      // 当前章节/进度

    /**
     * 检测玩家前方的场景触发器 (npcType==88)
     */
    private boolean checkInteract()
    {
        // 计算目标位置
        int nx = player.posX - (player.width >> 1);
        // Target box: the player's top-left corner shifted one step in the facing direction (0 up,
        // 1 down, 2 left, 3 right). The same setup opens checkTransitions and checkCollisions.
        int ny = player.posY - (player.height >> 1);
        switch (player.step)
        {
        case 0:
            ny -= player.stepY;
            break;
        case 1:
            ny += player.stepY;
            break;
        case 2:
            nx -= player.stepX;
            break;
        case 3:
            nx += player.stepX;
            break;
        }
        // 检测边界
        if (nx < 0 || ny < 16 || nx + player.width >= mapWidth * tileWidth || ny + player.height >= mapHeight * tileHeight)
        {
            // Outside the map, or within 16 px of its top, no trigger is checked.
            return false;
        }
        // 遍历所有 NPC — 只能与 npcType==88 交互
        for (int i = 0; i < spriteCount; i++)
        {
            if (sprites[i] == null || !sprites[i].alive || !isOnScreen(sprites[i])) continue;
            // An equal spawnX marks the player itself, which is skipped.
            if (sprites[i].npcType == 88 && sprites[i].spawnX != player.spawnX)
            {
                // Both tables hold 70 entries indexed by spawnY, so a trigger's spawnY must stay
                // in 0..69 or the lookup throws.
                int[] levelAfter = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 2, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                int[] unlockLevels = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 25, 0, 0, 0, 35, 0, 45, 0, 0,
                        60, 0, 0, 0, 0, 0, 72, 0, 0, 0, 90, 0, 0, 0, 0, 99, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                if (!blocked && isTriggerHit(sprites[i], sprites[i].spawnY, levelAfter[sprites[i].spawnY]))
                {
                    // These spawn ids are exactly the entries with a non-zero value in
                    // unlockLevels. They skip the cartoon and go to the level prompt, so this list
                    // and that table must change together.
                    if (sprites[i].spawnY != 13 && sprites[i].spawnY != 19 && sprites[i].spawnY != 23 && sprites[i].spawnY != 25 && sprites[i].spawnY != 28 && sprites[i].spawnY != 34 && sprites[i].spawnY != 38 && sprites[i].spawnY != 43)
                    {
                        playSfx();
                        loadCartoon(sprites[i].spawnY);
                        // Entering map 17 follows the cartoon only in chapter 21.
                        if (chapter == 21)
                        {
                            enterMap(17, 0, 0, 0);
                        }
                        return false;
                    }
                    // 需要等级的场景先询问玩家
                    startSceneEvent("人物未到" + unlockLevels[sprites[i].spawnY] + "级，未升级装备和技能切勿尝试。\n是否要尝试？", true);
                }
            }
        }
        // true means no cartoon was started, including when only the prompt was shown.
        return true;
    }
    private void updateLevers()
    {
        if (currentMap == 70)
        {
            int px = 0;
            int py = 0;
            if (player != null)
            {
                px = player.posX - (player.width >> 1);
                py = player.posY - (player.height >> 1);
            }
            for (int i = 0; i < effectCount; i++)
            {
                if (!effects[i].active) continue;
                // 站在不同的机关上切换对应画面帧, 点击按钮后传送
                if (effects[i].collides(px, py, player, 2))
                {
                    effects[i].setFrame(1);
                    if (clickedIn(menuIconX, hintY, 80, 75))
                    {
                        playSfx();
                        if (chapter >= 42)
                        {
                            enterMap(9, 36, 29, 2);
                        }
                        else
                        {
                            startSceneEvent("时机未到\n暂时不能回去", false);
                        }
                    }
                }
                else if (effects[i].collides(px, py, player, 3))
                {
                    effects[i].setFrame(2);
                    if (clickedIn(menuIconX, hintY, 80, 75))
                    {
                        playSfx();
                        if (chapter >= 18)
                        {
                            enterMap(10, 28, 37, 0);
                        }
                        else
                        {
                            startSceneEvent("时机未到\n未开启", false);
                        }
                    }
                }
                else if (effects[i].collides(px, py, player, 4))
                {
                    effects[i].setFrame(3);
                    if (clickedIn(menuIconX, hintY, 80, 75))
                    {
                        playSfx();
                        if (chapter >= 18)
                        {
                            enterMap(14, 37, 17, 2);
                        }
                        else
                        {
                            startSceneEvent("时机未到\n未开启", false);
                        }
                    }
                }
                else if (effects[i].collides(px, py, player, 5))
                {
                    effects[i].setFrame(4);
                    if (clickedIn(menuIconX, hintY, 80, 75))
                    {
                        playSfx();
                        if (chapter >= 25)
                        {
                            enterMap(18, 3, 10, 3);
                        }
                        else
                        {
                            startSceneEvent("时机未到\n未开启", false);
                        }
                    }
                }
                else if (effects[i].collides(px, py, player, 6))
                {
                    effects[i].setFrame(5);
                    if (clickedIn(menuIconX, hintY, 80, 75))
                    {
                        playSfx();
                        if (chapter >= 40)
                        {
                            enterMap(36, 8, 3, 1);
                        }
                        else
                        {
                            startSceneEvent("时机未到\n未开启", false);
                        }
                    }
                }
                else if (effects[i].collides(px, py, player, 9))
                {
                    effects[i].setFrame(6);
                    if (clickedIn(menuIconX, hintY, 80, 75))
                    {
                        playSfx();
                        if (chapter >= 21)
                        {
                            enterMap(15, 10, 3, 1);
                        }
                        else
                        {
                            startSceneEvent("时机未到\n未开启", false);
                        }
                    }
                }
                else if (effects[i].collides(px, py, player, 7))
                {
                    effects[i].setFrame(7);
                    if (clickedIn(menuIconX, hintY, 80, 75))
                    {
                        playSfx();
                        if (chapter >= 37)
                        {
                            enterMap(31, 4, 24, 3);
                        }
                        else
                        {
                            startSceneEvent("时机未到\n未开启", false);
                        }
                    }
                }
                else if (effects[i].collides(px, py, player, 8))
                {
                    effects[i].setFrame(8);
                    if (clickedIn(menuIconX, hintY, 80, 75))
                    {
                        playSfx();
                        if (chapter >= 34)
                        {
                            enterMap(27, 4, 10, 3);
                        }
                        else
                        {
                            startSceneEvent("时机未到\n未开启", false);
                        }
                    }
                }
                else
                {
                    effects[i].setFrame(0);
                }
            }
        }
    }
    private void triggerEvents()
    {
        // 激活本章节在当前地图上指定的传送点
        for (int j = 0; j < chapterMaps[chapter].length; j++)
        {
            if (currentMap != chapterMaps[chapter][j]) continue;
            for (int i = 0; i < spriteCount; i++)
            {
                if (sprites[i] != null && sprites[i].alive && sprites[i].npcType == 64 && sprites[i].delayC == eventPhase[chapter][j])
                {
                    sprites[i].setAnimation(1);
                }
            }
        }
    }
    private boolean checkTransitions()
    {
        int nx = player.posX - (player.width >> 1);
        int ny = player.posY - (player.height >> 1);
        switch (player.step)
        {
        case 0:
            ny -= player.stepY;
            break;
        case 1:
            ny += player.stepY;
            break;
        case 2:
            nx -= player.stepX;
            break;
        case 3:
            nx += player.stepX;
            break;
        }
        boolean noCollision = true;
        for (int i = 0; i < spriteCount; i++)
        {
            if (sprites[i] == null || !sprites[i].alive || !isOnScreen(sprites[i])) continue;
            // Types 2, 3 and 4 never block or trigger. Below, the player itself and sprites 20 or
            // more tiles away are skipped.
            if (sprites[i].npcType == 3 || sprites[i].npcType == 4 || sprites[i].npcType == 2) continue;
            int dx = Math.abs(sprites[i].posX - player.posX) / tileWidth;
            int dy = Math.abs(sprites[i].posY - player.posY) / tileHeight;
            if (sprites[i].spawnX == player.spawnX || dx >= 20 || dy >= 20) continue;
            // AABB 碰撞
            if (sprites[i].overlaps(nx, ny, player))
            {
                noCollision = false;
            }
            // Only the first overlapping sprite is handled; the method returns from inside this
            // block.
            if (!noCollision)
            {
                // Any positive type ends the check with true, type 64 after its door handling. A
                // type of 0 or less returns false.
                if (sprites[i].npcType > 0)
                {
                    if (sprites[i].npcType == 64)
                    {
                        if (currentMap == 3 && sprites[i].delayA == 2)
                        {
                            altMode = true;
                        }
                        if (currentMap == 2 && sprites[i].delayA == 3)
                        {
                            altMode = false;
                        }
                        // This case returns false before any lock is set and before eventMap is
                        // cleared.
                        if (chapter == 16 && currentMap == 11 && sprites[i].delayA == 12 && !EquipMenu.fullVersionUnlocked)
                        {
                            EquipMenu.prepareItem(7);
                            return false;
                        }
                        if (currentMap == 2 && sprites[i].delayA == 1)
                        {
                            // blocked stops checkInteract from firing triggers while the notice is
                            // up.
                            blocked = true;
                            startSceneEvent("目前无法进入", false);
                        }
                        else if (chapter < 15 && currentMap == 9 && sprites[i].delayA == 70)
                        {
                            blocked = true;
                            startSceneEvent("暂时不能出蜀山", false);
                        }
                        else if (chapter >= 13 && currentMap == 7 && sprites[i].delayA == 4)
                        {
                            blocked = true;
                            startSceneEvent("还是先别回蜀山派", false);
                        }
                        else if (chapter < 18 && currentMap == 10 && sprites[i].delayA == 70)
                        {
                            blocked = true;
                            startSceneEvent("目前无法进入", false);
                        }
                        else if (chapter < 54 && currentMap == 29 && sprites[i].delayA == 70)
                        {
                            blocked = true;
                            startSceneEvent("目前无法进入", false);
                        }
                        else if (chapter == 59 && currentMap == 17 && sprites[i].delayA == 18)
                        {
                            blocked = true;
                            startSceneEvent("目前无法进入", false);
                        }
                        else if (chapter < 67 && currentMap == 41 && sprites[i].delayA == 44)
                        {
                            blocked = true;
                            startSceneEvent("目前无法进入", false);
                        }
                        else if (chapter == 67 && currentMap == 42 && sprites[i].delayA == 43)
                        {
                            blocked = true;
                            startSceneEvent("目前无法进入", false);
                        }
                        else
                        {
                            if (chapter == 3 && currentMap == 1 && sprites[i].delayA == 0)
                            {
                                loadCartoon(chapter);
                            }
                            if (currentMap == 6)
                            {
                                if (chapter == 11)
                                {
                                    enterMap(47, 0, 0, 0);
                                    loadCartoon(chapter);
                                }
                                else
                                {
                                    // 回到记录的地点
                                    int mapId = saveData[0];
                                    int nx2 = saveData[1];
                                    int ny2 = saveData[2];
                                    int dir = saveData[3];
                                    entryDirection = dir;
                                    WorldState.entryPoint[0] = nx2;
                                    WorldState.entryPoint[1] = ny2;
                                    changeState(4);
                                    currentMap = mapId;
                                    if (saveData[0] == 2)
                                    {
                                        altMode = true;
                                    }
                                }
                            }
                            else
                            {
                                // targetY -> nx, delayC -> ny, waitTimer -> direction
                                int nx2 = sprites[i].targetY;
                                int ny2 = sprites[i].delayC;
                                int dir = sprites[i].waitTimer;
                                enterMap(sprites[i].delayA, nx2, ny2, dir);
                            }
                        }
                        // Cleared for every type-64 hit, including the locked ones.
                        eventMap = null;
                    }
                    return true;
                }
                return false;
            }
        }
        return true;
    }
    private boolean checkCollisions()
    {
        int nx = player.posX - (player.width >> 1);
        int ny = player.posY - (player.height >> 1);
        switch (player.step)
        {
        case 0:
            ny -= player.stepY;
            break;
        case 1:
            ny += player.stepY;
            break;
        case 2:
            nx -= player.stepX;
            break;
        case 3:
            nx += player.stepX;
            break;
        }
        boolean noCollision = true;
        for (int i = 0; i < spriteCount; i++)
        {
            if (sprites[i] == null || !sprites[i].alive || !isOnScreen(sprites[i])) continue;
            int ttype = sprites[i].npcType;
            // Walk-through types and scene triggers (88) are skipped here; checkInteract handles
            // the triggers.
            if (ttype == 1 || ttype == 3 || ttype == 4 || ttype == 2 || ttype == 88) continue;
            int dx = Math.abs(sprites[i].posX - player.posX) / tileWidth;
            int dy = Math.abs(sprites[i].posY - player.posY) / tileHeight;
            if (sprites[i].spawnX == player.spawnX || dx >= 20 || dy >= 20) continue;
            if (sprites[i].overlaps(nx, ny, player))
            {
                noCollision = false;
            }
            if (!noCollision)
            {
                if (sprites[i].npcType == 65 && sprites[i].animIndex == 0)
                {
                    player.interactPending = true;
                    player.interactType = sprites[i].npcType;
                    player.interactIndex = i;
                    InfoScreen.panelId = sprites[i].phase;
                    sprites[i].interactPending = true;
                    // sprites[0] carries the interaction bubble, so slot 0 must be filled whenever
                    // this runs.
                    sprites[0].setBubbleFrame(3);
                }
                // npcType 120-124 = 特殊交互 NPC
                if (sprites[i].npcType == 120 || sprites[i].npcType == 121 || (sprites[i].npcType == 122 || sprites[i].npcType == 123) || sprites[i].npcType == 124)
                {
                    if (sprites[i].animIndex == 0)
                    {
                        player.interactPending = true;
                        player.interactType = sprites[i].npcType;
                        player.interactIndex = i;
                        sprites[i].interactPending = true;
                        sprites[0].setBubbleFrame(3);
                    }
                }
                else if (sprites[i].npcType != 63 && sprites[i].npcType != 64 && sprites[i].npcType != 56 && sprites[i].npcType != 1
                        && sprites[i].npcType != 3 && sprites[i].npcType != 4 && sprites[i].npcType != 2
                        && (sprites[i].npcType > 0 && sprites[i].npcType <= 54 || sprites[i].npcType >= 70 && sprites[i].npcType <= 78
                        || sprites[i].npcType >= 40 && sprites[i].npcType <= 45))
                {
                    player.interactPending = true;
                    player.interactType = sprites[i].npcType;
                    sprites[i].interactPending = true;
                    sprites[0].setBubbleFrame(3);
                }
                // Any overlap returns false, whether or not it set an interaction.
                return false;
            }
            // Reached for every sprite checked without overlap, so an earlier pending interaction
            // is cleared.
            player.interactPending = false;
            sprites[i].interactPending = false;
            player.interactIndex = 0;
            player.interactType = 0;
        }
        return true;
    }
    private boolean isOnScreen(Npc sprite)
    {
        if (sprite == null) return false;
        // A margin of one hitWidth at the sides and one hitHeight below lets partly visible
        // sprites still count; the top has no margin.
        return (sprite.posX + sprite.hitWidth / 2) > (-cameraOffsetX - sprite.hitWidth) && (sprite.posY + sprite.height / 2) > (-cameraOffsetY) && (sprite.posX - sprite.hitWidth / 2) < (-cameraOffsetX + screenWidth + sprite.hitWidth) && (sprite.posY - sprite.height / 2) < (-cameraOffsetY + screenHeight + sprite.hitHeight);
    }
    private boolean isWalkable(int x, int y)
    {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight)
        {
            return false;
        }
        // A non-zero collision cell is walkable; outside the map nothing is.
        return collisionMap[x][y] != 0 && collisionMap[x][y] != 0;
    }
    private void centerOnActor(int npcType)
    {
        int targetX = 0;
        int targetY = 0;
        cameraOffsetY = 0;
        cameraOffsetX = 0;
        player.posX = 0;
        player.posY = 0;
        player.moveY = 0;
        player.moveX = 0;
        for (int i = 0; i < spriteCount; i++)
        {
            if (sprites[i] != null && sprites[i].npcType == npcType)
            {
                targetX = sprites[i].posX;
                targetY = sprites[i].posY;
                break;
            }
        }
        // If no sprite has that type, the view is filled at 0,0.
        fillTilesAt(targetX, targetY);
        busy = false;
        player.step = 1;
    }
    private void centerOnActorLoad(int npcType)
    {
        int targetX = 0;
        int targetY = 0;
        cameraOffsetY = 0;
        cameraOffsetX = 0;
        player.posX = 0;
        player.posY = 0;
        player.moveY = 0;
        player.moveX = 0;
        loading = true;
        for (int i = 0; i < spriteCount; i++)
        {
            if (sprites[i] != null && sprites[i].npcType == npcType)
            {
                targetX = sprites[i].posX;
                targetY = sprites[i].posY;
                break;
            }
        }
        fillTilesAt(targetX, targetY);
        busy = false;
        player.step = 1;
        // Only the loading variant counts steps while recording.
        if (recording)
        {
            stepCount++;
        }
    }
    private void slideCamera(int direction)
    {
        // The camera scrolls while it can. Once it reaches a map edge, or the player is short of
        // the centre, the player moves on screen instead.
        if (isDirectionVisible(direction))
        {
            if (moveCamera(direction, 1, 1))
            {
                player.moveByUnit(direction);
                return;
            }
            player.tryMoveStep(direction, 0, 0, screenWidth, screenHeight);
            return;
        }
        player.tryMoveStep(direction, 0, 0, screenWidth, screenHeight);
    }
    private void slideCameraStep(int direction)
    {
        if (isDirectionVisible(direction))
        {
            if (moveCamera(direction, player.stepX, player.stepY))
            {
                player.moveByStep(direction);
                return;
            }
            player.tryMoveSmooth(direction, 0, 0, screenWidth, screenHeight);
            return;
        }
        player.tryMoveSmooth(direction, 0, 0, screenWidth, screenHeight);
    }
    /**
     * Scrolling starts only once the player is past the screen centre in the moving direction. The
     * horizontal test reads moveY, and the vertical one moveX less 30.
     */
    private static boolean isDirectionVisible(int direction)
    {
        int px = player.moveY;
        int py = player.moveX - 30;
        int hw = screenWidth / 2;
        int hh = screenHeight / 2;
        switch (direction)
        {
        case 3:
            if (px < hw)
            {
                return false;
            }
            break;
        case 2:
            if (px > hw)
            {
                return false;
            }
            break;
        case 1:
            if (py < hh)
            {
                return false;
            }
            break;
        case 0:
            if (py > hh)
            {
                return false;
            }
            break;
        }
        return true;
    }
    private boolean moveCamera(int direction, int stepX, int stepY)
    {
        switch (direction)
        {
        case 3:
            // 到达右边界
            if (cameraOffsetX > screenWidth - mapWidth * tileWidth)
            {
                cameraOffsetX -= stepX;
                if (cameraOffsetX < screenWidth - mapWidth * tileWidth)
                {
                    cameraOffsetX = screenWidth - mapWidth * tileWidth;
                }
                return true;
            }
            return false;
        case 2:
            // 到达左边界
            if (cameraOffsetX < 0)
            {
                cameraOffsetX += stepX;
                if (cameraOffsetX > 0)
                {
                    cameraOffsetX = 0;
                }
                return true;
            }
            return false;
        case 1:
            // 到达下边界
            if (cameraOffsetY > screenHeight - mapHeight * tileHeight)
            {
                cameraOffsetY -= stepY;
                if (cameraOffsetY < screenHeight - mapHeight * tileHeight)
                {
                    cameraOffsetY = screenHeight - mapHeight * tileHeight;
                }
                return true;
            }
            return false;
        case 0:
            // 到达上边界
            if (cameraOffsetY < 0)
            {
                cameraOffsetY += stepY;
                if (cameraOffsetY > 0)
                {
                    cameraOffsetY = 0;
                }
                return true;
            }
            return false;
        }
        // An unknown direction reports true without moving.
        return true;
    }

    private void loadMap(String mapName)
    {
        loading = true;
        sectionCount = 0;
        try
        {
            InputStream in = getClass().getResourceAsStream(mapName);
            int len = in.available();
            byte[] buff = new byte[1];
            StringBuffer reader = new StringBuffer();
            String[] names = new String[6];
            boolean start = false;
            for (int i = 0; i < len / 2; i++)
            {
                in.read(buff);
                // Header format: names sit between "$" and "#", and "^" ends the header; at most
                // half the stream is scanned. The "#" test runs before the append and the "$" test
                // after it, so neither marker enters a name. More than six names overflows names
                // and is caught below.
                if (new String(buff).equals("^"))
                    break; // 名称段结束
                if (new String(buff).equals("#"))
                {
                    start = false;
                    names[sectionCount++] = reader.toString();
                    reader = new StringBuffer();
                }
                if (start)
                {
                    reader.append(new String(buff));
                }
                if (new String(buff).equals("$"))
                {
                    start = true;
                    reader = new StringBuffer();
                }
            }
            // The last named section is the collision layer, so only the first sectionCount-1
            // names are image layers. With no section at all the size is -1, the allocation
            // throws, and the catch below leaves the map fields as far as they were written.
            String[] sections = new String[sectionCount - 1];
            for (int i = 0; i < sections.length; i++)
            {
                sections[i] = names[i];
            }
            // Each value is one unsigned byte, so map size in tiles and tile size in pixels are
            // 0..255.
            mapWidth = in.read();
            mapHeight = in.read();
            tileWidth = in.read();
            tileHeight = in.read();
            // The file holds sectionCount layers, the last being collision, then sectionCount-1
            // more layers of the same size, each stored row by row.
            byte[][] mapData = new byte[sectionCount][mapWidth * mapHeight];
            for (int i = 0; i < mapData.length; i++)
            {
                in.read(mapData[i]);
            }
            byte[][] mobData = new byte[sectionCount - 1][mapWidth * mapHeight];
            for (int i = 0; i < mobData.length; i++)
            {
                in.read(mobData[i]);
            }
            in.close();
            layer1 = new byte[sectionCount - 1][mapWidth][mapHeight];
            layer2 = new byte[sectionCount - 1][mapWidth][mapHeight];
            collisionMap = new int[mapWidth][mapHeight];
            int index = 0;
            for (int i = 0; i < layer1.length; i++)
            {
                index = 0;
                for (int j = 0; j < mapHeight; j++)
                    for (int k = 0; k < mapWidth; k++)
                    {
                        // The file is row-major while the arrays are indexed [x][y], hence the
                        // inner loop over x.
                        layer1[i][k][j] = mapData[i][index++];
                    }
            }
            for (int i = 0; i < layer2.length; i++)
            {
                index = 0;
                for (int j = 0; j < mapHeight; j++)
                    for (int k = 0; k < mapWidth; k++)
                    {
                        layer2[i][k][j] = mobData[i][index++];
                    }
            }
            // 最后一段是碰撞层
            index = 0;
            for (int j = 0; j < mapHeight; j++)
                for (int k = 0; k < mapWidth; k++)
                {
                    collisionMap[k][j] = mapData[sectionCount - 1][index++];
                }
            cameraOffsetX = 0;
            cameraOffsetY = 0;
            // One extra column and row cover a partly visible tile. For example, 640/16 = 40 gives
            // 41 columns, and 360/16 = 22 gives 23 rows.
            if (screenWidth / tileWidth == 0)
            {
                viewCols = screenWidth / tileWidth;
            }
            else
            {
                viewCols = screenWidth / tileWidth + 1;
            }
            if (screenHeight / tileHeight == 0)
            {
                viewRows = screenHeight / tileHeight;
            }
            else
            {
                viewRows = screenHeight / tileHeight + 1;
            }
            if (bgTileA == null)
            {
                // Addition binds tighter than the shift, so this is (viewCols + 1) * 16. With 41
                // columns and 23 rows the buffer is 672 x 384. Both buffers are made once and
                // reused for later maps.
                bgTileA = Image.createImage(viewCols + 1 << 4, viewRows + 1 << 4);
            }
            if (bgTileB == null)
            {
                bgTileB = Image.createImage(viewCols + 1 << 4, tileHeight);
            }
            mapGraphics = bgTileA.getGraphics();
            scrollGraphics = bgTileB.getGraphics();
            // The old map image is dropped and collected before the next is loaded, so both need
            // not be in memory at once. layerCount is set after this call because the call zeroes
            // it.
            clearMapImage();
            layerCount = sections.length;
            mapImage = BackgroundRenderer.loadImage("/map/" + sections[0] + ".png");
            System.gc();
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }
    private void clearMapImage()
    {
        mapImage = null;
        layerCount = 0;
        System.gc();
    }
}
