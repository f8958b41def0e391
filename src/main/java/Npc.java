/*
 * Models one actor that wraps a MagicEffect sprite and tracks a pixel position, with box tests,
 * bounded movement and drawing. Callers pick a constructor by what they have: a template to copy,
 * a ready effect whose box 0 and box 1 give the sizes, a bare type with fixed sizes, or a type
 * plus effect that also loads tag and bubble sprites. Each frame, update() advances the sprites
 * and paint() draws them at posX/posY plus a camera offset. Movement goes through tryMoveSmooth or
 * tryMoveStep, which bump the screenX/screenY counters against limits and then shift posX/posY.
 * The nine parallel slot arrays hold entries written by startSlot, and activeSlot points at the
 * last one written.
 */
import javax.microedition.lcdui.Graphics;

public final class Npc {
    /**
     * The seven slot arrays are parallel, each with nine entries, so a slot index must be 0 to 8,
     * and entry i of every array describes the same slot.
     */
    public boolean[] slotUsed = {false, false, false, false, false, false, false, false, false};
    public int[] slotOffsetX = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int[] slotRise = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int[] slotOffsetY = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int[] slotState = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int[] slotValue = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int[] slotKind = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int activeSlot = 0;
    public int state = 0;
    public int kind = 0;
    public boolean visible = false;
    public boolean active = false;
    public boolean carriesHero = false;
    public boolean showingTag = false;
    public boolean talking = false;
    public boolean keepsAnimation = false;
    public boolean moving = false;
    public int moveStartX = 0;
    public int moveStartY = 0;
    public int moveDistance = 0;
    public int moveDirection = 0;
    /**
     * Chooses the bubble animation in paint(); only 0 and 1 draw a bubble, and the type-and-effect
     * constructor starts it at -1 so none shows until a caller sets it.
     */
    public int frame = 0;
    boolean initialized = false;
    /**
     * Animation indices run 0 to 3 walk, 4 to 7 stand and 8 to 11 fly, each group ordered up,
     * down, left, right, the same order as the direction codes of the move methods.
     */
    public static int ANIM_WALK_UP = 0;
    public static int ANIM_WALK_DOWN = 1;
    public static int ANIM_WALK_LEFT = 2;
    public static int ANIM_WALK_RIGHT = 3;
    public static int ANIM_STAND_UP = 4;
    public static int ANIM_STAND_DOWN = 5;
    public static int ANIM_STAND_LEFT = 6;
    public static int ANIM_STAND_RIGHT = 7;
    public static int ANIM_FLY_UP = 8;
    public static int ANIM_FLY_DOWN = 9;
    public static int ANIM_FLY_LEFT = 10;
    public static int ANIM_FLY_RIGHT = 11;
    public int homeX = 0;
    public int homeY = 0;
    public int serial;
    public int animIndex;
    /**
     * Counters that the tryMove methods bound against 0 and the caller's limits, kept apart from
     * the pixel position posX/posY.
     */
    public int screenX;
    public int screenY;
    /**
     * Pixel position used for drawing and box tests; intersects() treats it as the centre, while
     * overlaps() adds the sprite's box offset to it.
     */
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int hitWidth;
    public int hitHeight;
    public int npcType;
    public int stepX;
    public int stepY;
    public int step;
    public int counter = 0;
    public boolean ready = true;
    public boolean enabled = false;
    public MagicEffect sprite = null;
    public int doorDirection = 0;
    public int chapter;
    public boolean reset;
    public int pauseTimer = 0;
    public int interactType = 0;
    int phase = 0;
    int delayA = 0;
    int delayB = 0;
    int delayC = 0;
    /**
     * Offset of box 0 from posX/posY, read from the sprite in the effect constructors; it stays 0
     * in the others.
     */
    private int boxX = 0;
    private int boxY = 0;
    int boxWidth = 0;
    int boxHeight = 0;
    int tagOffset = 0;
    MagicEffect tagSprite = null;
    private MagicEffect bubbleSprite = null;
    int frameHeight = 0;
    public boolean interactPending = false;
    public int interactIndex = 0;
    public boolean countsStep = false;
    public boolean taken = false;
    public boolean persistent = false;
    public boolean solid = false;
    public boolean savedSolid = false;
    public boolean inBattle = false;
    public boolean onPlayer = false;
    public int amount = 0;

    /**
     * Builds a new MagicEffect from the template instead of storing the template, then clears
     * every slot. No box sizes are read here, so width, height and the box fields stay 0.
     */
    public Npc(MagicEffect template, int kind, int x, int y) {
        this.animIndex = 0;
        this.kind = kind;
        this.enabled = true;
        this.posX = x;
        this.posY = y;
        this.state = 0;
        this.sprite = null;
        this.sprite = new MagicEffect(template);
        this.sprite.setPosition(0, 0);
        this.sprite.setAnimation(0);
        this.sprite.setFrame(0);

        for (int i = 0; i < this.slotUsed.length; ++i) {
            this.slotUsed[i] = false;
        }

        for (int i = 0; i < this.slotOffsetX.length; ++i) {
            this.slotOffsetX[i] = 0;
        }

        for (int i = 0; i < this.slotRise.length; ++i) {
            this.slotRise[i] = 0;
        }

        for (int i = 0; i < this.slotOffsetY.length; ++i) {
            this.slotOffsetY[i] = 0;
        }

        for (int i = 0; i < this.slotState.length; ++i) {
            this.slotState[i] = 0;
        }

        for (int i = 0; i < this.slotValue.length; ++i) {
            this.slotValue[i] = 0;
        }

        for (int i = 0; i < this.slotKind.length; ++i) {
            this.slotKind[i] = 0;
        }

        this.activeSlot = 0;
    }

    /**
     * Stores the given effect itself, so NPCs built from one effect share its animation state. Box
     * 0 gives width and height and box 1 the hit size; npcType is -1 and no tag or bubble sprite
     * is loaded, so paintTag() draws nothing and paint() draws no bubble.
     */
    public Npc(MagicEffect effect) {
        this.phase = 0;
        this.npcType = -1;
        this.enabled = true;
        this.animIndex = 0;
        this.sprite = null;
        this.sprite = effect;
        this.sprite.setPosition(0, 0);
        this.sprite.setAnimation(0);
        this.sprite.setFrame(0);
        this.resetPosition(0, 0);
        this.width = this.sprite.getBoxWidth(0);
        this.height = this.sprite.getBoxHeight(0);
        this.hitWidth = this.sprite.getBoxWidth(1);
        this.hitHeight = this.sprite.getBoxHeight(1);
        this.boxX = this.sprite.getBoxX(0);
        this.boxY = this.sprite.getBoxY(0);
        // overlaps() adds boxWidth and boxHeight, box 0's size, to boxX and boxY to get the
        // far edges.
        this.boxWidth = this.sprite.getBoxWidth(0);
        this.boxHeight = this.sprite.getBoxHeight(0);
        // For example, a frame 48 pixels high gives a tagOffset of 38.
        this.tagOffset = this.sprite.getHeight() - 10;
    }

    /**
     * Builds an NPC without a sprite; because startType is 0, only case 0 of the switch runs,
     * giving a 14 by 8 box and 4-pixel steps.
     */
    public Npc(int type) {
        this.homeX = 0;
        this.homeY = 0;
        this.sprite = null;
        // the type argument is ignored; every NPC built here starts as type 0
        int startType = 0;
        this.pauseTimer = 0;
        this.interactType = 0;
        this.npcType = startType;
        this.reset = false;
        this.enabled = true;
        switch (startType) {
            case 0:
                this.enabled = true;
                this.width = 14;
                this.height = 8;
                this.hitWidth = 14;
                this.hitHeight = 8;
                this.stepX = 4;
                this.stepY = 4;
                this.step = 1;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                this.stepX = 4;
                this.stepY = 4;
                break;
            case 63:
                this.stepX = 2;
                this.stepY = 2;
        }

        this.resetPosition(0, 0);
    }

    /**
     * Like the single-effect constructor, but it also stores the type and loads the tag and bubble
     * sprites from resource files, which setTagFrame() and the bubble in paint() need.
     */
    public Npc(int type, MagicEffect effect) {
        this.initialized = false;
        this.frame = -1;
        this.enabled = true;
        this.homeX = 0;
        this.homeY = 0;
        this.animIndex = 0;
        this.sprite = null;
        this.sprite = effect;
        this.sprite.setPosition(0, 0);
        this.sprite.setAnimation(0);
        this.sprite.setFrame(0);
        this.npcType = type;
        this.resetPosition(0, 0);
        this.width = this.sprite.getBoxWidth(0);
        this.height = this.sprite.getBoxHeight(0);
        this.hitWidth = this.sprite.getBoxWidth(1);
        this.hitHeight = this.sprite.getBoxHeight(1);
        this.boxX = this.sprite.getBoxX(0);
        this.boxY = this.sprite.getBoxY(0);
        this.boxWidth = this.sprite.getBoxWidth(0);
        this.boxHeight = this.sprite.getBoxHeight(0);
        this.tagOffset = this.sprite.getHeight() - 10;
        this.tagSprite = null;
        this.tagSprite = new MagicEffect("/npc/biaoq.sprite", "/npc/biaoq.png");
        this.bubbleSprite = null;
        this.bubbleSprite = new MagicEffect("/npc/tw.sprite", "/npc/tw.png");
    }

    /**
     * Tests this NPC's box 0, placed at posX/posY, against a rectangle at x, y sized by other's
     * width and height. The comparisons are strict, so boxes that only share an edge do not
     * overlap. A disabled NPC never overlaps, and any exception, such as a null other, gives
     * false. Example: boxX 0, boxWidth 16 and posX 100 span 100 to 116; a rectangle at x 116
     * misses, one at x 115 hits.
     */
    public final boolean overlaps(int x, int y, Npc other) {
        try {
            int leftA = this.boxX;
            int topA = this.boxY;
            int widthA = this.boxWidth;
            int heightA = this.boxHeight;

            if (!this.enabled) {
                return false;
            }

            int leftB = x;
            int topB = y;
            int widthB = other.width;
            int heightB = other.height;

            return leftA + this.posX < leftB + widthB
                    && leftA + widthA + this.posX > leftB
                    && topA + this.posY < topB + heightB
                    && topA + heightA + this.posY > topB;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same test as overlaps() with box 0 grown by 5 pixels on every side, so a 16 by 16 box
     * becomes 26 by 26 and also matches rectangles less than 5 pixels away.
     */
    public final boolean overlapsExpanded(int x, int y, Npc other) {
        try {
            int leftA = this.boxX - 5;
            int topA = this.boxY - 5;
            int widthA = this.boxWidth + 10;
            int heightA = this.boxHeight + 10;

            if (!this.enabled) {
                return false;
            }

            int leftB = x;
            int topB = y;
            int widthB = other.width;
            int heightB = other.height;

            return leftA + this.posX < leftB + widthB
                    && leftA + widthA + this.posX > leftB
                    && topA + this.posY < topB + heightB
                    && topA + heightA + this.posY > topB;
        } catch (Exception e) {
            return false;
        }
    }

    public final void update() {
        if (this.enabled) {
            this.sprite.update();
            if (this.bubbleSprite != null) {
                this.bubbleSprite.update();
            }
            if (this.tagSprite != null) {
                this.tagSprite.update();
            }

            // Kinds 10 to 14 disable themselves once their sprite reports finished, which stops
            // further updates, drawing and overlap hits.
            if ((this.kind == 10
                    || this.kind == 12
                    || this.kind == 11
                    || this.kind == 13
                    || this.kind == 14) && this.sprite.finished) {
                this.enabled = false;
            }
        }
    }

    /**
     * Writes a slot entry and makes it the active slot. If the requested slot is in use, slots 0
     * to 3 move to the next one and 4 or higher fall back to 0, without checking that slot, so any
     * entry there is overwritten. Example: slot 2 in use gives 3, slot 6 in use gives 0.
     */
    public final void startSlot(int slot, int textKind, int value, boolean flag) {
        this.frameHeight = this.sprite.getHeight();
        int target;
        if (this.slotUsed[slot]) {
            if (slot < 4) {
                target = slot + 1;
            } else {
                target = 0;
            }
        } else {
            target = slot;
        }

        this.slotUsed[target] = true;
        this.slotOffsetX[target] = 0;
        // The y offset scales with BattleScene.hitCount, so a hitCount of 3 gives 15.
        this.slotOffsetY[target] = 5 * BattleScene.hitCount;
        this.slotRise[target] = 0;
        this.slotState[target] = 0;
        this.slotKind[target] = textKind;
        this.slotValue[target] = value;
        this.activeSlot = target;
    }

    public final boolean isFinished() {
        return this.sprite.finished;
    }

    public final void setStep(byte value) {
        this.step = value;
    }

    /**
     * Ignores both arguments and zeroes the pixel position and both screen counters.
     */
    private void resetPosition(int ignored1, int ignored2) {
        this.posX = 0;
        this.screenX = 0;
        this.posY = 0;
        this.screenY = 0;
    }

    /**
     * Restarts only when the index changes, so calling this every frame with the same index lets
     * the animation play on; forceAnimation() restarts even on the same index.
     */
    public final void setAnimation(int index) {
        if (this.animIndex != index) {
            this.animIndex = index;
            this.sprite.setAnimation(index);
            this.sprite.setFrame(0);
            this.sprite.frameTimer = 0;
        }
    }

    public final void forceAnimation(int index) {
        this.animIndex = index;
        this.sprite.setAnimation(index);
        this.sprite.setFrame(0);
        this.sprite.frameTimer = 0;
    }

    /**
     * Direction 0 moves up, 1 down, 2 left and 3 right; any other value does nothing. screenY counts
     * steps on the vertical axis and screenX on the horizontal one. Each counter grows by the same
     * step that moveByStep applies. The limit is checked before the step, so a counter can pass it
     * by up to one step. For example, screenY 6, limitY 8 and stepY 4 end at screenY 10.
     */
    public final void tryMoveSmooth(int direction, int ignored1, int ignored2, int limitX, int limitY) {
        switch (direction) {
            case 0:
                if (this.screenY > 0) {
                    this.screenY -= this.stepY;
                    this.moveByStep(direction);
                }
                break;
            case 1:
                if (this.screenY < limitY) {
                    this.screenY += this.stepY;
                    this.moveByStep(direction);
                }
                break;
            case 2:
                if (this.screenX > 0) {
                    this.screenX -= this.stepX;
                    this.moveByStep(direction);
                }
                break;
            case 3:
                if (this.screenX < limitX) {
                    this.screenX += this.stepX;
                    this.moveByStep(direction);
                }
        }
    }

    /**
     * Unit version of tryMoveSmooth: counters change by 1 and posX/posY by 1 pixel, so a counter
     * that starts within 0 and its limit stays there. Other direction codes do nothing.
     */
    public final void tryMoveStep(int direction, int ignored1, int ignored2, int limitX, int limitY) {
        switch (direction) {
            case 0:
                if (this.screenY > 0) {
                    --this.screenY;
                    this.moveByUnit(direction);
                }
                break;
            case 1:
                if (this.screenY < limitY) {
                    ++this.screenY;
                    this.moveByUnit(direction);
                }
                break;
            case 2:
                if (this.screenX > 0) {
                    --this.screenX;
                    this.moveByUnit(direction);
                }
                break;
            case 3:
                if (this.screenX < limitX) {
                    ++this.screenX;
                    this.moveByUnit(direction);
                }
        }
    }

    /**
     * Shifts the pixel position by stepX or stepY with codes 0 up, 1 down, 2 left, 3 right,
     * without any bound check; other codes change nothing.
     */
    public final void moveByStep(int direction) {
        switch (direction) {
            case 0:
                this.posY -= this.stepY;
                break;
            case 1:
                this.posY += this.stepY;
                break;
            case 2:
                this.posX -= this.stepX;
                break;
            case 3:
                this.posX += this.stepX;
        }
    }

    public final void moveByUnit(int direction) {
        switch (direction) {
            case 0:
                --this.posY;
                break;
            case 1:
                ++this.posY;
                break;
            case 2:
                --this.posX;
                break;
            case 3:
                ++this.posX;
        }
    }

    /**
     * Treats posX/posY as the centre of a width by height box and compares both boxes strictly.
     * Halving rounds down: width 15 at posX 100 spans 93 to 108.
     */
    public final boolean intersects(Npc other) {
        return this.posX - this.width / 2 < other.posX - other.width / 2 + other.width
                && this.posX - this.width / 2 + this.width > other.posX - other.width / 2
                && this.posY - this.height / 2 < other.posY - other.height / 2 + other.height
                && this.posY - this.height / 2 + this.height > other.posY - other.height / 2;
    }

    /**
     * A bubble is drawn only for npcType 40, 42, 43, 44 or 45 with frame 0 or 1; frame picks the
     * bubble animation, which is restarted only when it changes.
     */
    public final void paint(Graphics g, int offsetX, int offsetY) {
        if (this.enabled) {
            int drawX = offsetX + this.posX;
            int drawY = offsetY + this.posY;
            this.sprite.paint(g, drawX, drawY);
            int bubbleFrame;
            if (this.npcType >= 40 && this.npcType <= 45 && this.npcType != 41 && (bubbleFrame = this.frame) >= 0 && bubbleFrame < 2) {
                if (this.bubbleSprite != null && this.bubbleSprite.animation != bubbleFrame) {
                    this.bubbleSprite.setAnimation(bubbleFrame);
                    this.bubbleSprite.setFrame(0);
                }
                if (this.bubbleSprite != null) {
                    this.bubbleSprite.paint(g, drawX, drawY);
                }
            }
        }
    }

    /**
     * Needs the tag sprite, which only the type-and-effect constructor loads; the animation
     * restarts only when the index changes.
     */
    public final void setTagFrame(int index) {
        if (this.tagSprite.animation != index) {
            this.tagSprite.setAnimation(index);
            this.tagSprite.setFrame(0);
        }
    }

    /**
     * Draws at the given coordinates as passed, adding no posX/posY, so callers place the tag
     * themselves.
     */
    public final void paintTag(Graphics g, int x, int y) {
        if (this.tagSprite != null) {
            this.tagSprite.paint(g, x, y);
        }
    }
}
