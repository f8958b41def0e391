/*
 * Runs the in-game pause menu. It starts on a grid of eight cells that open eight pages: status,
 * skills, equipment, items, the questPanel and weaponPanel pages, achievements and system options.
 * paint and handleInput both dispatch on the static state. They must agree on the same screen
 * positions, because taps are tested against the arrow pad through GameCanvas.clickedButton and
 * against the confirm and back buttons at buttonX/buttonY through clickedIn. The list pages share
 * the static selectedRow/scrollTop pair, so setState clears them on each page change. actionMode,
 * itemState and dialogState hold each page's nested dialog, and an open message blocks other input
 * until it is dismissed.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenuScreen {
    private GameCanvas gameCanvas;
    /**
     * Current page. 0 is the grid, and 1 to 8 are the pages opened from grid cell cursor, as
     * cursor + 1. It is static, so it is shared across instances, and the constructor puts it back
     * to 0.
     */
    private static int state = 0;
    /**
     * Grid position 0 to 7, laid out column-first. The column is cursor / 4 and the row is cursor
     * % 4, so cursor 5 is column 1, row 1.
     */
    private int cursor = 0;
    /**
     * Tab on the item page. 0 lists battleState.consumables and 1 lists battleState.materials.
     * Left and right wrap it between the two.
     */
    private static int subTab = 0;
    /**
     * Row on the equipment page, wrapped within 0 to 3. That page has no scroll offset, so this is
     * also the index into game.items.
     */
    private static int listCursor = 0;
    /**
     * Absolute index of the first visible row in the current list. The entry under the highlight
     * is selectedRow + scrollTop throughout this class.
     */
    private static int scrollTop = 0;
    /**
     * Highlighted row inside the visible window, counted from the top of the window rather than
     * from the start of the list.
     */
    private static int selectedRow = 0;
    /**
     * While true, paint overlays messageText in a panel, the back button is hidden, and
     * handleInput only accepts the confirm tap that clears it.
     */
    static boolean showMessage = false;
    /**
     * Written next to each message. It is 0 for success and information text, 1 for the money
     * shortfall and 2 for the level shortfall.
     */
    static int messageType = 0;
    static String messageText;
    /**
     * Cap on rows shown at once on both item tabs and in moveSelection. Lists longer than this
     * scroll through scrollTop.
     */
    private static byte maxVisibleRows = 4;
    /**
     * Choice in the two-line option boxes of the skill, equipment and consumable dialogs. The
     * arrows wrap it between 0 and 1.
     */
    private int subOption = 0;
    /**
     * Top-left corner of the confirm button. The back button sits 60 px lower, and each hit test
     * uses an 86x37 rectangle at these positions.
     */
    private int buttonX = 460;
    private int buttonY = 250;
    /**
     * Index of the first help line shown. The text is shifted up by this many lines.
     */
    private int helpScroll = 0;
    /**
     * System page rows. Their indices match the cases on selectedRow + scrollTop in handleInput: 0
     * save, 1 load, 2 passed to mboxClient, 3 help, 4 sound toggle, 5 return prompt. There are six
     * items and only five are shown, so the list scrolls by one.
     */
    private String[] menuItems = new String[]{"保存进度", "读取进度", "QQ社区", "游戏帮助", "音乐开关", "返回主菜单"};
    /**
     * Consumable dialog stage. 0 is the list, 1 the use/sell option box, 2 the use confirmation
     * with stats, 3 the sell confirmation and 4 the result screen with stats.
     */
    private static int itemState = 0;
    /**
     * Stage on the skill and equipment pages. 0 is the list, 1 the option box and 2 the upgrade
     * confirmation. Back steps one stage down, and actionMode 0 also governs the row pointer drawn
     * on the item and achievement pages.
     */
    private static int actionMode = 0;
    /**
     * System page stage. 0 is the list, 2 and 3 the save and load slot pickers, 20 and 30 their
     * yes/no prompts, 40 the return prompt and 50 the help text.
     */
    private static int dialogState = 0;
    private static int savedIndex = 0;

    /**
     * A new instance starts on the grid with every cursor, scroll offset and sub-mode at zero. It
     * also resets the player's questPanel and weaponPanel pages.
     */
    GameMenuScreen(GameCanvas gameCanvas) {
        this.gameCanvas = gameCanvas;
        state = 0;
        this.cursor = 0;
        GameCanvas.game.questPanel.loadLines();
        GameCanvas.game.weaponPanel.reset();
        scrollTop = 0;
        selectedRow = 0;
        subTab = 0;
        savedIndex = 0;
        listCursor = 0;
        itemState = 0;
        actionMode = 0;
        dialogState = 0;
    }

    public final void paint(Graphics g) {
        // Centres the 176x208 menu panel. A 640x360 screen gives gridX (640 - 176) / 2 = 232 and
        // gridY 76. The backdrop images are drawn before the switch, so each page paints over
        // them.
        int gridX = (GameCanvas.screenWidth - 176) / 2;
        int gridY = (GameCanvas.screenHeight - 208) / 2;
        g.drawImage(GameCanvas.bIcons[1], gridX - 11 - 120, gridY - 28 - 35, 0);
        g.drawImage(GameCanvas.bIcons[2], gridX + 33, gridY - 50, 0);
        g.drawImage(GameCanvas.bIcons[0], gridX, gridY, 0);
        BackgroundRenderer.drawTile(g, GameCanvas.bIcons[0], (byte)2, gridX + 88, gridY);
        switch (state) {
            case 0: {
                // Highlight behind the selected cell. Cells are 88 px apart across and 40 px apart
                // down, so cursor 6 puts it at gridX + 20 + 88 + 12 = gridX + 120 and gridY + 20 +
                // 80 + 6 = gridY + 106.
                g.drawImage(GameCanvas.listImages[1], gridX + 20 + 88 * (this.cursor / 4) + 12, gridY + 20 + 40 * (this.cursor % 4) + 6, 0);
                for (int i = 0; i < 8; ++i) {
                    // Each cell shows frame i of a 19x19 icon strip and a 26x13 label strip. The
                    // frame order must follow the page numbering, because cell i opens state i +
                    // 1.
                    BackgroundRenderer.drawFrame(g, GameCanvas.sIcons[0], gridX + 20 + 88 * (i / 4), gridY + 20 + 40 * (i % 4), 19, 19, i);
                    BackgroundRenderer.drawFrame(g, GameCanvas.sIcons[1], gridX + 20 + 88 * (i / 4) + 22, gridY + 20 + 40 * (i % 4) + 3, 26, 13, i);
                }
                GameMenuScreen.drawConfirmButton(g, this.buttonX, this.buttonY);
                // With a message open, only the confirm button is drawn, since confirm is the one
                // tap that handleInput accepts then.
                if (showMessage) break;
                GameMenuScreen.drawBackButton(g, this.buttonX, this.buttonY + 60);
                break;
            }
            case 1: {
                // Status page. It shows read-only stats, and only back has an effect here.
                GameMenuScreen.drawBackButton(g, this.buttonX, this.buttonY + 60);
                g.drawImage(GameCanvas.listImages[0], gridX, gridY + 15, 0);
                g.drawImage(GameCanvas.listImages[5], gridX + 70, gridY + 9, 0);
                g.drawImage(GameCanvas.listImages[1], gridX, gridY, 0);
                BackgroundRenderer.drawFrame(g, GameCanvas.listImages[2], gridX + 5, gridY + 1, 26, 13, 0);
                g.drawImage(GameCanvas.listImages[4], gridX + 90, gridY + 9, 0);
                g.drawImage(GameCanvas.listImages[19], gridX + 4, gridY + 97, 0);
                BackgroundRenderer.drawFrame(g, GameCanvas.listImages[3], gridX + 4 + 13, gridY + 97 + 7, 27, 13, 0);
                // Attack, crit rate, PlayerData.counter, defense and dodge rate each get a label
                // frame from listImages[3]. The frame index picks the label, and the value is
                // drawn to its right.
                BackgroundRenderer.drawText(g, "" + GameCanvas.game.getAttack(), GameCanvas.nIcons[1], gridX + 4 + 42, gridY + 97 + 11);
                g.drawImage(GameCanvas.listImages[19], gridX + 4, gridY + 125, 0);
                BackgroundRenderer.drawFrame(g, GameCanvas.listImages[3], gridX + 4 + 13, gridY + 125 + 7, 27, 13, 2);
                BackgroundRenderer.drawText(g, "" + GameCanvas.game.getCritRate(), GameCanvas.nIcons[1], gridX + 4 + 42, gridY + 125 + 11);
                g.drawImage(GameCanvas.listImages[25], gridX + 4, gridY + 153, 0);
                BackgroundRenderer.drawFrame(g, GameCanvas.listImages[3], gridX + 4 + 84 - 27, gridY + 152 + 7, 27, 13, 4);
                BackgroundRenderer.drawText(g, "" + PlayerData.counter, GameCanvas.nIcons[1], gridX + 4 + 84 + 3, gridY + 152 + 11);
                g.drawImage(GameCanvas.listImages[19], gridX + 89, gridY + 97, 0);
                BackgroundRenderer.drawFrame(g, GameCanvas.listImages[3], gridX + 89 + 13, gridY + 97 + 7, 27, 13, 1);
                BackgroundRenderer.drawText(g, "" + GameCanvas.game.getDefense(), GameCanvas.nIcons[1], gridX + 89 + 42, gridY + 97 + 11);
                g.drawImage(GameCanvas.listImages[19], gridX + 89, gridY + 125, 0);
                BackgroundRenderer.drawFrame(g, GameCanvas.listImages[3], gridX + 89 + 13, gridY + 125 + 7, 27, 13, 3);
                BackgroundRenderer.drawText(g, "" + GameCanvas.game.getDodgeRate(), GameCanvas.nIcons[1], gridX + 89 + 42, gridY + 125 + 11);
                BackgroundRenderer.drawText(g, "" + GameCanvas.game.getLevel(), GameCanvas.nIcons[1], gridX + 70, gridY + 42);
                g.drawImage(GameCanvas.caoImage, gridX + 124, gridY + 10, 0);
                // The HP bar clip width is 43 px scaled by hp / maxHp. Multiplying first keeps the
                // precision, so 30/60 gives 1290 / 60 = 21 px. The two 2 px coloured stripes are
                // filled at full width and cut down by the clip.
                g.setClip(gridX + 124 + 1, gridY + 10 + 1, 43 * GameCanvas.game.getHp() / GameCanvas.game.getMaxHp(), 4);
                g.setColor(16744584);
                g.fillRect(gridX + 124 + 1, gridY + 10 + 1, 43, 2);
                g.setColor(14484556);
                g.fillRect(gridX + 124 + 1, gridY + 10 + 3, 43, 2);
                // The clip must be reset before the next image, or everything after it would be
                // cut to the bar rectangle.
                BackgroundRenderer.resetClip(g);
                g.drawImage(GameCanvas.caoImage, gridX + 124, gridY + 32, 0);
                g.setClip(gridX + 124 + 1, gridY + 32 + 1, 43 * GameCanvas.game.getMp() / GameCanvas.game.getMaxMp(), 4);
                g.setColor(9567741);
                g.fillRect(gridX + 124 + 1, gridY + 32 + 1, 43, 2);
                g.setColor(1166079);
                g.fillRect(gridX + 124 + 1, gridY + 32 + 3, 43, 2);
                BackgroundRenderer.resetClip(g);
                g.drawImage(GameCanvas.caoImage, gridX + 124, gridY + 54, 0);
                g.setClip(gridX + 124 + 1, gridY + 54 + 1, 43 * GameCanvas.game.getExp() / GameCanvas.game.getRequiredExp(), 4);
                g.setColor(16634725);
                g.fillRect(gridX + 124 + 1, gridY + 54 + 1, 43, 2);
                g.setColor(16362266);
                g.fillRect(gridX + 124 + 1, gridY + 54 + 3, 43, 2);
                BackgroundRenderer.resetClip(g);
                g.drawImage(GameCanvas.caoImage, gridX + 124, gridY + 76, 0);
                // This bar is scaled against a fixed 100. rage 50 gives 43 * 50 / 100 = 21 px.
                g.setClip(gridX + 124 + 1, gridY + 76 + 1, 43 * PlayerData.rage / 100, 4);
                g.setColor(8775468);
                g.fillRect(gridX + 124 + 1, gridY + 76 + 1, 43, 2);
                g.setColor(4819214);
                g.fillRect(gridX + 124 + 1, gridY + 76 + 3, 43, 2);
                BackgroundRenderer.resetClip(g);
                // The numeric readouts go after all four bars, once the clip has been restored,
                // and each sits 7 px below its bar.
                BackgroundRenderer.drawText(g, GameCanvas.game.getHp() + "/" + GameCanvas.game.getMaxHp(), GameCanvas.nIcons[2], gridX + 124, gridY + 17);
                BackgroundRenderer.drawText(g, GameCanvas.game.getMp() + "/" + GameCanvas.game.getMaxMp(), GameCanvas.nIcons[2], gridX + 124, gridY + 39);
                BackgroundRenderer.drawText(g, GameCanvas.game.getExp() + "/" + GameCanvas.game.getRequiredExp(), GameCanvas.nIcons[2], gridX + 124, gridY + 61);
                BackgroundRenderer.drawText(g, PlayerData.rage + "/" + 100, GameCanvas.nIcons[2], gridX + 124, gridY + 83);
                break;
            }
            case 2: {
                this.drawSkillList(g, gridX, gridY);
                break;
            }
            case 3: {
                this.drawEquipmentList(g, gridX, gridY);
                break;
            }
            case 4: {
                this.drawItemMenu(g, gridX, gridY);
                break;
            }
            case 5: {
                GameCanvas.game.questPanel.paint(g, gridX, gridY);
                break;
            }
            case 6: {
                GameCanvas.game.weaponPanel.draw(g, gridX, gridY);
                break;
            }
            case 7: {
                this.drawTaskList(g, gridX, gridY);
                break;
            }
            case 8: {
                // Case 8 is the last case, so control continues to the shared footer without a
                // break.
                this.drawSystemMenu(g, gridX, gridY);
            }
        }
        // The counter and jqSprite footer appears on every page except the system page, whose
        // panels use that space.
        if (state != 8) {
            BackgroundRenderer.drawTextCentered(g, "" + GameCanvas.game.timeLeft, GameCanvas.nIcons[3], gridX + 70, gridY + 188);
            GameCanvas.jqSprite.paint(g, gridX + 60, gridY + 192);
        }
        // The message panel is drawn last so that it covers whatever the current page painted.
        if (showMessage) {
            String s = messageText;
            GameCanvas.drawColoredPanel(g, GameCanvas.panelImages, gridX + 8, gridY + 104 - 33, 160, BackgroundRenderer.lineHeight + 6, 9481585);
            g.setColor(0);
            // Anchor 17 is HCENTER | TOP in MIDP Graphics, so the text is centred on the screen's
            // middle column.
            g.drawString(s, GameCanvas.screenWidth / 2, gridY + 104 - 33 + 3, 17);
        }
    }

    /**
     * Both buttons share the background iconImages[12]. Confirm uses label 8 at an 11,3 offset,
     * and back uses label 9 at the same offset.
     */
    private static void drawConfirmButton(Graphics g, int x, int y) {
        g.drawImage(GameCanvas.iconImages[12], x, y, 0);
        g.drawImage(GameCanvas.iconImages[8], x + 11, y + 3, 0);
    }

    private static void drawBackButton(Graphics g, int x, int y) {
        g.drawImage(GameCanvas.iconImages[12], x, y, 0);
        g.drawImage(GameCanvas.iconImages[9], x + 11, y + 3, 0);
    }

    /**
     * The parameters panelX/panelY are the centred grid origin, and this.buttonX and
     * this.buttonY are the confirm-button position. The button draws must keep using the fields
     * so they line up with the tap rectangles in handleInput.
     */
    private void drawTaskList(Graphics g, int panelX, int panelY) {
        GameMenuScreen.drawConfirmButton(g, this.buttonX, this.buttonY);
        if (!showMessage) {
            GameMenuScreen.drawBackButton(g, this.buttonX, this.buttonY + 60);
        }
        g.drawImage(GameCanvas.listImages[1], panelX, panelY, 0);
        BackgroundRenderer.drawFrame(g, GameCanvas.listImages[2], panelX + 5, panelY + 1, 26, 13, 6);
        g.drawImage(GameCanvas.listImages[21], panelX, panelY + 148, 0);
        int i = 0;
        while (i < 4) {
            // Row backgrounds are 32 px apart (i << 5), so row 3 starts at panelY + 116. The
            // selection strip is drawn over them afterwards.
            g.drawImage(GameCanvas.listImages[7], GameCanvas.screenWidth / 2, panelY + 20 + (i << 5), 17);
            ++i;
        }
        g.drawImage(GameCanvas.listImages[6], GameCanvas.screenWidth / 2, panelY + 20 + (selectedRow << 5), 17);
        // At most four rows are shown. An index row + scrollTop must stay below
        // achievementNames.length, and the page's down handling keeps it there.
        i = ItemDescriptions.achievementNames.length > 4 ? 4 : ItemDescriptions.achievementNames.length;
        int row = 0;
        while (row < i) {
            g.setColor(0x533E00);
            g.drawString(ItemDescriptions.achievementNames[row + scrollTop], panelX + 32 + 56, panelY + 20 + (row << 5) + 5, 17);
            // A cleared achievement shows finishImage in place of the visited marker. Anchor 24
            // (RIGHT | TOP) right-aligns the marker at panelX + 162.
            if (PlayerData.cleared[row + scrollTop]) {
                g.drawImage(GameCanvas.finishImage, panelX + 32 + 130, panelY + 20 + (row << 5) + 5, 24);
            } else if (PlayerData.visited[row + scrollTop]) {
                g.drawImage(GameCanvas.lqImage, panelX + 32 + 130, panelY + 20 + (row << 5) + 5, 24);
            }
            ++row;
        }
        // The scroll bar takes the absolute index over the total count. With 10 achievements and
        // row 2 at scrollTop 3, it is at position 5 of 10.
        GameCanvas.drawProgressBar(g, selectedRow + scrollTop, ItemDescriptions.achievementNames.length, panelX + 32 + 112 + 23, panelY + 20 + 3, 4, 120);
        // taskNames and achievementPoints are read at the same index as achievementNames, so the three
        // arrays must stay the same length and order.
        GameCanvas.drawTextBox(g, 0, "【完成条件】" + ItemDescriptions.taskNames[selectedRow + scrollTop] + "；【奖励】积分" + ItemDescriptions.achievementPoints[selectedRow + scrollTop], panelX + 5 + 1, panelY + 147 + 6, 164, BackgroundRenderer.lineHeight);
        // The row pointer is hidden while a message is shown.
        if (actionMode == 0 && !showMessage) {
            g.drawImage(GameCanvas.listImages[8], panelX + 125, panelY + 30 + (selectedRow << 5), 0);
        }
    }

    private void drawSystemMenu(Graphics g, int panelX, int panelY) {
        int n;
        int i;
        // In help mode (50), confirm has no action in handleInput, so its button is not drawn.
        if (dialogState != 50) {
            GameMenuScreen.drawConfirmButton(g, this.buttonX, this.buttonY);
        }
        if (!showMessage) {
            GameMenuScreen.drawBackButton(g, this.buttonX, this.buttonY + 60);
        }
        g.drawImage(GameCanvas.listImages[1], panelX, panelY, 0);
        BackgroundRenderer.drawFrame(g, GameCanvas.listImages[2], panelX + 5, panelY + 1, 26, 13, 7);
        // Five rows are shown 30 px apart, one fewer than the six menuItems. This is why the
        // system list scrolls.
        int n2 = this.menuItems.length > 5 ? 5 : this.menuItems.length;
        if (dialogState != 50) {
            i = 0;
            while (i < n2) {
                g.drawImage(GameCanvas.listImages[7], GameCanvas.screenWidth / 2, panelY + 23 + i * 30, 17);
                i++;
            }
            g.drawImage(GameCanvas.listImages[6], GameCanvas.screenWidth / 2, panelY + 23 + selectedRow * 30, 17);
            i = 0;
            while (i < n2) {
                // This guard skips any window slot past the last item.
                if (i + scrollTop < this.menuItems.length) {
                    g.setColor(0x533E00);
                    g.drawString(this.menuItems[i + scrollTop], panelX + 32 + 56, panelY + 23 + i * 30 + 5, 17);
                    // Item 2 is drawn a second time in red over the brown pass, so that row stands
                    // out.
                    if (i + scrollTop == 2) {
                        g.setColor(0xff0000);
                        g.drawString(this.menuItems[i + scrollTop], panelX + 32 + 56, panelY + 23 + i * 30 + 5, 17);
                    }
                }
                ++i;
            }
            GameCanvas.drawProgressBar(g, selectedRow + scrollTop, this.menuItems.length, panelX + 32 + 112 + 23, panelY + 23, 4, 150);
        }
        // The pointer appears only on the plain list, not over any picker or prompt.
        if (dialogState == 0 && !showMessage) {
            g.drawImage(GameCanvas.listImages[8], panelX + 125, panelY + 33 + selectedRow * 30, 0);
        }
        // save (2) and load (3) slot pickers
        if (dialogState == 2 || dialogState == 3) {
            // The picker box is six text lines plus 6 px of padding, so lineHeight 16 gives 102
            // px. It is 160 px wide and centred on the screen.
            n = 6 + 6 * BackgroundRenderer.lineHeight;
            n2 = GameCanvas.screenWidth / 2 - 80;
            int n3 = GameCanvas.screenHeight / 2 - n / 2;
            GameCanvas.drawColoredPanel(g, GameCanvas.panelImages, n2, n3, 160, n, 9481585);
            g.setColor(0xdfd37f);
            // The highlight band moves two lines per slot. With lineHeight 16, archiveIndex 1 puts it
            // 3 + 32 = 35 px below the box top.
            g.fillRect(n2 + 3, n3 + 3 + 2 * BackgroundRenderer.lineHeight * GameCanvas.archiveIndex, 154, 2 * BackgroundRenderer.lineHeight);
            n = 0;
            // Each of the three slots takes two lines: the map or region name, then the hero
            // level. An empty slot shows one line half a line lower, centred in its two-line band.
            while (n < 3) {
                if (GameCanvas.archiveExists[n]) {
                    g.setColor(0);
                    // Slot codes below 60 index mapNames directly. Codes of 60 and above index
                    // regionNames after subtracting 60, so 63 reads regionNames[3].
                    if (GameCanvas.slotMapIds[n] < 60) {
                        g.drawString("" + GameCanvas.mapNames[GameCanvas.slotMapIds[n]], GameCanvas.screenWidth / 2, n3 + 3 + (n << 1) * BackgroundRenderer.lineHeight, 17);
                    } else {
                        g.drawString("" + GameCanvas.regionNames[GameCanvas.slotMapIds[n] - 60], GameCanvas.screenWidth / 2, n3 + 3 + (n << 1) * BackgroundRenderer.lineHeight, 17);
                    }
                    g.drawString("人物等级：" + GameCanvas.slotHeroLevels[n], GameCanvas.screenWidth / 2, n3 + 3 + (n << 1) * BackgroundRenderer.lineHeight + BackgroundRenderer.lineHeight, 17);
                } else {
                    g.setColor(0);
                    g.drawString("无存档", GameCanvas.screenWidth / 2, n3 + 3 + (n << 1) * BackgroundRenderer.lineHeight + BackgroundRenderer.lineHeight / 2, 17);
                }
                ++n;
            }
        }
        if (dialogState == 20) {
            // The three yes/no prompts share the same panel position as the message overlay in
            // paint.
            GameCanvas.drawColoredPanel(g, GameCanvas.panelImages, panelX + 8, panelY + 104 - 33, 160, BackgroundRenderer.lineHeight + 8, 9481585);
            g.setColor(0);
            g.drawString("是否存档？", GameCanvas.screenWidth / 2, panelY + 104 - 33 + 4, 17);
        }
        if (dialogState == 30) {
            GameCanvas.drawColoredPanel(g, GameCanvas.panelImages, panelX + 8, panelY + 104 - 33, 160, BackgroundRenderer.lineHeight + 8, 9481585);
            g.setColor(0);
            g.drawString("是否读档？", GameCanvas.screenWidth / 2, panelY + 104 - 33 + 4, 17);
        }
        if (dialogState == 40) {
            GameCanvas.drawColoredPanel(g, GameCanvas.panelImages, panelX + 8, panelY + 104 - 33, 160, BackgroundRenderer.lineHeight + 8, 9481585);
            g.setColor(0);
            g.drawString("是否返回主菜单？", GameCanvas.screenWidth / 2, panelY + 104 - 33 + 4, 17);
        }
        // scrollable help text page
        if (dialogState == 50) {
            int line;
            g.setColor(0);
            g.drawString("游戏帮助", GameCanvas.screenWidth / 2, panelY + 13, 17);
            g.setColor(0xffffff);
            // The clip limits the text to a 130 px window under the title. Each line is moved up
            // by helpScroll lines, so helpScroll 2 with lineHeight 16 shifts the text up 32 px.
            g.setClip(panelX, panelY + 35, 176, 130);
            if (GameCanvas.helpLines != null) {
                for (line = 0; line < GameCanvas.helpLines.length; ++line) {
                    // The inset centres a column eight characters wide in the 176 px panel. With
                    // charWidth 12 it is (176 - 96) / 2 = 40.
                    i = (176 - 8 * BackgroundRenderer.charWidth) / 2;
                    g.drawString(GameCanvas.helpLines[line], panelX + i, panelY + 35 + line * BackgroundRenderer.lineHeight - this.helpScroll * BackgroundRenderer.lineHeight, 0);
                }
            }
            GameCanvas.drawProgressBar(g, this.helpScroll, GameCanvas.helpLines.length, panelX + 32 + 112 + 23, panelY + 35, 4, 130);
        }
    }

    /**
     * Each call tests the taps in a fixed order inside the current page. The first matching branch
     * acts and then leaves, so one call changes at most one thing on the page.
     */
    public final void handleInput() {
        // while a message is shown, only the confirm button (dismiss) is handled
        if (showMessage) {
            if (GameCanvas.clickedIn(this.buttonX, this.buttonY, 86, 37)) {
                GameCanvas.playClickSound();
                showMessage = false;
                messageText = null;
            }
        } else {
            // jqSprite is only updated when no message is open, which pauses its animation behind
            // a message.
            GameCanvas.jqSprite.update();
            block11 : switch (state) {
                case 0: {
                    // Arrow pad layout, with each pad 44x44: up at (menuX + 49, menuY), down at
                    // (menuX + 49, menuY + 99), left at (menuX, menuY + 49) and right at (menuX +
                    // 99, menuY + 49).
                    if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY, 44, 44)) {
                        GameCanvas.playClickSound();
                        // Up and down step the column-first cursor and wrap at the ends. 0 goes up
                        // to 7, and 7 goes down to 0.
                        if ((this.cursor = this.cursor - 1) >= 0) break;
                        this.cursor = 7;
                        break;
                    }
                    if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY + 143 - 44, 44, 44)) {
                        GameCanvas.playClickSound();
                        if ((this.cursor = this.cursor + 1) <= 7) break;
                        this.cursor = 0;
                        break;
                    }
                    if (GameCanvas.clickedButton(GameCanvas.menuX, GameCanvas.menuY + 49, 44, 44)) {
                        GameCanvas.playClickSound();
                        // Left and right move four places, which switches columns while keeping
                        // the row. Cursor 2 minus 4 is -2, and adding 8 wraps it to 6.
                        if ((this.cursor = this.cursor - 4) >= 0) break;
                        this.cursor = this.cursor + 8;
                        break;
                    }
                    if (GameCanvas.clickedButton(GameCanvas.menuX + 143 - 44, GameCanvas.menuY + 49, 44, 44)) {
                        GameCanvas.playClickSound();
                        if ((this.cursor = this.cursor + 4) <= 7) break;
                        this.cursor = this.cursor - 8;
                        break;
                    }
                    if (GameCanvas.clickedIn(this.buttonX, this.buttonY, 86, 37)) {
                        GameCanvas.playClickSound();
                        // The page is opened through setState, so the shared row, scroll and page
                        // modes are reset first.
                        GameMenuScreen.setState(this.cursor + 1);
                        break;
                    }
                    if (!GameCanvas.clickedIn(this.buttonX, this.buttonY + 60, 86, 37)) break;
                    GameCanvas.playClickSound();
                    // Back on the grid leaves the menu through switchScene(11).
                    GameCanvas.switchScene(11);
                    break;
                }
                case 1: {
                    // Confirm on the status page only plays the click.
                    if (GameCanvas.clickedIn(this.buttonX, this.buttonY, 86, 37)) {
                        GameCanvas.playClickSound();
                        break;
                    }
                    if (!GameCanvas.clickedIn(this.buttonX, this.buttonY + 60, 86, 37)) break;
                    GameCanvas.playClickSound();
                    GameMenuScreen.setState(0);
                    break;
                }
                case 2: {
                    GameMenuScreen gameMenuScreen4 = this;
                    // List scrolling for skills. Up moves the highlight, then the window. Down is
                    // capped at min(4, slots.length) visible rows. With 6 slots, selectedRow stops
                    // at 3 and scrollTop rises to 2, so absolute index 5 is the last.
                    if (actionMode == 0) {
                        int visibleRows;
                        if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY, 44, 44)) {
                            GameCanvas.playClickSound();
                            if (selectedRow == 0) {
                                if (scrollTop == 0) {
                                    selectedRow = 0;
                                } else {
                                    --scrollTop;
                                }
                            } else {
                                --selectedRow;
                            }
                        } else if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY + 143 - 44, 44, 44)) {
                            GameCanvas.playClickSound();
                            visibleRows = 0;
                            if (GameCanvas.game.slots != null) {
                                visibleRows = GameCanvas.game.slots.length > 4 ? 4 : GameCanvas.game.slots.length;
                            }
                            if (selectedRow >= visibleRows - 1) {
                                selectedRow = visibleRows - 1;
                                if (GameCanvas.game.slots != null && selectedRow + scrollTop < GameCanvas.game.slots.length - 1) {
                                    ++scrollTop;
                                }
                            } else {
                                ++selectedRow;
                            }
                        }
                    }
                    // In the option box, up and down flip subOption between 0 and 1.
                    if (actionMode == 1) {
                        if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY, 44, 44)) {
                            GameCanvas.playClickSound();
                            if ((gameMenuScreen4.subOption = gameMenuScreen4.subOption - 1) < 0) {
                                gameMenuScreen4.subOption = 1;
                            }
                        } else if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY + 143 - 44, 44, 44)) {
                            GameCanvas.playClickSound();
                            if ((gameMenuScreen4.subOption = gameMenuScreen4.subOption + 1) > 1) {
                                gameMenuScreen4.subOption = 0;
                            }
                        }
                    }
                    if (GameCanvas.clickedIn(gameMenuScreen4.buttonX, gameMenuScreen4.buttonY, 86, 37)) {
                        GameCanvas.playClickSound();
                        // A slot at level -1 is raised to 0 for its cost. With unlockFlag1 set,
                        // only the cost is checked. Otherwise the character level must also reach
                        // requiredLevel. Every outcome drops back to actionMode 0, so the confirm
                        // dialog closes either way.
                        if (actionMode == 2) {
                            if (GameCanvas.game.slots[selectedRow + scrollTop].level == -1) {
                                if (GameCanvas.game.slots[selectedRow + scrollTop].upgradeCost <= GameCanvas.game.timeLeft) {
                                    if (EquipMenu.unlockFlag1) {
                                        GameCanvas.game.timeLeft -= GameCanvas.game.slots[selectedRow + scrollTop].upgradeCost;
                                        PlayerData.slotLevels[selectedRow + scrollTop] = 0;
                                        GameCanvas.game.rebuildSlots();
                                        messageText = "升级成功";
                                        showMessage = true;
                                        messageType = 0;
                                        actionMode = 0;
                                        break;
                                    }
                                    if (GameCanvas.game.getLevel() >= GameCanvas.game.slots[selectedRow + scrollTop].requiredLevel) {
                                        GameCanvas.game.timeLeft -= GameCanvas.game.slots[selectedRow + scrollTop].upgradeCost;
                                        PlayerData.slotLevels[selectedRow + scrollTop] = 0;
                                        GameCanvas.game.rebuildSlots();
                                        messageText = "升级成功";
                                        showMessage = true;
                                        messageType = 0;
                                        actionMode = 0;
                                        break;
                                    }
                                    messageText = "人物等级不够";
                                    showMessage = true;
                                    messageType = 2;
                                    actionMode = 0;
                                    break;
                                }
                                messageText = "金钱不够";
                                showMessage = true;
                                messageType = 1;
                                actionMode = 0;
                                break;
                            }
                            // For a slot already unlocked, with unlockFlag1 set, only maxLevel and
                            // cost are checked. Without it, requiredLevel is checked first. Each
                            // write to slotLevels is followed by rebuildSlots before the message.
                            if (EquipMenu.unlockFlag1) {
                                if (GameCanvas.game.slots[selectedRow + scrollTop].level < GameCanvas.game.slots[selectedRow + scrollTop].maxLevel) {
                                    if (GameCanvas.game.slots[selectedRow + scrollTop].upgradeCost <= GameCanvas.game.timeLeft) {
                                        GameCanvas.game.timeLeft -= GameCanvas.game.slots[selectedRow + scrollTop].upgradeCost;
                                        PlayerData.slotLevels[selectedRow + scrollTop]++;
                                        GameCanvas.game.rebuildSlots();
                                        messageText = "升级成功";
                                        showMessage = true;
                                        messageType = 0;
                                        actionMode = 0;
                                        break;
                                    }
                                    messageText = "金钱不够";
                                    showMessage = true;
                                    messageType = 1;
                                    actionMode = 0;
                                    break;
                                }
                            } else if (GameCanvas.game.getLevel() < GameCanvas.game.slots[selectedRow + scrollTop].requiredLevel) {
                                messageText = "人物等级不够";
                                showMessage = true;
                                messageType = 2;
                                actionMode = 0;
                            } else {
                                if (GameCanvas.game.slots[selectedRow + scrollTop].level < GameCanvas.game.slots[selectedRow + scrollTop].maxLevel) {
                                    if (GameCanvas.game.slots[selectedRow + scrollTop].upgradeCost <= GameCanvas.game.timeLeft) {
                                        GameCanvas.game.timeLeft -= GameCanvas.game.slots[selectedRow + scrollTop].upgradeCost;
                                        PlayerData.slotLevels[selectedRow + scrollTop]++;
                                        GameCanvas.game.rebuildSlots();
                                        messageText = "升级成功";
                                        showMessage = true;
                                        messageType = 0;
                                        actionMode = 0;
                                        break;
                                    }
                                    messageText = "金钱不够";
                                    showMessage = true;
                                    messageType = 1;
                                    actionMode = 0;
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        // Confirming in the option box stops on a maxed slot before either option
                        // is acted on. Option 0 goes to the confirm dialog. Option 1 hands the
                        // absolute slot index to EquipMenu, with upgradeType 0 marking a skill
                        // slot.
                        if (actionMode == 1) {
                            if (GameCanvas.game.slots[selectedRow + scrollTop].level >= GameCanvas.game.slots[selectedRow + scrollTop].maxLevel) {
                                messageText = "已达到最大等级";
                                showMessage = true;
                                messageType = 0;
                                actionMode = 0;
                                break;
                            }
                            if (gameMenuScreen4.subOption == 0) {
                                actionMode = 2;
                                break;
                            }
                            if (gameMenuScreen4.subOption != 1) break;
                            EquipMenu.selectedSlot = selectedRow + scrollTop;
                            EquipMenu.upgradeType = 0;
                            actionMode = 0;
                            gameMenuScreen4.subOption = 0;
                            EquipMenu.prepareItem(1);
                            break;
                        }
                        // Confirm on the plain list opens the option box for the slot under the
                        // highlight.
                        if (actionMode != 0) break;
                        actionMode = 1;
                        break;
                    }
                    // Back steps out one stage. From the confirmation it returns to the option
                    // box, from the option box to the list with subOption cleared, and from the
                    // list to the grid.
                    if (!GameCanvas.clickedIn(gameMenuScreen4.buttonX, gameMenuScreen4.buttonY + 60, 86, 37)) break;
                    GameCanvas.playClickSound();
                    if (actionMode == 0) {
                        GameCanvas.playClickSound();
                        GameMenuScreen.setState(0);
                        scrollTop = 0;
                        selectedRow = 0;
                        break;
                    }
                    if (actionMode == 1) {
                        gameMenuScreen4.subOption = 0;
                        actionMode = 0;
                        break;
                    }
                    if (actionMode != 2) break;
                    actionMode = 1;
                    break;
                }
                case 3: {
                    GameMenuScreen gameMenuScreen5 = this;
                    // Up and down act according to actionMode. In list mode they wrap listCursor
                    // from 0 to 3, and in option mode they flip subOption. In the confirmation
                    // they only click.
                    if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY, 44, 44)) {
                        GameCanvas.playClickSound();
                        if (actionMode == 0 && --listCursor < 0) {
                            listCursor = 3;
                        }
                        if (actionMode != 1 || (gameMenuScreen5.subOption = gameMenuScreen5.subOption - 1) >= 0) break;
                        gameMenuScreen5.subOption = 1;
                        break;
                    }
                    if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY + 143 - 44, 44, 44)) {
                        GameCanvas.playClickSound();
                        if (actionMode == 0 && ++listCursor > 3) {
                            listCursor = 0;
                        }
                        if (actionMode != 1 || (gameMenuScreen5.subOption = gameMenuScreen5.subOption + 1) <= 1) break;
                        gameMenuScreen5.subOption = 0;
                        break;
                    }
                    if (GameCanvas.clickedIn(gameMenuScreen5.buttonX, gameMenuScreen5.buttonY, 86, 37)) {
                        GameCanvas.playClickSound();
                        if (actionMode == 2) {
                            // A successful upgrade deducts the cost first, then calls setItem
                            // with the item's current itemId + 1. An item whose requiredLevel is
                            // 100 or more is left unchanged, and the dialog stays open.
                            if (GameCanvas.game.items[listCursor].requiredLevel < 100) {
                                if (EquipMenu.unlockFlag2) {
                                    if (GameCanvas.game.items[listCursor].cost <= GameCanvas.game.timeLeft) {
                                        GameCanvas.game.timeLeft -= GameCanvas.game.items[listCursor].cost;
                                        GameCanvas.game.setItem(listCursor, GameCanvas.game.items[listCursor].itemId + 1);
                                        messageText = "升级成功";
                                        showMessage = true;
                                        messageType = 0;
                                        actionMode = 0;
                                        break;
                                    }
                                    messageText = "金钱不够";
                                    showMessage = true;
                                    messageType = 1;
                                    actionMode = 0;
                                    break;
                                }
                                if (GameCanvas.game.getLevel() >= GameCanvas.game.items[listCursor].requiredLevel) {
                                    if (GameCanvas.game.items[listCursor].cost <= GameCanvas.game.timeLeft) {
                                        GameCanvas.game.timeLeft -= GameCanvas.game.items[listCursor].cost;
                                        GameCanvas.game.setItem(listCursor, GameCanvas.game.items[listCursor].itemId + 1);
                                        messageText = "升级成功";
                                        showMessage = true;
                                        messageType = 0;
                                        actionMode = 0;
                                        break;
                                    }
                                    messageText = "金钱不够";
                                    showMessage = true;
                                    messageType = 1;
                                    actionMode = 0;
                                    break;
                                }
                                messageText = "人物等级不够";
                                showMessage = true;
                                messageType = 2;
                                actionMode = 0;
                                break;
                            }
                            break;
                        }
                        // Confirm on the list opens the option box with the first option
                        // preselected.
                        if (actionMode == 0) {
                            actionMode = 1;
                            gameMenuScreen5.subOption = 0;
                            break;
                        }
                        if (actionMode != 1) break;
                        // An item whose requiredLevel is 90 or more counts as fully upgraded, and
                        // the box closes with a message before either option runs.
                        if (GameCanvas.game.items[listCursor].requiredLevel >= 90) {
                            messageText = "达到最高等级";
                            showMessage = true;
                            messageType = 0;
                            actionMode = 0;
                            break;
                        }
                        if (gameMenuScreen5.subOption == 0) {
                            actionMode = 2;
                            gameMenuScreen5.subOption = 0;
                            break;
                        }
                        if (gameMenuScreen5.subOption != 1) break;
                        // upgradeType 1 marks an equipment entry for EquipMenu. Here the index is
                        // listCursor alone, because this page has no scroll offset.
                        EquipMenu.selectedSlot = listCursor;
                        EquipMenu.upgradeType = 1;
                        actionMode = 0;
                        gameMenuScreen5.subOption = 0;
                        EquipMenu.prepareItem(1);
                        break;
                    }
                    if (!GameCanvas.clickedIn(gameMenuScreen5.buttonX, gameMenuScreen5.buttonY + 60, 86, 37)) break;
                    GameCanvas.playClickSound();
                    // Back steps out one stage as on the skill page. subOption is reset when the
                    // option box reopens rather than here.
                    if (actionMode == 0) {
                        GameCanvas.playClickSound();
                        GameMenuScreen.setState(0);
                        scrollTop = 0;
                        selectedRow = 0;
                        break;
                    }
                    if (actionMode == 1) {
                        actionMode = 0;
                        break;
                    }
                    if (actionMode != 2) break;
                    actionMode = 1;
                    break;
                }
                case 4: {
                    // In the list stage (itemState 0), left and right switch tabs and restart at
                    // the top of the new list. Back returns to the grid.
                    if (itemState == 0) {
                        if (GameCanvas.clickedButton(GameCanvas.menuX, GameCanvas.menuY + 49, 44, 44)) {
                            GameCanvas.playClickSound();
                            if ((subTab = subTab - 1) < 0) {
                                subTab = 1;
                            }
                            scrollTop = 0;
                            selectedRow = 0;
                        } else if (GameCanvas.clickedButton(GameCanvas.menuX + 143 - 44, GameCanvas.menuY + 49, 44, 44)) {
                            GameCanvas.playClickSound();
                            if ((subTab = subTab + 1) > 1) {
                                subTab = 0;
                            }
                            scrollTop = 0;
                            selectedRow = 0;
                        } else if (GameCanvas.clickedIn(this.buttonX, this.buttonY + 60, 86, 37)) {
                            GameCanvas.playClickSound();
                            if (itemState == 0) {
                                GameCanvas.playClickSound();
                                GameMenuScreen.setState(0);
                                scrollTop = 0;
                                selectedRow = 0;
                            }
                        }
                    }
                    // The tab's own handling runs after the checks above in the same call. In the
                    // list stage, scrolling goes through moveSelection with the current tab's
                    // length.
                    switch (subTab) {
                        case 0: {
                            // Only the consumables tab has a confirm action. It opens the use/sell
                            // box for the highlighted item.
                            if (itemState == 0 && GameCanvas.game.battleState.consumables != null) {
                                GameMenuScreen.moveSelection(GameCanvas.game.battleState.consumables.length);
                                if (GameCanvas.clickedIn(this.buttonX, this.buttonY, 86, 37)) {
                                    GameCanvas.playClickSound();
                                    itemState = 1;
                                    this.subOption = 0;
                                }
                            }
                            if (itemState == 1) {
                                if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY, 44, 44)) {
                                    GameCanvas.playClickSound();
                                    if ((this.subOption = this.subOption - 1) < 0) {
                                        this.subOption = 1;
                                    }
                                } else if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY + 143 - 44, 44, 44)) {
                                    GameCanvas.playClickSound();
                                    if ((this.subOption = this.subOption + 1) > 1) {
                                        this.subOption = 0;
                                    }
                                } else if (GameCanvas.clickedIn(this.buttonX, this.buttonY, 86, 37)) {
                                    GameCanvas.playClickSound();
                                    // Option 0 means use, and option 1 means sell, which goes to
                                    // the sell confirmation (itemState 3).
                                    if (this.subOption == 0) {
                                        // Kind 6 takes effect straight from the option box without
                                        // the stats dialog. combo rises by the item's value, then
                                        // falls by the gap getMaxMp() - getMp(). For
                                        // example, value 50 with MP 20/40 gives a net change
                                        // of +30. The item is removed and the list resets to the
                                        // top.
                                        if (GameCanvas.game.battleState.consumables[selectedRow + scrollTop].kind == 6) {
                                            GameCanvas.game.combo += GameCanvas.game.battleState.consumables[selectedRow + scrollTop].value;
                                            GameCanvas.game.combo -= GameCanvas.game.getMaxMp() - GameCanvas.game.getMp();
                                            GameCanvas.game.refillMp();
                                            GameCanvas.game.battleState.removeItem(GameCanvas.game.battleState.consumables[selectedRow + scrollTop].id, 1);
                                            itemState = 0;
                                            selectedRow = 0;
                                            scrollTop = 0;
                                        } else {
                                            itemState = 2;
                                        }
                                    } else {
                                        itemState = 3;
                                    }
                                } else if (GameCanvas.clickedIn(this.buttonX, this.buttonY + 60, 86, 37)) {
                                    GameCanvas.playClickSound();
                                    subTab = 0;
                                    itemState = 0;
                                    selectedRow = 0;
                                    scrollTop = 0;
                                }
                            }
                            if (itemState == 2) {
                                if (GameCanvas.clickedIn(this.buttonX, this.buttonY, 86, 37)) {
                                    GameCanvas.playClickSound();
                                    // Kind 0 is applied only while getHp() > 0, and kind 1
                                    // only while getMp() > 0. For any other kind, or a zero
                                    // stat, the tap does nothing and the dialog stays at state 2.
                                    if (GameCanvas.game.battleState.consumables[selectedRow + scrollTop].kind == 0) {
                                        if (GameCanvas.game.getHp() > 0) {
                                            GameCanvas.game.applyBonus(GameCanvas.game.battleState.consumables[selectedRow + scrollTop]);
                                            GameCanvas.game.battleState.removeItem(GameCanvas.game.battleState.consumables[selectedRow + scrollTop].id, 1);
                                            itemState = 4;
                                            selectedRow = 0;
                                            scrollTop = 0;
                                        }
                                    } else if (GameCanvas.game.battleState.consumables[selectedRow + scrollTop].kind == 1 && GameCanvas.game.getMp() > 0) {
                                        GameCanvas.game.applyBonus(GameCanvas.game.battleState.consumables[selectedRow + scrollTop]);
                                        GameCanvas.game.battleState.removeItem(GameCanvas.game.battleState.consumables[selectedRow + scrollTop].id, 1);
                                        itemState = 4;
                                        selectedRow = 0;
                                        scrollTop = 0;
                                    }
                                } else if (GameCanvas.clickedIn(this.buttonX, this.buttonY + 60, 86, 37)) {
                                    // Back from the use confirmation returns to the option box
                                    // without changing anything.
                                    GameCanvas.playClickSound();
                                    itemState = 1;
                                }
                            }
                            // The result screen waits for confirm, then returns to the top of the
                            // list.
                            if (itemState == 4) {
                                if (!GameCanvas.clickedIn(this.buttonX, this.buttonY, 86, 37)) break;
                                GameCanvas.playClickSound();
                                itemState = 0;
                                selectedRow = 0;
                                scrollTop = 0;
                                break;
                            }
                            // Selling adds a fixed 10 to timeLeft, matching the price text drawn
                            // for itemState 3, and removes one unit. Back returns to the option
                            // box.
                            if (itemState != 3) break;
                            if (GameCanvas.clickedIn(this.buttonX, this.buttonY, 86, 37)) {
                                GameCanvas.playClickSound();
                                GameCanvas.game.timeLeft += 10;
                                GameCanvas.game.battleState.removeItem(GameCanvas.game.battleState.consumables[selectedRow + scrollTop].id, 1);
                                itemState = 0;
                                selectedRow = 0;
                                scrollTop = 0;
                                break;
                            }
                            if (!GameCanvas.clickedIn(this.buttonX, this.buttonY + 60, 86, 37)) break;
                            GameCanvas.playClickSound();
                            subTab = 0;
                            itemState = 1;
                            break;
                        }
                        case 1: {
                            // The materials tab only scrolls. Confirm does nothing there.
                            if (itemState != 0 || GameCanvas.game.battleState.materials == null) break;
                            GameMenuScreen.moveSelection(GameCanvas.game.battleState.materials.length);
                            break;
                        }
                    }
                    break;
                }
                case 5: {
                    // Pages 5 and 6 pass all their input to their own panels.
                    GameCanvas.game.questPanel.handleInput();
                    break;
                }
                case 6: {
                    GameCanvas.game.weaponPanel.handleInput();
                    break;
                }
                case 7: {
                    // Up moves the highlight, then the window, and stops at the top.
                    if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY, 44, 44)) {
                        GameCanvas.playClickSound();
                        if (selectedRow <= 0) {
                            if (scrollTop <= 0) {
                                selectedRow = 0;
                                scrollTop = 0;
                                break;
                            }
                            --scrollTop;
                            break;
                        }
                        --selectedRow;
                        break;
                    }
                    if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY + 143 - 44, 44, 44)) {
                        GameCanvas.playClickSound();
                        // Down keeps selectedRow + scrollTop below the list length. With 10
                        // achievements and 4 visible rows, selectedRow stops at 3 and scrollTop at
                        // 6.
                        int visibleRows = ItemDescriptions.achievementNames.length > 4 ? 4 : ItemDescriptions.achievementNames.length;
                        if (selectedRow < visibleRows - 1) {
                            if (selectedRow + scrollTop >= ItemDescriptions.achievementNames.length - 1) break;
                            ++selectedRow;
                            break;
                        }
                        if (selectedRow + scrollTop >= ItemDescriptions.achievementNames.length - 1) break;
                        ++scrollTop;
                        break;
                    }
                    if (!GameCanvas.clickedIn(this.buttonX, this.buttonY + 60, 86, 37)) break;
                    GameCanvas.playClickSound();
                    GameMenuScreen.setState(0);
                    scrollTop = 0;
                    selectedRow = 0;
                    break;
                }
                case 8: {
                    if (dialogState == 0) {
                        if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY, 44, 44)) {
                            GameCanvas.playClickSound();
                            // The system list scrolls the same way, with a five-row window over
                            // the six menuItems.
                            if (selectedRow > 0) {
                                --selectedRow;
                                break;
                            }
                            if (scrollTop > 0) {
                                --scrollTop;
                                break;
                            }
                            scrollTop = 0;
                            selectedRow = 0;
                            break;
                        }
                        if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY + 143 - 44, 44, 44)) {
                            GameCanvas.playClickSound();
                            int visibleRows = this.menuItems.length > 5 ? 5 : this.menuItems.length;
                            if (selectedRow < visibleRows - 1) {
                                if (selectedRow + scrollTop >= this.menuItems.length - 1) break;
                                ++selectedRow;
                                break;
                            }
                            if (selectedRow + scrollTop >= this.menuItems.length - 1) break;
                            ++scrollTop;
                            break;
                        }
                        if (GameCanvas.clickedIn(this.buttonX, this.buttonY + 60, 86, 37)) {
                            GameCanvas.playClickSound();
                            GameMenuScreen.setState(0);
                            scrollTop = 0;
                            selectedRow = 0;
                            break;
                        }
                        if (!GameCanvas.clickedIn(this.buttonX, this.buttonY, 86, 37)) break;
                        GameCanvas.playClickSound();
                        // The action depends on the absolute row, so the cases follow the order of
                        // menuItems.
                        switch (selectedRow + scrollTop) {
                            case 0: {
                                // Both slot pickers are prepared the same way. archiveIndex
                                // returns to slot 0, checkSlot runs for slots 0 to 2, and
                                // loadSlotSummaries follows before the picker is shown.
                                GameCanvas.archiveIndex = 0;
                                for (int i = 0; i < 3; ++i) {
                                    GameCanvas.checkSlot(i);
                                }
                                dialogState = 2;
                                GameCanvas.loadSlotSummaries();
                                break block11;
                            }
                            case 1: {
                                GameCanvas.archiveIndex = 0;
                                for (int i = 0; i < 3; ++i) {
                                    GameCanvas.checkSlot(i);
                                }
                                dialogState = 3;
                                GameCanvas.loadSlotSummaries();
                                break block11;
                            }
                            case 2: {
                                // Row 2 only calls mboxClient.a(1, 10); it opens no dialog.
                                GameCanvas.mboxClient.a(1, 10);
                                break block11;
                            }
                            case 3: {
                                // The wrap width of charWidth * 8 matches the inset computed when
                                // the help text is drawn. Changing one without the other shifts
                                // the text off centre.
                                GameCanvas.helpLines = BackgroundRenderer.wrapText(MenuText.helpTexts[3], BackgroundRenderer.charWidth << 3);
                                dialogState = 50;
                                this.helpScroll = 0;
                                break block11;
                            }
                            case 4: {
                                // The sound toggle flips soundEnabled and shows a message.
                                // dialogState stays 0, so the list returns once the message is
                                // dismissed.
                                if (GameCanvas.soundEnabled) {
                                    GameCanvas.soundEnabled = false;
                                    messageText = "音乐关闭";
                                    showMessage = true;
                                    messageType = 0;
                                    break block11;
                                }
                                GameCanvas.soundEnabled = true;
                                messageText = "音乐开启";
                                showMessage = true;
                                messageType = 0;
                                break block11;
                            }
                            case 5: {
                                // Return opens a yes/no prompt rather than leaving at once.
                                dialogState = 40;
                                break block11;
                            }
                        }
                        break;
                    }
                    if (dialogState == 2) {
                        if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY, 44, 44)) {
                            GameCanvas.playClickSound();
                            // archiveIndex wraps within 0..2 in both directions. For example, 0 moves
                            // up to 2.
                            if ((GameCanvas.archiveIndex = GameCanvas.archiveIndex - 1) < 0) {
                                GameCanvas.archiveIndex = 2;
                            }
                        } else if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY + 143 - 44, 44, 44)) {
                            GameCanvas.playClickSound();
                            if ((GameCanvas.archiveIndex = GameCanvas.archiveIndex + 1) > 2) {
                                GameCanvas.archiveIndex = 0;
                            }
                        } else if (GameCanvas.clickedIn(this.buttonX, this.buttonY, 86, 37)) {
                            GameCanvas.playClickSound();
                            dialogState = 20;
                        } else if (GameCanvas.clickedIn(this.buttonX, this.buttonY + 60, 86, 37)) {
                            GameCanvas.playClickSound();
                            dialogState = 0;
                        }
                        break;
                    }
                    if (dialogState == 20) {
                        if (GameCanvas.clickedIn(this.buttonX, this.buttonY, 86, 37)) {
                            GameCanvas.playClickSound();
                            // The save runs, then the summaries are written, then the slots are
                            // checked again, so the next picker opened reflects the new save.
                            GameCanvas.saveSlot(GameCanvas.archiveIndex);
                            GameCanvas.saveSlotSummaries();
                            for (int i = 0; i < 3; ++i) {
                                GameCanvas.checkSlot(i);
                            }
                            messageText = "存档成功";
                            showMessage = true;
                            messageType = 0;
                            dialogState = 0;
                        } else if (GameCanvas.clickedIn(this.buttonX, this.buttonY + 60, 86, 37)) {
                            GameCanvas.playClickSound();
                            dialogState = 2;
                        }
                        break;
                    }
                    if (dialogState == 3) {
                        if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY, 44, 44)) {
                            GameCanvas.playClickSound();
                            if ((GameCanvas.archiveIndex = GameCanvas.archiveIndex - 1) < 0) {
                                GameCanvas.archiveIndex = 2;
                            }
                        } else if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY + 143 - 44, 44, 44)) {
                            GameCanvas.playClickSound();
                            if ((GameCanvas.archiveIndex = GameCanvas.archiveIndex + 1) > 2) {
                                GameCanvas.archiveIndex = 0;
                            }
                        } else if (GameCanvas.clickedIn(this.buttonX, this.buttonY, 86, 37)) {
                            GameCanvas.playClickSound();
                            dialogState = 30;
                        } else if (GameCanvas.clickedIn(this.buttonX, this.buttonY + 60, 86, 37)) {
                            GameCanvas.playClickSound();
                            dialogState = 0;
                        }
                        break;
                    }
                    if (dialogState == 30) {
                        if (GameCanvas.clickedIn(this.buttonX, this.buttonY, 86, 37)) {
                            GameCanvas.playClickSound();
                            // Loading needs an existing save in the chosen slot. The steps run in
                            // this order: resetGame, loadSlot, EquipMenu.loadRoleData and
                            // rebuildTileLists, and only then does the canvas move to state 4.
                            if (GameCanvas.archiveExists[GameCanvas.archiveIndex]) {
                                GameCanvas.resetGame();
                                GameCanvas.loadSlot(GameCanvas.archiveIndex);
                                EquipMenu.loadRoleData();
                                GameCanvas.rebuildTileLists();
                                this.gameCanvas.changeState(4);
                            } else {
                                messageText = "没有存档";
                                showMessage = true;
                                messageType = 0;
                                dialogState = 0;
                            }
                        } else if (GameCanvas.clickedIn(this.buttonX, this.buttonY + 60, 86, 37)) {
                            GameCanvas.playClickSound();
                            dialogState = 3;
                        }
                        break;
                    }
                    if (dialogState == 40) {
                        if (GameCanvas.clickedIn(this.buttonX, this.buttonY, 86, 37)) {
                            GameCanvas.playClickSound();
                            // A confirmed return hands control to canvas state 2.
                            this.gameCanvas.changeState(2);
                        } else if (GameCanvas.clickedIn(this.buttonX, this.buttonY + 60, 86, 37)) {
                            GameCanvas.playClickSound();
                            dialogState = 0;
                        }
                        break;
                    }
                    // In help mode, back closes the text. Up and down scroll one line, between 0
                    // and helpLines.length - 1.
                    if (dialogState == 50) {
                        if (GameCanvas.clickedIn(this.buttonX, this.buttonY + 60, 86, 37)) {
                            GameCanvas.playClickSound();
                            dialogState = 0;
                            break;
                        }
                        if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY, 44, 44)) {
                            GameCanvas.playClickSound();
                            if (this.helpScroll <= 0) break;
                            --this.helpScroll;
                            break;
                        }
                        if (!GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY + 143 - 44, 44, 44)) break;
                        GameCanvas.playClickSound();
                        if (this.helpScroll >= GameCanvas.helpLines.length - 1) break;
                        ++this.helpScroll;
                    }
                }
            }
        }
    }

    /**
     * Every page change clears the shared row and scroll. Page 3 also clears actionMode and
     * listCursor, and page 4 clears itemState and subTab.
     */
    public static void setState(int newState) {
        selectedRow = 0;
        scrollTop = 0;
        switch (newState) {
            case 3: {
                actionMode = 0;
                listCursor = 0;
                break;
            }
            case 4: {
                itemState = 0;
                subTab = 0;
                break;
            }
        }
        state = newState;
    }

    /**
     * Draws the attack and defense bars at an offset from (x, y). The first clip shows a 32x45
     * window of listImages[4], starting 20 px below the image's top.
     */
    private void drawPlayerStats(Graphics g, int x, int y) {
        g.setClip(x + 90, y + 9 + 20, 32, 45);
        g.drawImage(GameCanvas.listImages[4], x + 90, y + 9, 0);
        BackgroundRenderer.resetClip(g);
        g.drawImage(GameCanvas.caoImage, x + 124, y + 32, 0);
        // This uses the same bar formula as the status page, at rows 32 and 54 of the given
        // origin: 43 px scaled by the current value over the maximum.
        g.setClip(x + 124 + 1, y + 32 + 1, 43 * GameCanvas.game.getHp() / GameCanvas.game.getMaxHp(), 4);
        g.setColor(16744584);
        g.fillRect(x + 124 + 1, y + 32 + 1, 43, 2);
        g.setColor(14484556);
        g.fillRect(x + 124 + 1, y + 32 + 3, 43, 2);
        BackgroundRenderer.resetClip(g);
        g.drawImage(GameCanvas.caoImage, x + 124, y + 54, 0);
        g.setClip(x + 124 + 1, y + 54 + 1, 43 * GameCanvas.game.getMp() / GameCanvas.game.getMaxMp(), 4);
        g.setColor(9567741);
        g.fillRect(x + 124 + 1, y + 54 + 1, 43, 2);
        g.setColor(1166079);
        g.fillRect(x + 124 + 1, y + 54 + 3, 43, 2);
        BackgroundRenderer.resetClip(g);
        BackgroundRenderer.drawText(g, GameCanvas.game.getHp() + "/" + GameCanvas.game.getMaxHp(), GameCanvas.nIcons[2], x + 124, y + 39);
        BackgroundRenderer.drawText(g, GameCanvas.game.getMp() + "/" + GameCanvas.game.getMaxMp(), GameCanvas.nIcons[2], x + 124, y + 61);
    }

    private void drawEquipmentList(Graphics g, int panelX, int panelY) {
        GameMenuScreen.drawConfirmButton(g, this.buttonX, this.buttonY);
        if (!showMessage) {
            GameMenuScreen.drawBackButton(g, this.buttonX, this.buttonY + 60);
        }
        g.drawImage(GameCanvas.listImages[1], panelX, panelY, 0);
        BackgroundRenderer.drawFrame(g, GameCanvas.listImages[2], panelX + 5, panelY + 1, 26, 13, 2);
        g.drawImage(GameCanvas.listImages[21], panelX, panelY + 148, 0);
        int i = 0;
        // One 32 px row per equipment slot, each with icon frame i from listImages[22] and the
        // item's name.
        while (i < PlayerData.equipSlots) {
            g.drawImage(GameCanvas.listImages[7], GameCanvas.screenWidth / 2, panelY + 20 + (i << 5), 17);
            ++i;
        }
        g.drawImage(GameCanvas.listImages[6], GameCanvas.screenWidth / 2, panelY + 20 + (listCursor << 5), 17);
        i = 0;
        while (i < PlayerData.equipSlots) {
            g.setColor(0x533E00);
            g.drawString(GameCanvas.game.items[i].name, panelX + 32 + 56, panelY + 20 + (i << 5) + 5, 17);
            BackgroundRenderer.drawFrame(g, GameCanvas.listImages[22], panelX + 25, panelY + 20 + 5 + (i << 5), 20, 20, i);
            ++i;
        }
        if (actionMode == 0 && !showMessage) {
            g.drawImage(GameCanvas.listImages[8], panelX + 130, panelY + 30 + (listCursor << 5), 0);
        }
        // The description box below the list shows the entry under listCursor.
        GameCanvas.drawTextBox(g, 0, ItemDescriptions.buildApparelDescription(GameCanvas.game.items[listCursor]), panelX + 5 + 1, panelY + 147 + 6, 164, BackgroundRenderer.lineHeight);
        // The option box marks the current choice in red, and the pointer moves 22 px per option.
        if (actionMode == 1 && !showMessage) {
            GameCanvas.drawColoredPanel(g, GameCanvas.panelImages, panelX + 8, panelY + 104 - 44, 160, 52, 9481585);
            g.setColor(0);
            if (subOption == 0) {
                g.setColor(0xff0000);
            }
            g.drawString("提升等级", GameCanvas.screenWidth / 2, panelY + 104 - 44 + 4, 17);
            g.setColor(0);
            if (subOption == 1) {
                g.setColor(0xff0000);
            }
            g.drawString("直接升满", GameCanvas.screenWidth / 2, panelY + 104 - 44 + 4 + 22, 17);
            g.drawImage(GameCanvas.listImages[8], GameCanvas.screenWidth / 2 + 40, panelY + 104 - 44 + 11 + subOption * 22, 0);
        }
        if (actionMode == 2) {
            GameCanvas.drawColoredPanel(g, GameCanvas.panelImages, panelX + 8, panelY + 104 - 55, 160, 74, 9481585);
            g.setColor(0);
            g.drawString("是否升级装备？", GameCanvas.screenWidth / 2, panelY + 104 - 55 + 4, 17);
            g.setColor(0xff0000);
            // With unlockFlag2 set, only the cost is shown, and handleInput then skips the level
            // check. Otherwise both the level and the cost are shown.
            if (EquipMenu.unlockFlag2) {
                g.drawString("（需要" + GameCanvas.game.items[listCursor].cost + "金钱）", GameCanvas.screenWidth / 2, panelY + 104 - 55 + 4 + 33, 17);
            } else {
                g.drawString("（需要人物" + GameCanvas.game.items[listCursor].requiredLevel + "级）", GameCanvas.screenWidth / 2, panelY + 104 - 55 + 4 + 22, 17);
                g.drawString("（需要" + GameCanvas.game.items[listCursor].cost + "金钱）", GameCanvas.screenWidth / 2, panelY + 104 - 55 + 4 + 44, 17);
            }
        }
    }

    private void drawSkillList(Graphics g, int panelX, int panelY) {
        GameMenuScreen.drawConfirmButton(g, this.buttonX, this.buttonY);
        if (!showMessage) {
            GameMenuScreen.drawBackButton(g, this.buttonX, this.buttonY + 60);
        }
        g.drawImage(GameCanvas.listImages[21], panelX, panelY + 148, 0);
        int n = 0;
        while (n < 4) {
            g.drawImage(GameCanvas.listImages[7], GameCanvas.screenWidth / 2, panelY + 20 + (n << 5), 17);
            ++n;
        }
        g.drawImage(GameCanvas.listImages[6], GameCanvas.screenWidth / 2, panelY + 20 + (selectedRow << 5), 17);
        // The window holds at most four skill rows, and each is read at row + scrollTop.
        int visibleRows = GameCanvas.game.slots.length > 4 ? 4 : GameCanvas.game.slots.length;
        int row = 0;
        while (row < visibleRows) {
            g.setColor(0x533E00);
            g.drawString(GameCanvas.game.slots[row + scrollTop].name, panelX + 32 + 56, panelY + 20 + (row << 5) + 5, 17);
            BackgroundRenderer.drawFrame(g, GameCanvas.listImages[23], panelX + 25, panelY + 20 + 5 + (row << 5), 20, 20, row + scrollTop);
            g.drawImage(GameCanvas.listImages[10], panelX + 32 + 116 - 23, panelY + 20 + 4 + (row << 5) + 6, 0);
            // An unfinished slot shows its next level, so level 2 shows 3. A slot at maxLevel
            // shows listImages[11] instead.
            if (GameCanvas.game.slots[row + scrollTop].level < GameCanvas.game.slots[row + scrollTop].maxLevel) {
                BackgroundRenderer.drawTextCentered(g, "" + (GameCanvas.game.slots[row + scrollTop].level + 1), GameCanvas.nIcons[3], panelX + 32 + 116 + 4 - 5, panelY + 20 + 4 + 13 + (row << 5) - 6);
            } else {
                g.drawImage(GameCanvas.listImages[11], panelX + 32 + 116 - 3 - 3, panelY + 20 + 4 + 13 + (row << 5) - 4, 0);
            }
            ++row;
        }
        GameCanvas.drawProgressBar(g, selectedRow + scrollTop, GameCanvas.game.slots.length, panelX + 32 + 112 + 23, panelY + 20 + 3, 4, 120);
        GameCanvas.drawTextBox(g, 0, ItemDescriptions.buildSkillDescription(GameCanvas.game.slots[selectedRow + scrollTop], false), panelX + 5 + 1, panelY + 147 + 6, 164, BackgroundRenderer.lineHeight);
        if (actionMode == 0 && !showMessage) {
            g.drawImage(GameCanvas.listImages[8], panelX + 125 - 5 - 78, panelY + 5 + 30 + (selectedRow << 5), 0);
        }
        // The title bar is drawn after the rows and pointer, so it covers anything that reaches
        // the top edge.
        g.drawImage(GameCanvas.listImages[1], panelX, panelY, 0);
        BackgroundRenderer.drawFrame(g, GameCanvas.listImages[2], panelX + 5, panelY + 1, 26, 13, 1);
        if (actionMode == 1 && !showMessage) {
            GameCanvas.drawColoredPanel(g, GameCanvas.panelImages, panelX + 8, panelY + 104 - 44, 160, 52, 9481585);
            g.setColor(0);
            if (subOption == 0) {
                g.setColor(0xff0000);
            }
            g.drawString("提升等级", GameCanvas.screenWidth / 2, panelY + 104 - 44 + 4, 17);
            g.setColor(0);
            if (subOption == 1) {
                g.setColor(0xff0000);
            }
            g.drawString("直接升满", GameCanvas.screenWidth / 2, panelY + 104 - 44 + 4 + 22, 17);
            g.drawImage(GameCanvas.listImages[8], GameCanvas.screenWidth / 2 + 40, panelY + 104 - 44 + 11 + subOption * 22, 0);
        }
        if (actionMode == 2) {
            GameCanvas.drawColoredPanel(g, GameCanvas.panelImages, panelX + 8, panelY + 104 - 55, 160, 74, 9481585);
            g.setColor(0);
            g.drawString("是否升级技能？", GameCanvas.screenWidth / 2, panelY + 104 - 55 + 4, 17);
            g.setColor(0xff0000);
            // As on the equipment page, unlockFlag1 drops the level line and shows only the cost.
            if (EquipMenu.unlockFlag1) {
                g.drawString("（需要" + GameCanvas.game.slots[selectedRow + scrollTop].upgradeCost + "金钱）", GameCanvas.screenWidth / 2, panelY + 104 - 55 + 4 + 33, 17);
            } else {
                g.drawString("（需要人物" + GameCanvas.game.slots[selectedRow + scrollTop].requiredLevel + "级）", GameCanvas.screenWidth / 2, panelY + 104 - 55 + 4 + 22, 17);
                g.drawString("（需要" + GameCanvas.game.slots[selectedRow + scrollTop].upgradeCost + "金钱）", GameCanvas.screenWidth / 2, panelY + 104 - 55 + 4 + 44, 17);
            }
        }
    }

    private void drawItemMenu(Graphics g, int panelX, int panelY) {
        // X offsets of the two tab labels inside the panel: consumables at 46 and materials at
        // 104.
        int[] tabOffsets = new int[]{46, 104};
        if (!showMessage && itemState != 4) {
            GameMenuScreen.drawBackButton(g, this.buttonX, this.buttonY + 60);
        }
        g.drawImage(GameCanvas.listImages[21], panelX, panelY + 148, 0);
        g.drawImage(GameCanvas.listImages[20], panelX - 3, panelY - 5, 0);
        g.drawImage(GameCanvas.listImages[1], panelX, panelY, 0);
        BackgroundRenderer.drawFrame(g, GameCanvas.listImages[2], panelX + 5, panelY + 1, 26, 13, 3);
        // Each tab first shows the top 13 px of its 26x13 window. The active tab is drawn again 13
        // px higher, so the lower half of its image shows through the same clip.
        g.setClip(panelX + tabOffsets[0], panelY + 6, 26, 13);
        g.drawImage(GameCanvas.listImages[12], panelX + tabOffsets[0], panelY + 6, 0);
        g.setClip(panelX + tabOffsets[1], panelY + 6, 26, 13);
        g.drawImage(GameCanvas.listImages[13], panelX + tabOffsets[1], panelY + 6, 0);
        if (subTab == 0) {
            g.setClip(panelX + tabOffsets[0], panelY + 6, 26, 13);
            g.drawImage(GameCanvas.listImages[12], panelX + tabOffsets[0], panelY + 6 - 13, 0);
        }
        if (subTab == 1) {
            g.setClip(panelX + tabOffsets[1], panelY + 6, 26, 13);
            g.drawImage(GameCanvas.listImages[13], panelX + tabOffsets[1], panelY + 6 - 13, 0);
        }
        BackgroundRenderer.resetClip(g);
        switch (subTab) {
            case 0: {
                if (GameCanvas.game.battleState.consumables != null) {
                    // At most maxVisibleRows rows (4) are shown, with entries read at i +
                    // scrollTop.
                    int visibleRows = GameCanvas.game.battleState.consumables.length > maxVisibleRows ? maxVisibleRows : GameCanvas.game.battleState.consumables.length;
                    int i = 0;
                    while (i < visibleRows) {
                        g.drawImage(GameCanvas.listImages[7], GameCanvas.screenWidth / 2, panelY + 23 + i * 30, 17);
                        ++i;
                    }
                    g.drawImage(GameCanvas.listImages[6], GameCanvas.screenWidth / 2, panelY + 23 + selectedRow * 30, 17);
                    i = 0;
                    while (i < visibleRows) {
                        if (i + scrollTop < GameCanvas.game.battleState.consumables.length) {
                            g.setColor(0x533E00);
                            g.drawString(GameCanvas.game.battleState.consumables[i + scrollTop].name, panelX + 32 + 56, panelY + 23 + i * 30 + 5, 17);
                            BackgroundRenderer.drawText(g, "*" + GameCanvas.game.battleState.consumables[i + scrollTop].quantity, GameCanvas.nIcons[1], panelX + 32 + 110, panelY + 23 + 4 + 13 + i * 30);
                            BackgroundRenderer.drawFrame(g, GameCanvas.listImages[24], panelX + 25, panelY + 23 + 5 + i * 30, 20, 20, i + scrollTop);
                        }
                        ++i;
                    }
                    GameCanvas.drawProgressBar(g, selectedRow + scrollTop, GameCanvas.game.battleState.consumables.length, panelX + 32 + 112 + 23, panelY + 20 + 3, 4, 120);
                    GameCanvas.drawTextBox(g, 0, ItemDescriptions.buildItemEffectText(GameCanvas.game.battleState.consumables[selectedRow + scrollTop]), panelX + 5 + 1, panelY + 147 + 6, 164, BackgroundRenderer.lineHeight);
                    if (actionMode == 0 && !showMessage) {
                        g.drawImage(GameCanvas.listImages[8], panelX + 125, panelY + 33 + selectedRow * 30, 0);
                    }
                    if (itemState == 1) {
                        GameCanvas.drawColoredPanel(g, GameCanvas.panelImages, panelX + 8, panelY + 104 - 44, 160, 52, 9481585);
                        g.setColor(0);
                        if (subOption == 0) {
                            g.setColor(0xff0000);
                        }
                        g.drawString("使用物品", GameCanvas.screenWidth / 2, panelY + 104 - 44 + 4, 17);
                        g.setColor(0);
                        if (subOption == 1) {
                            g.setColor(0xff0000);
                        }
                        g.drawString("出售物品", GameCanvas.screenWidth / 2, panelY + 104 - 44 + 4 + 22, 17);
                        g.drawImage(GameCanvas.listImages[8], GameCanvas.screenWidth / 2 + 40, panelY + 104 - 44 + 11 + subOption * 22, 0);
                    }
                    // Stages 2 and 4 draw the HP/MP box over the list, so the bars show the values
                    // before and after the item is used.
                    if (itemState == 2 || itemState == 4) {
                        GameCanvas.drawColoredPanel(g, GameCanvas.panelImages, panelX + 8, panelY + 104 - 44, 160, 52, 9481585);
                        // The panelX and panelY terms cancel, so drawPlayerStats receives the
                        // fixed point (-10, 92). Its HP bar then lands at screen x 114, y 124,
                        // wherever the panel sits.
                        this.drawPlayerStats(g, panelX - 18 + 8 - panelX, panelY + 104 - 44 + 32 - panelY);
                    }
                    if (itemState == 3) {
                        GameCanvas.drawColoredPanel(g, GameCanvas.panelImages, panelX + 8, panelY + 104 - 44, 160, 52, 9481585);
                        g.setColor(0);
                        g.drawString("是否出售？", GameCanvas.screenWidth / 2, panelY + 104 - 44 + 4, 17);
                        g.drawString("出售价格10", GameCanvas.screenWidth / 2, BackgroundRenderer.lineHeight + (panelY + 104 - 44 + 4), 17);
                    }
                    GameMenuScreen.drawConfirmButton(g, this.buttonX, this.buttonY);
                    break;
                }
                // With no consumables, the tab shows the empty marker unless it is in stage 2 or
                // 4. In those stages it still shows the confirm button and stats box.
                if (itemState != 2 && itemState != 4) {
                    g.setColor(0);
                    g.drawString("无", GameCanvas.screenWidth / 2, panelY + 60, 17);
                    break;
                }
                GameMenuScreen.drawConfirmButton(g, this.buttonX, this.buttonY);
                GameCanvas.drawColoredPanel(g, GameCanvas.panelImages, panelX + 8, panelY + 104 - 44, 160, 52, 9481585);
                this.drawPlayerStats(g, panelX - 18 + 8 - panelX, panelY + 104 - 44 + 32 - panelY);
                break;
            }
            case 1: {
                // The materials tab has no dialogs. It is either the empty marker or a scrollable
                // list with a description of the highlighted entry.
                if (GameCanvas.game.battleState.materials == null) {
                    g.setColor(0);
                    g.drawString("无", GameCanvas.screenWidth / 2, panelY + 60, 17);
                    break;
                }
                int visibleRows = GameCanvas.game.battleState.materials.length > maxVisibleRows ? maxVisibleRows : GameCanvas.game.battleState.materials.length;
                int i = 0;
                while (i < visibleRows) {
                    g.drawImage(GameCanvas.listImages[7], GameCanvas.screenWidth / 2, panelY + 23 + i * 30, 17);
                    ++i;
                }
                g.drawImage(GameCanvas.listImages[6], GameCanvas.screenWidth / 2, panelY + 23 + selectedRow * 30, 17);
                i = 0;
                while (i < visibleRows) {
                    if (i + scrollTop < GameCanvas.game.battleState.materials.length) {
                        g.setColor(0x533E00);
                        g.drawString(GameCanvas.game.battleState.materials[i + scrollTop].name, panelX + 32 + 56, panelY + 23 + i * 30 + 5, 17);
                        BackgroundRenderer.drawText(g, "*" + GameCanvas.game.battleState.materials[i + scrollTop].quantity, GameCanvas.nIcons[1], panelX + 32 + 110, panelY + 23 + 4 + 13 + i * 30);
                    }
                    ++i;
                }
                GameCanvas.drawProgressBar(g, selectedRow + scrollTop, GameCanvas.game.battleState.materials.length, panelX + 32 + 112 + 23, panelY + 20 + 3, 4, 120);
                GameCanvas.drawTextBox(g, 0, ItemDescriptions.buildItemEffectText(GameCanvas.game.battleState.materials[selectedRow + scrollTop]), panelX + 5 + 1, panelY + 147 + 6, 164, BackgroundRenderer.lineHeight);
                if (actionMode == 0 && !showMessage) {
                    g.drawImage(GameCanvas.listImages[8], panelX + 125, panelY + 33 + selectedRow * 30, 0);
                }
                GameMenuScreen.drawConfirmButton(g, this.buttonX, this.buttonY);
                break;
            }
        }
    }

    /**
     * Shared up/down scrolling for both item tabs. It moves the highlight first and then the
     * window, and keeps selectedRow + scrollTop at most maxItems - 1. With 7 items, selectedRow
     * stops at 3 and scrollTop at 3.
     */
    private static void moveSelection(int maxItems) {
        if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY, 44, 44)) {
            GameCanvas.playClickSound();
            if (selectedRow > 0) {
                --selectedRow;
            } else if (scrollTop > 0) {
                --scrollTop;
            } else {
                scrollTop = 0;
                selectedRow = 0;
            }
        } else if (GameCanvas.clickedButton(GameCanvas.menuX + 71 - 22, GameCanvas.menuY + 143 - 44, 44, 44)) {
            GameCanvas.playClickSound();
            int visibleRows = maxItems > maxVisibleRows ? maxVisibleRows : maxItems;
            if (selectedRow >= visibleRows - 1) {
                if (selectedRow + scrollTop < maxItems - 1) {
                    ++scrollTop;
                }
            } else if (selectedRow + scrollTop < maxItems - 1) {
                ++selectedRow;
            }
        }
    }
}
