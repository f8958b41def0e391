import com.qq.sms.QQSMS;
import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.InfoListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the game loop on its own thread. gameState selects the top-level screen, and subState
 * selects the view within state 5.
 */
public final class GameCanvas extends Canvas implements InfoListener, Runnable {
   public static int screenWidth = 640;
   public static int screenHeight = 360;
   public static boolean busy = false;
   static String[] menuLabels = null;
   private static String[] messages = null;
   static boolean soundEnabled = false;
   private static int scrollOffset = 0;
   private int dialogPage;
   private String[] dialogLines = null;
   private int dialogId = 0;
   /**
    * -1 until the first state is set.
    */
   private static int gameState = -1;
   private static int subState = -1;
   public static int frameCount2 = 0;
   static boolean dialogShown = false;
   static boolean downPressed = false;
   static boolean fireReleased = false;
   static boolean paused = false;
   static boolean moveDown = false;
   static boolean dirty = false;
   static boolean flagReady = false;
   static int spriteCount;
   private static Image[] animFrames = new Image[100];
   static Npc player = null;
   static Npc[] sprites = new Npc[100];
   public static QQSMS sms;
   public static MBoxClient mboxClient;
   private static ButtonArea normalFont;
   private static ButtonArea leftButton;
   private static ButtonArea cutscene;
   static boolean connected = false;
   private static Image background = null;
   private static Image borderTile = null;
   private static MagicEffect arrowPointer = null;
   private Image backgroundImage = null;
   private static Image[] backgrounds = null;
   private Image icon = null;
   private Image backImage = null;
   private Image bannerImage = null;
   private int buttonX = 460;
   private int buttonY = 250;
   private int textSpeed = 1;
   private Image dialogPortrait = null;
   private static int eventFlag = 0;
   private Image[] cgImages;
   private String[] cgText;
   private static int exitDirection = 0;
   private static boolean active = false;
   static boolean altMode = false;
   private int pendingTask;
   private boolean introDone;
   private boolean inGame;
   private int[] optionSpacing;
   static PlayerData gameData;
   private static BattleScene battleScreen;
   static boolean flagA = false;
   private static EndingScene endingScene = null;
   public static int endingTimer = 0;
   private static GameMenuScreen cityScreen = null;
   static Image[] panelImages = null;
   private static Image headImage = null;
   static Image arrowImage = null;
   private int animTick;
   private boolean blackoutMode;
   private boolean dialogActive;
   static boolean recording = false;
   static int stepCount = 0;
   private static String confirmText = null;
   private static int nextAchievementIndex = 0;
   static int chapter = 0;
   private static int menuSelection = 0;
   private int tabIndex;
   private int itemIndex;
   private String[][] dialogOptions;
   private String[] headerLines;
   private int selectedOption;

   public final void run() {
      long lastFrameTime = 0L;
      long lastAnimTime = 0L;

      while (true) {
         Thread.yield();

         try {
            // animTick advances at most every 80 ms and wraps to stay in 0..999. Game logic below
            // runs at most every 40 ms.
            if (System.currentTimeMillis() - lastAnimTime >= 80L) {
               lastAnimTime = System.currentTimeMillis();
               ++this.animTick;
               if (this.animTick > 999) {
                  this.animTick = 0;
               }
            }

            if (System.currentTimeMillis() - lastFrameTime >= 40L) {
               lastFrameTime = System.currentTimeMillis();
               // While active is set, input handling replaces the whole state dispatch for the
               // tick.
               if (active) {
                  this.processInput(0);
               } else {
                  switch (gameState) {
                     case 0:
                        // The logo image loads at frame 20, and the game moves on once frameCount2
                        // passes 40.
                        if (frameCount2 == 20) {
                           this.backgroundImage = BackgroundRenderer.loadImage("/logo1.png");
                        }

                        if (frameCount2 > 40) {
                           this.setGameState(1);
                        }
                        break;
                     case 1:
                        // Bottom-left corner turns sound on and bottom-right turns it off. Both
                        // lead to loading in state 2.
                        if (isTouched(0, screenHeight - 51, 51, 51)) {
                           clearInput();
                           soundEnabled = true;
                           this.setGameState(2);
                        }

                        if (isTouched(screenWidth - 51, screenHeight - 51, 51, 51)) {
                           clearInput();
                           soundEnabled = false;
                           this.setGameState(2);
                        }
                        break;
                     case 2:
                        // load shared resources step by step
                        flagA = false;
                        this.requestFrame();
                        this.clearSprites();
                        this.requestFrame();
                        backgrounds = new Image[12];
                        backgrounds[0] = BackgroundRenderer.loadImage("/menu/m0.jpg");

                        // Index 0 is a JPEG and indexes 1–11 are PNGs named by their index.
                        for (int index = 1; index < backgrounds.length; index++) {
                           backgrounds[index] = BackgroundRenderer.loadImage(
                                 new StringBuffer().append("/menu/m").append(index).append(".png").toString());
                        }

                        this.requestFrame();
                        normalFont = new ButtonArea();
                        normalFont.load("mj");
                        leftButton = new ButtonArea();
                        leftButton.load("mj_70");
                        cutscene = new ButtonArea();
                        cutscene.load("mj_40");
                        EquipMenu.init();
                        this.requestFrame();
                        this.icon = BackgroundRenderer.loadImage("/ui/qdin.png");
                        this.backImage = BackgroundRenderer.loadImage("/ui/fh.png");
                        background = BackgroundRenderer.loadImage("/ajjx.png");
                        borderTile = BackgroundRenderer.loadImage("/yp.png");
                        arrowPointer = new MagicEffect("/sjt.sprite", "/sjt.png");
                        this.requestFrame();
                        this.requestFrame();
                        this.requestFrame();
                        menuLabels = BackgroundRenderer.wrapText(MenuText.helpTexts[0], screenWidth - 60);
                        messages = BackgroundRenderer.wrapText(
                              "\u6e38\u620f\u540d\u79f0\uff1a\u5251\u9b54\u906e\u5929-\u8272\u6212\n\u53d1\u884c\u5546\uff1a\u661f\u6cb3\u6e38\u620f\n\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\n\u5ba2\u670d\u90ae\u7bb1\uff1a\nservice@mail.example",
                              screenWidth - 30);
                        this.requestFrame();
                        this.requestFrame();
                        // Panel images and the arrow load only once, while backgrounds, fonts and
                        // UI images are reloaded each time state 2 is entered, including when menu
                        // selection 60 returns here.
                        if (panelImages == null) {
                           panelImages = new Image[3];

                           for (int index = 0; index < panelImages.length; index++) {
                              panelImages[index] = BackgroundRenderer.loadImage(
                                    new StringBuffer().append("/ui/dkk").append(index).append(".png").toString());
                           }
                        }

                        this.requestFrame();
                        if (arrowImage == null) {
                           arrowImage = BackgroundRenderer.loadImage("/ui/jt2.png");
                        }

                        this.setGameState(3);
                        break;
                     case 3:
                        this.updateTitle();
                        break;
                     case 4:
                        this.updateStart();
                        break;
                     case 5:
                        // Battle subState 120 takes input in mode 2, and every other subState uses
                        // mode 1.
                        if (subState != 120) {
                           this.processInput(1);
                        } else {
                           this.processInput(2);
                        }

                        // An open EquipMenu dialog takes the whole tick, so no subState logic runs
                        // beneath it.
                        if (EquipMenu.isShowingDialog) {
                           EquipMenu.update();
                           break;
                        }

                        switch (subState) {
                           case 10:
                              // startDialog sets busy, so dialog and world updates wait here until
                              // busy is cleared again.
                              if (!busy) {
                                 this.advanceDialog();
                                 this.updateWorld();
                              }
                              break;
                           case 11:
                              this.updateWorld();
                              break;
                           case 12:
                              cityScreen.update();
                              break;
                           case 13:
                              this.updateSubMenu();
                              break;
                           case 14:
                              this.updateSubPanel();
                              break;
                           case 15:
                              InfoScreen.update();
                              break;
                           case 16:
                              if (isTouched(screenWidth - 51, screenHeight - 51, 51, 51)) {
                                 clearInput();
                                 // Selections 0–9 advance one script step and return to the world.
                                 // Selection 60 resets the run flags and reloads through state 2.
                                 // Any other value is ignored.
                                 switch (menuSelection) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                       this.nextStep();
                                       ++stepCount;
                                       subState = 11;
                                       break;
                                    case 60:
                                       altMode = false;
                                       recording = false;
                                       busy = false;
                                       stepCount = 0;
                                       this.blackoutMode = false;
                                       exitDirection = 1;
                                       this.setGameState(2);
                                       break;
                                    default:
                                       break;
                                 }
                              }
                              break;
                           case 17:
                              boolean unhandled = true;
                              if (paused) {
                                 clearInput();
                                 --this.itemIndex;
                                 // itemIndex is clamped to 0..dialogOptions.length - 1.
                                 // dialogOptions must be non-null whenever moveDown is set in this
                                 // subState.
                                 if (this.itemIndex < 0) {
                                    this.itemIndex = 0;
                                 }
                              }

                              if (moveDown) {
                                 clearInput();
                                 ++this.itemIndex;
                                 if (this.itemIndex > this.dialogOptions.length - 1) {
                                    this.itemIndex = this.dialogOptions.length - 1;
                                 }
                              }

                              // Nothing is chosen until fire is released or dialogShown is set.
                              if (!fireReleased && !dialogShown) {
                                 break;
                              }

                              clearInput();
                              // Some choices skip script steps. For example, tab 5 with item 1
                              // adds 9 to stepCount. selectedOption counts answers, and tabs 12
                              // and 14 jump further once it reaches 3 or 2.
                              switch (this.tabIndex) {
                                 case 5:
                                    if (this.itemIndex == 0) {
                                       ++stepCount;
                                    }

                                    if (this.itemIndex == 1) {
                                       stepCount += 9;
                                    }

                                    if (this.itemIndex == 2) {
                                       stepCount += 16;
                                    }

                                    unhandled = false;
                                    break;
                                 case 10:
                                    if (this.itemIndex == 1) {
                                       ++this.selectedOption;
                                    }

                                    ++stepCount;
                                    unhandled = false;
                                    break;
                                 case 11:
                                    if (this.itemIndex == 0) {
                                       ++this.selectedOption;
                                    }

                                    ++stepCount;
                                    unhandled = false;
                                    break;
                                 case 12:
                                    if (this.itemIndex == 2) {
                                       ++this.selectedOption;
                                    }

                                    if (this.selectedOption < 3) {
                                       ++stepCount;
                                    } else {
                                       stepCount += 3;
                                    }

                                    unhandled = false;
                                    break;
                                 case 13:
                                    if (this.itemIndex == 1) {
                                       ++this.selectedOption;
                                       ++stepCount;
                                    } else {
                                       stepCount += 4;
                                    }

                                    unhandled = false;
                                    break;
                                 case 14:
                                    if (this.itemIndex == 0) {
                                       ++this.selectedOption;
                                    }

                                    if (this.selectedOption < 2) {
                                       ++stepCount;
                                    } else {
                                       stepCount += 2;
                                    }

                                    unhandled = false;
                                    break;
                                 case 15:
                                    if (this.itemIndex == 0) {
                                       ++this.selectedOption;
                                    }

                                    ++stepCount;
                                    unhandled = false;
                                    break;
                                 default:
                                    break;
                              }

                              // For an unlisted tabIndex the options are kept and subState stays
                              // 17.
                              if (!unhandled) {
                                 this.dialogOptions = null;
                                 this.headerLines = null;
                                 subState = 11;
                              }
                              break;
                           case 20:
                              // Bottom-right corner declines the offered quest, and bottom-left
                              // accepts it.
                              if (isTouched(screenWidth - 51, screenHeight - 51, 51, 51)) {
                                 clearInput();
                                 setSubState(11);
                                 break;
                              }

                              if (isTouched(0, screenHeight - 51, 51, 51)) {
                                 clearInput();
                                 if (this.pendingTask == 40) {
                                    KeyState.keyStates[this.pendingTask] = 1;
                                    refreshQuest(this.pendingTask);
                                    SayPanel.unlock(this.pendingTask - 40);
                                    this.showMessage("\u63a5\u5230\u652f\u7ebf\u4efb\u52a1", false);
                                 }

                                 // SayPanel slots skip quest 41: task 40 unlocks slot 0, and tasks
                                 // 42–45 unlock slots 1–4 (pendingTask - 41).
                                 if (this.pendingTask == 42 || this.pendingTask == 43 || this.pendingTask == 44
                                       || this.pendingTask == 45) {
                                    KeyState.keyStates[this.pendingTask] = 1;
                                    refreshQuest(this.pendingTask);
                                    SayPanel.unlock(this.pendingTask - 41);
                                    this.showMessage("\u63a5\u5230\u652f\u7ebf\u4efb\u52a1", false);
                                 }
                              }
                              break;
                           case 21:
                              // With the default button position this touch area starts at (460,
                              // 310) and is 86 by 37 pixels.
                              if (isTouched(this.buttonX, this.buttonY + 60, 86, 37)) {
                                 clearInput();
                                 ++nextAchievementIndex;
                                 setSubState(11);
                              }
                              break;
                           case 22:
                              if (isTouched(this.buttonX, this.buttonY + 60, 86, 37)) {
                                 clearInput();
                                 setSubState(11);
                                 break;
                              }

                              if (isTouched(230, 240, 80, 50)) {
                                 clearInput();
                                 mboxClient.a(PlayerData.counter, "", 0, 0, "", "", "");
                              }
                              break;
                           case 30:
                           case 31:
                              // With endingTimer at 0 the scene runs in subState 30 and is held in
                              // 31. A value of 1 releases the scene and returns to the world, and
                              // other values do nothing.
                              if (endingTimer == 0) {
                                 if (subState != 31) {
                                    endingScene.update();
                                 }
                                 break;
                              }

                              if (endingTimer == 1) {
                                 endingTimer = 0;
                                 endingScene.release();
                                 endingScene = null;
                                 setSubState(11);
                              }
                              break;
                           case 120:
                              battleScreen.update();
                              break;
                           case 121:
                              this.updateBattleResult();
                              break;
                           default:
                              break;
                        }
                        break;
                     case 6:
                        this.requestFrame();
                        // Width is a whole number of characters, 12 fewer than fit on screen. For
                        // example, 640 pixels with fontWidth 16 gives (40 - 12) * 16 = 448.
                        this.cgText = BackgroundRenderer.wrapText(MenuText.loreText[0],
                              (screenWidth / BackgroundRenderer.fontWidth - 12) * BackgroundRenderer.fontWidth);
                        this.requestFrame();
                        this.requestFrame();
                        this.cgImages = new Image[1];
                        this.cgImages[0] = BackgroundRenderer.loadImage("/cg/cg0.jpg");
                        this.requestFrame();
                        this.requestFrame();
                        this.requestFrame();
                        this.requestFrame();
                        this.requestFrame();
                        this.requestFrame();
                        this.requestFrame();
                        this.setGameState(7);
                        break;
                     case 7:
                        this.processInput(1);
                        // The intro ends by itself after 160 logic ticks, at least 6.4 seconds at
                        // 40 ms each, or earlier when the skip corner is touched.
                        if (eventFlag < 160) {
                           ++eventFlag;
                        } else {
                           clearInput();
                           this.introDone = true;
                           this.inGame = true;
                           this.setGameState(4);
                        }

                        if (isTouched(screenWidth - 51, screenHeight - 51, 51, 51)) {
                           clearInput();
                           this.introDone = true;
                           this.inGame = true;
                           this.setGameState(4);
                        }
                        break;
                     case 46:
                        battleScreen.update();
                        break;
                     case 47:
                        this.updateBattleResult();
                        break;
                     default:
                        break;
                  }
               }

               // Equivalent to "not (gameState 5 and subState 11)". In the world view the frame is
               // painted, and waited for with serviceRepaints, only while not recording.
               if (gameState == 5 && subState != 11 || gameState != 5) {
                  this.repaint();
               } else if (!recording) {
                  this.repaint();
                  this.serviceRepaints();
               }

               if (++frameCount2 > 999) {
                  frameCount2 = 0;
               }
            }
         } catch (Exception ignored) {
         }
      }
   }

   private static Image createTextImage(ButtonArea font, String text, int unused) {
      // 12 pixels per character plus a 1-pixel margin on each side. For example, 4 characters give
      // a 50 by 14 image.
      int width = 12 * text.length() + 2;
      Image image = Image.createImage(width, 14);
      Graphics graphics = image.getGraphics();
      // The background is filled with the key colour so that only the drawn text stays opaque
      // after the pass below.
      graphics.setColor(13102540);
      graphics.fillRect(0, 0, width, 14);
      graphics.setColor(0);
      font.drawString(graphics, text, 1, 1, 0);
      int[] pixels = new int[width * 14];
      image.getRGB(pixels, 0, width, 0, 0, width, 14);

      // the key colour becomes fully transparent
      for (int index = 0; index < pixels.length; index++) {
         if ((pixels[index] & 0xffffff) == 13102540) {
            pixels[index] &= 0xffffff;
         }
      }

      return Image.createRGBImage(pixels, width, 14, true);
   }

   private void startDialog(int id, int section) {
      // Width is rounded down to whole characters. For example, fontWidth 12 gives (20 - 1) * 12 =
      // 228 pixels.
      int lineWidth = (240 / BackgroundRenderer.fontWidth - 1) * BackgroundRenderer.fontWidth;
      // A dialog already running in subState 10 is never restarted, and the call is then ignored
      // entirely.
      if (subState != 10) {
         this.dialogPortrait = null;
         this.textSpeed = 1;
         this.dialogActive = true;
         this.optionSpacing = new int[2];
         this.optionSpacing[0] = 0;
         this.optionSpacing[1] = 0;
         this.dialogLines = null;
         this.dialogId = id;
         headImage = null;
         if (id == 3 && chapter >= 2) {
            headImage = BackgroundRenderer.loadImage("/game_ui/head1.png");
         }

         if (id == 4) {
            headImage = BackgroundRenderer.loadImage("/game_ui/head2.png");
         }

         // Portrait font and name table depend on id. Ids of 70 and up index personalityTypes, ids
         // 40–45 index npcNames, and every other id, including 46–69, indexes petNames directly.
         if (id >= 40 && (id <= 45 || id >= 70)) {
            if (id >= 70) {
               this.dialogPortrait = createTextImage(leftButton, ItemDescriptions.personalityTypes[id - 70], 0);
            } else if (id >= 40 && id <= 45) {
               this.dialogPortrait = createTextImage(cutscene, ItemDescriptions.npcNames[id - 40], 0);
            }
         } else {
            this.dialogPortrait = createTextImage(normalFont, ItemDescriptions.petNames[id], 0);
         }

         clearInput();

         try {
            if (!recording) {
               // For quest NPCs outside recording, the text section comes from the quest's
               // keyStates value rather than the section argument. Id 41 reads section 1 only
               // while quest 40 is in state 1.
               if (id >= 40 && id <= 45) {
                  if (id != 41) {
                     this.dialogLines = BackgroundRenderer.wrapText(BackgroundRenderer.loadText(
                           new StringBuffer().append("/say/").append(id).append(".say").toString(),
                           KeyState.keyStates[id]), lineWidth);
                  } else if (KeyState.keyStates[40] != 1) {
                     this.dialogLines = BackgroundRenderer.wrapText(BackgroundRenderer.loadText(
                           new StringBuffer().append("/say/").append(id).append(".say").toString(), 0), lineWidth);
                  } else {
                     this.dialogLines = BackgroundRenderer.wrapText(BackgroundRenderer.loadText(
                           new StringBuffer().append("/say/").append(id).append(".say").toString(), 1), lineWidth);
                  }
               } else {
                  this.dialogLines = BackgroundRenderer.wrapText(BackgroundRenderer.loadText(
                        new StringBuffer().append("/say/").append(id).append(".say").toString(), section), lineWidth);
               }
            } else {
               this.dialogLines = BackgroundRenderer.wrapText(BackgroundRenderer.loadText(
                     new StringBuffer().append("/say/").append(id).append(".say").toString(), section), lineWidth);
            }
         } catch (Exception e) {
            this.dialogLines = new String[1];
            this.dialogLines[0] = "";
         }

         frameCount2 = 0;
         this.dialogPage = 0;
         busy = true;
         setSubState(10);
      }
   }

   private void advanceDialog() {
      try {
         // reveal the two visible lines character by character
         if (this.optionSpacing[0] < this.dialogLines[this.dialogPage].length()) {
            this.optionSpacing[0] += this.textSpeed;
         } else {
            this.optionSpacing[0] = this.dialogLines[this.dialogPage].length();
            if (this.dialogLines.length > this.dialogPage + 1
                  && this.optionSpacing[0] == this.dialogLines[this.dialogPage].length()) {
               if (this.optionSpacing[1] < this.dialogLines[this.dialogPage + 1].length()) {
                  this.optionSpacing[1] += this.textSpeed;
               } else {
                  this.optionSpacing[1] = this.dialogLines[this.dialogPage + 1].length();
               }
            }
         }

         // Last-page test. Pages step by two lines, so with 4 lines page 2 (3 >= 3) is the last
         // one, and with 5 lines page 4 is. With a single line, page 0 is already last and the
         // missing second line counts as fully shown.
         if (this.dialogPage + 1 >= this.dialogLines.length - 1) {
            if (!isTouched(0, 0, screenWidth, screenHeight)) {
               return;
            }

            clearInput();
            // A touch ends the dialog only when both visible lines are fully revealed. An earlier
            // touch just raises textSpeed to 6, so the first tap speeds up the text and a later
            // tap closes it.
            if (this.optionSpacing[0] >= this.dialogLines[this.dialogPage].length()
                  && (this.dialogLines.length <= this.dialogPage + 1
                        || this.optionSpacing[1] >= this.dialogLines[this.dialogPage + 1].length())) {
               frameCount2 = 0;
               this.dialogPage = 0;
               this.optionSpacing[0] = 0;
               this.optionSpacing[1] = 0;
               this.dialogPortrait = null;

               // Ending a dialog clears the talking flag on every listed sprite.
               for (int index = 0; index < spriteCount; index++) {
                  if (sprites[index] != null) {
                     sprites[index].talking = false;
                  }
               }

               this.dialogActive = false;
               // While recording, each finished dialog counts as one script step.
               if (recording) {
                  ++stepCount;
               }

               if (this.dialogId == 51) {
                  setSubState(30);
               } else if (this.dialogId >= 40 && this.dialogId <= 45 && this.dialogId != 41) {
                  if (KeyState.keyStates[this.dialogId] == 0) {
                     confirmText = "\u662f\u5426\u63a5\u6536\u6b64\u4efb\u52a1\uff1f";
                     this.pendingTask = this.dialogId;
                     setSubState(20);
                  } else if (this.dialogId == 42 && KeyState.keyStates[this.dialogId] == 2 && !SayPanel.rewarded[1]) {
                     SayPanel.markRewarded(1);
                     refreshQuest(this.dialogId);
                     gameData.battleState.removeItem(5, 10);
                     gameData.timeLeft += 500;
                     this.showMessage("\u83b7\u5f97\u91d1\u94b1500", false);
                  } else if (this.dialogId == 43 && KeyState.keyStates[this.dialogId] == 2 && !SayPanel.rewarded[2]) {
                     SayPanel.markRewarded(2);
                     refreshQuest(this.dialogId);
                     gameData.battleState.removeItem(4, 1);
                     gameData.battleState.addItem(6, 1);
                     this.showMessage("\u83b7\u5f97\u6307\u5f15\u4ee4\u724c", false);
                  } else if (this.dialogId == 44 && KeyState.keyStates[this.dialogId] == 2 && !SayPanel.rewarded[3]) {
                     SayPanel.markRewarded(3);
                     refreshQuest(this.dialogId);
                     gameData.timeLeft -= 5000;
                     gameData.battleState.addItem(7, 1);
                     this.showMessage("\u83b7\u5f97\u51c6\u63d0\u4ee4\u724c", false);
                  } else if (this.dialogId == 45 && KeyState.keyStates[this.dialogId] == 2 && !SayPanel.rewarded[4]) {
                     SayPanel.markRewarded(4);
                     refreshQuest(this.dialogId);
                     gameData.timeLeft -= 20000;
                     gameData.battleState.removeItem(6, 1);
                     gameData.battleState.removeItem(7, 1);
                     WeaponUpgradePanel.unlocked[5] = true;
                     this.showMessage("\u5f00\u542f\u3010\u516d\u9053\u8f6e\u56de\u3011", false);
                  } else {
                     setSubState(11);
                     headImage = null;
                  }
               } else if (this.dialogId == 41) {
                  // Talking to 41 while quest 40 is accepted (state 1) completes quest 40, moving
                  // it to state 2 and marking reward slot 0.
                  if (KeyState.keyStates[40] == 1) {
                     KeyState.keyStates[40] = 2;
                     SayPanel.markRewarded(0);
                  } else {
                     setSubState(11);
                     headImage = null;
                  }
               } else {
                  setSubState(11);
                  headImage = null;
               }
            } else {
               this.textSpeed = 6;
            }
         } else {
            if (!isTouched(0, 0, screenWidth, screenHeight)) {
               return;
            }

            clearInput();
            if (this.optionSpacing[0] >= this.dialogLines[this.dialogPage].length()
                  && (this.dialogLines.length <= this.dialogPage + 1
                        || this.optionSpacing[1] >= this.dialogLines[this.dialogPage + 1].length())) {
               // Non-last page: once both lines are shown, a touch moves to the next pair and
               // resets the speed to 1.
               this.dialogPage += 2;
               this.optionSpacing[0] = 0;
               this.optionSpacing[1] = 0;
               this.textSpeed = 1;
               return;
            }

            this.textSpeed = 6;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
