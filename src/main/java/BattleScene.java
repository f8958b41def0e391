/*
 * Runs a turn-based battle screen. The caller sets enemyCount, then calls setupBattle and
 * prepareEnemies, and after that calls update once per tick and render once per frame. update
 * drives an integer state machine in the state field, and render draws whatever that state shows.
 * Flags such as flash, shake, popup and combo are raised by the action code and cleared by render
 * as frames pass. A hero action is stored in pendingAction, runs in state 8 and ends in endTurn,
 * which either opens the victory state 12 or returns to state 1. State 1 alternates between the
 * command menu and the enemy turn in state 9.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleScene
{

  /**
   * Maps the command-menu cursorRow to the state that confirming it enters: row 0 to 5 (shop), 1
   * to 4 (skills), 2 to 3 (attack), 3 to 6 (items) and 4 to 7 (break). The help tutorial in state
   * 15 highlights the rows in the order 2, 1, 3, 0, 4.
   */
  private static final byte actionOrder[] = new byte[] {5, 4, 3, 6, 7};

  /**
   * Static. The caller sets it before setupBattle, and it sizes every per-enemy array made there
   * and in prepareEnemies. setupBattle lays out one, two, or three or more enemies.
   */
  static int enemyCount = 0;

  /**
   * Index of the enemy under the pointer in state 3. The item menu also resets it to 0 and stores
   * it as the item target in pendingAction[2].
   */
  private int selectedIndex = 0;
  /**
   * Row inside the visible three-row page of the skill, shop and item lists, so the absolute row
   * is menuIndex + pageOffset. State 7 also uses it as its step counter, which is why endTurn and
   * several exits reset it to 0.
   */
  private int menuIndex = 0;
  /**
   * Selected command row, 0 to 4. It indexes actionOrder, the selImages highlight and the title
   * drawn by drawCommandMenu.
   */
  private int cursorRow = 0;
  /**
   * Enemy-turn phase read by enemyTurn: 0 picks the next active enemy, 1 chooses melee or skill, 2
   * runs a melee attack and 4 runs a skill attack.
   */
  private int attackPhase = 0;
  /**
   * Index of the enemy currently acting in enemyTurn. The counter-sword overlay in render also
   * reads it.
   */
  private int actingEnemy = 0;
  /**
   * Step within an enemy melee attack. It runs 0, 10, 1, 2, 3, with a detour through 30, 20, 21
   * and 22 when the hero counterattacks.
   */
  private int subPhase = 0;
  /**
   * Result of the last roll: 0 for a normal hit, 1 for a dodge, 2 for a crit, and 3 when healing
   * is shown. It is passed straight to startSlot as the floating-text kind, so drawActors draws 0
   * as small damage, 1 as the miss image, 2 as large damage and 3 as a plus value.
   */
  private int hitResult = 0;
  /**
   * Index of the first visible row in a paged list. It only grows when the cursor is pushed past
   * row 2 and there are more entries below.
   */
  private int pageOffset = 0;
  /**
   * Sub-screen of the skill, shop and item menus. In state 8 it also counts the four item-use
   * steps, and endTurn resets it to 0.
   */
  private int subMode = 0;
  /**
   * Step within a hero skill (performAreaSkill, performComboSkill, performSelfSkill). enemyTurn
   * also uses it as the step counter of an enemy skill in attackPhase 4, so the two never run at
   * the same time.
   */
  private int subStep = 0;
  /**
   * Movement sub-step inside subStep 1 of the enemy-targeted skills: the cursor hides the hero,
   * places them, then waits for the cast frame.
   */
  private int moveStep = 0;
  /**
   * Static count of hits already landed by the running skill. It is the column read from hitFrames
   * and areaHitFrames, and the skill finishes once it reaches the slot's hits value.
   */
  static int hitCount = 0;
  /**
   * Quantity chosen on the shop's quantity screen. It starts at 1 on entry and is kept between 1
   * and what still fits in the stack.
   */
  private int itemCount = 0;
  private byte shopResult = 0;
  /**
   * Loot of the finished battle as rows of {item id, count}, with −1 in unused rows. Only the
   * first rewardCount rows are shown on the victory screen.
   */
  private int rewardDrops[][] = null;
  private int rewardCount = 0;
  /**
   * Item rebuilt from pendingAction[1] in state 8 so applyItem can read its kind and percentages.
   */
  private Item selectedItem = null;
  /**
   * Set by updateVictory when the level after the exp loop differs from previousLevel. The victory
   * confirm then opens state 10 instead of leaving the battle.
   */
  private boolean levelUp = false;
  /**
   * Number of skills with level 0 or more, counted on entering the skill menu. It bounds paging
   * and decides whether the scroll bar is drawn.
   */
  private int skillListSize = 0;
  /**
   * Number of targets of the current action. It is clamped to the enemy count, to 1 for self
   * skills, and to targetIndices.length before damage is dealt.
   */
  private int targetCount;
  /**
   * Enemy indices hit by the current skill. They are picked in the skill menu, rebuilt from living
   * enemies in state 8 subStep 0, and reset to one entry by enemy skills.
   */
  private int targetIndices[] = null;
  /**
   * render draws the popup frame while this is set and clears it after six frames.
   */
  private boolean showPopup = false;
  private int popupFrame = 0;
  /**
   * rageActive is the doubled-damage mode. rageStage counts its start-up: 1 waits for frameCount2,
   * 2 plays the huooo animation, 0 is done. rageReady, set at the end of stage 2, makes render
   * paint the black screen and fire animation first on every frame.
   */
  private boolean rageActive = false;
  private int rageStage = 0;
  private boolean rageReady = false;
  /**
   * Colour flags for the full-screen fill in render. While flashScreen runs they are cleared with
   * it; without flashScreen, a flag left set fills the screen on every frame.
   */
  private boolean flashWhite = false;
  private boolean flashBlack = false;
  private boolean flashRed = false;
  /**
   * When set, render offsets the background by 4 px on odd frames and stops after shakeFrame
   * passes 10.
   */
  private boolean shakeScreen = false;
  private int shakeFrame = 0;
  private boolean flashScreen = false;
  private int flashFrame = 0;
  /**
   * Hit counter shown beside the combo sprite. startAttack resets it once per hero action, so it
   * totals the hits of one action.
   */
  private int comboHits = 0;
  private int comboFrame = 0;
  private boolean showCombo = false;
  /**
   * Current state of the battle machine. changeState also resets the sub-step fields the new state
   * needs, but several places assign it directly and skip those resets.
   */
  private int state = 0;
  /**
   * Opening-sequence step: 0 while enemy cursors play, 1 after the hero's bubble has been enabled.
   */
  private int introStep = 0;
  /**
   * Horizontal marquee offset, in pixels, for a description wider than the screen. Every up or
   * down press resets it to 0.
   */
  private int scrollOffset = 0;
  /**
   * Parallel to enemySprites: index i is the same enemy in both. Stats and hp live here, and
   * position, animation and floating text live on the sprite.
   */
  private EnemyInfo enemies[] = null;
  private Npc enemySprites[] = null;
  /**
   * Fixed pool of 30 effect sprites. Only the first effectCount entries are in use, and
   * spawnEffect reuses a disabled entry of the same kind before it appends.
   */
  private Npc effectSprites[] = new Npc[30];
  private int effectCount = 0;
  /**
   * One flag per enemy, set when a sword 1 slay plays spriteList[enemy] on it, and cleared by
   * render when that animation finishes.
   */
  private boolean swordEffectShown[] = null;
  /**
   * While showSplash is set, the special image is drawn above the hero. splashFrame counts its
   * frames, and both attack paths drop it after 11 frames.
   */
  private boolean showSplash = false;
  private int splashFrame = 0;
  /**
   * Bubble animation at the hero's slot. It plays during the intro, and again whenever the hero
   * disappears before reappearing beside a target.
   */
  private Npc playerCursor = null;
  /**
   * One intro bubble per enemy. Frame 3 of each one moves its enemy into its slot.
   */
  private Npc cursorSprites[] = null;
  /**
   * Pointer drawn over the chosen target in the attack, skill and item screens.
   */
  private Npc pointerSprite = null;
  private Shop shop = null;
  /**
   * Experience shown on the victory screen after EquipMenu.expMultiplier has been applied.
   */
  private int expGained = 0;
  /**
   * Hero stand point. Adding (screenWidth − 240) / 2 centres a 240-px-wide layout: a 320-px screen
   * adds 40, so the hero stands at x 260, y 230.
   */
  private static final int heroSlot[] = {
    220 + ((GameCanvas.screenWidth - 240) / 2), 230
  };
  /**
   * Three enemy slots, each 5 px further left and 20 px lower than the one before, using the same
   * centring offset as heroSlot. The middle row is also where combo-skill effects spawn.
   */
  private static final int slotPositions[][] = {

    {
      25 + ((GameCanvas.screenWidth - 240) / 2), 210
    }, {
      20 + ((GameCanvas.screenWidth - 240) / 2), 230
    }, {
      15 + ((GameCanvas.screenWidth - 240) / 2), 250
    },
  };

  /**
   * Loot item ids. The row is chosen by enemy level or category in updateVictory, and the column
   * at random within the row.
   */
  private static final int randomLootTable[][] = {
    {
      0, 1
    }
    ,{
      1, 2
    },{
      2, 3
    },{
      5, 5
    },
  };
  /**
   * Help lines for the tutorial in state 15, in the order rowOrder walks the command rows. Each
   * one is wrapped to screenWidth − 40 when shown.
   */
  private static final String helpTexts[] = {
    "\u3010\u653b\u3011\uff1a\u666e\u901a\u653b\u51fb\uff0c\u5bf9\u654c\u7269\u9020\u6210\u5355\u4f53\u4f24\u5bb3\u3002\u666e\u901a\u653b\u51fb\u6709\u51e0\u7387\u89e6\u53d1\u88c5\u914d\u7684\u795e\u5668\u6548\u679c\u3002",
    "\u3010\u6280\u3011\uff1a\u4eba\u7269\u4f1a\u6d88\u8017\u6cd5\u529b\u503c\u91ca\u653e\u5f3a\u5927\u7684\u6280\u80fd\u4f24\u5bb3\u3002\u4e0d\u540c\u6280\u80fd\u4ea7\u751f\u7684\u6253\u51fb\u6548\u679c\u4e0d\u540c\u3002\u6280\u80fd\u672c\u8eab\u53ef\u4ee5\u5728\u5de6\u8f6f\u952e\u6280\u80fd\u83dc\u5355\u5347\u7ea7\uff0c\u5347\u7ea7\u540e\u7684\u6280\u80fd\u5a01\u529b\u66f4\u5927\u3002",
    "\u3010\u836f\u3011\uff1a\u53ef\u4ee5\u4f7f\u7528\u4f60\u8eab\u4e0a\u7684\u56de\u590d\u9053\u5177\uff0c\u4f46\u662f\u4f1a\u6d88\u8017\u4f60\u7684\u51fa\u624b\u6b21\u6570\u3002",
    "\u3010\u5546\u3011\uff1a\u5f53\u4f60\u8eab\u4e0a\u6ca1\u6709\u836f\u54c1\u65f6\u53ef\u4ee5\u5728\u6218\u6597\u7684\u5546\u5e97\u4e2d\u8fdb\u884c\u8865\u5145\u3002",
    "\u3010\u7834\u3011\uff1a\u4e00\u51fb\u5fc5\u6740\uff0c\u654c\u4eba\u5168\u706d\u3002"
  };

  /**
   * Only raises the popup and restarts its frame count. render always draws the popup corners at
   * fixed places, so x and y do not change its position.
   */
  private void startPopup(int x, int y)
  {
    showPopup = true;
    popupFrame = 0;
  }

  /**
   * autoBattle decides two things: whether the intro goes straight to state 1 or through the help
   * tutorial, and whether enemy blows deal their computed damage or a fixed 1.
   */
  BattleScene(boolean autoBattle)
  {
    this.autoBattle = autoBattle;
    battleLost = false;
    rageActive = false;
    rageStage = 0;
    rageReady = false;
  }

  /**
   * Must run after enemyCount is set and before prepareEnemies, which reads enemyPositions and
   * heroPos. pendingAction holds the pending action: [0] is the kind (0 attack, 1 skill, 3 item,
   * −1 none), [1] the enemy, skill index or item id, [2] the first target and [3] the target
   * count.
   */
  public final void setupBattle()
  {
    // Sized from enemyCount, so enemyCount must already hold this battle's count. render reads one
    // entry per enemy.
    swordEffectShown = new boolean[enemyCount];
    GameCanvas.game.manaShown = false;
    magicEffect = null;
    // The mana counter and its animation exist only when the battle starts with mana; update and
    // drawStatusBar both check manaShown first.
    if(GameCanvas.game.combo > 0)
    {
      GameCanvas.game.manaShown = true;
      magicEffect = new MagicEffect("/battle/magic.sprite", "/battle/magic.png");
    }
    heroPos = new int[2];
    enemyPositions = new int[enemyCount][2];
    enemyActive = new boolean[enemyCount];
    enemySelectable = new boolean[enemyCount];
    waitCounter = 0;
    heroPos[0] = heroSlot[0];
    heroPos[1] = heroSlot[1];
    // One enemy takes the middle slot. Two take slots 0 and 2, because k << 1 gives 0 and 2. Three
    // or more take slots in index order.
    if(enemyCount == 1)
    {
      enemyPositions[0][0] = slotPositions[1][0];
      enemyPositions[0][1] = slotPositions[1][1];
    }
    else
    if(enemyCount == 2)
    {
      for(int k = 0; k < enemyPositions.length; k++)
      {
        enemyPositions[k][0] = slotPositions[k << 1][0];
        enemyPositions[k][1] = slotPositions[k << 1][1];
      }

    }
    else
    if(enemyCount >= 3)
    {
      for(int l = 0; l < enemyPositions.length; l++)
      {
        enemyPositions[l][0] = slotPositions[l][0];
        enemyPositions[l][1] = slotPositions[l][1];
      }

    }
    // All −1 means no pending action. render checks pendingAction[2] against 0..2 before using it.
    pendingAction = new int[4];
    for(int i1 = 0; i1 < pendingAction.length; i1++)
      pendingAction[i1] = -1;

  }

  /**
   * Binds map actors to the enemy slots and builds the cursor and pointer sprites. It needs
   * setupBattle's positions, and every slot must find an actor.
   */
  public final void prepareEnemies()
  {
    // The hero's pose tracks health: animation 14 at 30 % of max hp or less, otherwise 12. For
    // example, with max 250 the threshold is 75.
    if(GameCanvas.game.getHp() <= (GameCanvas.game.getMaxHp() * 3) / 10)
      GameCanvas.sprites[0].setAnimation(14);
    else
      GameCanvas.sprites[0].setAnimation(12);
    enemySprites = new Npc[enemyCount];
    enemies = new EnemyInfo[enemyCount];
    int i;
    if(GameCanvas.eventPending)
    {
      for(i = 0; i < enemyCount; i++)
      {
        // Fixed encounters take the actor whose npcType equals routePoints[i][0]. Each slot must
        // find one, or enemySprites[i] is null on the next line. The last match wins, and its map
        // position is kept for the defeat screen.
        for(int j = 1; j < GameCanvas.spriteCount; j++)
          if(GameCanvas.sprites[j].npcType == GameCanvas.routePoints[i][0])
          {
            enemySprites[i] = GameCanvas.sprites[j];
            GameCanvas.tickCount = GameCanvas.sprites[j].posX;
            GameCanvas.frameTicks = GameCanvas.sprites[j].posY;
          }

        // Each enemy starts 300 px left of its slot with its idle animation. The intro in update
        // slides it into place.
        enemySprites[i].posX = enemyPositions[i][0] - 300;
        enemySprites[i].posY = enemyPositions[i][1];
        enemySprites[i].setAnimation(0);
        enemies[i] = new EnemyInfo(GameCanvas.bonusReward, GameCanvas.routePoints[i][1], GameCanvas.routePoints[i][2]);
      }
    }
    else
    {
      // Random encounters take the enabled actor with npcType 90 to 100 that is within 80 px of
      // the player on both axes. The last match in sprite order is used.
      for(i = 0; i < enemyCount; i++)
      {
        for(int k = 1; k < GameCanvas.spriteCount; k++)
          if(GameCanvas.sprites[k].enabled && GameCanvas.sprites[k].npcType >= 90 && GameCanvas.sprites[k].npcType <= 100 && Math.abs(GameCanvas.sprites[k].posX - GameCanvas.player.posX) < 80 && Math.abs(GameCanvas.sprites[k].posY - GameCanvas.player.posY) < 80)
            enemySprites[i] = GameCanvas.sprites[k];

        enemySprites[i].posX = enemyPositions[i][0] - 300;
        enemySprites[i].posY = enemyPositions[i][1];
        enemySprites[i].setAnimation(0);
        // npcType − 90 is the first EnemyInfo argument here, while fixed encounters pass
        // GameCanvas.bonusReward in that place.
        enemies[i] = new EnemyInfo(enemySprites[i].npcType - 90, GameCanvas.routePoints[i][0], GameCanvas.routePoints[i][1] - 90);
      }

    }
    cursorSprites = new Npc[enemyCount];
    // playerCursor and the enemy cursors share bao11Sprite with kind −10. They play animation 3
    // and animation 2.
    playerCursor = new Npc(GameCanvas.bao11Sprite, -10, heroPos[0], heroPos[1]);
    playerCursor.forceAnimation(3);
    for(i = 0; i < cursorSprites.length; i++)
    {
      cursorSprites[i] = new Npc(GameCanvas.bao11Sprite, -10, enemyPositions[i][0], enemyPositions[i][1]);
      cursorSprites[i].setAnimation(2);
    }

    pointerSprite = new Npc(GameCanvas.shouzhiSprite, -1, 0, 0);
    // Clears the shared effect pool, so nothing left from an earlier battle is drawn or reused.
    for(i = 0; i < effectSprites.length; i++)
      effectSprites[i] = null;

    effectCount = 0;
  }

  /**
   * Draws the background with shake, flash and bob, the combo counter, the HUD, actors sorted by
   * depth, the state's menu, sword overlays, splash, popup, message box and the two soft buttons,
   * in that order, so later layers cover earlier ones.
   */
  public final void render(Graphics g)
  {
    try
    {
      // The rage screen is painted before the background, so the background and every later layer
      // go on top of it.
      if(rageActive && rageReady)
      {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.huoooSprite.setAnimation(1);
        GameCanvas.huoooSprite.paint(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
      }
      // While bobBackground is set (between an area skill's effect spawn and its first hit), the
      // shadow image bobs between y 180 and 184 on alternate frames.
      if(!bobBackground)
      {
        if(shakeScreen)
        {
          shakeFrame++;
          if(shakeFrame % 2 == 0)
          {
            // Anchor 17 is Graphics.HCENTER | TOP, so the background hangs from y 180, centred
            // horizontally.
            g.drawImage(GameCanvas.battleBgImage, GameCanvas.screenWidth / 2, 180, 17);
          } else
          {
            g.drawImage(GameCanvas.battleBgImage, 4 + (GameCanvas.screenWidth / 2), 180, 17);
          }
          if(shakeFrame > 10)
          {
            shakeFrame = 0;
            shakeScreen = false;
          }
        } else
        {
          shakeFrame = 0;
          g.drawImage(GameCanvas.battleBgImage, GameCanvas.screenWidth / 2, 180, 17);
        }
        if(flashScreen)
        {
          flashFrame++;
          // The flash covers the screen on two of every three frames and stops after 11 frames.
          // When several flags are set, flashWhite's white wins because it is applied last.
          if(flashFrame % 3 != 0)
          {
            if(flashBlack)
              g.setColor(0);
            if(flashRed)
              g.setColor(0xff0000);
            if(flashWhite)
              g.setColor(0xffffff);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          }
          if(flashFrame > 10)
          {
            flashFrame = 0;
            flashScreen = false;
            flashBlack = false;
            flashRed = false;
            flashWhite = false;
          }
        } else
        {
          // Without a running flash, any colour flag still set fills the whole screen on every
          // frame until something clears it.
          flashFrame = 0;
          if(flashBlack)
          {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          }
          if(flashRed)
          {
            g.setColor(0xff0000);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          }
          if(flashWhite)
          {
            g.setColor(0xffffff);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          }
        }
        if(!flashScreen || !shakeScreen)
          g.drawImage(GameCanvas.battleBgImage, GameCanvas.screenWidth / 2, 180, 17);
      } else
      if(GameCanvas.frameCount2 % 2 == 0)
      {
        g.drawImage(GameCanvas.battleBgImage, GameCanvas.screenWidth / 2, 180, 17);
      } else
      {
        g.drawImage(GameCanvas.battleBgImage, GameCanvas.screenWidth / 2, 184, 17);
      }
      // Numbers of 10 or more start 27 px further left, one large glyph width. The counter stays
      // for 6 frames after lianjiSprite finishes, then everything is reset.
      if(showCombo)
      {
        GameCanvas.lianjiSprite.paint(g, GameCanvas.screenWidth - 80, 100);
        // The number jitters by comboFrame % 3, moving between 70 and 72 px from the top.
        int textX = GameCanvas.screenWidth - 120;
        if(comboHits < 10)
          BackgroundRenderer.drawText(g, (new StringBuffer()).append("").append(comboHits).toString(), GameCanvas.battleNumImages[3], textX, (comboFrame % 3) + 70);
        else
          BackgroundRenderer.drawText(g, (new StringBuffer()).append("").append(comboHits).toString(), GameCanvas.battleNumImages[3], textX - 27, (comboFrame % 3) + 70);
        if(GameCanvas.lianjiSprite.finished)
        {
          comboFrame++;
          if(comboFrame > 5)
          {
            comboFrame = 0;
            showCombo = false;
            GameCanvas.lianjiSprite.currentFrame = 0;
            GameCanvas.lianjiSprite.frameTimer = 0;
            GameCanvas.lianjiSprite.finished = false;
          }
        } else
        {
          GameCanvas.lianjiSprite.update();
        }
      }
      // The top banner and bottom frame are drawn only in the interactive states: 2 to 6 and 15.
      if(state != 0 && state != 10 && state != 12 && state != 1 && state != 8 && state != 9 && state != 7 && state != 11)
      {
        g.drawImage(GameCanvas.btImage, GameCanvas.screenWidth / 2, 0, 17);
        g.drawImage(GameCanvas.frameImage, 90, GameCanvas.screenHeight - 80, 0);
      }
      // Actors are drawn after the HUD images, so sprites overlap the bottom frame, while menus
      // drawn below cover the sprites.
      drawActors(g);
      switch(state)
      {
        case 1:
        if(rageStage == 2)
        {
          g.setColor(0);
          g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          GameCanvas.huoooSprite.paint(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
        }
        break;

        case 2:
        drawCommandMenu(g);
        break;

        case 3:
        g.setColor(0);
        g.drawString("\u653b\u51fb", GameCanvas.screenWidth >> 1, 6, 17);
        BackgroundRenderer.resetClip(g);
        // The pointer sits on top of the selected enemy: its slot y minus the sprite's image
        // height.
        if(menuIndex == 0)
        {
          pointerSprite.setAnimation(0);
          pointerSprite.paint(g, enemyPositions[selectedIndex][0], enemyPositions[selectedIndex][1] - enemySprites[selectedIndex].sprite.getHeight());
          drawEnemyInfo(g, selectedIndex);
        } else
        if(menuIndex == 1)
        {
          drawStatusBar(g);
        }
        break;

        case 4:
        drawSkillMenu(g);
        break;

        case 5:
        drawShop(g);
        break;

        case 6:
        drawItemMenu(g);
        break;

        case 10:
        {
          // Only level-up text is drawn in state 10. The panel, heading and stat gains appear only
          // when levelUp is set.
          int boxX = (GameCanvas.screenWidth - 240) / 2;
          if(levelUp)
          {
            g.drawImage(GameCanvas.winImages[0], GameCanvas.screenWidth / 2, 50, 17);
            g.drawImage(GameCanvas.winImages[2], boxX + 2, 50, 0);
            g.setColor(0xff0000);
            g.drawString((new StringBuffer()).append(GameCanvas.game.previousLevel).append("\u7ea7\u5347\u5230").append(GameCanvas.game.getLevel()).append("\u7ea7").toString(), GameCanvas.screenWidth / 2, 54, 17);
            // Each gain is the number of levels gained times the per-level increase in
            // baseStats[7] to [12]. For example, two levels with baseStats[7] at 20 shows +40 on
            // the first line.
            int levels = GameCanvas.game.getLevel() - GameCanvas.game.previousLevel;
            BackgroundRenderer.drawText(g, (new StringBuffer()).append("\u751f\u547d+").append(levels * GameCanvas.game.baseStats[7]).append(" ").append("\u6cd5\u672f+").append(levels * GameCanvas.game.baseStats[8]).toString(), GameCanvas.screenWidth / 2, 54 + BackgroundRenderer.lineHeight, 0x732712, 0xffffff, 17);
            BackgroundRenderer.drawText(g, (new StringBuffer()).append("\u653b\u51fb+").append(levels * GameCanvas.game.baseStats[9]).append(" ").append("\u9632\u5fa1+").append(levels * GameCanvas.game.baseStats[10]).toString(), GameCanvas.screenWidth / 2, 54 + (BackgroundRenderer.lineHeight << 1), 0x732712, 0xffffff, 17);
            BackgroundRenderer.drawText(g, (new StringBuffer()).append("\u66b4\u51fb+").append(levels * GameCanvas.game.baseStats[11]).append(" ").append("\u95ea\u907f+").append(levels * GameCanvas.game.baseStats[12]).toString(), GameCanvas.screenWidth / 2, 54 + BackgroundRenderer.lineHeight * 3, 0x732712, 0xffffff, 17);
          }
          break;
        }

        case 11:
        {
          // A 32-px black band centred vertically, with the heading drawn 5 px below its top.
          int boxY = GameCanvas.screenHeight / 2 - 16;
          g.setColor(0);
          g.fillRect(0, boxY, GameCanvas.screenWidth, 32);
          g.setColor(0xffffff);
          g.drawString("\u3010\u6218\u6597\u5931\u8d25\u3011", GameCanvas.screenWidth / 2, boxY + 5, 17);
          break;
        }

        case 12:
        drawVictory(g);
        break;

        case 15:
        drawCommandMenu(g);
        drawHelp(g);
        break;
      }
      // Sword effects use swordEffectShown, which attackEnemy sets and the loop below clears once
      // spriteList[i] finishes. spriteList needs an entry for every enemy.
      if(massKillRoll == 1 && WeaponUpgradePanel.unlocked[0])
      {
        for(int i1 = 0; i1 < enemySelectable.length; i1++)
          if(enemySelectable[i1] && swordEffectShown[i1])
            GameCanvas.spriteList[i1].paint(g, enemySprites[i1].posX, enemySprites[i1].posY);

      } else
      if(counterRoll == 1 && WeaponUpgradePanel.unlocked[2])
      {
        if(swordEffectShown[actingEnemy])
          GameCanvas.spriteList[actingEnemy].paint(g, enemySprites[actingEnemy].posX, enemySprites[actingEnemy].posY);
      } else
      if(pendingAction[2] >= 0 && pendingAction[2] <= 2 && swordEffectShown[pendingAction[2]])
      {
        GameCanvas.spriteList[pendingAction[2]].paint(g, enemySprites[pendingAction[2]].posX, enemySprites[pendingAction[2]].posY);
      }
      // Every spriteList entry advances once per frame, and a finished one clears its enemy's
      // flag, so the overlay stops by itself.
      for(int i1 = 0; i1 < swordEffectShown.length; i1++)
      {
        GameCanvas.spriteList[i1].update();
        if(GameCanvas.spriteList[i1].finished)
          swordEffectShown[i1] = false;
      }

      // The splash image is drawn 100 px above the hero's feet, horizontally centred by anchor 17.
      if(showSplash && GameCanvas.specialImage != null)
        g.drawImage(GameCanvas.specialImage, GameCanvas.sprites[0].posX, GameCanvas.sprites[0].posY - 100, 17);
      // The popup is four copies of xxImage: untransformed at the top-left, and transformed by
      // drawTile at top centre, bottom centre and bottom left. It lasts six frames.
      if(showPopup)
      {
        BackgroundRenderer.resetClip(g);
        g.drawImage(GameCanvas.xxImage, 0, 0, 0);
        BackgroundRenderer.drawTile(g, GameCanvas.xxImage, (byte)2, GameCanvas.screenWidth / 2, 0);
        BackgroundRenderer.drawTile(g, GameCanvas.xxImage, (byte)3, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - GameCanvas.xxImage.getHeight());
        BackgroundRenderer.drawTile(g, GameCanvas.xxImage, (byte)1, 0, GameCanvas.screenHeight - GameCanvas.xxImage.getHeight());
        popupFrame++;
        if(popupFrame > 5)
        {
          showPopup = false;
          popupFrame = 0;
        }
      }
      if(showMessage)
      {
        // Height holds the text lines, one more line for the prompt and 8 px padding. For example,
        // 3 lines at a lineHeight of 20 give 88 px.
        drawMessageBox(g, 300, messageLines.length * BackgroundRenderer.lineHeight + BackgroundRenderer.lineHeight + 8);
      }
    }
    catch(RuntimeException exception)
    {
      exception.printStackTrace();
    }
    BackgroundRenderer.resetClip(g);
    // The confirm button sits at (menuX, menuY) and the cancel button 60 px lower. update tests
    // taps in the same 86 × 37 rectangles.
    int buttonX = menuX;
    int buttonY = menuY;
    g.drawImage(GameCanvas.iconImages[12], buttonX, buttonY, 0);
    g.drawImage(GameCanvas.iconImages[8], buttonX + 11, buttonY + 3, 0);
    buttonX = menuX;
    buttonY = menuY + 60;
    g.drawImage(GameCanvas.iconImages[12], buttonX, buttonY, 0);
    g.drawImage(GameCanvas.iconImages[9], buttonX + 11, buttonY + 3, 0);
    GameCanvas.drawNavIcons(g);
  }

  /**
   * Opens the modal message box. While one is open, later calls are ignored, so the first message
   * wins until update dismisses it. Lines wrap to a width of 12 characters.
   */
  private void openMessage(String text)
  {
    if(!showMessage)
    {
      showMessage = true;
      messageLines = null;
      if(text != null)
        messageLines = BackgroundRenderer.wrapText(text, BackgroundRenderer.charWidth * 12);
    }
  }

  private void drawMessageBox(Graphics g, int width, int height)
  {
    int boxX = (GameCanvas.screenWidth - width) / 2;
    int boxY = (GameCanvas.screenHeight - height) / 2;
    GameCanvas.drawPanel(g, GameCanvas.panelImages, boxX, boxY, width, height);
    g.setColor(0);
    for(int k = 0; k < messageLines.length; k++)
      g.drawString(messageLines[k], GameCanvas.screenWidth / 2, (boxY + 4) + k * BackgroundRenderer.lineHeight, 17);

    g.setColor(0xff0000);
    g.drawString("\u89e6\u6478\u3010\u786e\u5b9a\u3011\u6309\u94ae\u7ee7\u7eed", GameCanvas.screenWidth / 2, (boxY + 4) + messageLines.length * BackgroundRenderer.lineHeight, 17);
  }

  // 按纵坐标排序后依次绘制角色、光标和特效
  private void drawActors(Graphics g)
  {
    // One cursor for the hero plus one per enemy.
    int cursorTotal = 1 + enemyCount;
    // The draw list holds the hero, the enemies, the cursors and the used effects. For example, 3
    // enemies and 2 effects give 1 + 3 + 4 + 2 = 10 entries.
    int total = 1 + enemyCount + cursorTotal;
    if(effectSprites != null)
      total += effectCount;
    Npc sprites[] = new Npc[total];
    int order[] = new int[total];
    int depth[] = new int[total];
    // Entries are filled in fixed groups: hero, enemies, hero cursor, enemy cursors, effects.
    // order[i] starts as i, so the sort can reorder indices while the arrays stay in place.
    for(int i = 0; i < total; i++)
      if(i <= 0)
      {
        sprites[i] = GameCanvas.sprites[0];
        depth[i] = GameCanvas.sprites[0].posY;
        order[i] = i;
      } else
      if(i < 1 + enemyCount)
      {
        sprites[i] = enemySprites[i - 1];
        depth[i] = enemySprites[i - 1].posY;
        order[i] = i;
      } else
      if(i < 1 + enemyCount + 1)
      {
        sprites[i] = playerCursor;
        depth[i] = playerCursor.posY;
        order[i] = i;
      } else
      if(i < 1 + enemyCount + 1 + enemyCount)
      {
        sprites[i] = cursorSprites[i - 1 - enemyCount - 1];
        depth[i] = cursorSprites[i - 1 - enemyCount - 1].posY;
        order[i] = i;
      } else
      {
        sprites[i] = effectSprites[i - 1 - enemyCount - cursorTotal];
        depth[i] = effectSprites[i - 1 - enemyCount - cursorTotal].posY;
        order[i] = i;
      }

    // Exchange sort on posY that carries order along. Sprites lower on screen are drawn later and
    // so appear in front.
    for(int i = 0; i < total; i++)
    {
      for(int j = i + 1; j < total; j++)
        if(depth[i] > depth[j])
        {
          int swap = depth[i];
          depth[i] = depth[j];
          depth[j] = swap;
          swap = order[i];
          order[i] = order[j];
          order[j] = swap;
        }

    }

    for(int n = 0; n < total; n++)
    {
      if(sprites[order[n]] == null)
        continue;
      // Disabled sprites are not painted, but their floating text below still advances. A number
      // raised on an enemy that has just been hidden still finishes rising.
      if(sprites[order[n]].enabled)
        sprites[order[n]].paint(g, 0, 0);
      // Each sprite carries floating text slots. A used slot rises 5 px per drawn frame. When
      // slotRise reaches 50 the state becomes 4, the text is drawn once more at that height, and
      // then the slot is cleared, so the text is visible for 10 frames.
      for(int slot = 0; slot < sprites[order[n]].slotUsed.length; slot++)
      {
        if(sprites[order[n]].slotUsed[slot])
        {
          if(sprites[order[n]].slotState[slot] == 0)
          {
            sprites[order[n]].slotRise[slot] += 5;
            if(sprites[order[n]].slotRise[slot] >= 50)
              sprites[order[n]].slotState[slot] += 4;
          }
          int kind = sprites[order[n]].slotKind[slot];
          int value = sprites[order[n]].slotValue[slot];
          int posX = sprites[order[n]].posX + sprites[order[n]].slotOffsetX[slot];
          // The text starts at the sprite's top (posY − frameHeight), rises by slotRise, and adds
          // the slot's own offset.
          int posY = sprites[order[n]].posY - sprites[order[n]].frameHeight - sprites[order[n]].slotRise[slot] + sprites[order[n]].slotOffsetY[slot];
          BackgroundRenderer.resetClip(g);
          String prefix = "";
          if(kind == 0)
          {
            String dmgText = (new StringBuffer()).append(prefix).append("-").append(value).toString();
            // Kind 0 uses 11 px glyphs centred on the sprite. For example, "-25" has 3 characters,
            // so it starts 16 px left of posX.
            int textX = posX - dmgText.length() * 11 / 2;
            posY -= 7;
            BackgroundRenderer.drawText(g, dmgText, GameCanvas.battleNumImages[1], textX, posY);
          } else
          if(kind == 1)
          {
            int missX = posX - GameCanvas.battleNumImages[2].getWidth() / 2;
            int missY = posY - GameCanvas.battleNumImages[2].getHeight() / 2;
            g.drawImage(GameCanvas.battleNumImages[2], missX, missY, 0);
          } else
          if(kind == 2)
          {
            String dmgText = (new StringBuffer()).append(prefix).append("-").append(value).toString();
            // Kind 2 uses 27 px glyphs and is pushed left so it ends at the screen edge. For
            // example, on a 400-px screen, posX 300 with "-120" gives 300 + 108 = 408, so posX
            // becomes 292.
            if(posX + dmgText.length() * 27 > GameCanvas.screenWidth)
              posX -= posX + dmgText.length() * 27 - GameCanvas.screenWidth;
            posY -= 17;
            BackgroundRenderer.drawText(g, dmgText, GameCanvas.battleNumImages[3], posX, posY);
          } else
          if(kind == 3)
          {
            String dmgText = (new StringBuffer()).append(prefix).append("+").append(value).toString();
            int textX = posX - dmgText.length() * 11 / 2;
            posY -= 7;
            BackgroundRenderer.drawText(g, dmgText, GameCanvas.battleNumImages[3], textX, posY);
          }
          if(sprites[order[n]].slotState[slot] == 4)
          {
            sprites[order[n]].slotState[slot] = 0;
            sprites[order[n]].slotOffsetX[slot] = 0;
            sprites[order[n]].slotRise[slot] = 0;
            sprites[order[n]].slotValue[slot] = 0;
            sprites[order[n]].slotKind[slot] = 0;
            sprites[order[n]].slotUsed[slot] = false;
          }
        } else
        {
          sprites[order[n]].slotOffsetX[slot] = 0;
          sprites[order[n]].slotRise[slot] = 0;
          sprites[order[n]].slotState[slot] = 0;
          sprites[order[n]].slotValue[slot] = 0;
          sprites[order[n]].slotKind[slot] = 0;
        }
      }

    }

  }

  /**
   * Draws the hero portrait, the hp and mp bars with their numbers, the optional mana counter and
   * the rage gauge at fixed coordinates near the bottom of the screen.
   */
  private void drawStatusBar(Graphics g)
  {
    // Anchor 40 is Graphics.BOTTOM | RIGHT, which pins the portrait to the bottom-right corner.
    g.drawImage(GameCanvas.head0Image, GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
    g.drawImage(GameCanvas.hpImages[3], 210, GameCanvas.screenHeight - 46 - 5, 0);
    g.drawImage(GameCanvas.hpImages[4], 210, GameCanvas.screenHeight - 48 + 25 - 5, 0);
    g.drawImage(GameCanvas.hpImages[0], 245, GameCanvas.screenHeight - 45 - 5, 0);
    // The bar fill is clipped to 66 px times hp / maxHp. For example, 150 of 200 gives 49 px. The
    // mp bar below uses the same rule.
    g.setClip(246, GameCanvas.screenHeight - 45 - 5, (66 * GameCanvas.game.getHp()) / GameCanvas.game.getMaxHp(), 10);
    g.drawImage(GameCanvas.hpImages[1], 246, (GameCanvas.screenHeight - 45 + 1) - 5, 0);
    BackgroundRenderer.resetClip(g);
    BackgroundRenderer.drawText(g, (new StringBuffer()).append(GameCanvas.game.getHp()).append("/").append(GameCanvas.game.getMaxHp()).toString(), GameCanvas.nIcons[0], 252, (GameCanvas.screenHeight - 35) - 5);
    g.drawImage(GameCanvas.hpImages[0], 245, GameCanvas.screenHeight - 47 + 25 - 5, 0);
    g.setClip(246, GameCanvas.screenHeight - 47 + 25 - 5, (66 * GameCanvas.game.getMp()) / GameCanvas.game.getMaxMp(), 10);
    g.drawImage(GameCanvas.hpImages[2], 246, (GameCanvas.screenHeight - 47 + 25 + 1) - 5, 0);
    BackgroundRenderer.resetClip(g);
    BackgroundRenderer.drawText(g, (new StringBuffer()).append(GameCanvas.game.getMp()).append("/").append(GameCanvas.game.getMaxMp()).toString(), GameCanvas.nIcons[0], 252, (GameCanvas.screenHeight - 37 + 25) - 5);
    if(GameCanvas.game.manaShown)
    {
      magicEffect.paint(g, 270, GameCanvas.screenHeight - 80 - 5);
      BackgroundRenderer.drawText(g, (new StringBuffer()).append("").append(GameCanvas.game.combo).toString(), GameCanvas.nIcons[1], 295, (GameCanvas.screenHeight - 80 + 7) - 5);
    }
    int gaugeY = GameCanvas.screenHeight - 85 + 35;
    if(rageActive)
    {
      GameCanvas.nqnqSprite.paint(g, 337, gaugeY + 22);
    }
    // Outside rage, the gauge image is clipped from the bottom up to 24 × rage / 100 px. For
    // example, rage 50 shows the lower 12 px. During rage the nqnq animation replaces it.
    if(!rageActive)
    {
      g.drawImage(GameCanvas.nqImages[0], 317, gaugeY + 12, 0);
      g.drawImage(GameCanvas.nqImages[1], 325, gaugeY, 0);
      g.setClip(325, gaugeY + 24 - 24 * PlayerData.rage / 100, 30, 24 * PlayerData.rage / 100);
    }
    g.drawImage(GameCanvas.nqImages[2], 325, gaugeY, 0);
    BackgroundRenderer.resetClip(g);
    if(!rageActive)
    {
      BackgroundRenderer.drawText(g, (new StringBuffer()).append(PlayerData.rage).append("/").append(100).toString(), GameCanvas.nIcons[2], 323, gaugeY + 25);
    }
  }

  /**
   * Shows the enemy's name and level at bottom left, and an hp bar clipped to 66 × hp / maxHp px
   * with its numbers at bottom right, both shifted by the centring offset.
   */
  private void drawEnemyInfo(Graphics g, int enemy)
  {
    int offsetX = (GameCanvas.screenWidth - 240) / 2;
    g.setColor(0);
    g.drawString((new StringBuffer()).append("\u3010").append(enemies[enemy].name).append("\u3011").append(enemies[enemy].level).append("\u7ea7").toString(), offsetX + 10, GameCanvas.screenHeight - 35, 0);
    g.drawImage(GameCanvas.hpImages[0], GameCanvas.screenWidth - 80 - offsetX, GameCanvas.screenHeight - 35, 0);
    g.setClip(GameCanvas.screenWidth - 80 + 1 - offsetX, GameCanvas.screenHeight - 35, (66 * enemies[enemy].hp) / enemies[enemy].maxHp, 10);
    g.drawImage(GameCanvas.hpImages[1], GameCanvas.screenWidth - 80 + 1 - offsetX, GameCanvas.screenHeight - 35 + 1, 0);
    BackgroundRenderer.resetClip(g);
    BackgroundRenderer.drawText(g, (new StringBuffer()).append(enemies[enemy].hp).append("/").append(enemies[enemy].maxHp).toString(), GameCanvas.nIcons[0], GameCanvas.screenWidth - 80 - offsetX, GameCanvas.screenHeight - 35 + 12);
  }

  /**
   * Draws the five command icons at fixed offsets from the panel, then the highlighted version,
   * selImages[cursorRow + 5], over the current row, then the row's title and the status bar.
   */
  private void drawCommandMenu(Graphics g)
  {
    int menuLeft = (GameCanvas.screenWidth / 2) - 56;
    g.drawImage(GameCanvas.sbImages[0], menuLeft, 115, 0);
    g.drawImage(GameCanvas.sbImages[1], GameCanvas.screenWidth / 2, 225, 17);
    int iconX[] = {
      81, 6, 44, 46, 39
    };
    int iconY[] = {
      37, 39, 38, 76, -3
    };
    for(int i1 = 0; i1 < iconX.length; i1++)
      g.drawImage(GameCanvas.selImages[i1], menuLeft + iconX[i1], 115 + iconY[i1], 0);

    // The highlighted icon sits at the same offset as the normal icon of that row, so it covers it
    // exactly.
    g.drawImage(GameCanvas.selImages[cursorRow + 5], menuLeft + iconX[cursorRow], 115 + iconY[cursorRow], 0);
    String titles[] = {
      "\u5546\u5e97", "\u6280\u80fd", "\u653b\u51fb", "\u836f\u54c1", "\u7834"
    };
    g.setColor(0);
    g.drawString(titles[cursorRow], GameCanvas.screenWidth >> 1, 6, 17);
    drawStatusBar(g);
  }

  /**
   * Nothing is drawn until wonFlag is set, which updateVictory does once every effect sprite has
   * stopped.
   */
  private void drawVictory(Graphics g)
  {
    int boxX = (GameCanvas.screenWidth - 240) / 2;
    if(wonFlag)
    {
      g.drawImage(GameCanvas.winImages[0], GameCanvas.screenWidth / 2, 50, 17);
      g.drawImage(GameCanvas.winImages[1], boxX + 2, 50, 0);
      // Normal battles list points, exp, gold and loot. Event battles list only points and the
      // name of the unlocked item.
      if(!GameCanvas.eventRunning)
      {
        if(PlayerData.pointsGained)
        {
          g.setColor(0xffb400);
          g.drawString((new StringBuffer()).append("\u83b7\u5f97\u79ef\u5206\uff1a").append(PlayerData.counter).toString(), GameCanvas.screenWidth / 2, 54 - 1 * BackgroundRenderer.lineHeight, 17);
        }
        g.setColor(0xffffff);
        g.drawString((new StringBuffer()).append("\u7ecf\u9a8c+").append(expGained).toString(), GameCanvas.screenWidth / 2, 54, 17);
        g.drawString((new StringBuffer()).append("\u91d1\u94b1+").append(moneyGained).toString(), GameCanvas.screenWidth / 2, 54 + 1 * BackgroundRenderer.lineHeight, 17);
        if(rewardCount == 0)
        {
          g.drawString("\u3010\u65e0\u83b7\u5f97\u3011", GameCanvas.screenWidth / 2, 54 + 2 * BackgroundRenderer.lineHeight, 17);
        } else
        {
          for(int l = 0; l < rewardCount; l++)
          {
            // A throwaway Item is built only to read the name for drop id rewardDrops[l][0].
            Item item = new Item(rewardDrops[l][0], 0);
            g.setColor(0xff0000);
            g.drawString((new StringBuffer()).append("\u3010\u83b7\u5f97\u3011").append(item.name).append("x").append(rewardDrops[l][1]).toString(), GameCanvas.screenWidth / 2, 54 + 2 * BackgroundRenderer.lineHeight + BackgroundRenderer.lineHeight * l, 17);
          }

        }
      } else
      {
        String name = "";
        // eventTimer 120 to 124 pick artifactNames 1, 2, 3, 4 and 0, the same mapping
        // updateVictory uses for WeaponUpgradePanel.unlock.
        if(GameCanvas.eventTimer == 120)
          name = WeaponUpgradePanel.artifactNames[1];
        if(GameCanvas.eventTimer == 121)
          name = WeaponUpgradePanel.artifactNames[2];
        if(GameCanvas.eventTimer == 122)
          name = WeaponUpgradePanel.artifactNames[3];
        if(GameCanvas.eventTimer == 123)
          name = WeaponUpgradePanel.artifactNames[4];
        if(GameCanvas.eventTimer == 124)
          name = WeaponUpgradePanel.artifactNames[0];
        if(PlayerData.pointsGained)
        {
          g.setColor(0xffb400);
          g.drawString((new StringBuffer()).append("\u83b7\u5f97\u79ef\u5206\uff1a").append(PlayerData.counter).toString(), GameCanvas.screenWidth / 2, 54 - 1 * BackgroundRenderer.lineHeight, 17);
        }
        g.setColor(0xffffff);
        g.drawString((new StringBuffer()).append("\u5f00\u542f\u9b54\u5251").append(name).toString(), GameCanvas.screenWidth / 2, 54 + 1 * BackgroundRenderer.lineHeight, 17);
      }
    }
  }

  /**
   * subMode 0 is the item list, 1 the quantity screen and 2 the purchase result. Each reads
   * shop.itemGroups[0] at menuIndex + pageOffset.
   */
  private void drawShop(Graphics g)
  {
    g.setColor(0);
    g.drawString("\u6218\u6597\u5546\u5e97", GameCanvas.screenWidth >> 1, 6, 17);
    switch(subMode)
    {
      case 0:
      {
        int boxX = (GameCanvas.screenWidth - 160) / 2;
        BackgroundRenderer.resetClip(g);
        g.setColor(0x90ad71);
        g.fillRect(boxX, (GameCanvas.screenHeight >> 1) - 60, 160, 123);
        for(int row = 0; row < 3; row++)
        {
          g.setColor(0);
          // Always draws three rows from pageOffset, so itemGroups[0] needs at least three
          // entries.
          g.drawString(shop.itemGroups[0][row + pageOffset].name, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 60 + 10 + row * 30, 17);
        }

        g.setColor(0xff9090);
        g.fillRect(boxX, (GameCanvas.screenHeight >> 1) - 60 + 10 + 30 * menuIndex - 3, 160, 25);
        g.setColor(0);
        g.drawString(shop.itemGroups[0][menuIndex + pageOffset].name, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 60 + 10 + 30 * menuIndex, 17);
        g.setColor(0x750b0b);
        g.fillRect(boxX, (GameCanvas.screenHeight >> 1) - 60 + 120 + 5 - 25 - 3, 160, 25);
        g.setColor(0xffffff);
        // With int arithmetic, price × 10 / 10 equals price (for example, 35 gives 350 and then
        // 35), so the displayed and charged price is the item's price.
        g.drawString((new StringBuffer()).append((shop.itemGroups[0][menuIndex + pageOffset].price * 10) / 10).append("\u4e24").toString(), GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 60 + 120 + 5 - 25, 17);
        g.setClip(4, GameCanvas.screenHeight - 50, GameCanvas.screenWidth - 8, 50);
        // Text wider than screenWidth − 32 scrolls left 1 px per frame and restarts after (length
        // − 4) × charWidth px. For example, 30 characters at 12 px width is 360 > 288, so it
        // restarts after 312 px.
        if(ItemDescriptions.buildItemEffectText(shop.itemGroups[0][menuIndex + pageOffset]).length() * GameCanvas.charWidth > GameCanvas.screenWidth - 32)
        {
          scrollOffset++;
          if(scrollOffset > (ItemDescriptions.buildItemEffectText(shop.itemGroups[0][menuIndex + pageOffset]).length() - 4) * GameCanvas.charWidth)
            scrollOffset = 0;
          g.setColor(0);
          g.drawString(ItemDescriptions.buildItemEffectText(shop.itemGroups[0][menuIndex + pageOffset]), GameCanvas.screenWidth / 2 - scrollOffset, GameCanvas.screenHeight - 30, 20);
        } else
        {
          g.setColor(0);
          g.drawString(ItemDescriptions.buildItemEffectText(shop.itemGroups[0][menuIndex + pageOffset]), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 30, 17);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if(shop.itemGroups != null)
          GameCanvas.drawProgressBar(g, menuIndex + pageOffset, shop.itemGroups[0].length, (boxX + 160) - 9, (GameCanvas.screenHeight >> 1) - 60 + 15, 4, 70);
        GameCanvas.drawPanel(g, GameCanvas.panelImages, boxX, (GameCanvas.screenHeight >> 1) - 60, 160, 123);
        break;
      }

      case 1:
      {
        int boxX = (GameCanvas.screenWidth - 160) / 2;
        BackgroundRenderer.resetClip(g);
        g.setColor(0x90ad71);
        g.fillRect(boxX, (GameCanvas.screenHeight >> 1) - 75, 160, 153);
        g.setColor(0x750b0b);
        g.fillRect(boxX, (GameCanvas.screenHeight >> 1) - 75 + 4, 160, 30);
        g.setColor(0xffffff);
        g.drawString(shop.itemGroups[0][menuIndex + pageOffset].name, GameCanvas.screenWidth >> 1, ((GameCanvas.screenHeight >> 1) - 75 + 4) + 4, 17);
        g.setColor(0);
        g.drawString((new StringBuffer()).append(itemCount).append("\u4e2a").toString(), GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 75 + 10 + 30, 17);
        // The two arrows move 1 px in and out every 4 frames, from (frameCount2 / 4) % 2.
        g.drawImage(GameCanvas.arrowImage, boxX + 30 + (GameCanvas.frameCount2 / 4) % 2, (GameCanvas.screenHeight >> 1) - 75 + 10 + 30 + 5, 0);
        BackgroundRenderer.drawTile(g, GameCanvas.arrowImage, (byte)2, ((boxX + 160) - 30 - 8) - (GameCanvas.frameCount2 / 4) % 2, (GameCanvas.screenHeight >> 1) - 75 + 10 + 30 + 5);
        g.setColor(0);
        // Total equals unit price times itemCount. The line below shows the game.timeLeft balance
        // the purchase is paid from.
        g.drawString((new StringBuffer()).append("\u603b\u4ef7\uff1a").append(((shop.itemGroups[0][menuIndex + pageOffset].price * 10) / 10) * itemCount).append("\u4e24").toString(), GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 75 + 10 + 60, 17);
        g.setColor(0);
        g.drawString((new StringBuffer()).append("\u91d1\u94b1\uff1a").append(GameCanvas.game.timeLeft).append("\u4e24").toString(), GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 75 + 10 + 90, 17);
        g.setColor(0x750b0b);
        g.fillRect(boxX, ((GameCanvas.screenHeight >> 1) - 75 + 150 + 5) - 30, 160, 30);
        g.setColor(0xffffff);
        // Anchor 20 is TOP | LEFT and 24 is TOP | RIGHT, so the two soft-button labels hug the box
        // edges.
        g.drawString("\u786e\u5b9a", boxX + 4, (GameCanvas.screenHeight >> 1) - 75 + 150 + 5 - 25, 20);
        g.drawString("\u53d6\u6d88", (boxX + 160) - 4, (GameCanvas.screenHeight >> 1) - 75 + 150 + 5 - 25, 24);
        g.setClip(4, GameCanvas.screenHeight - 50, GameCanvas.screenWidth - 8, 50);
        if(ItemDescriptions.buildItemEffectText(shop.itemGroups[0][menuIndex + pageOffset]).length() * GameCanvas.charWidth > GameCanvas.screenWidth - 32)
        {
          scrollOffset++;
          if(scrollOffset > (ItemDescriptions.buildItemEffectText(shop.itemGroups[0][menuIndex + pageOffset]).length() - 4) * GameCanvas.charWidth)
            scrollOffset = 0;
          g.setColor(0);
          g.drawString(ItemDescriptions.buildItemEffectText(shop.itemGroups[0][menuIndex + pageOffset]), GameCanvas.screenWidth / 2 - scrollOffset, GameCanvas.screenHeight - 30, 20);
        } else
        {
          g.setColor(0);
          g.drawString(ItemDescriptions.buildItemEffectText(shop.itemGroups[0][menuIndex + pageOffset]), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 30, 17);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.drawPanel(g, GameCanvas.panelImages, boxX, (GameCanvas.screenHeight >> 1) - 75, 160, 153);
        break;
      }

      case 2:
      {
        int boxX = (GameCanvas.screenWidth - 160) / 2;
        BackgroundRenderer.resetClip(g);
        GameCanvas.drawPanel(g, GameCanvas.panelImages, boxX, (GameCanvas.screenHeight >> 1) - 15, 160, 35);
        g.setColor(0);
        if(shopResult == 0)
          g.drawString("\u8d2d\u4e70\u6210\u529f", GameCanvas.screenWidth >> 1, ((GameCanvas.screenHeight >> 1) - 15) + 5, 17);
        else
        if(shopResult == 1)
          g.drawString("\u91d1\u94b1\u4e0d\u591f", GameCanvas.screenWidth >> 1, ((GameCanvas.screenHeight >> 1) - 15) + 5, 17);
        else
        if(shopResult == 2)
          g.drawString("\u8d85\u8fc7\u6700\u5927\u643a\u5e26\u6570\u91cf", GameCanvas.screenWidth >> 1, ((GameCanvas.screenHeight >> 1) - 15) + 5, 17);
        break;
      }
    }
  }

  /**
   * subMode 0 lists consumables, 1 points at the hero as the target, 4 draws nothing, and 5 shows
   * the refusal message.
   */
  private void drawItemMenu(Graphics g)
  {
    BackgroundRenderer.resetClip(g);
    switch(subMode)
    {
      case 0:
      {
        g.setColor(0);
        g.drawString("\u4f7f\u7528\u836f\u54c1", GameCanvas.screenWidth >> 1, 6, 17);
        int boxX = (GameCanvas.screenWidth - 160) / 2;
        BackgroundRenderer.resetClip(g);
        g.setColor(0x90ad71);
        g.fillRect(boxX, (GameCanvas.screenHeight >> 1) - 60, 160, 123);
        if(GameCanvas.game.battleState.consumables != null)
        {
          // With three or fewer consumables every row is drawn from index 0. With more, three rows
          // are drawn from pageOffset.
          if(GameCanvas.game.battleState.consumables.length <= 3)
          {
            for(int i1 = 0; i1 < GameCanvas.game.battleState.consumables.length; i1++)
            {
              g.setColor(0);
              g.drawString(GameCanvas.game.battleState.consumables[i1].name, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 60 + 10 + i1 * 30, 17);
            }
            g.setColor(0xff9090);
            g.fillRect(boxX, (GameCanvas.screenHeight >> 1) - 60 + 10 + 30 * menuIndex - 3, 160, 30);
            g.setColor(0);
            g.drawString(GameCanvas.game.battleState.consumables[menuIndex + pageOffset].name, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 60 + 10 + 30 * menuIndex, 17);
            g.setColor(0x750b0b);
            g.fillRect(boxX, (GameCanvas.screenHeight >> 1) - 60 + 120 + 5 - 30 - 3, 160, 30);
            g.setColor(0xffffff);
            g.drawString((new StringBuffer()).append(GameCanvas.game.battleState.consumables[menuIndex + pageOffset].quantity).append("\u4e2a").toString(), GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 60 + 120 + 5 - 30, 17);
            // This branch clips the description to x 23 to 217, narrower than the full-width clip
            // used in the other branch.
            g.setClip(23, GameCanvas.screenHeight - 50, 194, 50);
            if(ItemDescriptions.buildItemEffectText(GameCanvas.game.battleState.consumables[menuIndex + pageOffset]).length() * GameCanvas.charWidth > GameCanvas.screenWidth - 32)
            {
              scrollOffset++;
              if(scrollOffset > (ItemDescriptions.buildItemEffectText(GameCanvas.game.battleState.consumables[menuIndex + pageOffset]).length() - 4) * GameCanvas.charWidth)
                scrollOffset = 0;
              g.setColor(0xffffff);
              g.drawString(ItemDescriptions.buildItemEffectText(GameCanvas.game.battleState.consumables[menuIndex + pageOffset]), GameCanvas.screenWidth / 2 - scrollOffset, GameCanvas.screenHeight - 30, 20);
            } else
            {
              g.setColor(0xffffff);
              g.drawString(ItemDescriptions.buildItemEffectText(GameCanvas.game.battleState.consumables[menuIndex + pageOffset]), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 30, 17);
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          } else
          {
            for(int i1 = 0; i1 < 3; i1++)
            {
              g.setColor(0);
              g.drawString(GameCanvas.game.battleState.consumables[i1 + pageOffset].name, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 60 + 10 + i1 * 30, 17);
            }
            g.setColor(0xff9090);
            g.fillRect(boxX, (GameCanvas.screenHeight >> 1) - 60 + 10 + 30 * menuIndex - 3, 160, 30);
            g.setColor(0);
            g.drawString(GameCanvas.game.battleState.consumables[menuIndex + pageOffset].name, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 60 + 10 + 30 * menuIndex, 17);
            g.setColor(0x750b0b);
            g.fillRect(boxX, (GameCanvas.screenHeight >> 1) - 60 + 120 + 5 - 30 - 3, 160, 30);
            g.setColor(0xffffff);
            g.drawString((new StringBuffer()).append(GameCanvas.game.battleState.consumables[menuIndex + pageOffset].quantity).append("\u4e2a").toString(), GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 60 + 120 + 5 - 30, 17);
            g.setClip(4, GameCanvas.screenHeight - 50, GameCanvas.screenWidth - 8, 50);
            if(ItemDescriptions.buildItemEffectText(GameCanvas.game.battleState.consumables[menuIndex + pageOffset]).length() * GameCanvas.charWidth > GameCanvas.screenWidth - 32)
            {
              scrollOffset++;
              if(scrollOffset > (ItemDescriptions.buildItemEffectText(GameCanvas.game.battleState.consumables[menuIndex + pageOffset]).length() - 4) * GameCanvas.charWidth)
                scrollOffset = 0;
              g.setColor(0);
              g.drawString(ItemDescriptions.buildItemEffectText(GameCanvas.game.battleState.consumables[menuIndex + pageOffset]), GameCanvas.screenWidth / 2 - scrollOffset, GameCanvas.screenHeight - 30, 20);
            } else
            {
              g.setColor(0);
              g.drawString(ItemDescriptions.buildItemEffectText(GameCanvas.game.battleState.consumables[menuIndex + pageOffset]), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 30, 17);
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          }
        }
        // A null consumables array means no items. Only the empty message and panel are drawn, and
        // state 6 ignores list input.
        if(GameCanvas.game.battleState.consumables != null)
        {
          if(GameCanvas.game.battleState.consumables.length > 3)
            GameCanvas.drawProgressBar(g, menuIndex + pageOffset, GameCanvas.game.battleState.consumables.length, (boxX + 160) - 9, (GameCanvas.screenHeight >> 1) - 60 + 15, 4, 70);
        } else
        {
          g.setColor(0);
          g.drawString("\u65e0\u7269\u54c1", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 30, 17);
        }
        GameCanvas.drawPanel(g, GameCanvas.panelImages, boxX, (GameCanvas.screenHeight >> 1) - 60, 160, 123);
        break;
      }

      case 1:
      g.setColor(0);
      g.drawString("\u4f7f\u7528\u836f\u54c1", GameCanvas.screenWidth >> 1, 6, 17);
      pointerSprite.setAnimation(0);
      pointerSprite.paint(g, heroPos[0], heroPos[1] - GameCanvas.sprites[0].sprite.getHeight());
      drawStatusBar(g);
      break;

      case 4:
      break;

      case 5:
      {
        int boxX = (GameCanvas.screenWidth - 160) / 2;
        BackgroundRenderer.resetClip(g);
        GameCanvas.drawPanel(g, GameCanvas.panelImages, boxX, (GameCanvas.screenHeight >> 1) - 15, 160, 35);
        g.setColor(0);
        g.drawString("\u4e0d\u80fd\u4f7f\u7528", GameCanvas.screenWidth >> 1, ((GameCanvas.screenHeight >> 1) - 15) + 5, 17);
        break;
      }
    }
  }

  /**
   * subMode 0 lists skills, 1 shows pointers over enemy targets, 2 points at the hero, and 3, 5
   * and 6 show one-line messages closed by the confirm button.
   */
  private void drawSkillMenu(Graphics g)
  {
    BackgroundRenderer.resetClip(g);
    switch(subMode)
    {
      case 0:
      {
        g.setColor(0);
        g.drawString("\u4f7f\u7528\u6280\u80fd", GameCanvas.screenWidth / 2, 6, 17);
        int boxX = (GameCanvas.screenWidth - 160) / 2;
        BackgroundRenderer.resetClip(g);
        g.setColor(0x90ad71);
        g.fillRect(boxX, (GameCanvas.screenHeight >> 1) - 60, 160, 123);
        if(skillListSize != 0)
        {
          if(skillListSize <= 3)
          {
            // Entries come straight from game.slots by index, which is why the skills counted in
            // skillListSize must occupy the first slots.
            for(int i2 = 0; i2 < skillListSize; i2++)
            {
              g.setColor(0);
              g.drawString(GameCanvas.game.slots[i2].name, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 60 + 10 + i2 * 30, 17);
            }
            g.setColor(0xff9090);
            g.fillRect(boxX, (GameCanvas.screenHeight >> 1) - 60 + 10 + 30 * menuIndex - 3, 160, 25);
            g.setColor(0);
            g.drawString(GameCanvas.game.slots[menuIndex + pageOffset].name, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 60 + 10 + 30 * menuIndex, 17);
            g.setColor(0x750b0b);
            g.fillRect(boxX, (GameCanvas.screenHeight >> 1) - 60 + 120 + 5 - 25 - 3, 160, 25);
            g.setColor(0xffffff);
            // Type 7 skills show a cost equal to the current getMp value, which is also what
            // state 8 charges.
            if(GameCanvas.game.slots[menuIndex + pageOffset].type != 7)
              g.drawString(GameCanvas.game.slots[menuIndex + pageOffset].costText, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 60 + 120 + 5 - 25, 17);
            else
              g.drawString((new StringBuffer()).append("\u6d88\u8017").append(GameCanvas.game.getMp()).append("\u771f\u6c14").toString(), GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 60 + 120 + 5 - 25, 17);
            g.setClip(4, GameCanvas.screenHeight - 50, GameCanvas.screenWidth - 8, 50);
            if(ItemDescriptions.buildSkillDescription(GameCanvas.game.slots[menuIndex + pageOffset], true).length() * GameCanvas.charWidth > GameCanvas.screenWidth - 32)
            {
              scrollOffset++;
              if(scrollOffset > (ItemDescriptions.buildSkillDescription(GameCanvas.game.slots[menuIndex + pageOffset], true).length() - 4) * GameCanvas.charWidth)
                scrollOffset = 0;
              g.setColor(0);
              g.drawString(ItemDescriptions.buildSkillDescription(GameCanvas.game.slots[menuIndex + pageOffset], true), GameCanvas.screenWidth / 2 - scrollOffset, GameCanvas.screenHeight - 30, 20);
            } else
            {
              g.setColor(0);
              g.drawString(ItemDescriptions.buildSkillDescription(GameCanvas.game.slots[menuIndex + pageOffset], true), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 30, 17);
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          } else
          {
            for(int i2 = 0; i2 < 3; i2++)
            {
              g.setColor(0);
              g.drawString(GameCanvas.game.slots[i2 + pageOffset].name, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 60 + 10 + i2 * 30, 17);
            }
            g.setColor(0xff9090);
            g.fillRect(boxX, (GameCanvas.screenHeight >> 1) - 60 + 10 + 30 * menuIndex - 3, 160, 25);
            g.setColor(0);
            g.drawString(GameCanvas.game.slots[menuIndex + pageOffset].name, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 60 + 10 + 30 * menuIndex, 17);
            g.setColor(0x750b0b);
            g.fillRect(boxX, (GameCanvas.screenHeight >> 1) - 60 + 120 + 5 - 25 - 3, 160, 25);
            g.setColor(0xffffff);
            if(GameCanvas.game.slots[menuIndex + pageOffset].type != 7)
              g.drawString(GameCanvas.game.slots[menuIndex + pageOffset].costText, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 60 + 120 + 5 - 25, 17);
            else
              g.drawString((new StringBuffer()).append("\u6d88\u8017").append(GameCanvas.game.getMp()).append("\u771f\u6c14").toString(), GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - 60 + 120 + 5 - 25, 17);
            g.setClip(4, GameCanvas.screenHeight - 50, GameCanvas.screenWidth - 8, 50);
            if(ItemDescriptions.buildSkillDescription(GameCanvas.game.slots[menuIndex + pageOffset], true).length() * GameCanvas.charWidth > GameCanvas.screenWidth - 32)
            {
              scrollOffset++;
              if(scrollOffset > (ItemDescriptions.buildSkillDescription(GameCanvas.game.slots[menuIndex + pageOffset], true).length() - 4) * GameCanvas.charWidth)
                scrollOffset = 0;
              g.setColor(0);
              g.drawString(ItemDescriptions.buildSkillDescription(GameCanvas.game.slots[menuIndex + pageOffset], true), GameCanvas.screenWidth / 2 - scrollOffset, GameCanvas.screenHeight - 30, 20);
            } else
            {
              g.setColor(0);
              g.drawString(ItemDescriptions.buildSkillDescription(GameCanvas.game.slots[menuIndex + pageOffset], true), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 30, 17);
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          }
        }
        if(skillListSize > 3)
          GameCanvas.drawProgressBar(g, menuIndex + pageOffset, skillListSize, (boxX + 160) - 9, (GameCanvas.screenHeight >> 1) - 60 + 15, 4, 70);
        GameCanvas.drawPanel(g, GameCanvas.panelImages, boxX, (GameCanvas.screenHeight >> 1) - 60, 160, 123);
        break;
      }

      case 1:
      g.setColor(0);
      g.drawString("\u4f7f\u7528\u6280\u80fd", GameCanvas.screenWidth / 2, 6, 17);
      if(subStep == 0)
      {
        // One pointer per chosen target, each drawn at the top of that enemy's sprite.
        for(int i3 = 0; i3 < targetCount; i3++)
        {
          pointerSprite.setAnimation(0);
          pointerSprite.paint(g, enemyPositions[targetIndices[i3]][0], enemyPositions[targetIndices[i3]][1] - enemySprites[targetIndices[i3]].sprite.getHeight());
        }

      }
      // Enemy info shows only the first target, even when several are chosen.
      drawEnemyInfo(g, targetIndices[0]);
      break;

      case 2:
      if(subStep == 0)
      {
        for(int i4 = 0; i4 <= 0; i4++)
        {
          pointerSprite.setAnimation(0);
          pointerSprite.paint(g, heroPos[0], heroPos[1] - GameCanvas.sprites[0].sprite.getHeight());
        }

      }
      drawStatusBar(g);
      break;

      case 3:
      {
        int boxX = (GameCanvas.screenWidth - 160) / 2;
        BackgroundRenderer.resetClip(g);
        GameCanvas.drawPanel(g, GameCanvas.panelImages, boxX, (GameCanvas.screenHeight >> 1) - 16, 160, 37);
        g.setColor(0);
        g.drawString("\u771f\u6c14\u4e0d\u8db3", GameCanvas.screenWidth >> 1, ((GameCanvas.screenHeight >> 1) - 16) + 5, 17);
        break;
      }

      case 5:
      {
        int boxX = (GameCanvas.screenWidth - 160) / 2;
        BackgroundRenderer.resetClip(g);
        GameCanvas.drawPanel(g, GameCanvas.panelImages, boxX, (GameCanvas.screenHeight >> 1) - 16, 160, 37);
        g.setColor(0);
        g.drawString("\u5f53\u524d\u89d2\u8272\u9635\u4ea1", GameCanvas.screenWidth >> 1, ((GameCanvas.screenHeight >> 1) - 16) + 5, 17);
        break;
      }

      case 6:
      {
        int boxX = (GameCanvas.screenWidth - 160) / 2;
        BackgroundRenderer.resetClip(g);
        GameCanvas.drawPanel(g, GameCanvas.panelImages, boxX, (GameCanvas.screenHeight >> 1) - 16, 160, 37);
        g.setColor(0);
        g.drawString("\u65e0\u6cd5\u4f7f\u7528\u6b64\u6280\u80fd", GameCanvas.screenWidth >> 1, ((GameCanvas.screenHeight >> 1) - 16) + 5, 17);
        break;
      }
    }
  }

  /**
   * Advances animations, handles hero death, the break request and the message box, then runs one
   * step of the current state. Errors are printed and the frame is dropped.
   */
  public final void update()
  {
    try
    {
      if(GameCanvas.game.manaShown && magicEffect != null)
        magicEffect.update();
      if(pointerSprite != null)
        pointerSprite.update();
      GameCanvas.sprites[0].update();
      // Enemy sprites advance even when disabled, while effect sprites advance only when enabled.
      for(int i1 = 0; i1 < enemyCount; i1++)
        enemySprites[i1].update();

      if(effectSprites != null)
      {
        for(int i1 = 0; i1 < effectCount; i1++)
          if(effectSprites[i1].enabled)
            effectSprites[i1].update();

      }
      // getHp works as the hero's current hit points throughout this class, and getMaxHp
      // as their maximum. Enemy blows lower it, healing raises it, and zero or less is defeat.
      // getMp and getMaxMp play the same role for the second bar, which skill costs
      // draw from.
      boolean heroAlive = GameCanvas.game.getHp() > 0;
      if(!heroAlive)
      {
        // In a boss fight outside an event, death does not end the battle. Once
        // GameCanvas.menuOpen is set, the hero gets one item 5, stats are recalculated and the
        // round restarts in state 1. Before that, EquipMenu.prepareItem(11) is called.
        if(bossMode && !GameCanvas.eventRunning)
        {
          if(GameCanvas.menuOpen)
          {
            GameCanvas.saveRequested = true;
            GameCanvas.game.battleState.addItem(5, 1);
            GameCanvas.game.recalcCombatStats();
            GameCanvas.sprites[0].setAnimation(12);
            // Effects attached to the hero are hidden, and enemies return to their slots in idle
            // pose, so the restarted round begins from a clean layout.
            for(int m = 0; m < effectCount; m++)   //处理特效
            {
              if(effectSprites[m].onPlayer)
                effectSprites[m].enabled = false;
            }
            for(int m = 0; m < enemyCount; m++)    //处理敌人
            {
              enemySprites[m].setAnimation(0);
              enemySprites[m].posX = enemyPositions[m][0];
              enemySprites[m].posY = enemyPositions[m][1];
            }
            menuIndex = 0;
            refreshEnemyFlags();
            canRetreat = true;
            changeState(1);
            GameCanvas.menuOpen = false;
          } else
          {
            GameCanvas.sprites[0].setAnimation(12);
            for(int m = 0; m < effectCount; m++)   //处理特效
            {
              if(effectSprites[m].onPlayer)
                effectSprites[m].enabled = false;
            }
            for(int m = 0; m < enemyCount; m++)    //处理敌人
            {
              enemySprites[m].setAnimation(0);
              enemySprites[m].posX = enemyPositions[m][0];
              enemySprites[m].posY = enemyPositions[m][1];
            }
            EquipMenu.prepareItem(11);
          }
        } else
        {
          // Otherwise the hero plays animation 15, every enemy goes idle, and state 11 shows the
          // defeat banner until a tap.
          GameCanvas.sprites[0].setAnimation(15);
          for(int m = 0; m < enemySprites.length; m++)
            enemySprites[m].setAnimation(0);
          state = 11;
        }
      }
      // A pending break request forces state 7 from any state and raises GameCanvas.loadRequested.
      if(GameCanvas.menuClosing)
      {
        GameCanvas.loadRequested = true;
        state = 7;
        menuIndex = 0;
        GameCanvas.menuClosing = false;
      }
      // The message box is modal: any tap closes it, and the early return skips the state machine
      // until then.
      if(showMessage)
      {
        if(GameCanvas.clickedIn(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight))
        {
          GameCanvas.resetKeys();
          showMessage = false;
          messageLines = null;
        }
        return;
      }

      switch(state)
      {
        // Opening sequence, run once per instance because introStep is only changed here. Each
        // enemy's cursor sprite plays, and at its frame 3 the enemy jumps from 300 px left of its
        // slot into place. Once all have finished, the hero's bubble plays, and at its frame 3 the
        // hero appears at heroPos.
        case 0:
        {
          boolean stillMoving = false;
          boolean stillMoving2 = false;
          if(playerCursor.enabled)
          {
            if(playerCursor.sprite.currentFrame == 3)
            {
              GameCanvas.sprites[0].posX = heroPos[0];
              GameCanvas.sprites[0].posY = heroPos[1];
              GameCanvas.sprites[0].enabled = true;
            }
            if(playerCursor.isFinished())
              playerCursor.enabled = false;
            playerCursor.update();
          }
          for(int i2 = 0; i2 < cursorSprites.length; i2++)
            if(cursorSprites[i2].enabled)
            {
              if(cursorSprites[i2].sprite.currentFrame == 3)
                enemySprites[i2].posX = enemyPositions[i2][0];
              if(cursorSprites[i2].isFinished())
                cursorSprites[i2].enabled = false;
              cursorSprites[i2].update();
            }

          for(int i2 = 0; i2 < cursorSprites.length; i2++)
            if(cursorSprites[i2].enabled)
              stillMoving2 = true;

          // The hero's bubble starts once, after every enemy cursor has finished, because
          // introStep moves to 1 in the same step.
          if(!stillMoving2 && introStep == 0)
          {
            playerCursor.enabled = true;
            introStep++;
          }
          if(playerCursor.enabled)
            stillMoving = true;
          if(!stillMoving && introStep == 1)
          {
            if(GameCanvas.game.getHp() <= (GameCanvas.game.getMaxHp() * 3) / 10)
              GameCanvas.sprites[0].setAnimation(14);
            else
              GameCanvas.sprites[0].setAnimation(12);
            // Without autoBattle the tutorial runs. needSkillTarget limits the command menu to the
            // skill row, and rageHint queues the one-time rage message.
            if(autoBattle)
            {
              needSkillTarget = false;
              rageHint = false;
              changeState(1);
            } else
            {
              needSkillTarget = true;
              rageHint = true;
              changeState(15);
            }
          }
          break;
        }

        case 1:
        if(eventPhase == 0)
        {
          // A gauge of 100 starts rage for the rest of the battle; after the constructor, nothing
          // here clears rageActive. The gauge is emptied and frameCount2 restarted, so the rage
          // animation begins six frames later. While rage is active, hero damage to enemies is
          // doubled in attackEnemy and in both skill routines.
          if(!rageActive && PlayerData.rage >= 100)
          {
            rageActive = true;
            rageStage = 1;
            rageReady = false;
            PlayerData.rage = 0;
            GameCanvas.frameCount2 = 0;
          }
          if(rageActive)
          {
            if(rageStage == 1 && GameCanvas.frameCount2 > 5)
            {
              GameCanvas.huoooSprite.setAnimation(0);
              rageStage = 2;
            }
            if(rageStage == 2)
            {
              GameCanvas.huoooSprite.update();
              if(GameCanvas.huoooSprite.finished)
              {
                rageStage = 0;
                rageReady = true;
              }
            }
          }
          // The menu opens only when no rage start-up is playing. The first time rage is active
          // with rageHint set, the message box is shown instead, and the menu opens on a later
          // frame.
          if(rageStage == 0)
          {
            if(rageActive)
            {
              if(rageHint)
              {
                openMessage("\u606d\u559c\u60a8\u83b7\u5f97\u3010\u66b4\u6012\u3011\u72b6\u6001\uff0c\u60a8\u83b7\u5f97\u30102\u500d\u3011\u4f24\u5bb3\u529b\uff0c\u53ef\u4ee5\u5bf9\u654c\u4eba\u4ea7\u751f\u6bc1\u706d\u6253\u51fb\u3002\n\u4eba\u7269\u6bcf\u4f7f\u7528\u4e00\u6b21\u3010\u6280\u80fd\u3011\u83b7\u5f971\u70b9\u3010\u6012\u6c14\u3011\uff0c\u5f53\u60a8\u79ef\u7d2f\u5230\u3010100\u70b9\u3011\u65f6\uff0c\u5c31\u4f1a\u8fdb\u5165\u66b4\u6012\u72b6\u6001\u3002");
                rageHint = false;
                needSkillTarget = false;
              } else
              {
                openMenu = true;
              }
            } else
            {
              openMenu = true;
            }
          }
        }
        // eventPhase alternates each pass through state 1: phase 0 opens the hero's command menu,
        // phase 1 hands over to the enemy turn.
        if(eventPhase == 1)
          closeMenu = true;
        if(openMenu)
        {
          heroAttackStep = 0;
          cursorRow = 2;
          changeState(2);
          openMenu = false;
          eventPhase = 1;
        } else
        if(closeMenu)
        {
          // Before the enemy turn, canRetreat follows the hero's hp, the flags are rebuilt from
          // visible sprites, the pending action is cleared and attackPhase restarts at 0.
          menuIndex = 0;
          updateCanRetreat();
          refreshEnemyFlags();
          for(int k1 = 0; k1 < pendingAction.length; k1++)
            pendingAction[k1] = -1;

          attackPhase = 0;
          changeState(9);
          closeMenu = false;
          eventPhase = 0;
        }
        break;

        case 2:
        // The rage gauge animation only advances while the command menu is up.
        GameCanvas.nqnqSprite.update();
        // Up moves among rows 2 to 4: 3 goes to 2, 2 wraps to 4, 0 or 1 jumps to 4, and 4 stays.
        if(GameCanvas.clickedIn(GameCanvas.menuX + 71 - 22, GameCanvas.menuY, 44, 44))
        {
          GameCanvas.resetKeys();
          if(cursorRow >= 2 && cursorRow < 4)
          {
            cursorRow--;
            if(cursorRow < 2)
              cursorRow = 4;
          }
          if(cursorRow < 2)
          {
            cursorRow--;
            if(cursorRow < 2)
              cursorRow = 4;
          }
          break;
        }
        // Down: 2 goes to 3, 4 wraps to 2, 0 or 1 jumps to 3, and 3 stays.
        if(GameCanvas.clickedIn(GameCanvas.menuX + 71 - 22, GameCanvas.menuY + 143 - 44, 44, 44))
        {
          GameCanvas.resetKeys();
          if(cursorRow >= 2 && cursorRow != 3)
          {
            cursorRow++;
            if(cursorRow > 4)
              cursorRow = 2;
          }
          if(cursorRow < 2)
            cursorRow = 3;
          break;
        }
        // Left moves among rows 0 to 2: 2 goes to 1, 0 wraps to 2, 3 or 4 jumps to 1, and 1 stays.
        if(GameCanvas.clickedIn(GameCanvas.menuX, GameCanvas.menuY + 49, 44, 44))
        {
          GameCanvas.resetKeys();
          if(cursorRow <= 2 && cursorRow != 1)
          {
            cursorRow--;
            if(cursorRow < 0)
              cursorRow = 2;
          }
          if(cursorRow > 2)
            cursorRow = 1;
          break;
        }
        // Right: 1 goes to 2, 2 wraps to 0, 3 or 4 jumps to 0, and 0 stays.
        if(GameCanvas.clickedIn(GameCanvas.menuX + 143 - 44, GameCanvas.menuY + 49, 44, 44))
        {
          GameCanvas.resetKeys();
          if(cursorRow <= 2 && cursorRow != 0)
          {
            cursorRow++;
            if(cursorRow > 2)
              cursorRow = 0;
          }
          if(cursorRow > 2)
            cursorRow = 0;
          break;
        }
        if(GameCanvas.clickedIn(menuX, menuY, 86, 37))
        {
          GameCanvas.resetKeys();
          byte nextState = actionOrder[cursorRow];
          // The shop is refused during the tutorial. Otherwise a fresh Shop(1) is built on each
          // entry.
          if(nextState == 5)
          {
            if(needSkillTarget)
            {
              openMessage("\u8bf7\u9009\u62e9\u3010\u6280\u3011\u7528\u6280\u80fd\u653b\u51fb");
              break;
            }
            shop = new Shop(1);
          } else
          {
            if(nextState == 4)
            {
              // skillListSize counts skills with level ≥ 0. The skill list draws entries
              // 0..skillListSize−1, so those skills must come first in game.slots.
              skillListSize = 0;
              for(int m = 0; m < GameCanvas.game.slots.length; m++)
                if(GameCanvas.game.slots[m].level >= 0)
                  skillListSize++;

              selectedIndex = 0;
              subMode = 0;
              scrollOffset = 0;
              // Starts at the first enemy still selectable, so the skill menu's target state is
              // ready before a skill is picked.
              selectedIndex = nextTarget(enemySelectable, selectedIndex, enemyCount);
              changeState(nextState);
              break;
            }
            // Row 4 works only in a boss fight and only while no request is pending; it opens
            // dialog 10. State 7 itself is entered when GameCanvas.menuClosing is set.
            if(nextState == 7)
            {
              GameCanvas.resetKeys();
              if(needSkillTarget)
              {
                openMessage("\u8bf7\u9009\u62e9\u3010\u6280\u3011\u7528\u6280\u80fd\u653b\u51fb");
                break;
              }
              if(bossMode)
              {
                if(!GameCanvas.menuClosing)
                  EquipMenu.prepareItem(10);
                break;
              }
              openMessage("\u5f53\u524d\u65e0\u6cd5\u4f7f\u7528\u7834");
              break;
            }
            // During the tutorial only the skill row gets through. Attack and items show the same
            // hint.
            if(needSkillTarget)
            {
              openMessage("\u8bf7\u9009\u62e9\u3010\u6280\u3011\u7528\u6280\u80fd\u653b\u51fb");
              break;
            }
          }
          // Common entry for attack, shop and items: the target resets to the first selectable
          // enemy and the list starts at its top.
          selectedIndex = 0;
          subMode = 0;
          scrollOffset = 0;
          selectedIndex = nextTarget(enemySelectable, selectedIndex, enemyCount);
          changeState(nextState);
        }
        break;

        case 3:
        if(GameCanvas.clickedIn(GameCanvas.menuX + 71 - 22, GameCanvas.menuY, 44, 44))
        {
          // Up and down step through enemies still flagged in enemySelectable, wrapping at both
          // ends.
          GameCanvas.resetKeys();
          selectedIndex--;
          selectedIndex = prevTarget(enemySelectable, selectedIndex, enemyCount);
        }
        if(GameCanvas.clickedIn(GameCanvas.menuX + 71 - 22, GameCanvas.menuY + 143 - 44, 44, 44))
        {
          GameCanvas.resetKeys();
          selectedIndex++;
          selectedIndex = nextTarget(enemySelectable, selectedIndex, enemyCount);
        }
        if(GameCanvas.clickedIn(menuX, menuY, 86, 37))
        {
          GameCanvas.resetKeys();
          // A normal attack stores kind 0 and the target in pendingAction[1], leaving [2] and [3]
          // at −1.
          pendingAction[0] = 0;
          pendingAction[1] = selectedIndex;
          // canRetreat false makes endTurn go back to state 1 after the action.
          canRetreat = false;
          startAttack();
        }
        if(GameCanvas.clickedIn(menuX, menuY + 60, 86, 37))
        {
          GameCanvas.resetKeys();
          pendingAction[0] = -1;
          pendingAction[1] = -1;
          canRetreat = true;
          changeState(2);
        }
        break;

        case 4:
        switch(subMode)
        {
          case 0:
          if(GameCanvas.clickedIn(GameCanvas.menuX + 71 - 22, GameCanvas.menuY, 44, 44))
          {
            GameCanvas.resetKeys();
            // Up at the top row scrolls the page up one entry if possible, and the cursor stays on
            // row 0.
            menuIndex--;
            if(menuIndex < 0)
            {
              if(pageOffset > 0)
                pageOffset--;
              menuIndex = 0;
            }
            scrollOffset = 0;
          }
          if(GameCanvas.clickedIn(GameCanvas.menuX + 71 - 22, GameCanvas.menuY + 143 - 44, 44, 44))
          {
            GameCanvas.resetKeys();
            menuIndex++;
            // With more than two skills, pushing past row 2 scrolls while entries remain below.
            // For example, with 5 skills, row 2 and page 0 move to page 1, and page 2 stops there
            // because 3 + 2 is not below 5. Short lists clamp to their last row.
            if(skillListSize > 2)
            {
              if(menuIndex > 2)
                if((menuIndex + pageOffset) < skillListSize)
                {
                  pageOffset++;
                  menuIndex = 2;
                } else
                {
                  menuIndex = 2;
                }
            } else
            if(menuIndex > skillListSize - 1)
              menuIndex = skillListSize - 1;
            scrollOffset = 0;
          }
          if(GameCanvas.clickedIn(menuX, menuY, 86, 37))
          {
            GameCanvas.resetKeys();
            targetCount = GameCanvas.game.slots[menuIndex + pageOffset].targets;
            int cost = GameCanvas.game.slots[menuIndex + pageOffset].cost;
            // The check counts mana and getMp together. A cost of 0 or less is refused the
            // same way as a shortfall (subMode 3). The charge itself happens later, in state 8
            // subStep 0.
            if(GameCanvas.game.getMp() + GameCanvas.game.combo >= cost && cost > 0)
            {
              if(GameCanvas.game.slots[menuIndex + pageOffset].targetKind == 0)
              {
                subMode = 1;
                targetIndices = null;
                // Enemy-targeted skills pick targetCount distinct selectable enemies in index
                // order. Example: 3 enemies, enemy 0 already gone, 2 targets gives {1, 2}. Each
                // new index is stepped past earlier picks, and nextTarget skips enemies whose
                // enemySelectable flag is false.
                if(targetCount > enemyCount)
                  targetCount = enemyCount;
                targetIndices = new int[targetCount];
                for(int i4 = 0; i4 < targetIndices.length; i4++)
                {
                  targetIndices[i4] = i4;
                  targetIndices[i4] = nextTarget(enemySelectable, targetIndices[i4], enemyCount);
                  for(int k5 = 0; k5 < i4; k5++)
                  {
                    if(targetIndices[i4] != targetIndices[k5])
                      continue;
                    targetIndices[i4]++;
                    targetIndices[i4] = nextTarget(enemySelectable, targetIndices[i4], enemyCount);
                  }

                }

              } else
              {
                // Hero-targeted skills keep a single target, index 0.
                subMode = 2;
                targetIndices = null;
                if(targetCount > 1)
                  targetCount = 1;
                targetIndices = new int[targetCount];
                for(int i4 = 0; i4 < targetIndices.length; i4++)
                  targetIndices[i4] = i4;

              }
            } else
            {
              subMode = 3;
            }
            subStep = 0;
          }
          if(GameCanvas.clickedIn(menuX, menuY + 60, 86, 37))
          {
            GameCanvas.resetKeys();
            changeState(2);
          }
          break;

          case 1:
          // Each target moves back one selectable enemy. A target that lands on an earlier pick
          // steps back once more, so the picks shift together as a group.
          if(GameCanvas.clickedIn(GameCanvas.menuX + 71 - 22, GameCanvas.menuY, 44, 44))
          {
            GameCanvas.resetKeys();
            for(int i2 = 0; i2 < targetIndices.length; i2++)
            {
              targetIndices[i2]--;
              targetIndices[i2] = prevTarget(enemySelectable, targetIndices[i2], enemyCount);
              for(int i5 = 0; i5 < i2; i5++)
              {
                if(targetIndices[i2] != targetIndices[i5])
                  continue;
                targetIndices[i2]--;
                targetIndices[i2] = prevTarget(enemySelectable, targetIndices[i2], enemyCount);
              }

            }

          }
          // Same as up, moving forward and wrapping through nextTarget.
          if(GameCanvas.clickedIn(GameCanvas.menuX + 71 - 22, GameCanvas.menuY + 143 - 44, 44, 44))
          {
            GameCanvas.resetKeys();
            for(int i2 = 0; i2 < targetIndices.length; i2++)
            {
              targetIndices[i2]++;
              targetIndices[i2] = nextTarget(enemySelectable, targetIndices[i2], enemyCount);
              for(int i5 = 0; i5 < i2; i5++)
              {
                if(targetIndices[i2] != targetIndices[i5])
                  continue;
                targetIndices[i2]++;
                targetIndices[i2] = nextTarget(enemySelectable, targetIndices[i2], enemyCount);
              }

            }

          }
          if(GameCanvas.clickedIn(menuX, menuY, 86, 37))
          {
            GameCanvas.resetKeys();
            pendingAction[0] = 1;
            // The absolute skill index is stored, not the visible row, because state 8 reads
            // game.slots by it.
            pendingAction[1] = menuIndex + pageOffset;
            pendingAction[2] = targetIndices[0];
            pendingAction[3] = targetCount;
            canRetreat = false;
            if(!rageActive)
            {
              // Each confirmed skill adds EquipMenu.rageMultiplier to the gauge, capped at 100, but not
              // while rage is active. State 1 starts rage once the gauge reaches 100.
              PlayerData.rage += EquipMenu.rageMultiplier;
              if(PlayerData.rage > 100)
                PlayerData.rage = 100;
            }
            startAttack();
          }
          if(GameCanvas.clickedIn(menuX, menuY + 60, 86, 37))
          {
            GameCanvas.resetKeys();
            // Cancel returns to the skill list and clears the pending action.
            subMode = 0;
            subStep = 0;
            selectedIndex = 0;
            pendingAction[0] = -1;
            pendingAction[1] = -1;
            pendingAction[2] = -1;
            pendingAction[3] = -1;
            canRetreat = true;
          }
          break;

          // Closes the insufficient-mana message and returns to the list.
          case 3:
          if(GameCanvas.clickedIn(menuX, menuY, 86, 37))
          {
            GameCanvas.resetKeys();
            subMode = 0;
            subStep = 0;
          }
          break;

          case 5:
          if(GameCanvas.clickedIn(menuX, menuY, 86, 37))
          {
            GameCanvas.resetKeys();
            subMode = 0;
            subStep = 0;
          }
          break;

          case 6:
          if(GameCanvas.clickedIn(menuX, menuY, 86, 37))
          {
            GameCanvas.resetKeys();
            subMode = 0;
            subStep = 0;
          }
          break;
        }
        break;

        case 5:
        switch(subMode)
        {
          case 0:
          if(GameCanvas.clickedIn(GameCanvas.menuX + 71 - 22, GameCanvas.menuY, 44, 44))
          {
            GameCanvas.resetKeys();
            menuIndex--;
            if(menuIndex < 0)
            {
              if(pageOffset > 0)
                pageOffset--;
              menuIndex = 0;
            }
            scrollOffset = 0;
          }
          if(GameCanvas.clickedIn(GameCanvas.menuX + 71 - 22, GameCanvas.menuY + 143 - 44, 44, 44))
          {
            GameCanvas.resetKeys();
            // Down scrolls while entries remain, with no separate case for lists shorter than
            // three.
            menuIndex++;
            if(menuIndex > 2)
            {
              if((menuIndex + pageOffset) < shop.itemGroups[0].length)
                pageOffset++;
              menuIndex = 2;
            }
            scrollOffset = 0;
          }
          if(GameCanvas.clickedIn(menuX, menuY, 86, 37))
          {
            GameCanvas.resetKeys();
            subMode = 1;
            // The quantity screen always starts at 1.
            itemCount = 1;
          }
          if(GameCanvas.clickedIn(menuX, menuY + 60, 86, 37))
          {
            GameCanvas.resetKeys();
            changeState(2);
          }
          break;

          case 1:
          // Left lowers the quantity, never below 1.
          if(GameCanvas.clickedIn(GameCanvas.menuX, GameCanvas.menuY + 49, 44, 44))
          {
            GameCanvas.resetKeys();
            itemCount--;
            if(itemCount <= 0)
              itemCount = 1;
          }
          if(GameCanvas.clickedIn(GameCanvas.menuX + 143 - 44, GameCanvas.menuY + 49, 44, 44))
          {
            GameCanvas.resetKeys();
            itemCount++;
            // Right raises it up to what fits in the stack. For example, with maxStack 99 and 95
            // held, the most is 4. For an item not held, the cap is maxStack.
            if(GameCanvas.game.battleState.indexOf(shop.itemGroups[0][menuIndex + pageOffset].id) != -1)
            {
              if(itemCount > BattleState.maxStack - GameCanvas.game.battleState.items[GameCanvas.game.battleState.indexOf(shop.itemGroups[0][menuIndex + pageOffset].id)].quantity)
                itemCount = BattleState.maxStack - GameCanvas.game.battleState.items[GameCanvas.game.battleState.indexOf(shop.itemGroups[0][menuIndex + pageOffset].id)].quantity;
            } else
            if(itemCount > BattleState.maxStack)
              itemCount = BattleState.maxStack;
          }
          if(GameCanvas.clickedIn(menuX, menuY, 86, 37))
          {
            GameCanvas.resetKeys();
            // shopResult records the result shown in subMode 2: 2 when the stack would pass 99, 1
            // when gold is short, and 0 after gold is taken and the items are added.
            if(GameCanvas.game.battleState.indexOf(shop.itemGroups[0][menuIndex + pageOffset].id) != -1)
            {
              if(itemCount + GameCanvas.game.battleState.items[GameCanvas.game.battleState.indexOf(shop.itemGroups[0][menuIndex + pageOffset].id)].quantity > BattleState.maxStack)
              {
                shopResult = 2;
              } else
              if(GameCanvas.game.timeLeft >= ((shop.itemGroups[0][menuIndex + pageOffset].price * 10) / 10) * itemCount)
              {
                GameCanvas.game.timeLeft -= ((shop.itemGroups[0][menuIndex + pageOffset].price * 10) / 10) * itemCount;
                GameCanvas.game.battleState.addItem(shop.itemGroups[0][menuIndex + pageOffset].id, itemCount);
                shopResult = 0;
              } else
              {
                shopResult = 1;
              }
            } else
            if(GameCanvas.game.timeLeft >= ((shop.itemGroups[0][menuIndex + pageOffset].price * 10) / 10) * itemCount)
            {
              GameCanvas.game.timeLeft -= ((shop.itemGroups[0][menuIndex + pageOffset].price * 10) / 10) * itemCount;
              GameCanvas.game.battleState.addItem(shop.itemGroups[0][menuIndex + pageOffset].id, itemCount);
              shopResult = 0;
            } else
            {
              shopResult = 1;
            }
            subMode = 2;
          }
          if(GameCanvas.clickedIn(menuX, menuY + 60, 86, 37))
          {
            GameCanvas.resetKeys();
            subMode = 0;
          }
          break;

          // Confirm closes the result and returns to the list. itemCount goes to 0 and is set back
          // to 1 by the next purchase.
          case 2:
          if(GameCanvas.clickedIn(menuX, menuY, 86, 37))
          {
            GameCanvas.resetKeys();
            if(shopResult == 1)
              shopResult = 0;
            subMode = 0;
            itemCount = 0;
          }
          break;
        }
        break;

        case 6:
        switch(subMode)
        {
          case 0:
          // Cancel is checked before the null test, so the item menu can be left even with no
          // consumables.
          if(GameCanvas.clickedIn(menuX, menuY + 60, 86, 37))
          {
            GameCanvas.resetKeys();
            subMode = 0;
            menuIndex = 0;
            pageOffset = 0;
            state = 2;
          }
          if(GameCanvas.game.battleState.consumables == null)
            break;
          if(GameCanvas.clickedIn(GameCanvas.menuX + 71 - 22, GameCanvas.menuY, 44, 44))
          {
            GameCanvas.resetKeys();
            menuIndex--;
            if(menuIndex < 0)
            {
              if(pageOffset > 0)
                pageOffset--;
              menuIndex = 0;
            }
            scrollOffset = 0;
          }
          if(GameCanvas.clickedIn(GameCanvas.menuX + 71 - 22, GameCanvas.menuY + 143 - 44, 44, 44))
          {
            GameCanvas.resetKeys();
            menuIndex++;
            if(GameCanvas.game.battleState.consumables.length > 2)
            {
              if(menuIndex > 2)
                if((menuIndex + pageOffset) < GameCanvas.game.battleState.consumables.length)
                {
                  pageOffset++;
                  menuIndex = 2;
                } else
                {
                  menuIndex = 2;
                }
            } else
            if(menuIndex > GameCanvas.game.battleState.consumables.length - 1)
              menuIndex = GameCanvas.game.battleState.consumables.length - 1;
            scrollOffset = 0;
          }
          if(GameCanvas.clickedIn(menuX, menuY, 86, 37))
          {
            GameCanvas.resetKeys();
            // Confirm moves to the target step with the hero as the only target.
            subMode = 1;
            itemCount = 1;
            selectedIndex = 0;
          }
          break;

          case 1:
          // Up and down are consumed here so they do not reach other handlers, since the only
          // target is the hero.
          if(GameCanvas.clickedIn(GameCanvas.menuX + 71 - 22, GameCanvas.menuY, 44, 44))
            GameCanvas.resetKeys();
          if(GameCanvas.clickedIn(GameCanvas.menuX + 71 - 22, GameCanvas.menuY + 143 - 44, 44, 44))
            GameCanvas.resetKeys();
          if(GameCanvas.clickedIn(menuX, menuY, 86, 37))
          {
            GameCanvas.resetKeys();
            // Only type 0, 1 and 2 can be used in battle. At zero hit points, only items with
            // both percentages above zero are accepted. The item is removed here, before its
            // animation starts.
            if(GameCanvas.game.battleState.consumables[menuIndex + pageOffset].kind == 0 || GameCanvas.game.battleState.consumables[menuIndex + pageOffset].kind == 1 || GameCanvas.game.battleState.consumables[menuIndex + pageOffset].kind == 2)
            {
              if(GameCanvas.game.getHp() > 0)
              {
                pendingAction[0] = 3;
                pendingAction[1] = GameCanvas.game.battleState.consumables[menuIndex + pageOffset].id;
                pendingAction[2] = selectedIndex;
                pendingAction[3] = 1;
                canRetreat = false;
                // removeItem runs before startAttack, so the item is spent even though its effect
                // is applied later in state 8.
                GameCanvas.game.battleState.removeItem(GameCanvas.game.battleState.consumables[menuIndex + pageOffset].id, 1);
                startAttack();
              } else
              if(GameCanvas.game.battleState.consumables[menuIndex + pageOffset].hpPercent > 0 && GameCanvas.game.battleState.consumables[menuIndex + pageOffset].mpPercent > 0)
              {
                pendingAction[0] = 3;
                pendingAction[1] = GameCanvas.game.battleState.consumables[menuIndex + pageOffset].id;
                pendingAction[2] = selectedIndex;
                pendingAction[3] = 1;
                canRetreat = false;
                GameCanvas.game.battleState.removeItem(GameCanvas.game.battleState.consumables[menuIndex + pageOffset].id, 1);
                startAttack();
              } else
              {
                // Refused items show the message in subMode 5, whose confirm returns to subMode 1.
                subMode = 5;
              }
            } else
            {
              subMode = 5;
            }
          }
          if(GameCanvas.clickedIn(menuX, menuY + 60, 86, 37))
          {
            GameCanvas.resetKeys();
            subMode = 0;
            selectedIndex = 0;
            pendingAction[0] = -1;
            pendingAction[1] = -1;
            pendingAction[2] = -1;
            pendingAction[3] = -1;
            canRetreat = true;
          }
          break;

          case 2:
          case 3:
          case 4:
          default:
          break;

          case 5:
          if(GameCanvas.clickedIn(menuX, menuY, 86, 37))
          {
            GameCanvas.resetKeys();
            subMode = 1;
          }
          break;
        }
        break;

        case 7:
        switch(menuIndex)
        {
          case 0:
          // Sequence: start a red flash and a shake, then wait until render has cleared
          // shakeScreen, flashScreen and flashRed (about 11 frames). Every living enemy is then set
          // to 0 hp with a kind 10 effect; the sequence waits for those effects and ends the turn.
          // Only render clears the flags, so this step advances only while frames are drawn.
          flashRed = true;
          flashScreen = true;
          shakeScreen = true;
          menuIndex = 1;
          break;

          case 1:
          // Every living enemy is emptied at once and replaced by its death effect.
          if(!shakeScreen && !flashScreen && !flashRed)
          {
            for(int i1 = 0; i1 < enemies.length; i1++)
              if(enemies[i1].hp > 0)
              {
                enemies[i1].hp = 0;
                enemySprites[i1].enabled = false;
                spawnEffect(10, 0, enemySprites[i1].posX, enemySprites[i1].posY, false);
              }

            menuIndex = 2;
          }
          break;

          case 2:
          // effectsDone(0) waits for the death effects, which use animation 0.
          if(effectsDone(0))
            menuIndex = 3;
          break;

          case 3:
          menuIndex = 0;
          endTurn();
          break;
        }
        break;

        case 8:
        switch(pendingAction[0])
        {
          case 0:
          // The sword roll was made in changeState(8) at WeaponUpgradePanel.getRate(0) percent. If it
          // succeeded and sword 0 is unlocked, the sq0 overlay shows for 11 frames, then every
          // enemy still flagged in enemySelectable is hit on frame 7 of animation 26. Otherwise one
          // target is hit on frame 3 of animation 16.
          if(massKillRoll == 1 && WeaponUpgradePanel.unlocked[0])
          {
            boolean cursorMoving = false;
            boolean enemyMoving = false;
            if(playerCursor.enabled)
            {
              if(playerCursor.isFinished())
                playerCursor.enabled = false;
              playerCursor.update();
              cursorMoving = true;
            }
            for(int i2 = 0; i2 < enemySprites.length; i2++)
            {
              // Only enemies playing hit animation 2 are checked. When it ends they go idle, and
              // any enemy with hp at 0 or below is removed from play and from targeting.
              if(!enemySprites[i2].enabled || enemySprites[i2].animIndex != 2)
                continue;
              if(enemySprites[i2].isFinished())
              {
                enemySprites[i2].setAnimation(0);
                if(enemies[i2].hp <= 0)
                {
                  spawnEffect(10, 0, enemySprites[i2].posX, enemySprites[i2].posY, false);
                  enemySprites[i2].enabled = false;
                  enemyActive[i2] = false;
                  enemySelectable[i2] = false;
                }
              } else
              {
                enemyMoving = true;
              }
            }

            // Steps: 0 shows the splash, 11 waits 11 frames, 10 hides the hero behind the bubble,
            // 1 reappears beside the enemies, 2 strikes, 3 waits for the swing, 4 returns home, 5
            // resets enemy positions, 6 waits and ends the turn.
            switch(heroAttackStep)
            {
              default:
              break;

              case 0:
              showSplash = true;
              splashFrame = 0;
              if(GameCanvas.specialImage == null)
                GameCanvas.specialImage = BackgroundRenderer.loadImage("/battle/sq0.png");
              heroAttackStep = 11;
              break;

              case 11:
              if(showSplash)
              {
                splashFrame++;
                if(splashFrame > 10)
                {
                  splashFrame = 0;
                  GameCanvas.specialImage = null;
                  showSplash = false;
                  heroAttackStep = 10;
                }
              }
              break;

              case 10:
              GameCanvas.sprites[0].enabled = false;
              playerCursor.forceAnimation(0);
              playerCursor.enabled = true;
              heroAttackStep = 1;
              break;

              case 1:
              if(playerCursor.isFinished())
              {
                // The mass strike is performed from 100 px right of the middle slot, whatever the
                // targets.
                GameCanvas.sprites[0].posX = slotPositions[1][0] + 100;
                GameCanvas.sprites[0].posY = slotPositions[1][1] + 1;
                GameCanvas.sprites[0].enabled = true;
                for(int i3 = 0; i3 < enemySelectable.length; i3++)
                  if(enemySelectable[i3])
                    enemySprites[i3].posX = enemyPositions[i3][0];

                GameCanvas.sprites[0].setAnimation(26);
                heroAttackStep = 2;
              }
              break;

              case 2:
              if(GameCanvas.sprites[0].sprite.currentFrame == 7)
              {
                for(int i4 = 0; i4 < enemySelectable.length; i4++)
                  if(enemySelectable[i4])
                  {
                    // Each targeted enemy gets its own roll: its dodge rate against the hero's
                    // crit rate, plus its own sword 1 chance.
                    hitResult = rollHitResult(enemies[i4].dodgeRate, GameCanvas.game.getCritRate());
                    slayRoll = rollChance(WeaponUpgradePanel.getRate(1));
                    attackEnemy(i4);
                  }

                heroAttackStep = 3;
              }
              break;

              case 3:
              if(GameCanvas.sprites[0].isFinished())
              {
                if(GameCanvas.game.getHp() <= (GameCanvas.game.getMaxHp() * 3) / 10)
                  GameCanvas.sprites[0].setAnimation(14);
                else
                  GameCanvas.sprites[0].setAnimation(12);
                heroAttackStep = 4;
              }
              break;

              case 4:
              GameCanvas.sprites[0].posX = heroPos[0];
              GameCanvas.sprites[0].posY = heroPos[1];
              heroAttackStep = 5;
              break;

              case 5:
              for(int i5 = 0; i5 < enemySelectable.length; i5++)
                if(enemySelectable[i5])
                  enemySprites[i5].posX = enemyPositions[i5][0];

              heroAttackStep = 6;
              break;

              case 6:
              if(!cursorMoving && !enemyMoving)
              {
                menuIndex = 0;
                endTurn();
              }
              break;
            }
            break;
          } else
          {
            // Single-target attack. The enemy comes from pendingAction[1], and the steps match the
            // mass-attack path without the splash.
            int target = pendingAction[1];
            boolean cursorMoving = false;
            boolean enemyMoving = false;
            if(playerCursor.enabled)
            {
              if(playerCursor.isFinished())
                playerCursor.enabled = false;
              playerCursor.update();
              cursorMoving = true;
            }
            for(int j3 = 0; j3 < enemySprites.length; j3++)
            {
              if(!enemySprites[j3].enabled || enemySprites[j3].animIndex != 2)
                continue;
              if(enemySprites[j3].isFinished())
              {
                enemySprites[j3].setAnimation(0);
                if(enemies[j3].hp <= 0)
                {
                  spawnEffect(10, 0, enemySprites[j3].posX, enemySprites[j3].posY, false);
                  enemySprites[j3].enabled = false;
                  enemyActive[j3] = false;
                  enemySelectable[j3] = false;
                }
              } else
              {
                enemyMoving = true;
              }
            }

            switch(heroAttackStep)
            {
              default:
              break;

              case 0:
              GameCanvas.sprites[0].enabled = false;
              playerCursor.forceAnimation(0);
              playerCursor.enabled = true;
              heroAttackStep = 1;
              break;

              case 1:
              if(playerCursor.isFinished())
              {
                // The hero reappears 60 px right of the target, one pixel lower so the depth sort
                // draws them in front.
                GameCanvas.sprites[0].posX = enemySprites[target].posX + 60;
                GameCanvas.sprites[0].posY = enemySprites[target].posY + 1;
                GameCanvas.sprites[0].enabled = true;
                enemySprites[target].posX = enemyPositions[target][0];
                GameCanvas.sprites[0].setAnimation(16);
                heroAttackStep = 2;
              }
              break;

              case 2:
              if(GameCanvas.sprites[0].sprite.currentFrame == 3)
              {
                hitResult = rollHitResult(enemies[target].dodgeRate, GameCanvas.game.getCritRate());
                slayRoll = rollChance(WeaponUpgradePanel.getRate(1));
                attackEnemy(target);
                heroAttackStep = 3;
              }
              break;

              case 3:
              if(GameCanvas.sprites[0].isFinished())
              {
                if(GameCanvas.game.getHp() <= (GameCanvas.game.getMaxHp() * 3) / 10)
                  GameCanvas.sprites[0].setAnimation(14);
                else
                  GameCanvas.sprites[0].setAnimation(12);
                heroAttackStep = 4;
              }
              break;

              case 4:
              GameCanvas.sprites[0].posX = heroPos[0];
              GameCanvas.sprites[0].posY = heroPos[1];
              heroAttackStep = 5;
              break;

              case 5:
              enemySprites[target].posX = enemyPositions[target][0];
              heroAttackStep = 6;
              break;

              case 6:
              // The turn ends only after the bubble and every enemy hit animation have finished.
              if(!cursorMoving && !enemyMoving)
              {
                menuIndex = 0;
                endTurn();
              }
              break;
            }
            break;
          }

          case 1:
          if(subStep == 0)
          {
            // subStep 0 runs once per skill. It pays the cost and fixes the final target list,
            // since targets may have died after selection. Type 7 skills cost the current
            // getMp value. When mana covers the whole cost, only mana is charged; otherwise
            // mana is emptied, the mana display is switched off and getMp is lowered.
            int skillId = pendingAction[1];
            int cost = GameCanvas.game.slots[skillId].cost;
            if(GameCanvas.game.slots[skillId].type == 7)
              cost = GameCanvas.game.getMp();
            if(GameCanvas.game.combo >= cost)
            {
              GameCanvas.game.combo -= cost;
            } else
            {
              GameCanvas.game.setMp(GameCanvas.game.getMp() - (cost - GameCanvas.game.combo));
              GameCanvas.game.combo = 0;
              GameCanvas.game.manaShown = false;
            }
            if(GameCanvas.game.slots[pendingAction[1]].targetKind == 0)
            {
              // For enemy-targeted skills, the chosen enemy comes first if it is still alive, then
              // the other living enemies in index order. The list holds min(pendingAction[3], living
              // count) entries. Example: living {0, 2}, chosen 2, count 2 gives {2, 0}. With no
              // living enemy the array is empty.
              int alive = 0;
              for(int i2 = 0; i2 < enemies.length; i2++)
                if(enemies[i2].hp > 0)
                  alive++;

              int aliveIndices[] = new int[alive];
              int l = 0;
              for(int i4 = 0; i4 < enemies.length; i4++)
                if(enemies[i4].hp > 0)
                  aliveIndices[l++] = i4;

              targetIndices = new int[pendingAction[3] <= l ? pendingAction[3] : l];
              int n = 0;
              if(enemies[pendingAction[2]].hp > 0)
              {
                targetIndices[n++] = pendingAction[2];
                for(int i6 = 0; i6 < aliveIndices.length && n < targetIndices.length; i6++)
                  if(aliveIndices[i6] != pendingAction[2])
                    targetIndices[n++] = aliveIndices[i6];

              } else
              {
                for(int i6 = 0; i6 < aliveIndices.length && n < targetIndices.length; i6++)
                  targetIndices[n++] = aliveIndices[i6];

              }
            } else
            {
              // Self-targeted skills keep pendingAction[2] for a single target and otherwise use
              // 0..n−1.
              int count = pendingAction[3];
              targetIndices = new int[count];
              if(count == 1)
              {
                targetIndices[0] = pendingAction[2];
              } else
              {
                for(int i6 = 0; i6 < targetIndices.length; i6++)
                  targetIndices[i6] = i6;

              }
            }
            subStep = 1;
            moveStep = 0;
            break;
          }
          // Enemy-targeted skills use the area routine unless hitType is 2 or 3, which use the
          // combo routine. Self-targeted skills use performSelfSkill.
          if(GameCanvas.game.slots[pendingAction[1]].targetKind == 0)
          {
            if(GameCanvas.game.slots[pendingAction[1]].hitType != 2 && GameCanvas.game.slots[pendingAction[1]].hitType != 3)
              performAreaSkill(pendingAction[1]);
            else
              performComboSkill(pendingAction[1], GameCanvas.game.slots[pendingAction[1]].hitType);
          } else
          {
            performSelfSkill(pendingAction[1]);
          }
          break;

          case 3:
          // Item use goes through four steps. It builds the item from the id in pendingAction[1],
          // applies it with a kind 12 effect, waits for effects in state 0, shows the restored
          // amount as kind 3 text, and ends the turn.
          if(subMode == 0)
          {
            selectedItem = null;
            selectedItem = new Item(pendingAction[1], 1);
            subMode = 1;
          } else
          if(subMode == 1)
          {
            // Only kinds 0 to 2 are applied. The heal effect appears if the hero is alive after
            // applying, or if the item restores both bars.
            if(selectedItem.kind == 0 || selectedItem.kind == 1 || selectedItem.kind == 2)
            {
              applyItem(selectedItem);
              if(GameCanvas.game.getHp() > 0)
              {
                spawnEffect(12, 0, GameCanvas.sprites[0].posX, GameCanvas.sprites[0].posY, true);
              } else
              if(selectedItem.hpPercent > 0 && selectedItem.mpPercent > 0)
              {
                spawnEffect(12, 0, GameCanvas.sprites[0].posX, GameCanvas.sprites[0].posY, true);
              }
            }
            subMode = 2;
          } else
          if(subMode == 2)
          {
            if(effectsDone(0))
            {
              if(GameCanvas.game.getHp() > 0)
              {
                // Shows the amount applyItem stored in amount; nothing is shown at zero
                // hit points.
                hitResult = 3;
                GameCanvas.sprites[0].startSlot(GameCanvas.sprites[0].activeSlot, hitResult, GameCanvas.sprites[0].amount, true);
              }
              subMode = 3;
            }
          } else
          if(subMode == 3)
          {
            canRetreat = false;
            endTurn();
          }
          break;

          // Any other pending kind leaves state 8 without progress.
          case -1:
          case 2:
          default:
          break;
        }
        break;

        case 9:
        // The enemy turn runs one step per frame until enemyTurn changes the state.
        enemyTurn();
        break;

        case 10:
        // Confirm on the level-up screen hides the actors flagged inBattle and leaves through
        // scene 121.
        if(GameCanvas.clickedIn(menuX, menuY, 86, 37))
        {
          GameCanvas.resetKeys();
          for(int k3 = 0; k3 < GameCanvas.spriteCount; k3++)
            if(GameCanvas.sprites[k3].inBattle)
              GameCanvas.sprites[k3].enabled = false;
          GameCanvas.switchScene(121);
        }
        break;

        case 11:
        if(GameCanvas.clickedIn(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight))
        {
          GameCanvas.resetKeys();
          battleLost = true;
          for(int i1 = 0; i1 < GameCanvas.spriteCount; i1++)
            if(GameCanvas.sprites[i1].inBattle)
              GameCanvas.sprites[i1].enabled = false;

          // For fixed encounters, the first enemy actor returns to the map position stored in
          // prepareEnemies.
          if(GameCanvas.eventPending)
          {
            enemySprites[0].posX = GameCanvas.tickCount;
            enemySprites[0].posY = GameCanvas.frameTicks;
          }
          GameCanvas.switchScene(121);
        }
        break;

        case 12:
        updateVictory();
        break;

        // Each confirm scrolls the help text one line. After the last line pair, the next text
        // starts and cursorRow highlights the matching command. After the fifth text the battle
        // begins in state 1.
        case 15:
        {
          int rowOrder[] = {
            2, 1, 3, 0, 4
          };
          if(GameCanvas.clickedIn(menuX, menuY, 86, 37))
          {
            GameCanvas.resetKeys();
            scrollIndex++;
            if(scrollIndex >= helpLines.length - 1)
            {
              helpIndex++;
              if(helpIndex > 4)
              {
                changeState(1);
                helpIndex = 0;
              } else
              {
                cursorRow = rowOrder[helpIndex];
                scrollIndex = 0;
                helpLines = BackgroundRenderer.wrapText(helpTexts[helpIndex], GameCanvas.screenWidth - 40);
              }
            }
          }
          break;
        }
      }
    }
    catch(RuntimeException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Applies the entry resets of the new state, then always zeroes waitCounter. Code that assigns
   * state directly skips both.
   */
  private void changeState(int newState)
  {
    switch(newState)
    {
      case 1:
      openMenu = false;
      closeMenu = false;
      break;

      case 2:
      // Entering the command menu resets every list and sub-step field, so the next menu opens at
      // its top.
      subMode = 0;
      pageOffset = 0;
      subStep = 0;
      menuIndex = 0;
      break;

      case 8:
      subStep = 0;
      subMode = 0;
      // The sword 0 roll happens once per hero action, on entering state 8, whatever the action
      // kind. Only the attack path reads it.
      massKillRoll = rollChance(WeaponUpgradePanel.getRate(0));
      break;

      case 15:
      helpIndex = 0;
      scrollIndex = 0;
      cursorRow = 2;
      // The tutorial starts on the first help text with the attack row highlighted.
      helpLines = BackgroundRenderer.wrapText(helpTexts[0], GameCanvas.screenWidth - 40);
      break;
    }
    waitCounter = 0;
    state = newState;
  }

  /**
   * Runs one frame of a hitType 2 or 3 skill; skill is its index in game.slots. hitType 2
   * first hides the hero behind the cursor bubble, then places it 60 px right of the first target;
   * hitType 3 casts in place. Up to two effects spawn on the effectFrames frames for the skill
   * type. Hits land on its hitFrames frames, so that row needs at least as many entries as the
   * skill has hits.
   */
  private void performComboSkill(int skill, int hitType)
  {
    // True while the hero's bubble still plays. The final step waits for it to be false.
    boolean stillMoving = false;
    if(playerCursor.enabled)
    {
      if(playerCursor.isFinished())
        playerCursor.enabled = false;
      playerCursor.update();
      stillMoving = true;
    }
    // Targets whose hit animation has finished return to idle every frame, whatever the step.
    for(int i2 = 0; i2 < targetIndices.length; i2++)
      if(enemySprites[targetIndices[i2]].animIndex == 2 && enemySprites[targetIndices[i2]].enabled && enemySprites[targetIndices[i2]].isFinished())
        enemySprites[targetIndices[i2]].setAnimation(0);

    switch(subStep)
    {
      case 1:
      switch(moveStep)
      {
        default:
        break;

        case 0:
        // hitType 2 hides the hero behind the bubble and reappears beside the first target.
        // hitType 3 starts casting in place at once.
        if(hitType == 2)
        {
          GameCanvas.sprites[0].enabled = false;
          playerCursor.forceAnimation(0);
          playerCursor.enabled = true;
          moveStep = 1;
        }
        if(hitType == 3)
        {
          GameCanvas.sprites[0].setAnimation(GameCanvas.game.slots[skill].castAnim[0]);
          moveStep = 2;
          hitCount = 0;
          waitCounter = 0;
          effectIndex = 0;
        }
        break;

        case 1:
        if(playerCursor.isFinished())
        {
          GameCanvas.sprites[0].posX = enemySprites[targetIndices[0]].posX + 60;
          GameCanvas.sprites[0].posY = enemySprites[targetIndices[0]].posY + 1;
          GameCanvas.sprites[0].enabled = true;
          GameCanvas.sprites[0].setAnimation(GameCanvas.game.slots[skill].castAnim[0]);
          moveStep = 2;
          hitCount = 0;
          waitCounter = 0;
          effectIndex = 0;
        }
        break;

        case 2:
        waitCounter = 0;
        // At most two effects spawn per cast, effectIndex 0 and 1, and both appear at the middle
        // enemy slot, not on each target.
        if(effectIndex < 2 && !GameCanvas.sprites[0].isFinished() && GameCanvas.sprites[0].sprite.currentFrame == effectFrames[GameCanvas.game.slots[skill].type][effectIndex])
        {
          spawnSkillEffect(GameCanvas.game.slots[skill].effectKinds[effectIndex], GameCanvas.game.slots[skill].effectAnims[effectIndex], slotPositions[1][0], slotPositions[1][1], false);
          effectIndex++;
        }
        // The hit lands when the cast animation shows this hit's hitFrames frame. subStep 3
        // applies the damage and returns here with moveStep 2 until all hits are done.
        if(!GameCanvas.sprites[0].isFinished() && GameCanvas.sprites[0].sprite.currentFrame == hitFrames[GameCanvas.game.slots[skill].type][hitCount])
        {
          showCombo = true;
          comboFrame = 0;
          // comboHits counts hits, not points. It gains one per landed hit here, targetCount per
          // hit in performAreaSkill, and one per attackEnemy call. render shows it beside
          // lianjiSprite.
          comboHits++;
          // The first hit stops the background bob that an area skill may have left on.
          bobBackground = false;
          for(int i3 = 0; i3 < targetIndices.length; i3++)
          {
            enemySprites[targetIndices[i3]].setAnimation(2);
            spawnEffect(13, 0, enemySprites[targetIndices[i3]].posX, enemySprites[targetIndices[i3]].posY, false);
          }

          // Skills with more than one target also flash white and shake the screen on every hit.
          if(GameCanvas.game.slots[skill].targets > 1)
          {
            flashWhite = true;
            shakeScreen = true;
            flashScreen = true;
            popupFrame = 0;
          }
          // Skills pass 0 as the dodge chance and the hero's crit rate as the crit chance, and one
          // result applies to every target of this hit.
          hitResult = rollHitResult(0, GameCanvas.game.getCritRate());
          targetCount = GameCanvas.game.slots[skill].targets;
          if(targetCount > enemyCount)
            targetCount = enemyCount;
          if(targetCount > targetIndices.length)
            targetCount = targetIndices.length;
          subStep = 3;
        }
        break;
      }
      break;

      case 3:
      // Each target gets its own random roll, but the same crit or dodge result.
      for(int i4 = 0; i4 < targetCount; i4++)
      {
        int power = GameCanvas.game.getAttack();
        // Base skill damage is attack × rate / 100, truncated at each division. The product power
        // × 100 × rate must stay below 2^31. Example: attack 50 and rate 150 give 75, then a
        // random value from 67 to 82. Rage doubles it, a crit doubles it again and a dodge sets it
        // to 0, so one target can take up to four times the rolled value.
        enemySprites[targetIndices[i4]].amount = subtractClamped(power * 100 * GameCanvas.game.slots[skill].rate / 100 / 100, 0);
        int roll = BackgroundRenderer.randomInt((enemySprites[targetIndices[i4]].amount * 90) / 100, (enemySprites[targetIndices[i4]].amount * 110) / 100);
        enemySprites[targetIndices[i4]].amount = roll;
        if(rageActive)
          enemySprites[targetIndices[i4]].amount += enemySprites[targetIndices[i4]].amount;
        if(hitResult == 1)
        {
          enemySprites[targetIndices[i4]].amount = 0;
        } else
        if(hitResult == 2)
        {
          flashScreen = true;
          shakeScreen = true;
          startPopup(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
          showPopup = true;
          popupFrame = 0;
          enemySprites[targetIndices[i4]].amount += enemySprites[targetIndices[i4]].amount;
        }
        enemySprites[targetIndices[i4]].startSlot(enemySprites[targetIndices[i4]].activeSlot, hitResult, enemySprites[targetIndices[i4]].amount, false);
        enemies[targetIndices[i4]].hp = subtractClamped(enemies[targetIndices[i4]].hp, enemySprites[targetIndices[i4]].amount);
      }

      for(int i5 = 0; i5 < targetCount; i5++)
        if(enemySprites[targetIndices[i5]].animIndex != 0 && enemySprites[targetIndices[i5]].enabled && enemySprites[targetIndices[i5]].isFinished())
          enemySprites[targetIndices[i5]].setAnimation(0);

      // After the last hit the routine waits for the cast to end. Otherwise it returns to waiting
      // for the next hitFrames frame.
      hitCount++;
      if(hitCount >= GameCanvas.game.slots[skill].hits)
      {
        subStep = 4;
      } else
      {
        subStep = 1;
        moveStep = 2;
      }
      break;

      case 4:
      // The cast animation is allowed to finish before the hero returns to idle animation 12.
      if(GameCanvas.sprites[0].isFinished())
      {
        GameCanvas.sprites[0].setAnimation(12);
        subStep = 5;
      }
      break;

      case 5:
      {
        // Waits until every target's hit animation is done. Then targets snap back to their slots,
        // and those at 0 hp play the death effect and drop out of the flags.
        if(GameCanvas.sprites[0].isFinished())
          GameCanvas.sprites[0].setAnimation(12);
        boolean stillMoving3 = false;
        for(int i6 = 0; i6 < targetCount; i6++)
          if(enemySprites[targetIndices[i6]].animIndex != 0 && enemySprites[targetIndices[i6]].enabled)
            if(enemySprites[targetIndices[i6]].isFinished())
              enemySprites[targetIndices[i6]].setAnimation(0);
            else
              stillMoving3 = true;

        if(!stillMoving3)
        {
          for(int i7 = 0; i7 < targetCount; i7++)
            enemySprites[targetIndices[i7]].posX = enemyPositions[targetIndices[i7]][0];

          for(int i7 = 0; i7 < targetCount; i7++)
          {
            if(enemies[targetIndices[i7]].hp <= 0)
            {
              spawnEffect(10, 0, enemySprites[targetIndices[i7]].posX, enemySprites[targetIndices[i7]].posY, false);
              enemySprites[targetIndices[i7]].enabled = false;
              enemyActive[targetIndices[i7]] = false;
              enemySelectable[targetIndices[i7]] = false;
            }
          }

          waitCounter = 0;
          subStep = 8;
        }
        break;
      }

      // Waits for the cursor bubble to finish, then three more frames, before the hero goes back
      // to heroPos and the turn ends.
      case 8:
      if(!stillMoving)
      {
        waitCounter++;
        if(waitCounter > 2)
        {
          waitCounter = 0;
          subMode = 0;
          subStep = 0;
          moveStep = 0;
          hitCount = 0;
          GameCanvas.sprites[0].setAnimation(12);
          GameCanvas.sprites[0].posX = heroPos[0];
          GameCanvas.sprites[0].posY = heroPos[1];
          endTurn();
        }
      }
      break;

      default:
      break;
    }
  }

  /**
   * Runs one frame of an enemy-targeted skill whose hitType is neither 2 nor 3. hitType 0 casts
   * from the hero's place; other types first move the hero next to the first target. Hits are
   * timed by the frames of the kind 11 effects listed in areaHitFrames for the skill type, so that
   * row needs at least as many entries as the skill has hits.
   */
  private void performAreaSkill(int skill)
  {
    boolean stillMoving = false;
    if(playerCursor.enabled)
    {
      if(playerCursor.isFinished())
        playerCursor.enabled = false;
      playerCursor.update();
      stillMoving = true;
    }
    for(int i2 = 0; i2 < targetIndices.length; i2++)
      if(enemySprites[targetIndices[i2]].animIndex == 2 && enemySprites[targetIndices[i2]].enabled && enemySprites[targetIndices[i2]].isFinished())
        enemySprites[targetIndices[i2]].setAnimation(0);

    // Whatever the step, a finished non-idle hero animation falls back to idle 12.
    if(GameCanvas.sprites[0].animIndex != 12 && GameCanvas.sprites[0].isFinished())
      GameCanvas.sprites[0].setAnimation(12);
    switch(subStep)
    {
      case 1:
      switch(moveStep)
      {
        case 0:
        // hitType 0 casts from where the hero stands. Step 20 passes one frame before waiting for
        // the cast frame.
        if(GameCanvas.game.slots[skill].hitType == 0)
        {
          moveStep = 20;
          GameCanvas.sprites[0].setAnimation(GameCanvas.game.slots[skill].castAnim[0]);
          hitCount = 0;
          waitCounter = 0;
          break;
        }
        // Every other hitType goes through step 10, hiding the hero behind the bubble, then step
        // 1, placing them beside the first target.
        moveStep = 10;
        break;

        case 1:
        if(playerCursor.isFinished())
        {
          GameCanvas.sprites[0].posX = enemySprites[targetIndices[0]].posX + 60;
          GameCanvas.sprites[0].posY = enemySprites[targetIndices[0]].posY + 1;
          GameCanvas.sprites[0].enabled = true;
          GameCanvas.sprites[0].setAnimation(GameCanvas.game.slots[skill].castAnim[hitCount]);
          moveStep = 2;
          hitCount = 0;
          waitCounter = 0;
        }
        break;

        case 2:
        // Waits for the cast animation to reach the first hitFrames frame for the type. Setting
        // bobBackground here makes render bob the shadow image until the first hit.
        if(GameCanvas.sprites[0].sprite.currentFrame == hitFrames[GameCanvas.game.slots[skill].type][0])
        {
          if(GameCanvas.game.slots[skill].targets > 1)
            flashWhite = true;
          // Each target gets its own kind 11 effect using the skill's first effect entry. Those
          // effects time the hits from here on.
          for(int i2 = 0; i2 < targetIndices.length; i2++)
            spawnSkillEffect(GameCanvas.game.slots[skill].effectKinds[0], GameCanvas.game.slots[skill].effectAnims[0], enemySprites[targetIndices[i2]].posX, enemySprites[targetIndices[i2]].posY, false);

          moveStep = 0;
          subStep = 2;
          bobBackground = true;
        }
        break;

        case 10:
        GameCanvas.sprites[0].enabled = false;
        playerCursor.forceAnimation(0);
        playerCursor.enabled = true;
        moveStep = 1;
        break;

        case 20:
        moveStep = 2;
        break;

        default:
        break;
      }
      break;

      case 2:
      // The hero goes back home as soon as the effects play, so the strike animation from step 1
      // is cut short.
      GameCanvas.sprites[0].posX = heroPos[0];
      GameCanvas.sprites[0].posY = heroPos[1];
      // Any kind 11 effect reaching the next areaHitFrames frame triggers the hit, so with several
      // targets the first effect to get there sets the timing.
      for(int i2 = 0; i2 < effectCount; i2++)
        if(effectSprites[i2].kind == 11 && effectSprites[i2].sprite.currentFrame == areaHitFrames[GameCanvas.game.slots[skill].type][hitCount])
        {
          bobBackground = false;
          for(int i3 = 0; i3 < targetIndices.length; i3++)
          {
            enemySprites[targetIndices[i3]].setAnimation(2);
            spawnEffect(13, 0, enemySprites[targetIndices[i3]].posX, enemySprites[targetIndices[i3]].posY, false);
          }

          if(GameCanvas.game.slots[skill].targets > 1)
          {
            flashWhite = true;
            shakeScreen = true;
            flashScreen = true;
            popupFrame = 0;
          }
          hitResult = rollHitResult(0, GameCanvas.game.getCritRate());
          targetCount = GameCanvas.game.slots[skill].targets;
          if(targetCount > enemyCount)
            targetCount = enemyCount;
          if(targetCount > targetIndices.length)
            targetCount = targetIndices.length;
          subStep = 3;
          break;
        }
      break;

      case 3:
      for(int i4 = 0; i4 < targetCount; i4++)
      {
        int power = GameCanvas.game.getAttack();
        // Same formula as performComboSkill: attack 50 and rate 150 give 75, rolled to 67–82,
        // then doubled for rage and again for a crit.
        enemySprites[targetIndices[i4]].amount = subtractClamped(power * 100 * GameCanvas.game.slots[skill].rate / 100 / 100, 0);
        int roll = BackgroundRenderer.randomInt((enemySprites[targetIndices[i4]].amount * 90) / 100, (enemySprites[targetIndices[i4]].amount * 110) / 100);
        enemySprites[targetIndices[i4]].amount = roll;
        if(rageActive)
          enemySprites[targetIndices[i4]].amount += enemySprites[targetIndices[i4]].amount;
        if(hitResult == 1)
        {
          enemySprites[targetIndices[i4]].amount = 0;
        } else
        if(hitResult == 2)
        {
          flashScreen = true;
          shakeScreen = true;
          startPopup(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
          showPopup = true;
          popupFrame = 0;
          enemySprites[targetIndices[i4]].amount += enemySprites[targetIndices[i4]].amount;
        }
        enemySprites[targetIndices[i4]].startSlot(enemySprites[targetIndices[i4]].activeSlot, hitResult, enemySprites[targetIndices[i4]].amount, false);
        enemies[targetIndices[i4]].hp = subtractClamped(enemies[targetIndices[i4]].hp, enemySprites[targetIndices[i4]].amount);
      }

      for(int i5 = 0; i5 < targetCount; i5++)
        if(enemySprites[targetIndices[i5]].animIndex != 0 && enemySprites[targetIndices[i5]].enabled && enemySprites[targetIndices[i5]].isFinished())
          enemySprites[targetIndices[i5]].setAnimation(0);

      hitCount++;
      showCombo = true;
      comboFrame = 0;
      // Unlike the combo routine, the counter grows by the number of targets struck per hit.
      comboHits += targetCount;
      if(hitCount < GameCanvas.game.slots[skill].hits)
      {
        subStep = 2;
      } else
      {
        subStep = 4;
      }
      break;

      case 4:
      {
        boolean stillMoving3 = false;
        for(int i6 = 0; i6 < targetCount; i6++)
          if(enemySprites[targetIndices[i6]].animIndex != 0 && enemySprites[targetIndices[i6]].enabled)
            if(enemySprites[targetIndices[i6]].isFinished())
              enemySprites[targetIndices[i6]].setAnimation(0);
            else
              stillMoving3 = true;

        if(!stillMoving3)
        {
          for(int i7 = 0; i7 < targetCount; i7++)
            enemySprites[targetIndices[i7]].posX = enemyPositions[targetIndices[i7]][0];

          for(int i8 = 0; i8 < targetCount; i8++)
          {
            if(enemies[targetIndices[i8]].hp <= 0)
            {
              spawnEffect(10, 0, enemySprites[targetIndices[i8]].posX, enemySprites[targetIndices[i8]].posY, false);
              enemySprites[targetIndices[i8]].enabled = false;
              enemyActive[targetIndices[i8]] = false;
              enemySelectable[targetIndices[i8]] = false;
            }
          }

          // hitType 0 goes straight to the end wait. Other types pass through steps 5 to 7, one
          // frame each, first.
          if(GameCanvas.game.slots[skill].hitType == 0)
          {
            waitCounter = 0;
            subStep = 8;
          } else
          {
            waitCounter = 0;
            subStep = 5;
          }
        }
        break;
      }

      case 5:
      subStep = 6;
      break;

      case 6:
      subStep = 7;
      break;

      case 7:
      subStep = 8;
      waitCounter = 0;
      break;

      case 8:
      // Waits for the bubble, then three more frames, then resets the skill fields and ends the
      // turn with the hero at home.
      if(!stillMoving)
      {
        waitCounter++;
        if(waitCounter > 2)
        {
          waitCounter = 0;
          subMode = 0;
          subStep = 0;
          moveStep = 0;
          hitCount = 0;
          GameCanvas.sprites[0].setAnimation(12);
          GameCanvas.sprites[0].posX = heroPos[0];
          GameCanvas.sprites[0].posY = heroPos[1];
          endTurn();
        }
      }
      break;

      default:
      break;
    }
  }

  /**
   * Runs one frame of a hero-targeted skill. Step 1 plays animation 20, step 10 then plays 6, step
   * 2 sets the health pose and spawns the effect, step 3 waits for it, step 4 heals, step 5 waits
   * three frames and step 6 ends the turn.
   */
  private void performSelfSkill(int skill)
  {
    switch(subStep)
    {
      default:
      break;

      case 10:
      if(GameCanvas.sprites[0].isFinished())
      {
        GameCanvas.sprites[0].setAnimation(6);
        subStep = 2;
        hitCount = 0;
      }
      break;

      case 1:
      GameCanvas.sprites[0].setAnimation(20);
      subStep = 10;
      break;

      case 2:
      if(GameCanvas.sprites[0].isFinished())
      {
        if(GameCanvas.game.getHp() <= 0)
        {
          GameCanvas.sprites[0].setAnimation(15);
        } else
        if(GameCanvas.game.getHp() <= (GameCanvas.game.getMaxHp() * 3) / 10)
          GameCanvas.sprites[0].setAnimation(14);
        else
          GameCanvas.sprites[0].setAnimation(12);
        // One kind 12 effect per target entry, playing the animation named by the skill's first
        // effectKinds value. Step 3 waits for that same animation index.
        for(int j = 0; j < targetIndices.length; j++)
          spawnEffect(12, GameCanvas.game.slots[skill].effectKinds[0], GameCanvas.sprites[0].posX, GameCanvas.sprites[0].posY, true);

        subStep = 3;
      }
      break;

      case 3:
      if(effectsDone(GameCanvas.game.slots[skill].effectKinds[0]))
      {
        targetCount = GameCanvas.game.slots[skill].targets;
        if(targetCount > 1)
          targetCount = 1;
        subStep = 4;
      }
      break;

      case 4:
      {
        // targetKind 1 heals only a living hero. targetKind 4 heals even at 0 hp. Any other kind
        // heals nothing but still ends the turn.
        int skillType = GameCanvas.game.slots[skill].targetKind;
        if(skillType == 1)
        {
          for(int j = 0; j < targetCount; j++)
          {
            if(GameCanvas.game.getHp() > 0)
            {
              hitResult = 3;
              // Heals rate % of max hp, capped at max. For example, with max 300 and rate 20 the
              // heal is 60, so 270 hp becomes 300 and the text shows +30.
              int healed = addClamped(GameCanvas.game.getHp(), (GameCanvas.game.getMaxHp() * GameCanvas.game.slots[skill].rate) / 100, GameCanvas.game.getMaxHp());
              GameCanvas.sprites[0].amount = healed - GameCanvas.game.getHp();
              GameCanvas.sprites[0].startSlot(GameCanvas.sprites[0].activeSlot, hitResult, GameCanvas.sprites[0].amount, true);
              GameCanvas.game.setHp(healed);
              if(GameCanvas.game.getHp() > (GameCanvas.game.getMaxHp() * 3) / 10)
                GameCanvas.sprites[0].setAnimation(12);
              else
              if(GameCanvas.game.getHp() <= (GameCanvas.game.getMaxHp() * 3) / 10 && GameCanvas.game.getHp() > 0)
                GameCanvas.sprites[0].setAnimation(14);
            }
          }

        } else
        if(skillType == 4)
        {
          for(int j = 0; j < targetCount; j++)
          {
            hitResult = 3;
            int healed = addClamped(GameCanvas.game.getHp(), (GameCanvas.game.getMaxHp() * GameCanvas.game.slots[skill].rate) / 100, GameCanvas.game.getMaxHp());
            GameCanvas.sprites[0].amount = healed - GameCanvas.game.getHp();
            GameCanvas.sprites[0].startSlot(GameCanvas.sprites[0].activeSlot, hitResult, GameCanvas.sprites[0].amount, true);
            GameCanvas.game.setHp(healed);
            if(GameCanvas.game.getHp() > (GameCanvas.game.getMaxHp() * 3) / 10)
              GameCanvas.sprites[0].setAnimation(12);
            else
            if(GameCanvas.game.getHp() <= (GameCanvas.game.getMaxHp() * 3) / 10 && GameCanvas.game.getHp() > 0)
              GameCanvas.sprites[0].setAnimation(14);
          }

        }
        subStep = 5;
        break;
      }

      case 5:
      waitCounter++;
      if(waitCounter > 2)
      {
        waitCounter = 0;
        subStep = 6;
      }
      break;

      case 6:
      menuIndex = 0;
      endTurn();
      subMode = 0;
      subStep = 0;
      break;
    }
  }

  /**
   * Returns true when no enabled effect in the pool is playing animation effectState. Disabled
   * entries and entries playing other animations are ignored, whatever their kind.
   */
  private boolean effectsDone(int effectState)
  {
    boolean stillMoving = false;
    for(int i2 = 0; i2 < effectCount; i2++)
      if(effectSprites[i2].animIndex == effectState)
        if(effectSprites[i2].kind != 10 && effectSprites[i2].kind != 12)
        {
          if(effectSprites[i2].enabled)
          {
            stillMoving = true;
            break;
          }
        } else
        if(effectSprites[i2].enabled)
        {
          stillMoving = true;
          break;
        }

    if(!stillMoving)
      return true;
    else
      return false;
  }

  /**
   * Called when a hero action or the enemy turn finishes. It decides between victory and the next
   * round.
   */
  private void endTurn()
  {
    heroAttackStep = 0;
    subMode = 0;
    boolean allDefeated = true;
    for(int i1 = 0; i1 < enemies.length; i1++)
      if(enemies[i1].hp > 0)
      {
        allDefeated = false;
        break;
      }

    if(allDefeated)
    {
      // Victory resets the menu and marks rewards pending. wonFlag stays false so the victory text
      // waits for effects to stop. It also adds the number of enemies to GameCanvas.menuTimer and
      // one to menuOffset.
      menuIndex = 0;
      wonFlag = false;
      rewardPending = true;
      if(GameCanvas.game.getHp() > 0)
        GameCanvas.sprites[0].setAnimation(24);
      changeState(12);
      GameCanvas.menuTimer += enemies.length;
      GameCanvas.menuOffset++;
    } else
    if(!canRetreat)
      changeState(1);
  }

  private void enemyTurn()
  {
    switch(attackPhase)
    {
      default:
      break;

      case 0:
      {
        // The lowest-index enemy still flagged acts. Each enemy clears its own flag when done, so
        // all living enemies act once, in index order.
        boolean stillAlive = false;
        for(int i = 0; i < enemyActive.length; i++)
          if(enemyActive[i])
          {
            stillAlive = true;
            actingEnemy = i;
            break;
          }

        if(!stillAlive)
        {
          menuIndex = 0;
          // With no enemy left to act, canRetreat follows the hero's hp and the flags are rebuilt
          // for the next round.
          updateCanRetreat();
          refreshEnemyFlags();
          boolean allDefeated = true;
          for(int i1 = 0; i1 < enemies.length; i1++)
            if(enemies[i1].hp > 0)
            {
              allDefeated = false;
              break;
            }

          // With enemies left and the hero alive, a new round starts. Otherwise endTurn decides
          // between victory and the next round.
          if(!allDefeated && canRetreat)
          {
            changeState(1);
            break;
          }
          menuIndex = 0;
          endTurn();
          subMode = 0;
          subStep = 0;
          return;
        }
        // A three-frame pause comes before each enemy acts.
        waitCounter++;
        if(waitCounter > 2)
        {
          waitCounter = 0;
          attackPhase = 1;
        }
        break;
      }

      case 1:
      {
        // A skill attack happens only when randomInt(0, 5) returns 0 and the enemy has a skill
        // (skillEffect ≥ 0); every other case is a melee attack.
        if(BackgroundRenderer.randomInt(0, 5) == 0)
          if(enemies[actingEnemy].skillEffect >= 0)
          {
            attackPhase = 4;
          } else
          {
            attackPhase = 2;
            subPhase = 0;
          }
        else
          attackPhase = 2;
        subPhase = 0;
        break;
      }

      case 2:
      switch(subPhase)
      {
        case 0:
        // The enemy's old floating text is cleared, then it steps 50 px left of the hero, plays
        // attack animation 1, and rolls the drain chance of sword 4 for this blow.
        for(int i = 0; i < enemySprites[actingEnemy].slotUsed.length; i++)
          enemySprites[actingEnemy].slotUsed[i] = false;

        enemySprites[actingEnemy].posX = GameCanvas.sprites[0].posX - 50;
        enemySprites[actingEnemy].posY = GameCanvas.sprites[0].posY + 1;
        enemySprites[actingEnemy].setAnimation(1);
        drainRoll = rollChance(WeaponUpgradePanel.getRate(4));
        subPhase = 10;
        break;

        case 1:
        // After its attack animation the enemy goes idle and waits for the hero's reaction.
        if(enemySprites[actingEnemy].isFinished())
        {
          enemySprites[actingEnemy].setAnimation(0);
          subPhase = 2;
        }
        break;

        case 2:
        if(savedFlag)
          GameCanvas.sprites[0].posX = savedX;
        // Waits until the hero's hurt animation 13 or drain animation 31 has finished. After a
        // dodge the hero is moved back at once and this wait is skipped.
        if(!savedFlag && (savedFlag || GameCanvas.sprites[0].animIndex != 13 || !GameCanvas.sprites[0].isFinished()) && (savedFlag || GameCanvas.sprites[0].animIndex != 31 || !GameCanvas.sprites[0].isFinished()))
        {
          break;
        }
        savedFlag = false;
        if(GameCanvas.game.getHp() <= 0)
        {
          GameCanvas.sprites[0].setAnimation(15);
          canRetreat = false;
          subPhase = 3;
        } else
        if(counterRoll == 1 && WeaponUpgradePanel.unlocked[2])
        {
          GameCanvas.sprites[0].setAnimation(12);
          showSplash = true;
          splashFrame = 0;
          if(GameCanvas.specialImage == null)
            GameCanvas.specialImage = BackgroundRenderer.loadImage("/battle/sq1.png");
          subPhase = 30;
        } else
        if((GameCanvas.game.getHp() * 10) / 3 <= GameCanvas.game.getMaxHp())
        {
          GameCanvas.sprites[0].setAnimation(14);
          subPhase = 3;
        } else
        {
          GameCanvas.sprites[0].setAnimation(12);
          subPhase = 3;
        }
        break;

        case 3:
        // Ends this enemy's action. A living enemy returns to its slot with its text cleared, and
        // its active flag drops so phase 0 picks the next one.
        attackPhase = 0;
        enemySprites[actingEnemy].setAnimation(0);
        if(enemySprites[actingEnemy].enabled)
        {
          for(int i = 0; i < enemySprites[actingEnemy].slotUsed.length; i++)
            enemySprites[actingEnemy].slotUsed[i] = false;

          enemySprites[actingEnemy].posX = enemyPositions[actingEnemy][0];
          enemySprites[actingEnemy].posY = enemyPositions[actingEnemy][1];
        }
        enemyActive[actingEnemy] = false;
        waitCounter = 0;
        subPhase = 0;
        break;

        // The blow lands on frame 2 of the enemy's attack. The first rollHitResult argument is the
        // hero's dodge chance from getDodgeRate, on the 10000 scale. Damage is enemy damage minus
        // armor, floored at 0 and doubled on a crit; without autoBattle it is always 1. When sword
        // 4 is unlocked and its roll succeeded, the same amount heals the hero instead.
        case 10:
        if(enemySprites[actingEnemy].sprite.currentFrame != 2)
          break;
        counterRoll = rollChance(WeaponUpgradePanel.getRate(2));
        hitResult = rollHitResult(GameCanvas.game.getDodgeRate(), enemies[actingEnemy].critRate);
        if(drainRoll == 1 && WeaponUpgradePanel.unlocked[4])
        {
          GameCanvas.sprites[0].setAnimation(31);
          spawnEffect(14, 0, GameCanvas.sprites[0].posX, GameCanvas.sprites[0].posY, true);
        } else
        if(hitResult != 1)
        {
          GameCanvas.sprites[0].setAnimation(13);
          spawnEffect(13, 0, GameCanvas.sprites[0].posX, GameCanvas.sprites[0].posY, true);
        } else
        {
          // On a dodge the hero steps 12 px right. savedX holds the old x for subPhase 2 to
          // restore.
          savedX = GameCanvas.sprites[0].posX;
          GameCanvas.sprites[0].posX += 12;
          GameCanvas.sprites[0].setAnimation(12);
          savedFlag = true;
        }
        // Damage is enemy damage minus the hero's defense, never below 0. For example, 40 against
        // 15 gives 25, and a crit makes it 50.
        GameCanvas.sprites[0].amount = subtractClamped(enemies[actingEnemy].damage, GameCanvas.game.getDefense());
        if(hitResult == 1)
          GameCanvas.sprites[0].amount = 0;
        else
        if(hitResult == 2)
        {
          flashScreen = true;
          shakeScreen = true;
          showPopup = true;
          startPopup(GameCanvas.sprites[0].posX, GameCanvas.sprites[0].posY);
          popupFrame = 0;
          GameCanvas.sprites[0].amount += GameCanvas.sprites[0].amount;
        }
        if(!autoBattle)
          GameCanvas.sprites[0].amount = 1;
        if(drainRoll == 1 && WeaponUpgradePanel.unlocked[4])
        {
          // With the drain, the same amount is added to hp instead, capped at max, and the shown
          // amount is what was actually gained.
          int healed = addClamped(GameCanvas.game.getHp(), GameCanvas.sprites[0].amount, GameCanvas.game.getMaxHp());
          GameCanvas.sprites[0].amount = healed - GameCanvas.game.getHp();
          GameCanvas.game.setHp(healed);
          hitResult = 3;
        } else
        {
          GameCanvas.game.setHp(subtractClamped(GameCanvas.game.getHp(), GameCanvas.sprites[0].amount));
        }
        subPhase = 1;
        GameCanvas.sprites[0].startSlot(GameCanvas.sprites[0].activeSlot, hitResult, GameCanvas.sprites[0].amount, true);
        break;

        case 20:
        if(GameCanvas.sprites[0].sprite.currentFrame == 2)
        {
          // The counter uses the enemy's dodge rate against the hero's crit rate, like a normal
          // attack.
          hitResult = rollHitResult(enemies[actingEnemy].dodgeRate, GameCanvas.game.getCritRate());
          slayRoll = rollChance(WeaponUpgradePanel.getRate(1));
          attackEnemy(actingEnemy);
          subPhase = 21;
        }
        break;

        case 21:
        if(GameCanvas.sprites[0].isFinished())
        {
          if(GameCanvas.game.getHp() <= (GameCanvas.game.getMaxHp() * 3) / 10)
            GameCanvas.sprites[0].setAnimation(14);
          else
            GameCanvas.sprites[0].setAnimation(12);
          subPhase = 22;
        }
        break;

        case 22:
        {
          boolean stillMoving = false;
          // Waits until every enemy's animation is done. Any enemy at 0 hp plays the death effect
          // and loses its flags.
          for(int i1 = 0; i1 < enemySprites.length; i1++)
            if(enemySprites[i1].enabled)
              if(enemySprites[i1].isFinished())
              {
                if(enemies[i1].hp <= 0)
                {
                  spawnEffect(10, 0, enemySprites[i1].posX, enemySprites[i1].posY, false);
                  enemySprites[i1].enabled = false;
                  enemyActive[i1] = false;
                  enemySelectable[i1] = false;
                }
              } else
              {
                stillMoving = true;
              }

          if(!stillMoving)
            subPhase = 3;
          break;
        }

        case 30:
        // After 11 splash frames the image is released and the counterattack animation starts.
        if(showSplash)
        {
          splashFrame++;
          if(splashFrame > 10)
          {
            splashFrame = 0;
            GameCanvas.specialImage = null;
            showSplash = false;
            subPhase = 20;
            GameCanvas.sprites[0].setAnimation(17);
          }
        }
        break;
      }
      break;

      case 4:
      switch(subStep)
      {
        case 0:
        for(int i = 0; i < enemySprites[actingEnemy].slotUsed.length; i++)
          enemySprites[actingEnemy].slotUsed[i] = false;
        // Enemy skills always hit only the hero: one target, with the effect spawned at the hero's
        // feet.
        targetCount = 1;
        targetIndices = null;
        targetIndices = new int[targetCount];
        for(int i1 = 0; i1 < targetIndices.length; i1++)
        {
          System.out.println((new StringBuffer()).append("skill = ").append(enemies[actingEnemy].skillEffect).toString());
          System.out.println((new StringBuffer()).append("skillid = ").append(enemies[actingEnemy].skillAnim).toString());
          spawnSkillEffect(enemies[actingEnemy].skillEffect, enemies[actingEnemy].skillAnim, GameCanvas.sprites[0].posX, GameCanvas.sprites[0].posY, false);
        }
        if(targetCount > 1)
          flashBlack = true;
        subStep = 1;
        break;

        case 1:
        // The hit waits until no effect still plays the skill's animation. Enemy skills pass 0 as
        // the dodge chance and the enemy's crit rate.
        if(effectsDone(enemies[actingEnemy].skillAnim))
        {
          subStep = 2;
          if(targetCount > 1)
          {
            flashScreen = true;
            showPopup = true;
            startPopup(GameCanvas.sprites[0].posX, GameCanvas.sprites[0].posY);
            popupFrame = 0;
          }
          hitResult = rollHitResult(0, enemies[actingEnemy].critRate);
        }
        break;

        case 2:
        for(int i2 = 0; i2 < targetCount; i2++)
        {
          GameCanvas.sprites[0].setAnimation(13);
          spawnEffect(13, 0, GameCanvas.sprites[0].posX, GameCanvas.sprites[0].posY, true);
          int damage = enemies[actingEnemy].damage;
          int armor = GameCanvas.game.getDefense();
          // Skill damage is 150 % of enemy damage minus defense. For example, 40 gives 60 − 15 =
          // 45, and a crit gives 90. Without autoBattle it is still 1.
          GameCanvas.sprites[0].amount = subtractClamped(damage * 150 / 100, armor);
          if(hitResult == 1)
            GameCanvas.sprites[0].amount = 0;
          else
          if(hitResult == 2)
          {
            flashScreen = true;
            shakeScreen = true;
            showPopup = true;
            startPopup(GameCanvas.sprites[0].posX, GameCanvas.sprites[0].posY);
            popupFrame = 0;
            GameCanvas.sprites[0].amount += GameCanvas.sprites[0].amount;
          }
          if(!autoBattle)
            GameCanvas.sprites[0].amount = 1;
          GameCanvas.sprites[0].startSlot(GameCanvas.sprites[0].activeSlot, hitResult, GameCanvas.sprites[0].amount, true);
          GameCanvas.game.setHp(subtractClamped(GameCanvas.game.getHp(), GameCanvas.sprites[0].amount));
        }

        if(GameCanvas.sprites[0].animIndex == 13 && GameCanvas.sprites[0].isFinished())
          GameCanvas.sprites[0].setAnimation(12);
        subStep = 3;
        break;

        case 3:
        if(GameCanvas.sprites[0].animIndex == 13 && GameCanvas.sprites[0].isFinished())
          GameCanvas.sprites[0].setAnimation(12);
        waitCounter++;
        // After three frames the hero takes the death or weak pose as hp dictates, and the enemy
        // is marked as done.
        if(waitCounter > 2)
        {
          for(int i3 = 0; i3 < targetCount; i3++)
            if(GameCanvas.game.getHp() <= 0)
            {
              GameCanvas.sprites[0].setAnimation(15);
              canRetreat = false;
            } else
            if(GameCanvas.game.getHp() <= (GameCanvas.game.getMaxHp() * 3) / 10)
              GameCanvas.sprites[0].setAnimation(14);

          waitCounter = 0;
          enemyActive[actingEnemy] = false;
          subStep = 4;
        }
        break;

        case 4:
        {
          boolean stillMoving = false;
          // The next enemy is picked only after the hero's hurt animation ends.
          if(GameCanvas.sprites[0].animIndex == 13)
          {
            if(GameCanvas.sprites[0].isFinished())
              GameCanvas.sprites[0].setAnimation(12);
            else
              stillMoving = true;
          }
          if(!stillMoving)
          {
            attackPhase = 0;
            subMode = 0;
            subStep = 0;
          }
          break;
        }

        default:
        break;
      }
      break;
    }
  }

  /**
   * Grants rewards once, guarded by rewardPending, then waits for effects to stop before accepting
   * the confirm that leaves or opens the level-up screen.
   */
  private void updateVictory()
  {
    if(rewardPending)
    {
      moneyGained = 0;
      rewardDrops = null;
      rewardDrops = new int[10][2];
      rewardCount = 0;
      for(int i = 0; i < rewardDrops.length; i++)
      {
        rewardDrops[i][0] = -1;
        rewardDrops[i][1] = -1;
      }

      // Event battles with eventTimer 120 to 124 unlock swords 1, 2, 3, 4 and 0 and add 500
      // points. They give no gold, loot or exp.
      if(GameCanvas.eventRunning)
      {
        if(GameCanvas.eventTimer == 120)
        {
          WeaponUpgradePanel.unlock(1);
          PlayerData.counter += 500;
          PlayerData.pointsGained = true;
        }
        if(GameCanvas.eventTimer == 121)
        {
          WeaponUpgradePanel.unlock(2);
          PlayerData.counter += 500;
          PlayerData.pointsGained = true;
        }
        if(GameCanvas.eventTimer == 122)
        {
          WeaponUpgradePanel.unlock(3);
          PlayerData.counter += 500;
          PlayerData.pointsGained = true;
        }
        if(GameCanvas.eventTimer == 123)
        {
          WeaponUpgradePanel.unlock(4);
          PlayerData.counter += 500;
          PlayerData.pointsGained = true;
        }
        if(GameCanvas.eventTimer == 124)
        {
          WeaponUpgradePanel.unlock(0);
          PlayerData.counter += 500;
          PlayerData.pointsGained = true;
        }
      }
      else
      {
        if(GameCanvas.eventPending)
        {
          // Fixed encounters add points by eventTimer. Some values add 0 and leave pointsGained
          // unset, so no points line is shown for them.
          if(GameCanvas.eventTimer == 4)
            PlayerData.counter += 0;
          if(GameCanvas.eventTimer == 14)
            PlayerData.counter += 0;
          if(GameCanvas.eventTimer == 20)
          {
            PlayerData.counter += 100;
            PlayerData.pointsGained = true;
          }
          if(GameCanvas.eventTimer == 24)
          {
            PlayerData.counter += 200;
            PlayerData.pointsGained = true;
          }
          if(GameCanvas.eventTimer == 26)
          {
            PlayerData.counter += 300;
            PlayerData.pointsGained = true;
          }
          if(GameCanvas.eventTimer == 32)
          {
            PlayerData.counter += 400;
            PlayerData.pointsGained = true;
          }
          if(GameCanvas.eventTimer == 35)
          {
            PlayerData.counter += 500;
            PlayerData.pointsGained = true;
          }
          if(GameCanvas.eventTimer == 36)
            PlayerData.counter += 0;
          if(GameCanvas.eventTimer == 39)
          {
            PlayerData.counter += 600;
            PlayerData.pointsGained = true;
          }
          if(GameCanvas.eventTimer == 45)
          {
            PlayerData.counter += 700;
            PlayerData.pointsGained = true;
          }
        }
        // Gold is the sum of enemy levels, and each enemy adds one point. For example, levels 10
        // and 12 give 22, which the screen shows. With EquipMenu.attackBonus at 2, 44 is added to
        // timeLeft.
        for(int i = 0; i < enemies.length; i++)
        {
          moneyGained = moneyGained + enemies[i].level;
          PlayerData.counter++;
        }
        GameCanvas.game.timeLeft += moneyGained * EquipMenu.attackBonus;
        for(int i = 0; i < enemies.length; i++)
        {
          // Each enemy gets one drop roll, rollHit(25, 100). A success picks a random column from
          // its loot row.
          if(BackgroundRenderer.rollHit(25, 100))
          {
            int dropIndex;
            int itemIndex;
            // The loot row depends on enemy level: 0–29 use row 0, 30–59 row 1, 60 and above row
            // 2. Row 3 replaces it for category 2 enemies while KeyState.keyStates[42] is 1.
            // Example: a level 45 enemy draws from row 1.
            if(enemies[i].level / 30 == 0)
            {
              dropIndex = 0;
              itemIndex = BackgroundRenderer.randomInt(0, randomLootTable[0].length - 1);
            } else
            if(enemies[i].level / 30 == 1)
            {
              dropIndex = 1;
              itemIndex = BackgroundRenderer.randomInt(0, randomLootTable[1].length - 1);
            } else
            {
              dropIndex = 2;
              itemIndex = BackgroundRenderer.randomInt(0, randomLootTable[2].length - 1);
            }
            if(KeyState.keyStates[42] == 1 && enemies[i].category == 2)
            {
              dropIndex = 3;
              itemIndex = BackgroundRenderer.randomInt(0, randomLootTable[3].length - 1);
            }
            // Repeated item ids are merged into one row with a higher count, so each row is a
            // distinct item.
            boolean newDrop = true;
            for(int j = 0; j < rewardCount; j++)
            {
              if(rewardDrops[j][0] != randomLootTable[dropIndex][itemIndex])
                continue;
              rewardDrops[j][1]++;
              newDrop = false;
              break;
            }

            if(newDrop)
            {
              rewardDrops[rewardCount][0] = randomLootTable[dropIndex][itemIndex];
              rewardDrops[rewardCount][1] = 1;
              rewardCount++;
            }
          }
        }
        if(rewardCount > 0)
        {
          for(int i = 0; i < rewardDrops.length; i++)
          {
            GameCanvas.game.battleState.addItem(rewardDrops[i][0], rewardDrops[i][1]);
          }

        }
        // The level before exp is added, which the level-up screen compares against.
        GameCanvas.game.previousLevel = GameCanvas.game.getLevel();
        // Experience is granted only if the hero survived. Each enemy gives 3 × its level.
        if(GameCanvas.game.getHp() > 0)
        {
          GameCanvas.game.expEarned = 0;
          for(int i = 0; i < enemies.length; i++)
          {
            GameCanvas.game.expEarned += 3 * enemies[i].level;
          }
          // x + x·(m − 1) equals x·m, so the total is multiplied by EquipMenu.expMultiplier.
          // Example: enemy levels 10 and 12 give 3 × 22 = 66, and a multiplier of 2 gives 132.
          GameCanvas.game.expEarned += GameCanvas.game.expEarned * (EquipMenu.expMultiplier - 1);
          expGained = GameCanvas.game.expEarned;
          int levelGained = GameCanvas.game.getLevel();
          // Experience carries across several levels. Example: stored exp 80, required 100, gain
          // 132 leaves 112 after the first level; if the next level needs 150 the loop stops and
          // 112 is stored. The loop ends only if setExp(0) resets what getExp returns and
          // getRequiredExp stays above zero. Each gained level also refills both bars.
          while(GameCanvas.game.getExp() + GameCanvas.game.expEarned >= GameCanvas.game.getRequiredExp())
          {
            GameCanvas.game.expEarned = GameCanvas.game.expEarned - (GameCanvas.game.getRequiredExp() - GameCanvas.game.getExp());
            levelGained++;
            GameCanvas.game.setLevel(levelGained);
            GameCanvas.game.setHp(GameCanvas.game.getMaxHp());
            GameCanvas.game.setMp(GameCanvas.game.getMaxMp());
            GameCanvas.game.setExp(0);
          }
          GameCanvas.game.setExp(GameCanvas.game.getExp() + GameCanvas.game.expEarned);
        }
        levelUp = false;
        if(GameCanvas.game.previousLevel != GameCanvas.game.getLevel())
          levelUp = true;
      }
      rewardPending = false;
    }

    boolean effectsStopped = true;
    for(int i = 0; i < effectCount; i++)
      if(effectSprites[i] != null && effectSprites[i].enabled)
        effectsStopped = false;

    if(effectsStopped)
    {
      // wonFlag lets drawVictory show the results, now that no effect sprite is still enabled.
      wonFlag = true;
      if(GameCanvas.clickedIn(menuX, menuY, 86, 37))
      {
        GameCanvas.resetKeys();
        // A level-up shows state 10 first. Its own confirm then leaves the battle.
        if(levelUp)
        {
          state = 10;
          return;
        }
        for(int i = 0; i < GameCanvas.spriteCount; i++)
          if(GameCanvas.sprites[i].inBattle)
            GameCanvas.sprites[i].enabled = false;

        GameCanvas.switchScene(121);
      }
    }
  }

  /**
   * type 2 restores both bars by percentage even at zero hit points, and 100/100 refills both
   * fully. type 0 and 1 need hit points above zero and restore a single bar: an hp-only or
   * mp-only item. Example: max 200 and hpPercent 25 restore 50, capped at the maximum.
   * amount keeps the amount actually restored, for the floating text.
   */
  private void applyItem(Item item)
  {
    if(item.kind == 0 || item.kind == 1 || item.kind == 2)
      if(item.kind == 2)
      {
        if(item.hpPercent == 100 && item.mpPercent == 100)
        {
          // Full restore: the shown amount is maxHp − hp, and both bars are set to their maximum.
          GameCanvas.sprites[0].amount = addClamped(GameCanvas.game.getHp(), GameCanvas.game.getMaxHp(), GameCanvas.game.getMaxHp()) - GameCanvas.game.getHp();
          GameCanvas.game.setHp(GameCanvas.game.getMaxHp());
          GameCanvas.game.setMp(GameCanvas.game.getMaxMp());
          GameCanvas.sprites[0].setAnimation(12);
        } else
        {
          GameCanvas.sprites[0].amount = addClamped(GameCanvas.game.getHp(), (GameCanvas.game.getMaxHp() * item.hpPercent) / 100, GameCanvas.game.getMaxHp()) - GameCanvas.game.getHp();
          GameCanvas.game.setHp(addClamped(GameCanvas.game.getHp(), (GameCanvas.game.getMaxHp() * item.hpPercent) / 100, GameCanvas.game.getMaxHp()));
          GameCanvas.game.setMp(addClamped(GameCanvas.game.getMp(), (GameCanvas.game.getMaxMp() * item.mpPercent) / 100, GameCanvas.game.getMaxMp()));
          if(GameCanvas.game.getHp() > (GameCanvas.game.getMaxHp() * 3) / 10)
          {
            GameCanvas.sprites[0].setAnimation(12);
          } else
          {
            GameCanvas.sprites[0].setAnimation(14);
          }
        }
      } else
      if(GameCanvas.game.getHp() > 0)
      {
        // Kind 0 and 1 items restore a single bar. An item with both percentages above zero
        // changes nothing here.
        if(item.hpPercent > 0 && item.mpPercent == 0)
        {
          GameCanvas.sprites[0].amount = addClamped(GameCanvas.game.getHp(), (GameCanvas.game.getMaxHp() * item.hpPercent) / 100, GameCanvas.game.getMaxHp()) - GameCanvas.game.getHp();
          GameCanvas.game.setHp(addClamped(GameCanvas.game.getHp(), (GameCanvas.game.getMaxHp() * item.hpPercent) / 100, GameCanvas.game.getMaxHp()));
          if(GameCanvas.game.getHp() > (GameCanvas.game.getMaxHp() * 3) / 10)
          {
            GameCanvas.sprites[0].setAnimation(12);
          } else
          {
            GameCanvas.sprites[0].setAnimation(14);
          }
        } else
        if(item.hpPercent == 0 && item.mpPercent > 0)
        {
          GameCanvas.sprites[0].amount = addClamped(GameCanvas.game.getMp(), (GameCanvas.game.getMaxMp() * item.mpPercent) / 100, GameCanvas.game.getMaxMp()) - GameCanvas.game.getMp();
          GameCanvas.game.setMp(addClamped(GameCanvas.game.getMp(), (GameCanvas.game.getMaxMp() * item.mpPercent) / 100, GameCanvas.game.getMaxMp()));
        }
      }

  }

  /**
   * Normal attack damage is the hero's attack, doubled in rage and doubled again on a crit. A
   * dodge deals 0 and steps the enemy 10 px left. When sword 1 is unlocked and slayRoll
   * succeeded, damage equals the enemy's maxHp, which empties any hp up to maxHp, and
   * spriteList[enemy] starts playing.
   */
  private void attackEnemy(int enemy)
  {
    int power = GameCanvas.game.getAttack();
    // Flooring at 0 keeps a negative attack value from healing the enemy.
    enemySprites[enemy].amount = subtractClamped(power, 0);
    if(rageActive)
      enemySprites[enemy].amount += enemySprites[enemy].amount;
    if(slayRoll == 1 && WeaponUpgradePanel.unlocked[1])
    {
      swordEffectShown[enemy] = true;
      GameCanvas.spriteList[enemy].setAnimation(0);
      // A slay deals exactly maxHp, whatever crit or dodge was rolled, and plays the sword 1
      // overlay on that enemy.
      enemySprites[enemy].amount = enemies[enemy].maxHp;
      enemySprites[enemy].startSlot(enemySprites[enemy].activeSlot, hitResult, enemySprites[enemy].amount, false);
      comboHits++;
      showCombo = true;
      comboFrame = 0;
      enemySprites[enemy].setAnimation(2);
      spawnEffect(13, 0, enemySprites[enemy].posX, enemySprites[enemy].posY, false);
    } else
    {
      if(hitResult == 1)
      {
        enemySprites[enemy].amount = 0;
      } else
      if(hitResult == 2)
      {
        flashScreen = true;
        shakeScreen = true;
        showPopup = true;
        startPopup(enemySprites[enemy].posX, enemySprites[enemy].posY);
        popupFrame = 0;
        enemySprites[enemy].amount += enemySprites[enemy].amount;
      }
      enemySprites[enemy].startSlot(enemySprites[enemy].activeSlot, hitResult, enemySprites[enemy].amount, false);
      if(hitResult != 1)
      {
        comboHits++;
        showCombo = true;
        comboFrame = 0;
        enemySprites[enemy].setAnimation(2);
        spawnEffect(13, 0, enemySprites[enemy].posX, enemySprites[enemy].posY, false);
      } else
      {
        // On a dodge the enemy steps 10 px left. The attack paths move it back to its slot later.
        enemySprites[enemy].posX -= 10;
      }
    }
    enemies[enemy].hp = subtractClamped(enemies[enemy].hp, enemySprites[enemy].amount);
  }

  /**
   * Dims a 60-px band from y 30 with alpha 150 and draws two wrapped help lines, starting at
   * scrollIndex, 25 px apart.
   */
  private void drawHelp(Graphics g)
  {
    GameCanvas.fadeAlpha2 = 150;
    GameCanvas.drawFade(g, 0, 0, 30, GameCanvas.screenWidth, 60);
    g.setColor(0x968a72);
    g.drawLine(0, 30, GameCanvas.screenWidth, 30);
    g.drawLine(0, 90, GameCanvas.screenWidth, 90);
    g.setColor(0x96ff72);
    for(int i = 0; i < 2; i++)
    {
      if(i + scrollIndex < helpLines.length)
        g.drawString(helpLines[i + scrollIndex], 10, 33 + i * 25, 0);
    }

  }

  /**
   * Walks backward from targetIdx to the nearest flagged index, wrapping from −1 to maxTargets −
   * 1. For example, flags {T, F, T} from 1 give 0. At least one flag must be true.
   */
  private int prevTarget(boolean flags[], int targetIdx, int maxTargets)
  {
    int index = targetIdx;
    if(targetIdx < 0)
      index = maxTargets - 1;
    if(!flags[index])
    {
      index--;
      if(index < 0)
        index = maxTargets - 1;
      index = prevTarget(flags, index, maxTargets);
    }
    return index;
  }

  /**
   * Walks forward to the nearest flagged index, wrapping past the end to 0. For example, flags {F,
   * T, F} from 2 give 0 and then 1. At least one flag must be true.
   */
  private int nextTarget(boolean flags[], int targetIdx, int maxTargets)
  {
    int index = targetIdx;
    if(targetIdx > maxTargets - 1)
      index = 0;
    if(!flags[index])
    {
      index++;
      if(index > maxTargets - 1)
        index = 0;
      index = nextTarget(flags, index, maxTargets);
    }
    return index;
  }

  // 返回 1 为闪避，2 为暴击，0 为普通命中
  private static int rollHitResult(int chance1, int chance2)
  {
    // Both chances are on a scale of 10000. The dodge is tested first, so a crit is only possible
    // when the dodge roll fails.
    if(BackgroundRenderer.rollHit(chance1, 10000))
      return 1;
    if(BackgroundRenderer.rollHit(chance2, 10000))
      return 2;
    return 0;
  }

  /**
   * Percentage roll for the sword chances: 1 on success, 0 otherwise.
   */
  private static int rollChance(int chance)
  {
    if(BackgroundRenderer.rollHit(chance, 100))
      return 1;
    return 0;
  }

  /**
   * a − b floored at 0. For example, (5, 8) gives 0. With b = 0 it just turns negatives into 0.
   */
  private static int subtractClamped(int a, int b)
  {
    int result = 0;
    if(a - b >= 0)
      result = a - b;
    return result;
  }

  /**
   * a + b capped at maxValue. For example, (90, 20, 100) gives 100.
   */
  private static int addClamped(int a, int b, int maxValue)
  {
    int result;
    if(a + b >= maxValue)
      result = maxValue;
    else
      result = a + b;
    return result;
  }

  /**
   * The hero may act again next round only while alive. endTurn and the enemy turn both read
   * canRetreat.
   */
  private void updateCanRetreat()
  {
    if(GameCanvas.game.getHp() <= 0)
      canRetreat = false;
    else
      canRetreat = true;
  }

  /**
   * Starts a hero action: the combo display is reset so it counts only this action's hits, and
   * state 8 is entered.
   */
  private void startAttack()
  {
    comboHits = 0;
    comboFrame = 0;
    showCombo = false;
    changeState(8);
  }

  /**
   * Both flags follow sprite visibility. Enemies hidden by death are neither able to act nor able
   * to be targeted, and all others get both flags back.
   */
  public final void refreshEnemyFlags()
  {
    for(int i = 0; i < enemyActive.length; i++)
      if(!enemySprites[i].enabled)
        enemyActive[i] = false;
      else
        enemyActive[i] = true;

    for(int i = 0; i < enemySelectable.length; i++)
      if(!enemySprites[i].enabled)
        enemySelectable[i] = false;
      else
        enemySelectable[i] = true;

  }

  /**
   * kind picks the sprite (10 death, 13 hit, 14 drain, 12 heal), and value becomes the animation.
   * The sprite is placed 5 px below the given point. A disabled effect of the same kind is
   * replaced; otherwise the effect is appended to the pool of 30.
   */
  private void spawnEffect(int kind, int value, int posX, int posY, boolean onPlayer)
  {
    Npc newEffect = null;
    if(kind == 10)
      newEffect = new Npc(GameCanvas.deathSprite, kind, posX, posY + 5);
    else
    if(kind == 13)
    {
      // Hits on enemies during rage use the rage hit sprite, while hits on the hero use the normal
      // one.
      if(!onPlayer && rageActive)
        newEffect = new Npc(GameCanvas.hitNqSprite, kind, posX, posY + 5);
      else
        newEffect = new Npc(GameCanvas.hitSprite, kind, posX, posY + 5);
    } else
    if(kind == 14)
      newEffect = new Npc(GameCanvas.xixueSprite, kind, posX, posY + 5);
    else
    if(kind == 12)
      newEffect = new Npc(GameCanvas.jiaxueSprite, kind, posX, posY + 5);
    newEffect.onPlayer = onPlayer;
    newEffect.setAnimation(value);
    newEffect.enabled = true;
    boolean needAdd = true;
    for(int i4 = 0; i4 < effectCount; i4++)
    {
      if(effectSprites[i4].kind != kind || effectSprites[i4].enabled)
        continue;
      effectSprites[i4] = newEffect;
      needAdd = false;
      break;
    }

    if(needAdd)
      effectSprites[effectCount++] = newEffect;
  }

  /**
   * effect 0 to 8 picks the sprite. Every effect gets kind 11, which performAreaSkill scans for
   * hit timing. It is placed 5 px below the point with onPlayer false, and reuses a disabled kind
   * 11 entry before appending.
   */
  private void spawnSkillEffect(int effect, int anim, int posX, int posY, boolean flag)
  {
    Npc newEffect = null;
    if(effect == 0)
      newEffect = new Npc(GameCanvas.shanSprite, 11, posX, posY + 5);
    if(effect == 1)
      newEffect = new Npc(GameCanvas.blastEffect, 11, posX, posY + 5);
    if(effect == 2)
      newEffect = new Npc(GameCanvas.burstEffect, 11, posX, posY + 5);
    if(effect == 3)
      newEffect = new Npc(GameCanvas.chargeEffect, 11, posX, posY + 5);
    if(effect == 4)
      newEffect = new Npc(GameCanvas.fireEffect, 11, posX, posY + 5);
    if(effect == 5)
      newEffect = new Npc(GameCanvas.deathSprite, 11, posX, posY + 5);
    if(effect == 6)
      newEffect = new Npc(GameCanvas.bao11Sprite, 11, posX, posY + 5);
    if(effect == 7)
      newEffect = new Npc(GameCanvas.bao22Sprite, 11, posX, posY + 5);
    if(effect == 8)
      newEffect = new Npc(GameCanvas.bloodSprite, 11, posX, posY + 5);
    newEffect.onPlayer = false;
    newEffect.setAnimation(anim);
    newEffect.enabled = true;
    boolean needAdd = true;
    for(int j4 = 0; j4 < effectCount; j4++)
    {
      if(effectSprites[j4].kind != 11 || effectSprites[j4].enabled)
        continue;
      effectSprites[j4] = newEffect;
      needAdd = false;
      break;
    }

    if(needAdd)
      effectSprites[effectCount++] = newEffect;
  }


  /**
   * Wrapped lines of the current help text, shown two at a time from scrollIndex.
   */
  private String helpLines[] = null;
  private int scrollIndex = 0;
  /**
   * Hero and enemy stand points copied from the slot tables in setupBattle. Actors return to these
   * after every move.
   */
  private int heroPos[] = null;
  private int enemyPositions[][] = null;
  private int pendingAction[] = null;
  /**
   * True while the hero may take another command. Confirming any action sets it false, so endTurn
   * then returns to state 1.
   */
  private boolean canRetreat = true;
  /**
   * enemyActive marks enemies that have not yet acted this enemy turn. enemySelectable marks
   * enemies that can be targeted. refreshEnemyFlags resets both from sprite visibility.
   */
  private boolean enemyActive[] = null;
  private boolean enemySelectable[] = null;
  private MagicEffect magicEffect = null;
  /**
   * Shared frame counter for short waits. Skill steps, enemy pauses and changeState all reset it.
   */
  private int waitCounter;
  /**
   * Set outside this code. A boss fight allows the break command and turns hero death into a
   * restart path.
   */
  boolean bossMode = false;
  private boolean autoBattle = false;
  /**
   * 0 when state 1 should open the hero's menu, 1 when it should start the enemy turn.
   */
  private int eventPhase = 0;
  /**
   * Tutorial restriction: while set, only the skill command can be chosen.
   */
  private boolean needSkillTarget = false;
  private boolean rageHint = false;
  /**
   * Set between an area skill's effect spawn and its first hit.
   */
  private boolean bobBackground;
  private boolean showMessage = false;
  private String messageLines[] = null;
  boolean battleLost = false;
  private int heroAttackStep = 0;
  private int helpIndex = 0;
  private boolean openMenu = false;
  private boolean closeMenu = false;
  /**
   * Position of the confirm button. The cancel button is 60 px lower.
   */
  private int menuX = 500;
  private int menuY = 100;
  /**
   * Number of cast effects already spawned by the running combo skill, at most two.
   */
  private int effectIndex = 0;

  /**
   * Frame tables indexed by skill type. effectFrames gives the two frames on which
   * performComboSkill spawns effects. hitFrames gives the frames on which combo hits land; its
   * first entry is also the action that starts an area skill. areaHitFrames gives the effect frames
   * on which area-skill hits land.
   */
  private static int[][] effectFrames = new int[][] {
    {2, 6}, {1}, {4, 16}, {9}, {7, 14}, {4, 15}};
  private static int[][] hitFrames = new int[][] {
    {2, 6}, {1}, {7, 16, 19}, {9}, {8, 10, 16, 18}, {2, 4, 6, 8, 9, 10, 11, 12, 14, 16}};
  private static int[][] areaHitFrames = new int[][] {
    {}, {3, 13, 15, 16, 17}, {}, {1, 3, 5, 6, 7, 8}, {}, {}, {1, 3, 5, 7, 9}};
  /**
   * Sword rolls, 1 on success. massKillRoll is rolled on entering state 8, slayRoll per hero
   * strike, counterRoll when an enemy blow lands, and drainRoll when an enemy starts a melee
   * attack.
   */
  private int massKillRoll = 0;
  private int slayRoll = 0;
  private int counterRoll = 0;
  private int drainRoll = 0;
  /**
   * x of the hero before a dodge step, restored while savedFlag is set.
   */
  private int savedX = 0;
  private boolean savedFlag = false;
  private boolean wonFlag = false;
  /**
   * Set by endTurn on victory so updateVictory grants rewards exactly once.
   */
  private boolean rewardPending = false;
  /**
   * Gold from enemy levels before EquipMenu.attackBonus, as shown on the victory screen.
   */
  private int moneyGained = 0;
}
