/*
 * Runs a two-tab menu panel: tab 0 shows wrapped lines loaded from a say file, and tab 1 a
 * scrollable quest list whose rows show a name only once unlocked and a mark once rewarded. The
 * unlocked and rewarded flags are static, shared by every panel and cleared by resetUnlocks().
 * handleInput() switches tabs, closes the panel through GameMenuScreen.setState(0) and moves the
 * selection, which paint() draws as a highlighted row plus the selected quest's text.
 */
import javax.microedition.lcdui.Graphics;

public final class SayPanel {
    private static int entryCount = 5;
    private Quest[] entries = null;
    private String[] sayLines = null;
    static boolean[] unlocked = null;
    static boolean[] rewarded = null;
    private int scrollTop = 0;
    private int tab = 0;
    /**
     * The list shows entries from scrollOffset onward, and selected is the highlighted row within
     * that window, so the chosen quest is selected plus scrollOffset.
     */
    private int scrollOffset = 0;
    private int selected = 0;
    private static byte maxVisible = 4;
    private int panelX = 460;
    private int panelY = 250;
    /**
     * Amount added for each quest index in markRewarded(); there are five, so an index there must
     * stay below 5.
     */
    private static int[] rewards = new int[]{100, 200, 100, 200, 500};

    /**
     * entryCount is static and sized from questNames. resetUnlocks() and loadEntries() size
     * their arrays from it, so a panel must be constructed before either is called.
     */
    SayPanel() {
        entryCount = ItemDescriptions.questNames.length;
    }

    final void loadLines() {
        this.tab = 0;
        this.scrollTop = 0;

        try {
            // Wraps the text to six character widths per line; if loading or wrapping throws, the
            // tab shows one empty line.
            this.sayLines = BackgroundRenderer.wrapText(BackgroundRenderer.loadText("/say/127.say", GameCanvas.hintAlpha), 6 * BackgroundRenderer.charWidth);
        } catch (Exception e) {
            this.sayLines = new String[1];
            this.sayLines[0] = "";
        }

    }

    final void handleInput() {
        // The left arrow at the menu origin and the right arrow 99 pixels across cycle the two
        // tabs, wrapping at both ends, and reset the list position.
        if (GameCanvas.clickedIn(GameCanvas.menuX, GameCanvas.menuY + 49, 44, 44)) {
            GameCanvas.resetKeys();
            --this.tab;
            if (this.tab < 0) {
                this.tab = 1;
            }

            this.scrollOffset = 0;
            this.selected = 0;
        } else if (GameCanvas.clickedIn(GameCanvas.menuX + 143 - 44, GameCanvas.menuY + 49, 44, 44)) {
            GameCanvas.resetKeys();
            ++this.tab;
            if (this.tab > 1) {
                this.tab = 0;
            }

            this.scrollOffset = 0;
            this.selected = 0;
        } else if (GameCanvas.clickedIn(this.panelX, this.panelY + 60, 86, 37)) {
            GameCanvas.resetKeys();
            this.tab = 0;
            this.scrollTop = 0;
            this.scrollOffset = 0;
            this.selected = 0;
            GameMenuScreen.setState(0);
        } else {
            int visibleCount;
            // Up button: the highlight moves first, then the list scrolls; at the top both stay 0.
            if (GameCanvas.clickedIn(GameCanvas.menuX + 71 - 22, GameCanvas.menuY, 44, 44)) {
                GameCanvas.resetKeys();
                if (this.selected > 0) {
                    --this.selected;
                } else if (this.scrollOffset > 0) {
                    --this.scrollOffset;
                } else {
                    this.selected = 0;
                    this.scrollOffset = 0;
                }

            } else if (GameCanvas.clickedIn(GameCanvas.menuX + 71 - 22, GameCanvas.menuY + 143 - 44, 44, 44)) {
                GameCanvas.resetKeys();
                // Down button: the highlight moves to the last visible row, then the list scrolls,
                // and both stop at the last entry. Example: 6 entries with 4 visible stop at
                // selected 3 and scrollOffset 2, showing entries 2 to 5.
                if (entryCount > maxVisible) {
                    visibleCount = maxVisible;
                } else {
                    visibleCount = entryCount;
                }

                if (this.selected >= visibleCount - 1) {
                    if (this.selected + this.scrollOffset < entryCount - 1) {
                        ++this.scrollOffset;
                    }
                } else if (this.selected + this.scrollOffset < entryCount - 1) {
                    ++this.selected;
                }

            }
        }
    }

    final void paint(Graphics g, int x, int y) {
        int[] tabOffsets = new int[]{46, 104};
        if (!GameMenuScreen.showMessage) {
            int buttonX = this.panelX;
            int buttonY = this.panelY + 60;
            g.drawImage(GameCanvas.iconImages[12], buttonX, buttonY, 0);
            g.drawImage(GameCanvas.iconImages[9], buttonX + 11, buttonY + 3, 0);
        }

        if (this.tab == 1) {
            g.setColor(14273972);
            g.fillRect(x + 5, y + 147, 166, 34);
        }

        g.drawImage(GameCanvas.listImages[21], x, y + 148, 0);
        g.drawImage(GameCanvas.listImages[20], x - 3, y - 5, 0);
        g.drawImage(GameCanvas.listImages[1], x, y, 0);
        BackgroundRenderer.drawFrame(g, GameCanvas.listImages[2], x + 5, y + 1, 26, 13, 4);
        // Each tab label is clipped to 26 by 13; the active tab is redrawn 13 pixels higher, so
        // the clip shows the image's lower half.
        g.setClip(x + tabOffsets[0], y + 6, 26, 13);
        g.drawImage(GameCanvas.listImages[14], x + tabOffsets[0], y + 6, 0);
        g.setClip(x + tabOffsets[1], y + 6, 26, 13);
        g.drawImage(GameCanvas.listImages[15], x + tabOffsets[1], y + 6, 0);
        if (this.tab == 0) {
            g.setClip(x + tabOffsets[0], y + 6, 26, 13);
            g.drawImage(GameCanvas.listImages[14], x + tabOffsets[0], y + 6 - 13, 0);
        }

        if (this.tab == 1) {
            g.setClip(x + tabOffsets[1], y + 6, 26, 13);
            g.drawImage(GameCanvas.listImages[15], x + tabOffsets[1], y + 6 - 13, 0);
        }

        int visibleCount;
        int line;
        int row;
        int textX;
        int rowY;
        BackgroundRenderer.resetClip(g);
        g.setColor(5455360);
        if (this.tab == 0 && this.sayLines != null) {
            line = 0;

            for (int lineCount = this.sayLines.length; line < lineCount; ++line) {
                g.drawString(this.sayLines[line], x + 35, y + 30 + BackgroundRenderer.lineHeight * line, 0);
            }
        }

        g.setColor(0);
        if (this.tab == 1) {
            if (entryCount > maxVisible) {
                visibleCount = maxVisible;
            } else {
                visibleCount = entryCount;
            }

            // Rows are 30 pixels apart, anchored at horizontal centre and top (anchor 17).
            for (row = 0; row < visibleCount; ++row) {
                g.drawImage(GameCanvas.listImages[7], GameCanvas.screenWidth / 2, y + 23 + row * 30, 17);
            }

            g.drawImage(GameCanvas.listImages[6], GameCanvas.screenWidth / 2, y + 23 + this.selected * 30, 17);

            for (row = 0; row < visibleCount; ++row) {
                textX = x + 32;

                rowY = y + 23;
                if (row + this.scrollOffset < entryCount) {
                    g.setColor(5455360);
                    // Locked quests show a placeholder; the label comes from the questPanel
                    // reached through GameCanvas.game, while the text box below reads this panel's
                    // own entries.
                    if (unlocked[row + this.scrollOffset]) {
                        g.drawString(GameCanvas.game.questPanel.entries[row + this.scrollOffset].label, textX + 56, rowY + row * 30 + 5, 17);
                        if (rewarded[row + this.scrollOffset]) {
                            g.drawImage(GameCanvas.lqImage, textX + 130, rowY + row * 30 + 5, 24);
                        }
                    } else {
                        g.drawString("？？？？", textX + 56, rowY + row * 30 + 5, 17);
                    }
                }
            }

            if (unlocked[this.selected + this.scrollOffset]) {
                GameCanvas.drawTextBox(g, 0, ItemDescriptions.buildQuestText(this.entries[this.selected + this.scrollOffset]), x + 5 + 1, y + 147 + 6, 164, BackgroundRenderer.lineHeight);
            } else {
                g.setColor(0);
                g.drawString("未开启", GameCanvas.screenWidth / 2, y + 147 + 6, 17);
            }

            row = x + 32 + 112;
            textX = row + 23;
            rowY = y + 20 + 3;
            // The bar shows the selected entry's position out of entryCount.
            GameCanvas.drawProgressBar(g, this.selected + this.scrollOffset, entryCount, textX, rowY, 4, 120);
        }

    }

    /**
     * Allocates fresh all-false flags sized by entryCount, discarding earlier progress.
     */
    public static void resetUnlocks() {
        unlocked = null;
        unlocked = new boolean[entryCount];

        for (int i = 0; i < unlocked.length; ++i) {
            unlocked[i] = false;
        }

        rewarded = null;
        rewarded = new boolean[entryCount];

        for (int i = 0; i < rewarded.length; ++i) {
            rewarded[i] = false;
        }

    }

    public static void unlock(int index) {
        unlocked[index] = true;
    }

    /**
     * The flag is not checked first, so calling this twice for one index adds the reward twice.
     */
    public static void markRewarded(int index) {
        rewarded[index] = true;
        PlayerData.counter += rewards[index];
    }

    /**
     * Builds one Quest per index; if one throws, the error is printed and the later slots stay
     * null.
     */
    public final void loadEntries() {
        try {
            this.entries = null;
            this.entries = new Quest[entryCount];

            for (int i = 0; i < this.entries.length; ++i) {
                this.entries[i] = new Quest(i);
            }
        } catch (Exception e) {
            System.out.println("添加任务出错" + e);
        }

    }
}
