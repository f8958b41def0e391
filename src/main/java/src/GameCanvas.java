import com.tencent.mbox.cp.InfoListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This Canvas also runs as a thread body and receives InfoListener callbacks. Most game state is
 * static, so every instance shares it.
 */
public final class GameCanvas extends Canvas implements InfoListener, Runnable {
    public static int screenWidth = 640;
    public static int screenHeight = 360;
    public static boolean busy = false;
    static String[] stringTable = null;
    private int backupState;
    static boolean soundEnabled = false;
    private static int currentZone = 0;
    private static int scrollOffset = 0;
    private static int currentMap = 0;
    private int charIndex = 0;
    private static int eventCounter = 0;
    private String[] dialogLines = null;
    private int dialogId = 0;
    private static int gameState = -1;
    private static int subState=-1;
    public static int counter = 0;
    static boolean useMap = false;
    static boolean paused = false;
    static boolean updateEvents = false;
    /**
     * This counts the used entries in sprites. Script loops read the indices below it, so it must
     * stay within the array's 100 slots.
     */
    static int spriteCount;
    private static int effectCount;
    private static String[] mapList = new String[100];
    static Npc player = null;
    static Npc[] sprites = new Npc[100];
    private static Font font;
    public static int charWidth = 0;
    private static ButtonArea cutscene;
    static int fadeStep = 0;
    static int fadeAlpha = 0;
    private Image cachedImage = null;
    static MagicEffect musicPlayer = null;
    private static boolean blackout = false;
    private int introTimer = 0;
    /**
     * A static field read through a null cast never dereferences the reference, so this cannot
     * throw. It is evaluated once at class load from the initial height, giving 360 - 155 = 205,
     * and it does not follow later changes to screenHeight.
     */
    static int menuY = ((GameCanvas) null).screenHeight - 155;
    static int fadeAlpha2 = 0;
    private int[] chapterTable;
    private static int updateFlag = 0;
    private static int menuSelection = 0;
    private boolean autoMode;
    static boolean altMode = false;
    private int cameraOffsetX;
    private int cameraOffsetY;
    private int tileSize;
    private boolean loading;

    static PlayerData game;
    private static BattleScene battleScreen;
    private int tabIndex;

    private boolean hudHidden;
    private int introTimer2;
    private int itemIndex;
    private String[][] dialogOptions;
    static boolean scriptedBattle = false;
    static boolean bossSpawned = false;
    static int bonusId = 0;
    private String[] headerLines;
    private int selectedOption;
    private int bgOffsetLeft;
    private int bgOffsetRight;
    private int bandHeight;
    private int introOffsetX;
    private int introOffsetY;
    static Image head0Image = null;
    private static Image[] battleXxxImages = null;
    static int counter2 = 0;
    private int[][] cartoonFrames;
    private int animTick;
    private boolean dialogOpen;
    private boolean blackoutMode;
    private static boolean introActive = false;
    private int highlightIdA;
    private int highlightIdB;
    private boolean comboActive;
    private int comboLimit;
    private boolean actionPending;
    static boolean recording = false;
    static int stepCount = 0;
    private boolean actorsHidden;
    private int dragX;
    private int dragY;
    private int animFrame;
    private boolean deathSoundDone;
    static int chapter = 0;
    private Image cgImage;
    private int[] iconIds;
    private MagicEffect currentEffect;
    private String[] endLines;
    private static int pendingFadeId = 0;

    private void drawSlideTransition(Graphics graphics) {
        BackgroundRenderer.renderBackground(graphics);
        if (hudHidden) {
            // The band and tiles are centred vertically, so at height 360 the tiles start at y
            // 143.
            int baseY = screenHeight / 2 - 37;
            graphics.setColor(0xdd5555);
            graphics.fillRect(0, screenHeight / 2 - bandHeight / 2, screenWidth, bandHeight);
            // For the first three ticks only the band is drawn.
            if (introTimer2 < 3) {
                return;
            }
            int i8 = 0;
            // Tiles sit 125 px apart and are placed leftward from the offset. At width 640 each
            // row draws 7 tiles, covering 875 px.
            while (i8 < screenWidth / 125 + 2) {
                graphics.drawImage(battleXxxImages[0], i8 * -125 + bgOffsetLeft, baseY, 0);
                i8++;
            }
            int i9 = 0;
            while (i9 < screenWidth / 125 + 2) {
                graphics.drawImage(battleXxxImages[0], i9 * -125 + bgOffsetRight, baseY, 0);
                i9++;
            }
            // Anchor 36 is BOTTOM|LEFT and 24 is TOP|RIGHT. introOffsetY serves as the x position
            // of the second image.
            graphics.drawImage(head0Image, screenWidth + introOffsetX, baseY + 75, 36);
            graphics.drawImage(battleXxxImages[1], introOffsetY, baseY + 11, 24);
            // white flash every third frame while the slide-in settles
            if (introTimer2 < 15 && introOffsetY == 120) {
                if (counter % 3 == 0) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    return;
                }
                return;
            }
        }
    }

    private void resolveChoice() {
        // winFlag must be read before battleScreen is dropped below.
        boolean winFlag = battleScreen.winFlag;
        // Attack is floored at 1 after every battle.
        if (game.getAttack() <= 0) {
            game.setAttack(1);
        }
        battleScreen = null;
        // A won unscripted fight, or a won scripted one outside chapter 36, goes to state 2. Every
        // other outcome ends on scene 11. Each path out of a scripted battle clears the scripted
        // flags, so the next fight starts unscripted.
        if (winFlag) {
            if (bossSpawned) {
                bossSpawned = false;
                scriptedBattle = false;
            } else {
                if (!scriptedBattle) {
                    changeState(2);
                    return;
                }
                scriptedBattle = false;
                if (chapter != 36) {
                    changeState(2);
                    return;
                }
                loadCartoon(chapter);
                game.recalcCombatStats();
            }
        } else if (scriptedBattle) {
            if (bossSpawned) {
                scriptedBattle = false;
                bossSpawned = false;
                if (chapter == 10) {
                    loadCartoon(chapter);
                }
                switchScene(11);
                return;
            }
            scriptedBattle = false;
            loadCartoon(chapter);
        }
        switchScene(11);
    }

    public static void drawTextBox(Graphics graphics, int arg1, String text, int arg2, int arg3, int arg4, int arg5) {
        // The box is always 164 px wide, and arg5 gives its height.
        graphics.setClip(arg2, arg3, 164, arg5);
        // Text width is estimated as length times charWidth. Longer text scrolls left 3 px per
        // call, starting 60 px inside the box. With 20 characters at 12 px, the offset passes 300
        // on the 101st call and restarts. counter2 is static, so all scrolling boxes share one
        // offset.
        if (text.length() * charWidth > 164) {
            if ((counter2 += 3) > text.length() * charWidth + 60) {
                counter2 = 0;
            }
            graphics.setColor(0);
            graphics.drawString(text, arg2 + 60 - counter2, arg3, 0);
        } else {
            graphics.setColor(0);
            graphics.drawString(text, screenWidth >> 1, arg3, 17);
        }
        BackgroundRenderer.renderBackground(graphics);
    }

    // Executes the script command at the current step.
    private void runScript() {
        int idx = 0;
        // Every row is scanned, but only the row whose index equals stepCount acts. When that row
        // advances stepCount, the next row matches on the same pass and runs at once, so
        // consecutive advancing commands chain within one call. A row that leaves stepCount alone
        // holds the script until a later call moves it on. If stepCount is past the last row,
        // nothing runs.
        while (idx < this.cartoonFrames.length) {
            if (stepCount == idx) {
                switch (this.cartoonFrames[idx][0]) {
                    case 0:
                        int arg1 = this.cartoonFrames[idx][1];
                        for (int i = 0; i < spriteCount; ++i) {
                            if (sprites[i] != null && sprites[i].npcType == arg1) {
                                sprites[i].talking = true;
                                sprites[i].setBubbleFrame(3);
                            }
                        }
                        startDialog(this.cartoonFrames[idx][1], this.cartoonFrames[idx][2]);
                        break;
                    case 1:
                        activateGroup(this.cartoonFrames[idx][1], this.cartoonFrames[idx][2], true);
                        break;
                    case 2:
                        int arg3 = this.cartoonFrames[idx][1];
                        int arg2 = this.cartoonFrames[idx][2];
                        int dragXX = arg3;
                        int dragYY = arg2;
                        // This latches once, so later passes over the row change nothing until
                        // actorsHidden is cleared. The pixel target is divided by tileSize, which
                        // must be non-zero. The row does not advance stepCount itself.
                        if (!this.actorsHidden) {
                            this.actorsHidden = true;
                            this.dragX = dragXX / tileSize;
                            this.dragY = dragYY / tileSize;
                            player.stepX = 12;
                            player.stepY = 12;
                            busy = true;
                        }
                        break;
                    case 3:
                        final int m5 = this.cartoonFrames[idx][1];
                        if (!this.comboActive) {
                            this.comboActive = true;
                            this.comboLimit = m5;
                            this.animTick = 0;
                        }
                        break;
                    case 4:
                        final int arg4 = this.cartoonFrames[idx][1];
                        final int arg5 = this.cartoonFrames[idx][2];
                        cameraOffsetY = 0;
                        cameraOffsetX = 0;
                        player.posX = 0;
                        player.posY = 0;
                        player.moveY = 0;
                        player.moveX = 0;
                        this.loading = true;
                        // Camera and player restart at the origin and the camera steps are
                        // replayed. With stepX 12 and arg4 100, i takes 0, 12, ... 96, giving nine
                        // steps. stepX and stepY must be positive or these loops never end.
                        for (int i = 0; i < arg4; i += player.stepX) {
                            this.slideCameraStep(3);
                        }
                        for (int i = 0; i < arg5; i += player.stepY) {
                            this.slideCameraStep(1);
                        }
                        busy = false;
                        player.step = 1;
                        // Like most rows, this one moves the script to the next step only while
                        // recording.
                        if (recording) {
                            ++stepCount;
                            break;
                        }
                        break;
                    case 5:
                        final int idx2 = this.cartoonFrames[idx][1];
                        final int type = this.cartoonFrames[idx][2];
                        for (int i = 0; i < spriteCount; ++i) {
                            if (sprites[i] != null && sprites[i].npcType == idx2) {
                                sprites[i].setAnimation(type);
                            }
                        }
                        if (recording) {
                            ++stepCount;
                            break;
                        }
                        break;
                    case 6:
                        this.dialogOpen = false;
                        // -2 means no line is shown, and dialogOpen is cleared either way.
                        if (this.cartoonFrames[idx][1] != -2) {
                            startSceneEvent(BackgroundRenderer.readSayLine("/say/ts.say", this.cartoonFrames[idx][1]), false);
                            break;
                        }
                        break;
                    case 7:
                        activateSpritesByType(this.cartoonFrames[idx][1], this.cartoonFrames[idx][2], this.cartoonFrames[idx][3], true);
                        break;
                    case 8:
                        final int type2 = this.cartoonFrames[idx][1];
                        final int hidden = this.cartoonFrames[idx][2];
                        for (int i = 0; i < spriteCount; ++i) {
                            if (sprites[i] != null && sprites[i].npcType == type2) {
                                // A value of 1 shows the matching sprites and 0 hides them; any
                                // other value leaves them as they are.
                                if (hidden == 1) {
                                    sprites[i].hidden = false;
                                }
                                if (hidden == 0) {
                                    sprites[i].hidden = true;
                                }
                            }
                        }
                        if (recording) {
                            ++stepCount;
                            break;
                        }
                        break;
                    case 9:
                        final int dragX2X = this.cartoonFrames[idx][1];
                        if (!this.actorsHidden) {
                            // The target tile comes from the first sprite of the type. If none
                            // matches, dragX and dragY keep their previous values.
                            for (int i = 0; i < spriteCount; ++i) {
                                if (sprites[i] != null && sprites[i].npcType == dragX2X) {
                                    this.dragX = sprites[i].posX / tileSize;
                                    this.dragY = sprites[i].posY / tileSize;
                                    break;
                                }
                            }
                            this.actorsHidden = true;
                            player.stepX = 12;
                            player.stepY = 12;
                            busy = true;
                            break;
                        }
                        break;
                    case 10: {
                        final int endScriptType = this.cartoonFrames[idx][1];
                        this.dialogOpen = false;
                        this.closeScript();
                        for (int i = 0; i < spriteCount; ++i) {
                            if (sprites[i] != null && sprites[i].npcType == 88) {
                                sprites[i].hidden = false;
                            }
                        }
                        // Every end type has already closed the script and unhidden type 88
                        // sprites by this point. Type 0 then restores each sprite's savedHidden,
                        // which overrides that unhide. Types 2 and 99 leave by break and keep
                        // actionPending, while all other types, unlisted ones included, clear it
                        // below. Resetting stepCount to 0 also ends this pass, since later rows
                        // never have index 0.
                        if (endScriptType == 0) {
                            recording = false;
                            busy = false;
                            stepCount = 0;
                            for (int i = 0; i < spriteCount; ++i) {
                                if (sprites[i] != null) {
                                    sprites[i].hidden = sprites[i].savedHidden;
                                }
                            }
                            ++chapter;
                        } else if (endScriptType == 1) {
                            saveHeroState();
                            if (chapter == 5) {
                                // In chapter 5 each of the four item slots goes back to its base
                                // offset, or to offset + 9 when equipped. All six slot levels
                                // restart at -1, or at 10 when locked, and slot 0 is then forced
                                // to 0 unless it is locked.
                                for (int i = 0; i < 4; ++i) {
                                    game.setItem(i, game.slotOffsets[i]);
                                    if (PlayerData.equipped[i]) {
                                        game.setItem(i, game.slotOffsets[i] + 9);
                                    }
                                }
                                game.applyLevel(1);
                                PlayerData.slotLevels = new int[6];
                                for (int i = 0; i < PlayerData.slotLevels.length; ++i) {
                                    PlayerData.slotLevels[i] = -1;
                                    if (PlayerData.slotLocked[i]) {
                                        PlayerData.slotLevels[i] = 10;
                                    }
                                }
                                PlayerData.slotLevels[0] = 0;
                                if (PlayerData.slotLocked[0]) {
                                    PlayerData.slotLevels[0] = 10;
                                }
                                game.rebuildSlots();
                            }
                            this.blackoutMode = false;
                            altMode = false;
                            if (currentMap == 2) {
                                altMode = true;
                            }
                            recording = false;
                            busy = false;
                            stepCount = 0;
                            ++chapter;
                            menuSelection = 1;
                            this.changeState(4);
                        } else if (endScriptType == 3) {
                            this.blackoutMode = false;
                            recording = false;
                            busy = false;
                            stepCount = 0;
                            saveHeroState();
                            scriptedBattle = true;
                            ++chapter;
                            // chapter is incremented first, so bonusId becomes the number of the
                            // chapter just entered. Type 11 uses a fixed id instead and sets
                            // bossSpawned, which resolveChoice checks to pick its exit path.
                            bonusId = chapter;
                            bossSpawned = false;
                            this.startIntro();
                        } else if (endScriptType == 11) {
                            this.blackoutMode = false;
                            recording = false;
                            busy = false;
                            stepCount = 0;
                            saveHeroState();
                            scriptedBattle = true;
                            ++chapter;
                            bonusId = 124;
                            bossSpawned = true;
                            this.startIntro();
                        } else if (endScriptType == 2) {
                            for (int i = 0; i < spriteCount; ++i) {
                                if (sprites[i] != null && sprites[i].npcType == 88) {
                                    sprites[i].hidden = false;
                                }
                            }
                            altMode = false;
                            recording = false;
                            busy = false;
                            stepCount = 0;
                            ++chapter;
                            this.blackoutMode = false;
                            this.loadCartoon(chapter);
                            // chapterTable must hold an entry for the new chapter value.
                            this.enterMap(this.chapterTable[chapter], 6, 6, 1);
                            break;
                        } else if (endScriptType == 99) {
                            for (int i = 0; i < spriteCount; ++i) {
                                if (sprites[i] != null && sprites[i].npcType == 88) {
                                    sprites[i].hidden = false;
                                }
                            }
                            altMode = false;
                            recording = false;
                            busy = false;
                            stepCount = 0;
                            this.changeState(2);
                            break;
                        } else if (endScriptType == 5) {
                            saveHeroState();
                            this.blackoutMode = false;
                            altMode = false;
                            recording = false;
                            busy = false;
                            stepCount = 0;
                        }
                        this.actionPending = false;
                        break;
                    }
                    case 11:
                        final int g1 = this.cartoonFrames[idx][1];
                        final int g2 = this.cartoonFrames[idx][2];
                        final int cb = this.cartoonFrames[idx][3];
                        moveGroup(g1, g2, cb);
                        break;
                    case 12:
                        blackout = false;
                        final int fadeActioncode = this.cartoonFrames[idx][1];
                        final int fadeduration = this.cartoonFrames[idx][2];
                        final int fadeColor = this.cartoonFrames[idx][3];
                        // Codes 10 and 16 start fadeAlpha2 at 255 and code 90 starts it at 0. Any
                        // other code keeps the current value. iconIds needs at least three
                        // entries.
                        if (fadeActioncode == 10 || fadeActioncode == 16) {
                            fadeAlpha2 = 255;
                        }
                        if (fadeActioncode == 90) {
                            fadeAlpha2 = 0;
                        }
                        this.deathSoundDone = true;
                        this.iconIds[0] = fadeActioncode;
                        this.iconIds[1] = fadeduration;
                        this.iconIds[2] = fadeColor;
                        break;
                    case 13:
                        final int prompt = this.cartoonFrames[idx][1];
                        tabIndex = prompt;
                        this.itemIndex = 0;
                        this.dialogOptions = null;
                        this.headerLines = null;
                        // selectedOption is reset only for prompts 10, 15 and 13; the others keep
                        // the previous selection. An unlisted prompt leaves headerLines and
                        // dialogOptions null but still switches to scene 17. Prompt 5 has no
                        // header.
                        switch (prompt) {
                            case 10 -> {
                                this.selectedOption = 0;
                                this.headerLines = BackgroundRenderer.wrapText("仙魔值有什么用？", 160);
                                (this.dialogOptions = new String[3][])[0] = BackgroundRenderer.wrapText("打酱油的。", 160);
                                this.dialogOptions[1] = BackgroundRenderer.wrapText("无影的仙魔程度，影响最终秘宝开启。", 160);
                                this.dialogOptions[2] = BackgroundRenderer.wrapText("装饰，没有什么特殊用途。", 160);
                                break;
                            }
                            case 11 -> {
                                this.headerLines = BackgroundRenderer.wrapText("哪个不是获得仙魔值的方法？", 160);
                                (this.dialogOptions = new String[3][])[0] = BackgroundRenderer.wrapText("对着手机大喊我要仙魔值。", 160);
                                this.dialogOptions[1] = BackgroundRenderer.wrapText("在特殊场景杀怪或完成剧情选项。", 160);
                                this.dialogOptions[2] = BackgroundRenderer.wrapText("在药品商人处购买仙缘果或者魔缘果。", 160);
                                break;
                            }
                            case 15 -> {
                                this.selectedOption = 0;
                                this.headerLines = BackgroundRenderer.wrapText("帮陶先生找孙子？", 160);
                                (this.dialogOptions = new String[2][])[0] = BackgroundRenderer.wrapText("好。", 160);
                                this.dialogOptions[1] = BackgroundRenderer.wrapText("不好。", 160);
                                break;
                            }
                            case 5 -> {
                                this.headerLines = null;
                                (this.dialogOptions = new String[3][])[0] = BackgroundRenderer.wrapText("杀了他，不留后患。", 160);
                                this.dialogOptions[1] = BackgroundRenderer.wrapText("师徒一场，放了他吧。", 160);
                                this.dialogOptions[2] = BackgroundRenderer.wrapText("保险起见，废了他的修行。", 160);
                                break;
                            }
                            case 12 -> {
                                this.headerLines = BackgroundRenderer.wrapText("当仙值增长的时候，魔值会怎么样？", 160);
                                (this.dialogOptions = new String[3][])[0] = BackgroundRenderer.wrapText("一起增长。", 160);
                                this.dialogOptions[1] = BackgroundRenderer.wrapText("一直不变。", 160);
                                this.dialogOptions[2] = BackgroundRenderer.wrapText("将会减少。", 160);
                                break;
                            }
                            case 13 -> {
                                this.selectedOption = 0;
                                this.headerLines = BackgroundRenderer.wrapText("头上的标志怎么才能得到？", 160);
                                (this.dialogOptions = new String[2][])[0] = BackgroundRenderer.wrapText("打你一顿，直到你给我！", 160);
                                this.dialogOptions[1] = BackgroundRenderer.wrapText("按3键进入VIP界面挑战成功。", 160);
                                break;
                            }
                            case 14 -> {
                                this.headerLines = BackgroundRenderer.wrapText("法力凝露有什么用处？", 160);
                                (this.dialogOptions = new String[2][])[0] = BackgroundRenderer.wrapText("使用技能消耗凝露值不消耗魔法值。", 160);
                                this.dialogOptions[1] = BackgroundRenderer.wrapText("可以用来打酱油。", 160);
                                break;
                            }
                        }
                        this.switchScene(17);
                        break;
                    case 15:
                        final int fadeStatus = this.cartoonFrames[idx][1];
                        final int msgID = this.cartoonFrames[idx][2];
                        blackout = false;
                        pendingFadeId = fadeStatus;
                        updateFlag = 0;
                        this.deathSoundDone = true;
                        this.iconIds[0] = msgID;
                        this.iconIds[1] = 0;
                        this.iconIds[2] = 0;

                        // The message id is stored with two zero fields, and the fade id is kept
                        // for scene 16. updateFlag restarts from 0.
                        switchScene(16);
                        break;
                    case 16:
                        blackoutMode = true;
                        if (recording) {
                            ++stepCount;
                            counter = 0;
                        }
                        break;
                    case 17: {
                        this.endWaitInput();
                        break;
                    }
                    case 18: {
                        this.centerOnActor(1);
                        this.dialogOpen = true;
                        this.startSceneEvent(BackgroundRenderer.readSayLine("/say/help.say", this.cartoonFrames[idx][1]), false);
                        break;
                    }
                    case 19: {
                        this.centerOnActor(this.cartoonFrames[idx][1]);
                        this.centerOnActorLoad(this.cartoonFrames[idx][1]);
                        break;
                    }
                    case 20: {
                        final int spriteType1 = this.cartoonFrames[idx][1];
                        final int semiCoord1 = this.cartoonFrames[idx][2];
                        final int semi1 = this.cartoonFrames[idx][3];
                        this.autoMode = true;
                        altMode = true;
                        for (int i = 0; i < spriteCount; ++i) {
                            // While recording, stepCount advances once per matching sprite, so two
                            // sprites of this type make the script skip a following row. Sprites
                            // already marked dirty are left alone. posDelay and posTimer record
                            // the position the move starts from.
                            if (sprites[i] != null && sprites[i].npcType == spriteType1 && !sprites[i].dirty) {
                                final Npc sprite1 = sprites[i];
                                sprite1.looping = false;
                                sprite1.posDelay = sprite1.posX;
                                sprite1.posTimer = sprite1.posY;
                                this.centerOnActor(spriteType1);
                                sprite1.animSpeed = semiCoord1;
                                sprite1.animTimer = semi1;
                                sprite1.blocked = true;
                                busy = true;
                                sprite1.dirty = true;
                                if (recording) {
                                    ++stepCount;
                                }
                            }
                        }
                        break;
                    }
                    case 21:
                        final int index1 = 0;
                        final int spriteType2 = this.cartoonFrames[idx][1];
                        final int semiCoord2 = this.cartoonFrames[idx][2];
                        final int semi2 = this.cartoonFrames[idx][3];
                        this.autoMode = false;
                        altMode = false;
                        for (int j = 0; j < spriteCount; ++j) {
                            // This advances the step per sprite exactly as opcode 20 does, but
                            // sets looping and clears blocking.
                            if (sprites[j] != null && sprites[j].npcType == spriteType2 && !sprites[j].dirty) {
                                final Npc sprite2 = sprites[j];
                                sprite2.looping = true;
                                sprite2.posDelay = sprite2.posX;
                                sprite2.posTimer = sprite2.posY;
                                sprite2.blocked = false;
                                sprite2.animSpeed = semiCoord2;
                                sprite2.animTimer = semi2;
                                busy = true;
                                sprite2.dirty = true;
                                if (recording) {
                                    ++stepCount;
                                }
                            }
                        }
                        break;
                    case 22:
                        // The picture loads only in chapters 6 and 9 and only while cgImage is
                        // null, so rerunning the row keeps the loaded image and its timers.
                        if (chapter == 6 && this.cgImage == null) {
                            this.cgImage = BackgroundRenderer.loadImage("/cg/cg10.jpg");
                            updateFlag = 0;
                            this.introTimer = 0;
                        }
                        if (chapter == 9 && this.cgImage == null) {
                            this.cgImage = BackgroundRenderer.loadImage("/cg/cg20.jpg");
                            updateFlag = 0;
                            this.introTimer = 0;
                        }
                        blackout = false;
                        introActive = true;
                        break;
                    case 23: {
                        introActive = false;
                        if (recording) {
                            ++stepCount;
                            counter = 0;
                            break;
                        }
                        break;
                    }
                    case 24: {
                        this.startDialog(this.cartoonFrames[idx][1], this.cartoonFrames[idx][2]);
                        break;
                    }
                    case 25: {
                        // advance only once no sprite is still moving
                        int moving = 0;
                        // sprites is read here without a null check, so every entry below
                        // spriteCount must be set when this row runs.
                        for (int i = 0; i < spriteCount; ++i) {
                            if (sprites[i].dirty) {
                                moving = 1;
                            }
                        }
                        if (moving == 0) {
                            ++stepCount;
                        }
                        break;
                    }
                    case 30: {
                        activateSpritesByType(this.cartoonFrames[idx][1], this.cartoonFrames[idx][2], this.cartoonFrames[idx][3], false);
                        break;
                    }
                    case 31: {
                        activateGroup(this.cartoonFrames[idx][1], this.cartoonFrames[idx][2], false);
                        break;
                    }
                    case 32: {
                        final int mask5 = this.cartoonFrames[idx][1];
                        final int otherMask = this.cartoonFrames[idx][2];
                        blackoutMode = true;
                        this.highlightIdA = mask5;
                        this.highlightIdB = otherMask;
                        if (recording) {
                            ++stepCount;
                            counter = 0;
                            break;
                        }
                        break;
                    }
                    case 33: {
                        this.endWaitInput();
                        break;
                    }
                    case 34: {
                        this.dialogOpen = true;
                        this.startSceneEvent(BackgroundRenderer.readSayLine("/say/rw.say", this.cartoonFrames[idx][1]), false);
                        break;
                    }
                }
            }
            ++idx;
        }
    }

    private void endWaitInput() {
        // This closes a wait row for opcodes 17 and 33. The step advances and counter restarts
        // from 0 only while recording.
        this.blackoutMode = false;
        if (recording) {
            ++stepCount;
            counter = 0;
        }
    }

    private void resetWaitState() {
        // This clears the flag set by fade rows 12 and 15. The step advances and animFrame resets
        // only while recording, but the effect and end lines are dropped either way.
        this.deathSoundDone = false;
        if (recording) {
            ++stepCount;
            this.animFrame = 0;
        }
        this.currentEffect = null;
        this.endLines = null;
    }
}
