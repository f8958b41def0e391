import com.qq.sms.QQSMS;
import com.tencent.mbox.cp.InfoListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The game's main canvas. It runs per-frame logic, touch input, actor movement and map
 * transitions.
 */
public final class GameCanvas extends Canvas implements InfoListener, Runnable {
    public static int screenWidth = 640;
    public static int screenHeight = 360;
    /**
     * Cleared when any actor move or slide finishes.
     */
    public static boolean busy = false;
    static String[] textLines = null;
    private static String[] messageLines = null;
    private int selectedIndex = 0;
    static boolean inputLocked = false;
    private static int stateTimer = 0;
    private static int subTimer = 0;
    private static int currentMap = 0;
    private int tickCount = 0;
    private int dialogPage;
    private String[] dialogLines = null;
    private int dialogTimer = 0;
    private static int lastState = -1;
    private static int gameState = -1;
    public static int frameCount = 0;
    private static iApp app = null;
    static boolean confirmPressed = false;
    static boolean upPressed = false;
    static boolean downPressed = false;
    static boolean leftPressed = false;
    static boolean rightPressed = false;
    static int actorCount;
    private static int effectCount;
    private static int imageCount = 0;
    private static String[] imageNames = new String[100];
    private static Image[] images = new Image[100];
    static Npc hero = null;
    /**
     * Fixed capacity of 100. Only the first actorCount entries are scanned, and entries may be
     * null.
     */
    static Npc[] actors = new Npc[100];
    private static Font font;
    public static int fontHeight = 0;
    public static QQSMS sms;
    private static ButtonArea leftButton;
    private static ButtonArea rightButton;
    static boolean connected = false;
    static int pendingSteps = 0;
    static int fadeStep = 0;
    private static MagicEffect arrowPointer = null;
    private Image backgroundImage = null;
    private Image iconImage = null;
    static MagicEffect attackEffect = null;
    static MagicEffect hitEffect = null;
    static MagicEffect deathEffect = null;
    private Image bannerImage = null;
    private MagicEffect coinEffect = null;
    private int buttonX = 460;
    private int buttonY = 250;
    static int dpadX = 20;
    /**
     * Reading a static field through a null cast never throws, because only the declared type is
     * used. It runs once at class load, so it sees 360 only because screenHeight is declared above
     * it. Here 360 - 155 = 205. Later changes to screenHeight do not move the d-pad.
     */
    static int dpadY = ((GameCanvas) null).screenHeight - 155;
    /**
     * Fixed at class load from the initial width: 640 - 130 = 510.
     */
    static int actionButtonX = ((GameCanvas) null).screenWidth - 130;
    /**
     * Fixed at class load from the initial height: 360 - 100 = 260.
     */
    static int actionButtonY = ((GameCanvas) null).screenHeight - 100;
    private static int heroDirection = 0;
    private boolean slideLocked;
    private boolean windFalling;
    private int arrowSide;
    private boolean targetOffscreen;
    private static int savedAction = 0;
    private static boolean sliding = false;
    private static int slideStartX = 0;
    private static int slideStartY = 0;
    private static int slideDistance = 0;
    private boolean flyAnimations;
    static boolean flying = false;
    private String mapName;
    private int cameraX;
    private int cameraY;
    private int tileSize;
    static PlayerData playerData;
    private boolean transitioning;
    private int transitionTick;
    static boolean autoMove = false;
    private int bgOffsetLeft;
    private int bgOffsetRight;
    private int bandHeight;
    private int introOffsetX;
    private int introOffsetY;
    private static MagicEffect backgroundEffect = null;
    private int waitTimer;
    private boolean waiting;
    private int waitLimit;
    private boolean actionPending;
    private int actionTimer;
    static boolean scriptMode = false;
    static int scriptStep = 0;
    private boolean autoWalking;
    private int walkTargetX;
    private int walkTargetY;
    private static int nextLevelIndex = 0;
    private static boolean levelRewardReady = false;
    private boolean scriptPaused;
    static int progress = 0;
    static int killCount = 0;
    private static int switchCount = 0;
    static boolean hasAmulet = false;
    static boolean hasRelic = false;
    /**
     * -1 means no d-pad direction is held. Otherwise it holds the direction code 0–3.
     */
    private static int heldDirection = -1;

    /** Per-frame game logic: achievements, actors, touch input, scripted walking and the map transition. */
    private void updateGame() {
        // Any exception ends the rest of this frame after being printed. The next frame starts
        // over, so a step that keeps failing also blocks every step after it.
        try {
            backgroundEffect.tick();
            // A wind fall waits for the hero sprite's animation to end before releasing busy.
            if (windFalling && actors[0].isAnimationDone()) {
                windFalling = false;
                busy = false;
                if (currentMap == 2) {
                    // Map 2 sends the hero back to map 1 at tile (35, 14). The map is entered
                    // before its objects and NPCs are loaded.
                    enterMap(1, 35 * tileSize, 14 * tileSize);
                    loadObjects(1);
                    loadNpcs(1);
                }
                showMessage("\u88ab\u98ce\u5439\u4e0b\u6765\u4e86\n\u91cd\u65b0\u5f00\u59cb", false);
            }
            // Achievements and tasks are not checked during a script or a map transition. Each
            // achievement also skips gameState 14.
            if (!scriptMode && !transitioning) {
                if (!PlayerData.achievementsLocked) {
                    // The break keeps this achievement from being granted more than once in the
                    // same frame.
                    if (!PlayerData.achievements[0] && gameState != 14) {
                        for (int i1 = 0; i1 < Treasures.found.length; i1++) {
                            if (Treasures.found[i1]) {
                                PlayerData.achievements[0] = true;
                                PlayerData.achievementPoints += AchievementTable.points[0];
                                showTimedMessage("\u83b7\u5f97\u6210\u5c31\n" + AchievementTable.names[0], false, 2);
                                break;
                            }
                        }
                    }
                    // Granted on map 2 below tile row 32 and left of tile column 4.
                    if (!PlayerData.achievements[1] && gameState != 14 && currentMap == 2 && hero.y > 32 * tileSize
                            && hero.x < 4 * tileSize) {
                        PlayerData.achievements[1] = true;
                        PlayerData.achievementPoints += AchievementTable.points[1];
                        showTimedMessage("\u83b7\u5f97\u6210\u5c31\n" + AchievementTable.names[1], false, 2);
                    }
                    // Kill thresholds are 10, 50 and 500. Each is checked on its own, so one frame
                    // can grant several.
                    if (!PlayerData.achievements[2] && gameState != 14 && killCount >= 10) {
                        PlayerData.achievements[2] = true;
                        PlayerData.achievementPoints += AchievementTable.points[2];
                        showTimedMessage("\u83b7\u5f97\u6210\u5c31\n" + AchievementTable.names[2], false, 2);
                    }
                    if (!PlayerData.achievements[3] && gameState != 14 && killCount >= 50) {
                        PlayerData.achievements[3] = true;
                        PlayerData.achievementPoints += AchievementTable.points[3];
                        showTimedMessage("\u83b7\u5f97\u6210\u5c31\n" + AchievementTable.names[3], false, 2);
                    }
                    if (!PlayerData.achievements[4] && gameState != 14 && killCount >= 500) {
                        PlayerData.achievements[4] = true;
                        PlayerData.achievementPoints += AchievementTable.points[4];
                        showTimedMessage("\u83b7\u5f97\u6210\u5c31\n" + AchievementTable.names[4], false, 2);
                    }
                    // Level achievements (10, 20, 40, 70) only count once progress is past 5.
                    if (!PlayerData.achievements[5] && progress > 5 && gameState != 14 && playerData.getLevel() >= 10) {
                        PlayerData.achievements[5] = true;
                        PlayerData.achievementPoints += AchievementTable.points[5];
                        showTimedMessage("\u83b7\u5f97\u6210\u5c31\n" + AchievementTable.names[5], false, 2);
                    }
                    if (!PlayerData.achievements[6] && progress > 5 && gameState != 14 && playerData.getLevel() >= 20) {
                        PlayerData.achievements[6] = true;
                        PlayerData.achievementPoints += AchievementTable.points[6];
                        showTimedMessage("\u83b7\u5f97\u6210\u5c31\n" + AchievementTable.names[6], false, 2);
                    }
                    if (!PlayerData.achievements[7] && progress > 5 && gameState != 14 && playerData.getLevel() >= 40) {
                        PlayerData.achievements[7] = true;
                        PlayerData.achievementPoints += AchievementTable.points[7];
                        showTimedMessage("\u83b7\u5f97\u6210\u5c31\n" + AchievementTable.names[7], false, 2);
                    }
                    if (!PlayerData.achievements[8] && progress > 5 && gameState != 14 && playerData.getLevel() >= 70) {
                        PlayerData.achievements[8] = true;
                        PlayerData.achievementPoints += AchievementTable.points[8];
                        showTimedMessage("\u83b7\u5f97\u6210\u5c31\n" + AchievementTable.names[8], false, 2);
                    }
                    // Money thresholds are 5000, 50000 and 99999.
                    if (!PlayerData.achievements[9] && gameState != 14 && playerData.money >= 5000) {
                        PlayerData.achievements[9] = true;
                        PlayerData.achievementPoints += AchievementTable.points[9];
                        showTimedMessage("\u83b7\u5f97\u6210\u5c31\n" + AchievementTable.names[9], false, 2);
                    }
                    if (!PlayerData.achievements[10] && gameState != 14 && playerData.money >= 50000) {
                        PlayerData.achievements[10] = true;
                        PlayerData.achievementPoints += AchievementTable.points[10];
                        showTimedMessage("\u83b7\u5f97\u6210\u5c31\n" + AchievementTable.names[10], false, 2);
                    }
                    if (!PlayerData.achievements[11] && gameState != 14 && playerData.money >= 99999) {
                        PlayerData.achievements[11] = true;
                        PlayerData.achievementPoints += AchievementTable.points[11];
                        showTimedMessage("\u83b7\u5f97\u6210\u5c31\n" + AchievementTable.names[11], false, 2);
                    }
                    if (!PlayerData.achievements[12] && gameState != 14) {
                        // any skill at its maximum level
                        for (int i1 = 0; i1 < playerData.skills.length; i1++) {
                            if (playerData.skills[i1].level >= playerData.skills[i1].maxLevel) {
                                PlayerData.achievements[12] = true;
                                PlayerData.achievementPoints += AchievementTable.points[12];
                                showTimedMessage("\u83b7\u5f97\u6210\u5c31\n" + AchievementTable.names[12], false, 2);
                                break;
                            }
                        }
                    }
                    // If there are no skills, notMaxed stays false and this achievement is granted
                    // at once. The loop above grants nothing on an empty array.
                    if (!PlayerData.achievements[13] && gameState != 14) {
                        // every skill at its maximum level
                        boolean notMaxed = false;
                        for (int i2 = 0; i2 < playerData.skills.length; i2++) {
                            if (playerData.skills[i2].level < playerData.skills[i2].maxLevel) {
                                notMaxed = true;
                            }
                        }
                        if (!notMaxed) {
                            PlayerData.achievements[13] = true;
                            PlayerData.achievementPoints += AchievementTable.points[13];
                            showTimedMessage("\u83b7\u5f97\u6210\u5c31\n" + AchievementTable.names[13], false, 2);
                        }
                    }
                    if (!PlayerData.achievements[14] && gameState != 14 && Shop.owned[0] >= Shop.required[0]) {
                        PlayerData.achievements[14] = true;
                        PlayerData.achievementPoints += AchievementTable.points[14];
                        showTimedMessage("\u83b7\u5f97\u6210\u5c31\n" + AchievementTable.names[14], false, 2);
                    }
                    if (!PlayerData.achievements[15] && gameState != 14 && hasAmulet) {
                        PlayerData.achievements[15] = true;
                        PlayerData.achievementPoints += AchievementTable.points[15];
                        showTimedMessage("\u83b7\u5f97\u6210\u5c31\n" + AchievementTable.names[15], false, 2);
                    }
                    if (!PlayerData.achievements[16] && gameState != 14 && hasRelic) {
                        PlayerData.achievements[16] = true;
                        PlayerData.achievementPoints += AchievementTable.points[16];
                        showTimedMessage("\u83b7\u5f97\u6210\u5c31\n" + AchievementTable.names[16], false, 2);
                    }
                    if (!PlayerData.achievements[17] && gameState != 14 && switchCount >= 10) {
                        PlayerData.achievements[17] = true;
                        PlayerData.achievementPoints += AchievementTable.points[17];
                        showTimedMessage("\u83b7\u5f97\u6210\u5c31\n" + AchievementTable.names[17], false, 2);
                    }
                    if (!PlayerData.achievements[18] && gameState != 14 && Items.counts[40] >= 2) {
                        PlayerData.achievements[18] = true;
                        PlayerData.achievementPoints += AchievementTable.points[18];
                        showTimedMessage("\u83b7\u5f97\u6210\u5c31\n" + AchievementTable.names[18], false, 2);
                    }
                }
                checkTasks();
            }
            updateTimers();
            // The reward flag stays set until the left-column button at y = 110 is tapped and
            // consumes it.
            if (!levelRewardReady && progress > 5 && playerData.getLevel() >= AchievementTable.levelThresholds[nextLevelIndex]) {
                levelRewardReady = true;
            }
            updateAnimations();
            updateEffects();
            // If no type-64 actor in action 1 exists this frame, targetOffscreen is reset below so
            // the arrow is not left showing.
            boolean targetFound = false;
            for (int i2 = 0; i2 < actorCount; i2++) {
                if (actors[i2] != null) {
                    if (actors[i2].active) {
                        if (actors[i2].type == 64 && actors[i2].action == 1) {
                            targetFound = true;
                            Npc target = actors[i2];
                            if (target.active) {
                                // the pointer arrow is only needed while the target is outside the view
                                if (target.x + target.width / 2 > -cameraX && target.y + target.height / 2 > -cameraY
                                        && target.x - target.width / 2 < -cameraX + screenWidth
                                        && target.y - target.height / 2 < -cameraY + screenHeight) {
                                    targetOffscreen = false;
                                } else {
                                    targetOffscreen = true;
                                }
                                // arrowSide: 0 above, 1 below, 2 left, 3 right. The longer axis
                                // distance decides the side, and a tie goes to the vertical side.
                                // A target with the same x as the hero counts as being on the
                                // right. Within 40 px on the other axis, the straight frame (2, 5,
                                // 8 or 11) replaces the diagonal one.
                                if (target.x < hero.x) {
                                    if (target.y < hero.y) {
                                        if (distanceX(target) > distanceY(target)) {
                                            arrowSide = 2;
                                            arrowPointer.setFrame(0);
                                            if (Math.abs(target.y - hero.y) < 40) {
                                                arrowPointer.setFrame(2);
                                            }
                                        } else {
                                            arrowSide = 0;
                                            arrowPointer.setFrame(3);
                                            if (Math.abs(target.x - hero.x) < 40) {
                                                arrowPointer.setFrame(5);
                                            }
                                        }
                                    } else if (distanceX(target) > distanceY(target)) {
                                        arrowSide = 2;
                                        arrowPointer.setFrame(1);
                                        if (Math.abs(target.y - hero.y) < 40) {
                                            arrowPointer.setFrame(2);
                                        }
                                    } else {
                                        arrowSide = 1;
                                        arrowPointer.setFrame(9);
                                        if (Math.abs(target.x - hero.x) < 40) {
                                            arrowPointer.setFrame(11);
                                        }
                                    }
                                } else if (target.y < hero.y) {
                                    if (distanceX(target) > distanceY(target)) {
                                        arrowSide = 3;
                                        arrowPointer.setFrame(6);
                                        if (Math.abs(target.y - hero.y) < 40) {
                                            arrowPointer.setFrame(8);
                                        }
                                    } else {
                                        arrowSide = 0;
                                        arrowPointer.setFrame(4);
                                        if (Math.abs(target.x - hero.x) < 40) {
                                            arrowPointer.setFrame(5);
                                        }
                                    }
                                } else if (distanceX(target) > distanceY(target)) {
                                    arrowSide = 3;
                                    arrowPointer.setFrame(7);
                                    if (Math.abs(target.y - hero.y) < 40) {
                                        arrowPointer.setFrame(8);
                                    }
                                } else {
                                    arrowSide = 1;
                                    arrowPointer.setFrame(10);
                                    if (Math.abs(target.x - hero.x) < 40) {
                                        arrowPointer.setFrame(11);
                                    }
                                }
                            }
                        }
                        // Script-locked actors are not updated by this loop.
                        if (!actors[i2].scriptLocked) {
                            actors[i2].update();
                        }
                        // Movement runs at 4 px per frame, and the distance check comes before the
                        // step. With moveDistance 40, the actor moves for 10 frames and stops on
                        // the 11th. With 42, it stops at 44.
                        if (actors[i2].moving) {
                            Npc actor = actors[i2];
                            // keepAnimation actors move the same way but keep whatever action they
                            // already show.
                            if (!actor.keepAnimation) {
                                if (actor.moveDirection == 0) {
                                    if (Math.abs(actor.y - actor.moveStartY) >= actor.moveDistance) {
                                        actor.moving = false;
                                        // busy is one shared flag, so the first actor to finish
                                        // any move clears it even while others are still moving.
                                        busy = false;
                                        actor.moveStartX = 0;
                                        actor.moveStartY = 0;
                                        actor.moveDistance = 0;
                                        if (!flyAnimations) {
                                            actor.setAction(Npc.STAND_UP);
                                        } else {
                                            actor.setAction(Npc.FLY_UP);
                                        }
                                    } else {
                                        // Direction codes throughout: 0 moves up (y decreases), 1
                                        // down, 2 left, 3 right.
                                        actor.y -= 4;
                                        if (!flyAnimations) {
                                            // Action 0 is the upward walk, matching the d-pad's up
                                            // key.
                                            actor.setAction(0);
                                        } else {
                                            actor.setAction(Npc.FLY_UP);
                                        }
                                        // An actor that carries the hero pushes it in the same
                                        // direction on every step.
                                        if (actor.carriesHero) {
                                            pushActor(hero, 0);
                                        }
                                    }
                                }
                                if (actor.moveDirection == 1) {
                                    if (Math.abs(actor.y - actor.moveStartY) >= actor.moveDistance) {
                                        actor.moving = false;
                                        busy = false;
                                        actor.moveStartX = 0;
                                        actor.moveStartY = 0;
                                        actor.moveDistance = 0;
                                        if (!flyAnimations) {
                                            actor.setAction(Npc.STAND_DOWN);
                                        } else {
                                            actor.setAction(Npc.FLY_DOWN);
                                        }
                                    } else {
                                        actor.y += 4;
                                        if (!flyAnimations) {
                                            actor.setAction(Npc.WALK_DOWN);
                                        } else {
                                            actor.setAction(Npc.FLY_DOWN);
                                        }
                                        if (actor.carriesHero) {
                                            pushActor(hero, 1);
                                        }
                                    }
                                }
                                if (actor.moveDirection == 2) {
                                    if (Math.abs(actor.x - actor.moveStartX) >= actor.moveDistance) {
                                        actor.moving = false;
                                        busy = false;
                                        actor.moveStartX = 0;
                                        actor.moveStartY = 0;
                                        actor.moveDistance = 0;
                                        if (!flyAnimations) {
                                            actor.setAction(Npc.STAND_LEFT);
                                        } else {
                                            actor.setAction(Npc.FLY_LEFT);
                                        }
                                    } else {
                                        actor.x -= 4;
                                        if (!flyAnimations) {
                                            actor.setAction(Npc.WALK_LEFT);
                                        } else {
                                            actor.setAction(Npc.FLY_LEFT);
                                        }
                                        if (actor.carriesHero) {
                                            pushActor(hero, 2);
                                        }
                                    }
                                }
                                if (actor.moveDirection == 3) {
                                    if (Math.abs(actor.x - actor.moveStartX) >= actor.moveDistance) {
                                        actor.moving = false;
                                        busy = false;
                                        actor.moveStartX = 0;
                                        actor.moveStartY = 0;
                                        actor.moveDistance = 0;
                                        if (!flyAnimations) {
                                            actor.setAction(Npc.STAND_RIGHT);
                                        } else {
                                            actor.setAction(Npc.FLY_RIGHT);
                                        }
                                    } else {
                                        actor.x += 4;
                                        if (!flyAnimations) {
                                            actor.setAction(Npc.WALK_RIGHT);
                                        } else {
                                            actor.setAction(Npc.FLY_RIGHT);
                                        }
                                        if (actor.carriesHero) {
                                            pushActor(hero, 3);
                                        }
                                    }
                                }
                            } else {
                                if (actor.moveDirection == 0) {
                                    if (Math.abs(actor.y - actor.moveStartY) >= actor.moveDistance) {
                                        actor.moving = false;
                                        busy = false;
                                        actor.moveStartX = 0;
                                        actor.moveStartY = 0;
                                        actor.moveDistance = 0;
                                    } else {
                                        actor.y -= 4;
                                        if (actor.carriesHero) {
                                            pushActor(hero, 0);
                                        }
                                    }
                                }
                                if (actor.moveDirection == 1) {
                                    if (Math.abs(actor.y - actor.moveStartY) >= actor.moveDistance) {
                                        actor.moving = false;
                                        busy = false;
                                        actor.moveStartX = 0;
                                        actor.moveStartY = 0;
                                        actor.moveDistance = 0;
                                    } else {
                                        actor.y += 4;
                                        if (actor.carriesHero) {
                                            pushActor(hero, 1);
                                        }
                                    }
                                }
                                if (actor.moveDirection == 2) {
                                    if (Math.abs(actor.x - actor.moveStartX) >= actor.moveDistance) {
                                        actor.moving = false;
                                        busy = false;
                                        actor.moveStartX = 0;
                                        actor.moveStartY = 0;
                                        actor.moveDistance = 0;
                                    } else {
                                        actor.x -= 4;
                                        if (actor.carriesHero) {
                                            pushActor(hero, 2);
                                        }
                                    }
                                }
                                if (actor.moveDirection == 3) {
                                    if (Math.abs(actor.x - actor.moveStartX) >= actor.moveDistance) {
                                        actor.moving = false;
                                        busy = false;
                                        actor.moveStartX = 0;
                                        actor.moveStartY = 0;
                                        actor.moveDistance = 0;
                                    } else {
                                        actor.x += 4;
                                        if (actor.carriesHero) {
                                            pushActor(hero, 3);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Pickups are actor types 90–100 inclusive. This runs outside the active
                    // check, so taken (inactive) pickups still reach the respawn branch. Nothing
                    // happens during transitions or scripts.
                    if (actors[i2].type >= 90 && actors[i2].type <= 100 && !transitioning && !scriptMode) {
                        Npc pickup = actors[i2];
                        if (pickup.type >= 90 && pickup.type <= 100) {
                            if (pickup.active) {
                                // A flying hero never collects pickups.
                                if (pickup.collidesWith(hero.x - (hero.boxWidth >> 1), hero.y - (hero.boxHeight >> 1), hero)
                                        && !flying) {
                                    collectPickup(pickup.pickupId, pickup.respawnTimer);
                                    // The hero sprite's current action is kept before action 5
                                    // replaces it.
                                    savedAction = actors[0].action;
                                    actors[0].setAction(5);
                                    autoMove = false;
                                    refreshStatus();
                                    // Progress is stored after every single pickup.
                                    storeProgress();
                                }
                            } else {
                                // taken pickups come back after 300 frames
                                pickup.respawnTimer++;
                                tickPickup(pickup.pickupId, pickup.respawnTimer);
                                // The timer is incremented before the test. Counting from 0, the
                                // pickup reappears at its home position on the 301st frame.
                                if (pickup.respawnTimer > 300) {
                                    pickup.respawnTimer = 0;
                                    pickup.active = true;
                                    pickup.taken = false;
                                    pickup.x = pickup.homeX;
                                    pickup.y = pickup.homeY;
                                    respawnPickup(pickup.pickupId);
                                }
                            }
                        }
                    }
                }
            }
            if (!targetFound) {
                targetOffscreen = false;
            }
            // In script mode the pressed flags drive the hero, with priority up, down, left,
            // right. The flags set by autoWalking are consumed here on the following frame.
            if (scriptMode) {
                if (upPressed) {
                    hero.face((byte) 0);
                    moveHero(0);
                } else if (downPressed) {
                    hero.face((byte) 1);
                    moveHero(1);
                } else if (leftPressed) {
                    hero.face((byte) 2);
                    moveHero(2);
                } else if (rightPressed) {
                    hero.face((byte) 3);
                    moveHero(3);
                }
                // serviceRepaints paints synchronously, so the frame is drawn before the script
                // advances.
                repaint();
                serviceRepaints();
                if (!scriptPaused) {
                    advanceScript();
                }
                for (int i2 = 0; i2 < actorCount; i2++) {
                    if (actors[i2] != null && actors[i2].active) {
                        if (actors[i2].scriptLocked) {
                            Npc actor = actors[i2];
                            // A locked actor is released only once its effect reports finished. A
                            // null effect keeps it locked.
                            if (actor.effect != null && actor.effect.finished) {
                                actor.scriptLocked = false;
                                actionPending = false;
                                actionTimer = 0;
                                // Only actors flagged countsStep move the script forward, and only
                                // while a script is still running.
                                if (actor.countsStep && scriptMode) {
                                    scriptStep++;
                                }
                            }
                        }
                        // Every active actor updates here whether or not it is scriptLocked.
                        actors[i2].update();
                    }
                }
            } else {
                updateWorld();
                if (!transitioning) {
                    handleInput: {
                        // No touch input is handled in gameState 10.
                        if (hero != null && gameState != 10) {
                            // actors[0] mirrors the hero's position before triggers are checked.
                            // It is synced again after movement.
                            actors[0].x = hero.x;
                            actors[0].y = hero.y;
                            checkTriggers();
                            if (sliding) {
                                // A slide ends once the hero has covered slideDistance * 5 px
                                // along its facing axis. For example, slideDistance 8 ends after
                                // 40 px.
                                if (hero.direction == 0 && Math.abs(hero.y - slideStartY) >= slideDistance * 5) {
                                    sliding = false;
                                    busy = false;
                                    slideStartX = 0;
                                    slideStartY = 0;
                                    slideDistance = 0;
                                    slideLocked = false;
                                    clearInput();
                                }
                                if (hero.direction == 1 && Math.abs(hero.y - slideStartY) >= slideDistance * 5) {
                                    sliding = false;
                                    busy = false;
                                    slideStartX = 0;
                                    slideStartY = 0;
                                    slideDistance = 0;
                                    slideLocked = false;
                                    clearInput();
                                }
                                if (hero.direction == 2 && Math.abs(hero.x - slideStartX) >= slideDistance * 5) {
                                    sliding = false;
                                    busy = false;
                                    slideStartX = 0;
                                    slideStartY = 0;
                                    slideDistance = 0;
                                    slideLocked = false;
                                    clearInput();
                                }
                                if (hero.direction == 3 && Math.abs(hero.x - slideStartX) >= slideDistance * 5) {
                                    sliding = false;
                                    busy = false;
                                    slideStartX = 0;
                                    slideStartY = 0;
                                    slideDistance = 0;
                                    slideLocked = false;
                                    clearInput();
                                }
                            }
                            heroDirection = hero.direction;
                            // The right button column starts at 640 - 68 = 572. Every button is 68
                            // x 46, at y = 10, 60 and 110.
                            int rightColumnX = screenWidth - 68;
                            // Menu buttons are ignored while a d-pad direction is held
                            // (heldDirection != -1).
                            if (heldDirection == -1 && isTapped(rightColumnX, 10, 68, 46)) {
                                clearInput();
                                changeState(12);
                            }
                            if (heldDirection == -1 && isTapped(rightColumnX, 60, 68, 46)) {
                                clearInput();
                                changeState(13);
                            }
                            if (heldDirection == -1 && isTapped(0, 60, 68, 46)) {
                                clearInput();
                                // Offered only from progress 13 onward and never on map 6.
                                if (progress >= 13 && currentMap != 6) {
                                    showConfirm("\u662f\u5426\u8fdb\u5165\u5251\u5883\uff1f", true, -1);
                                }
                            }
                            if (heldDirection == -1 && isTapped(0, 110, 68, 46)) {
                                clearInput();
                                if (levelRewardReady) {
                                    levelRewardReady = false;
                                    changeState(21);
                                }
                            }
                            if (heldDirection == -1 && isTapped(rightColumnX, 110, 68, 46)) {
                                clearInput();
                                // Map 2 refuses the flight toggle and only shows a message.
                                if (currentMap != 2) {
                                    // Landing needs walkable ground. Taking off needs
                                    // Shop.owned[0] to reach Shop.required[0].
                                    if (flying && canWalk()) {
                                        // The walking actions sit at direction + 4 and the flying
                                        // actions at direction + 8.
                                        actors[0].setAction(hero.direction + 4);
                                        flying = false;
                                        // Leaves the whole labelled block. For this frame the
                                        // d-pad, the actors[0] position sync and updateViewport
                                        // are skipped. Collision and event checks below still run.
                                        break handleInput;
                                    }
                                    if (Shop.owned[0] >= Shop.required[0]) {
                                        if (!flying) {
                                            actors[0].setAction(hero.direction + 8);
                                            flying = true;
                                            break handleInput;
                                        }
                                    } else if (!flying) {
                                        showMessage("\u8bf7\u5728\u5546\u57ce\u83dc\u5355\u4e2d\u8d2d\u4e70", false);
                                    }
                                } else {
                                    showMessage("\u6b64\u5730\u56fe\u5fc5\u987b\u98de\u884c", false);
                                }
                            }
                            // The d-pad is a 143 x 143 box at (20, 205) with 44 x 44 keys: up at
                            // (69, 205), down at (69, 304), left at (20, 254), right at (119,
                            // 254). Only one key acts per frame, checked in that order, and the
                            // action button is checked only when no key is held.
                            if (isHeld(dpadX + 71 - 22, dpadY, 44, 44)) {
                                heldDirection = 0;
                                hero.face((byte) 0);
                                if (!flying) {
                                    actors[0].setAction(0);
                                    if (canWalk()) {
                                        // Walking moves 5 px per step. Flying uses 8.
                                        hero.speedX = 5;
                                        hero.speedY = 5;
                                        moveHero(0);
                                    }
                                } else {
                                    actors[0].setAction(Npc.FLY_UP);
                                    if (canFly()) {
                                        hero.speedX = 8;
                                        hero.speedY = 8;
                                        moveHero(0);
                                    }
                                }
                            } else if (isHeld(dpadX + 71 - 22, dpadY + 143 - 44, 44, 44)) {
                                heldDirection = 1;
                                hero.face((byte) 1);
                                if (!flying) {
                                    actors[0].setAction(Npc.WALK_DOWN);
                                    if (canWalk()) {
                                        hero.speedX = 5;
                                        hero.speedY = 5;
                                        moveHero(1);
                                    }
                                } else {
                                    actors[0].setAction(Npc.FLY_DOWN);
                                    if (canFly()) {
                                        hero.speedX = 8;
                                        hero.speedY = 8;
                                        moveHero(1);
                                    }
                                }
                            } else if (isHeld(dpadX, dpadY + 49, 44, 44)) {
                                hero.face((byte) 2);
                                heldDirection = 2;
                                if (!flying) {
                                    actors[0].setAction(Npc.WALK_LEFT);
                                    if (canWalk()) {
                                        hero.speedX = 5;
                                        hero.speedY = 5;
                                        moveHero(2);
                                    }
                                } else {
                                    actors[0].setAction(Npc.FLY_LEFT);
                                    if (canFly()) {
                                        hero.speedX = 8;
                                        hero.speedY = 8;
                                        moveHero(2);
                                    }
                                }
                            } else if (isHeld(dpadX + 143 - 44, dpadY + 49, 44, 44)) {
                                hero.face((byte) 3);
                                heldDirection = 3;
                                if (!flying) {
                                    actors[0].setAction(Npc.WALK_RIGHT);
                                    if (canWalk()) {
                                        hero.speedX = 5;
                                        hero.speedY = 5;
                                        moveHero(3);
                                    }
                                } else {
                                    actors[0].setAction(Npc.FLY_RIGHT);
                                    if (canFly()) {
                                        hero.speedX = 8;
                                        hero.speedY = 8;
                                        moveHero(3);
                                    }
                                }
                            } else if (isTapped(actionButtonX, actionButtonY, 80, 75)) {
                                clearInput();
                                if (hero.facingObject) {
                                    // Type 65 switches toggle only once (while their action is not
                                    // 1). Each toggle is recorded and counts toward the 10-switch
                                    // achievement.
                                    if (hero.facingType == 65) {
                                        if (actors[hero.facingIndex].action != 1) {
                                            actors[hero.facingIndex].setAction(1);
                                            recordSwitch(currentMap, hero.facingIndex);
                                            switchCount++;
                                            changeState(15);
                                        }
                                    } else if (hero.facingType == 120) {
                                        showConfirm("\u662f\u5426\u6311\u6218\u3010\u8bdb\u706d\u3011\uff1f\n\u9547\u9b54\u517d90\u7ea7",
                                                true, 0);
                                    } else if (hero.facingType == 121) {
                                        showConfirm("\u662f\u5426\u6311\u6218\u3010\u53cd\u51fb\u3011\uff1f\n\u9547\u9b54\u517d20\u7ea7",
                                                true, 1);
                                    } else if (hero.facingType == 122) {
                                        showConfirm("\u662f\u5426\u6311\u6218\u3010\u5e7b\u523a\u3011\uff1f\n\u9547\u9b54\u517d40\u7ea7",
                                                true, 2);
                                    } else if (hero.facingType == 123) {
                                        showConfirm("\u662f\u5426\u6311\u6218\u3010\u5438\u9633\u3011\uff1f\n\u9547\u9b54\u517d60\u7ea7",
                                                true, 3);
                                    } else if (hero.facingType == 124) {
                                        showConfirm("\u662f\u5426\u6311\u6218\u3010\u7fa4\u6740\u3011\uff1f\n\u9547\u9b54\u517d1\u7ea7",
                                                true, 4);
                                    } else if (hero.facingType != 63 && hero.facingType != 64 && hero.facingType != 56
                                            && hero.facingType != 1 && hero.facingType != 3 && hero.facingType != 4
                                            && hero.facingType != 2
                                            && (hero.facingType > 0 && hero.facingType <= 56
                                            || hero.facingType >= 70 && hero.facingType <= 78
                                            || hero.facingType >= 40 && hero.facingType <= 45)) {
                                        interact(hero.facingType, 0);
                                    }
                                }
                            } else {
                                // Reached only when no key is held and the action button is not
                                // tapped.
                                stopMoving();
                            }
                            if (hero != null) {
                                actors[0].x = hero.x;
                                actors[0].y = hero.y;
                            }
                            // The viewport is updated after the hero's position has settled for
                            // this frame.
                            updateViewport();
                        }
                    }
                    if (hero != null) {
                        checkCollisions();
                    }
                    if (hero != null) {
                        checkEvents();
                    }
                }
            }
            // Positions are compared in whole tiles, so the walk ends when the hero's tile matches
            // the target tile, not at an exact pixel. Left and right stay pressed until the column
            // matches.
            if (autoWalking) {
                // walk to the target tile: first horizontally, then vertically
                int targetX = walkTargetX;
                int targetY = walkTargetY;
                if (targetX > hero.x / tileSize) {
                    rightPressed = true;
                } else if (targetX < hero.x / tileSize) {
                    leftPressed = true;
                } else {
                    rightPressed = false;
                    leftPressed = false;
                    if (targetY > hero.y / tileSize) {
                        downPressed = true;
                    } else if (targetY < hero.y / tileSize) {
                        upPressed = true;
                    } else {
                        clearInput();
                        finishAutoWalk();
                        // Arrival advances the script only while one is running.
                        if (scriptMode) {
                            scriptStep++;
                        }
                    }
                }
            }
            // Strictly greater: with waitLimit 30 the wait ends when the timer reaches 31.
            if (waiting && waitTimer > waitLimit) {
                if (scriptMode) {
                    scriptStep++;
                }
                waitTimer = 0;
                waiting = false;
                waitLimit = 0;
            }
            // Transition timeline: tick 1 sets the band to 10 and tick 2 to 50. From tick 3 the
            // background scrolls 30 px per frame, and the intro offset moves 28 px per frame with
            // clamping until tick 14. After that it moves 60 px per frame unclamped. Starting from
            // the reset value of -20, introOffsetY clamps at 120 by tick 7. It passes 740 at tick
            // 25 (120 + 11 * 60 = 780), when the transition ends.
            if (transitioning) {
                transitionTick++;
                if (transitionTick == 1) {
                    bandHeight = 10;
                }
                if (transitionTick == 2) {
                    bandHeight = 50;
                }
                if (transitionTick >= 3) {
                    bgOffsetLeft += 30;
                    bgOffsetRight += 30;
                    // Each offset wraps to 0 once it reaches 2 * 640 = 1280.
                    if (bgOffsetLeft >= 2 * screenWidth) {
                        bgOffsetLeft = 0;
                    }
                    if (bgOffsetRight >= 2 * screenWidth) {
                        bgOffsetRight = 0;
                    }
                    if (transitionTick < 15) {
                        updateTransitionEffect();
                        introOffsetX -= 28;
                        introOffsetY += 28;
                        if (introOffsetX <= -140) {
                            introOffsetX = -140;
                        }
                        if (introOffsetY >= 120) {
                            introOffsetY = 120;
                        }
                    } else {
                        introOffsetX -= 60;
                        introOffsetY += 60;
                    }
                    // The vertical offset is compared with screenWidth: 640 + 100 = 740.
                    if (introOffsetY > screenWidth + 100) {
                        introOffsetX = 0;
                        introOffsetY = -20;
                        bandHeight = 0;
                        bgOffsetLeft = 0;
                        // The right half restarts one screen width ahead of the left, matching the
                        // initial layout the scroll expects.
                        bgOffsetRight = screenWidth;
                        transitioning = false;
                        transitionTick = 0;
                        // Cleared before changeState so the next frame runs normal logic again.
                        changeState(120);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
