import com.qq.sms.QQSMS;
import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements InfoListener, Runnable {
    public static int screenWidth = 640;
    public static int screenHeight = 360;
    public static boolean paused = false;
    static boolean updatePending = false;
    private static int stageIndex = 0;
    private static int scrollOffset = 0;
    private static int menuCursor = 0;
    private int tickCounter;
    private String[] menuItems = null;
    private int selectedItem = 0;
    private static int subState = -1;
    static boolean loadingDone = false;
    static int spriteCount;
    /**
     * Fixed capacity of 100. spriteCount must stay within the length of sprites.
     */
    private static String[] messages = new String[100];
    static Sprite player = null;
    static Sprite[] sprites = new Sprite[100];
    private static Font font;
    public static int gameMode = 0;
    public static QQSMS sms;
    static GameCanvas instance;
    private static GameHost host;
    static boolean exitRequested = false;
    static int offsetX = 0;
    static int offsetY = 0;
    private static Image background = null;
    private Image bufferImage = null;
    private static Effect flashEffect = null;
    static Effect shanSprite = null;
    static Effect blastEffect = null;
    static Effect burstEffect = null;
    static Effect chargeEffect = null;
    static Effect fireEffect = null;
    static Effect deathSound = null;
    private static boolean blackout = false;
    private static int dialogState = -1;
    private int introTicks = 0;
    static int fadeAlpha2 = 0;
    private static String[] mapNames2 = null;
    private static int eventFlag = 0;
    private static int heroStatus = 0;
    private static boolean autoPlay = false;
    private static int dragStartX = 0;
    private static int comboCount = 0;
    private static int comboTimer = 0;
    static boolean altMode = false;
    private int cameraOffsetX;
    private int cameraOffsetY;
    static boolean useSavedPosition = false;
    private static EndingScene endingScene = null;
    public static int endingTimer = 0;
    private static GameMenuScreen cityScreen = null;
    static Image[] panelImages = null;
    private boolean groupActivated;
    private int activeSlot;
    private boolean actionPending;
    static boolean recording = false;
    private boolean introDone2;
    static int stepCount = 0;
    private boolean actorsHidden;
    private int dragX;
    private int dragY;
    private static String[] helpLines = null;
    static String pendingSceneName = null;
    private static String[] endingText = null;
    private static String confirmText = null;
    private static String[] creditText = null;
    private static int nextAchievementIndex = 0;
    private int animFrame;
    private boolean deathSoundDone;
    private Image cgImage;
    private int[] iconIds;
    private int fadeAlpha;
    private Effect currentEffect;
    private String[] endLines;
    private static int menuSelection = 0;
    static int[] characterIds = {0, 0, 0};
    static int[] characterLevels = {0, 0, 0};
    private static int pointerX = 0;
    private static int pointerY = 0;
    private static boolean pointerDown = false;
    private boolean infoReady;
    private String infoText;
    private String[][] infoTable;

    private void activateGroup(int group, int frame, boolean active) {
        if (!groupActivated) {
            groupActivated = true;
        }
        // Only sprites of the group that are not yet attacking are touched. Setting attacking
        // makes a repeated call for the same group a no-op. activeSlot ends as group only if at
        // least one sprite matched.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null && sprites[i].npcType == group && !sprites[i].attacking) {
                sprites[i].attacking = true;
                this.activeSlot = group;
                sprites[i].active = active;
                sprites[i].setBubbleFrame(frame);
                // Counted once per matching sprite, not once per call, and only for inactive
                // activations while recording.
                if (!active && recording)
                    stepCount++;
            }
        }
    }

    // Cartoon files store each byte shifted by 10: "<n>" gives the row count, then rows "~a,b,c,d|".
    private void loadCartoon(int cartoonId) {
        blackout = true;
        autoPlay = false;
        dragStartX = 0;
        comboCount = 0;
        comboTimer = 0;
        altMode = false;
        // Per-sprite timers and flags are cleared so no motion from the previous cartoon carries
        // over.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null) {
                sprites[i].posDelay = 0;
                sprites[i].posTimer = 0;
                sprites[i].blocked = false;
                sprites[i].animSpeed = 0;
                sprites[i].animTimer = 0;
                sprites[i].dirty = false;
                sprites[i].looping = false;
            }
        }
        // Recording stays off while the file loads, so nothing counts toward stepCount meanwhile.
        // The count is zeroed again when recording resumes.
        recording = false;
        stepCount = 0;
        GameCanvas self = this;
        try {
            StringBuffer text = new StringBuffer();
            byte[] chunk = new byte[1];
            int inTag = 0, inRow = 0, inBlock = 0;
            InputStream stream = getClass().getResourceAsStream(new StringBuffer().append("/cartoon/cartoon").append(cartoonId).append(".cartoon").toString());
            int length = stream.available();
            int row = 0, col = 0;
            int rowCount = 0;
            // The loop reads exactly the byte count that available() reported when the stream
            // opened. Each decoded byte is tested against the markers in a fixed order that keeps
            // markers out of the collected text.
            for (int pos = 0; pos < length; pos++) {
                stream.read(chunk);
                // Byte arithmetic wraps, so every stored byte decodes to something. After
                // decoding, "<", ">", "~", "," and "|" are the only markers.
                chunk[0] -= 10;
                // ">" closes the header. Its text becomes the row count and sizes cartoonFrames as
                // rowCount rows of four ints. If the text doesn't parse, rowCount keeps its last
                // value, 0 before the first header. An empty table then makes the first "|" throw.
                // Clearing chunk stops the later tests from seeing ">" again.
                if (new String(chunk).equals(">")) {
                    inTag = 0;
                    inBlock = 1;
                    try {
                        rowCount = Integer.parseInt(text.toString());
                    } catch (Exception e) {}
                    this.cartoonFrames = new int[rowCount][4];
                    text = new StringBuffer();
                    chunk = new byte[1];
                }
                // This append runs before the "<" test, so "<" itself is never collected. Only the
                // header digits land in text.
                if (inTag != 0) {
                    text.append(new String(chunk));
                    chunk = new byte[1];
                }
                if (new String(chunk).equals("<")) {
                    inTag = 1;
                    text = new StringBuffer();
                    chunk = new byte[1];
                }
                if (inBlock != 0) {
                    if (new String(chunk).equals("|")) {
                        inRow = 0;
                        // "|" ends a row, and the pending text is its last value. Rows past
                        // rowCount are dropped by the break. Example: "<2>~1,2,3,4|~5,6,7,8|"
                        // yields {{1,2,3,4},{5,6,7,8}}.
                        this.cartoonFrames[row][col] = Integer.parseInt(text.toString());
                        text = new StringBuffer();
                        col = 0;
                        if (row < rowCount - 1)
                            row++;
                        else
                            break;
                    }
                    if (inRow != 0) {
                        if (new String(chunk).equals(",")) {
                            // A row holds at most four values. A fifth value throws
                            // ArrayIndexOutOfBoundsException and ends the load in the catch.
                            this.cartoonFrames[row][col++] = Integer.parseInt(text.toString());
                            text = new StringBuffer();
                        } else {
                            text.append(new String(chunk));
                        }
                    }
                    // This runs after the row handling, so "~" never joins text. It also drops
                    // whatever was gathered between rows.
                    if (new String(chunk).equals("~")) {
                        inRow = 1;
                        col = 0;
                        text = new StringBuffer();
                    }
                    chunk = new byte[1];
                }
            }
        } catch (Exception e) {
            Exception error = e;
            error.printStackTrace();
        }
        recording = true;
        actionPending = false;
        stepCount = 0;
        introDone2 = false;
        resetScene();
    }

    private static void refreshGroup(int group) {
        // There is no null check here: every slot below spriteCount must hold a sprite, or this
        // throws.
        for (int i = 0; i < spriteCount; i++)
            if (sprites[i].linked && sprites[i].npcType == group)
                sprites[i].hitOffset = GameData.keyStates[group];
    }

    private void resetFade() {
        actorsHidden = false;
        dragX = 0;
        dragY = 0;
        // The player's step returns to 4 on both axes.
        player.stepX = 4;
        player.stepY = 4;
    }

    public static void switchScene(int sceneId) {
        // Reset on every switch, whatever the target scene.
        frameCount2 = 0;
        switch (sceneId) {
            case 11:
                if (cityScreen != null)
                    cityScreen = null;
                paused = false;
                creditText = null;
                break;
            case 12:
                cityScreen = new GameMenuScreen(instance);
                break;
            case 13:
                dialogState = 0;
                stageIndex = 0;
                scrollOffset = 0;
                break;
            case 14:
                // The three panel images load once and stay cached. Scenes 30 and 31 hand them to
                // EndingScene, so 14 or 20 must have run before those.
                if (panelImages == null) {
                    panelImages = new Image[3];
                    for (int i = 0; i < panelImages.length; i++)
                        panelImages[i] = GameUtil.loadImage(new StringBuffer().append("/ui/dkk").append(i).append(".png").toString());
                }
                helpLines = null;
                // pendingSceneName is one-shot. It is cleared whether or not it was set, so a
                // later entry shows no help text unless it is set again.
                if (pendingSceneName != null)
                    helpLines = GameUtil.wrapText(pendingSceneName, screenWidth - 80);
                pendingSceneName = null;
                paused = false;
                break;
            case 15:
                InfoScreen.createPanel();
                break;
            case 16:
                eventFlag = 0;
                mapNames2 = null;
                // The wrap width is the screen's whole cells less two. For example, width 640 with
                // cellSize 16 gives (40 - 2) * 16 = 608, leaving one cell on each side.
                // paintSubtitles centres with the same formula, so both must change together.
                mapNames2 = GameUtil.wrapText(GameUtil.readTextLines(new StringBuffer().append("/say/story").append(menuSelection).append(".say").toString(), 0), (screenWidth / GameUtil.cellSize - 2) * GameUtil.cellSize);
                paused = false;
                break;
            case 17:
                paused = false;
                break;
            case 18:
                helpLines = null;
                if (pendingSceneName != null)
                    helpLines = GameUtil.wrapText(pendingSceneName, screenWidth - 80);
                pendingSceneName = null;
                break;
            case 20:
                if (panelImages == null) {
                    panelImages = new Image[3];
                    for (int i = 0; i < panelImages.length; i++)
                        panelImages[i] = GameUtil.loadImage(new StringBuffer().append("/ui/dkk").append(i).append(".png").toString());
                }
                endingText = null;
                if (confirmText != null)
                    endingText = GameUtil.wrapText(confirmText, screenWidth - 80);
                confirmText = null;
                paused = false;
                break;
            case 21:
                // Integer division first rounds 176 down to a whole number of cells. For example,
                // cellSize 12 gives 14 * 12 = 168.
                creditText = GameUtil.wrapText(GameUtil.readTextLines("/say/999.say", nextAchievementIndex), 176 / GameUtil.cellSize * GameUtil.cellSize);
                break;
            case 22:
                creditText = GameUtil.wrapText("上传积分即可保存到社区并与其他QQ玩家分享！", 176 / GameUtil.cellSize * GameUtil.cellSize);
                PlayerData.debugMode = false;
                break;
            case 30:
                endingTimer = 0;
                // Takes panelImages as it stands, which is null if neither scene 14 nor scene 20
                // has run.
                endingScene = new EndingScene(panelImages, player.pauseTimer);
                break;
            case 31:
                endingTimer = 0;
                endingScene = new EndingScene(panelImages, 2);
                break;
            case 121:
                // sprites[0] takes either the player's position with the heroStatus animation, or
                // the saved triple in rewardTiers: x, y, animation.
                if (!useSavedPosition) {
                    sprites[0].forceAnimation(heroStatus);
                    sprites[0].posX = player.posX;
                    sprites[0].posY = player.posY;
                } else {
                    sprites[0].posX = PlayerData.rewardTiers[0];
                    sprites[0].posY = PlayerData.rewardTiers[1];
                    sprites[0].forceAnimation(PlayerData.rewardTiers[2]);
                }
                break;
        }
        // Set after the switch for every id, including ids with no case.
        subState = sceneId;
    }

    private static void moveGroup(int group, int x, int y) {
        for (int i = 0; i < spriteCount; i++)
            if (sprites[i] != null && sprites[i].npcType == group) {
                sprites[i].posX = x;
                sprites[i].posY = y;
            }
        // Unlike activateGroup, this counts one step per call even when no sprite matched.
        if (recording)
            stepCount++;
    }

    private void paintPhase(Graphics graphics, int phase) {
        // The background is rendered before every phase. Phases 1 and 2 then cover it fully, phase
        // 8 adds nothing, and an unknown phase leaves only the background.
        GameUtil.renderBackground(graphics);
        switch (phase) {
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                return;
            case 2:
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                return;
            case 3:
                // Alternating by 2 pixels shakes the camera. Twelve frames (animFrame 0 to 11) is
                // an even count, so the offset returns to its start when animFrame starts even.
                if (animFrame % 2 == 0) {
                    cameraOffsetX -= 2;
                    cameraOffsetY += 2;
                } else {
                    cameraOffsetX += 2;
                    cameraOffsetY -= 2;
                }
                animFrame++;
                if (animFrame > 11) {
                    resetWaitState();
                    return;
                }
                break;
            case 4:
                // From 0 this takes four frames: 8, 16, 24, 32.
                fadeAlpha += 8;
                if (fadeAlpha >= 32) {
                    resetWaitState();
                    return;
                }
                break;
            case 5:
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Frames alternate white and black. Starting from animFrame 0, that is 11 frames
                // ending on black.
                if (animFrame % 2 == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                animFrame++;
                if (animFrame > 10) {
                    resetWaitState();
                    return;
                }
                break;
            case 6:
                // Effect phases start their effect only while currentEffect is null, and clear it
                // only when it finishes. Entering with a leftover effect continues that one
                // instead. iconIds needs at least three entries, since [1] and [2] offset the
                // drawing.
                if (currentEffect == null) {
                    currentEffect = deathSound;
                    currentEffect.start(0);
                }
                currentEffect.paint(graphics, cameraOffsetX + iconIds[1], cameraOffsetY + iconIds[2]);
                currentEffect.update();
                if (currentEffect.finished) {
                    resetWaitState();
                    currentEffect = null;
                    return;
                }
                break;
            case 7:
                if (currentEffect == null) {
                    currentEffect = flashEffect;
                    currentEffect.start(0);
                }
                currentEffect.paint(graphics, cameraOffsetX + iconIds[1], cameraOffsetY + iconIds[2]);
                currentEffect.update();
                if (currentEffect.finished) {
                    resetWaitState();
                    currentEffect = null;
                    return;
                }
                break;
            case 8:
                return;
            case 9:
                // This is phase 4 in reverse: it steps down by 8 until it reaches 0 or below.
                fadeAlpha -= 8;
                if (fadeAlpha <= 0) {
                    resetWaitState();
                    return;
                }
                break;
            case 10:
                int[] params = {3, 0, 0, screenWidth, screenHeight, 0, 3, 20};
                boolean finished = ScreenTransition.runTransition(graphics, true, false, params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7]);
                // The transition ends when runTransition returns false.
                if (!finished) {
                    resetWaitState();
                    return;
                }
                break;
            case 11:
                if (currentEffect == null) {
                    currentEffect = shanSprite;
                    currentEffect.start(0);
                }
                currentEffect.paint(graphics, cameraOffsetX + iconIds[1], cameraOffsetY + iconIds[2]);
                currentEffect.update();
                if (currentEffect.finished) {
                    resetWaitState();
                    currentEffect = null;
                    return;
                }
                break;
            case 12:
                if (currentEffect == null) {
                    currentEffect = shanSprite;
                    currentEffect.start(1);
                }
                currentEffect.paint(graphics, cameraOffsetX + iconIds[1], cameraOffsetY + iconIds[2]);
                currentEffect.update();
                if (currentEffect.finished) {
                    resetWaitState();
                    currentEffect = null;
                    return;
                }
                break;
            case 13:
                if (currentEffect == null) {
                    currentEffect = shanSprite;
                    currentEffect.start(2);
                }
                currentEffect.paint(graphics, cameraOffsetX + iconIds[1], cameraOffsetY + iconIds[2]);
                currentEffect.update();
                if (currentEffect.finished) {
                    resetWaitState();
                    currentEffect = null;
                    return;
                }
                break;
            case 14:
                if (currentEffect == null) {
                    currentEffect = shanSprite;
                    currentEffect.start(3);
                }
                currentEffect.paint(graphics, cameraOffsetX + iconIds[1], cameraOffsetY + iconIds[2]);
                currentEffect.update();
                if (currentEffect.finished) {
                    resetWaitState();
                    currentEffect = null;
                    return;
                }
                break;
            case 15:
                if (currentEffect == null) {
                    currentEffect = chargeEffect;
                    currentEffect.start(0);
                }
                currentEffect.paint(graphics, cameraOffsetX + iconIds[1], cameraOffsetY + iconIds[2]);
                currentEffect.update();
                if (currentEffect.finished) {
                    resetWaitState();
                    currentEffect = null;
                    return;
                }
                break;
            case 16:
                if (currentEffect == null) {
                    currentEffect = chargeEffect;
                    currentEffect.start(1);
                }
                currentEffect.paint(graphics, cameraOffsetX + iconIds[1], cameraOffsetY + iconIds[2]);
                currentEffect.update();
                if (currentEffect.finished) {
                    resetWaitState();
                    currentEffect = null;
                    return;
                }
                break;
            case 17:
                if (currentEffect == null) {
                    currentEffect = blastEffect;
                    currentEffect.start(0);
                }
                currentEffect.paint(graphics, cameraOffsetX + iconIds[1], cameraOffsetY + iconIds[2]);
                currentEffect.update();
                if (currentEffect.finished) {
                    resetWaitState();
                    currentEffect = null;
                    return;
                }
                break;
            case 18:
                if (currentEffect == null) {
                    currentEffect = blastEffect;
                    currentEffect.start(1);
                }
                currentEffect.paint(graphics, cameraOffsetX + iconIds[1], cameraOffsetY + iconIds[2]);
                currentEffect.update();
                if (currentEffect.finished) {
                    resetWaitState();
                    currentEffect = null;
                    return;
                }
                break;
            case 19:
                if (currentEffect == null) {
                    currentEffect = blastEffect;
                    currentEffect.start(2);
                }
                currentEffect.paint(graphics, cameraOffsetX + iconIds[1], cameraOffsetY + iconIds[2]);
                currentEffect.update();
                if (currentEffect.finished) {
                    resetWaitState();
                    currentEffect = null;
                    return;
                }
                break;
            case 20:
                if (currentEffect == null) {
                    currentEffect = blastEffect;
                    currentEffect.start(3);
                }
                currentEffect.paint(graphics, cameraOffsetX + iconIds[1], cameraOffsetY + iconIds[2]);
                currentEffect.update();
                if (currentEffect.finished) {
                    resetWaitState();
                    currentEffect = null;
                    return;
                }
                break;
            case 21:
                if (currentEffect == null) {
                    currentEffect = fireEffect;
                    currentEffect.start(0);
                }
                currentEffect.paint(graphics, cameraOffsetX + iconIds[1], cameraOffsetY + iconIds[2]);
                currentEffect.update();
                if (currentEffect.finished) {
                    resetWaitState();
                    currentEffect = null;
                    return;
                }
                break;
            case 22:
                if (currentEffect == null) {
                    currentEffect = fireEffect;
                    currentEffect.start(1);
                }
                currentEffect.paint(graphics, cameraOffsetX + iconIds[1], cameraOffsetY + iconIds[2]);
                currentEffect.update();
                if (currentEffect.finished) {
                    resetWaitState();
                    currentEffect = null;
                    return;
                }
                break;
            case 23:
                if (currentEffect == null) {
                    currentEffect = fireEffect;
                    currentEffect.start(2);
                }
                currentEffect.paint(graphics, cameraOffsetX + iconIds[1], cameraOffsetY + iconIds[2]);
                currentEffect.update();
                if (currentEffect.finished) {
                    resetWaitState();
                    currentEffect = null;
                    return;
                }
                break;
            case 24:
                if (currentEffect == null) {
                    currentEffect = fireEffect;
                    currentEffect.start(3);
                }
                currentEffect.paint(graphics, cameraOffsetX + iconIds[1], cameraOffsetY + iconIds[2]);
                currentEffect.update();
                if (currentEffect.finished) {
                    resetWaitState();
                    currentEffect = null;
                    return;
                }
                break;
            case 25:
                if (currentEffect == null) {
                    currentEffect = burstEffect;
                    currentEffect.start(0);
                }
                currentEffect.paint(graphics, cameraOffsetX + iconIds[1], cameraOffsetY + iconIds[2]);
                currentEffect.update();
                if (currentEffect.finished) {
                    resetWaitState();
                    currentEffect = null;
                    return;
                }
                break;
            case 26:
                if (currentEffect == null) {
                    currentEffect = burstEffect;
                    currentEffect.start(1);
                }
                currentEffect.paint(graphics, cameraOffsetX + iconIds[1], cameraOffsetY + iconIds[2]);
                currentEffect.update();
                if (currentEffect.finished) {
                    resetWaitState();
                    currentEffect = null;
                    return;
                }
                break;
            case 27:
                if (currentEffect == null) {
                    currentEffect = burstEffect;
                    currentEffect.start(2);
                }
                currentEffect.paint(graphics, cameraOffsetX + iconIds[1], cameraOffsetY + iconIds[2]);
                currentEffect.update();
                if (currentEffect.finished) {
                    resetWaitState();
                    currentEffect = null;
                    return;
                }
                break;
            case 28:
                if (currentEffect == null) {
                    currentEffect = burstEffect;
                    currentEffect.start(3);
                }
                currentEffect.paint(graphics, cameraOffsetX + iconIds[1], cameraOffsetY + iconIds[2]);
                currentEffect.update();
                if (currentEffect.finished) {
                    resetWaitState();
                    currentEffect = null;
                    return;
                }
                break;
            case 90:
                drawFade(graphics, 0, 0, 0, screenWidth, screenHeight);
                // Drops by 10 per frame. For example, starting from 100 the fade lasts 10 frames.
                fadeAlpha2 -= 10;
                if (fadeAlpha2 <= 0) {
                    resetWaitState();
                    return;
                }
                break;
            case 99:
                String endText = "完";
                // Wrapped once and cached in endLines. Nothing here clears it, so a later phase 99
                // reuses it.
                if (endLines == null)
                    endLines = GameUtil.wrapText(endText, screenWidth - 40);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xFFFFFF);
                for (int i = 0; i < endLines.length; i++)
                    graphics.drawString(endLines[i], screenWidth / 2, screenHeight / 2 - 22 + i * 22, Graphics.HCENTER | Graphics.TOP);
                animFrame++;
                // Runs for 41 frames counting from animFrame 0. Unlike the other phases, it does
                // not return when it ends.
                if (animFrame > 40) {
                    resetWaitState();
                    currentEffect = null;
                }
                break;
        }
    }

    private void resetIntro() {
        cgImage = null;
        introTicks = 0;
        animFrame = 0;
        deathSoundDone = false;
    }

    private void paintSubtitles(Graphics graphics) {
        if (mapNames2 == null) {
            // Scene 16 loads these lines. Painting before that fails at once with this message.
            throw new NullPointerException("字幕没有加载进来");
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < mapNames2.length; i++) {
            // The block is centred vertically. With 3 lines at height 360, the first starts at 180
            // - 33 = 147, then 169 and 191. The horizontal start is half of what the wrap width
            // leaves, e.g. (640 - 608) / 2 = 16.
            drawTextLine(graphics, mapNames2[i], (screenWidth - (screenWidth / GameUtil.cellSize - 2) * GameUtil.cellSize) / 2, screenHeight / 2 - mapNames2.length * 22 / 2 + i * 22, 12115, 1035179, 7208960, 16711680, mapNames2[i].length());
        }
        GameUtil.renderBackground(graphics);
        // Drawn last, anchored to the bottom-right corner, so it sits above the text.
        graphics.drawImage(background, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public static void loadScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("cd", true);
            // Record 1 holds six ints: the three characterIds, then the three characterLevels (24
            // bytes). The read order must match saveScores. A failure partway leaves the remaining
            // entries at their current values.
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dataStream = new DataInputStream(stream);
                for (int i = 0; i < characterIds.length; ++i) {
                    characterIds[i] = dataStream.readInt();
                }
                for (int i = 0; i < characterLevels.length; ++i) {
                    characterLevels[i] = dataStream.readInt();
                }
                dataStream.close();
                stream.close();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't load  cd");
        }
    }

    public static void saveScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("cd", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(stream);
            for (int i = 0; i < characterIds.length; ++i) {
                dataOut.writeInt(characterIds[i]);
            }
            for (int i = 0; i < characterLevels.length; ++i) {
                dataOut.writeInt(characterLevels[i]);
            }
            byte[] data = stream.toByteArray();
            // A new record store gives its first record id 1, so record 1 is the one loadScores
            // reads back. Changing the array lengths changes this layout.
            if (store.getNumRecords() > 0)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
            dataOut.close();
            stream.close();
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't save  cd");
        }
    }

    private int[][] cartoonFrames;
    public static int frameCount2 = 0;

    public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerDown = true;
    }

    public final void pointerReleased(int x, int y) {
        // Coordinates are zeroed so hit tests at positive positions fail after release.
        pointerX = 0;
        pointerY = 0;
        pointerDown = false;
    }

    /**
     * A drag clears the press, so dragging onto a button doesn't click it.
     */
    public final void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerDown = false;
    }

    public static boolean clickedIn(int x, int y, int width, int height) {
        // Edges are excluded. A match consumes the press, so only the first matching test reports
        // it.
        if (pointerDown && pointerX > x && pointerX < x + width && pointerY > y && pointerY < y + height) {
            pointerDown = false;
            return true;
        }
        return false;
    }

    public static boolean clickedButton(int x, int y, int width, int height) {
        // The box is always 44 by 44 from (x, y); width and height are not used.
        if (pointerDown && pointerX > x && pointerX < x + 44 && pointerY > y && pointerY < y + 44) {
            pointerDown = false;
            return true;
        }
        return false;
    }

    private static boolean hoveringButton(int x, int y, int width, int height) {
        // Needs no press and consumes nothing.
        if (pointerX > x && pointerX < x + 44 && pointerY > y && pointerY < y + 44) {
            return true;
        }
        return false;
    }

    public final void a(int requestId, ResponseInfo info) {
        // For code 12 with 0, the text is split into rows on "|#|" and then into cells on "|". For
        // example, "a|b|#|c" gives {{a,b},{c}}. Empty text keeps the previous table but still sets
        // infoReady. With -1, infoReady is cleared; any other value changes nothing.
        if (requestId == 12) {
            int status = info.a();
            if (status == 0) {
                infoText = info.a_2();
                GameCanvas self = this;
                if (infoText.length() > 0) {
                    self.infoTable = null;
                    String[] lines = GameUtil.splitText(self.infoText, "|#|");
                    self.infoTable = new String[lines.length][];
                    for (int i = 0; i < self.infoTable.length; i++)
                        self.infoTable[i] = GameUtil.splitText(lines[i], "|");
                }
                infoReady = true;
            } else if (status == -1)
                infoReady = false;
        }
        // Both 0 and -1 start the scene event with the same text. Other values are ignored.
        if (requestId == 3) {
            int status = info.a();
            if (status == 0) {
                startSceneEvent(info.a_2(), false);
                return;
            } else if (status == -1) {
                startSceneEvent(info.a_2(), false);
            }
        }
    }
}
