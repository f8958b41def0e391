import javax.microedition.lcdui.Graphics;

public final class InfoScreen {
    private static PanelInfo infoPanel = null;
    static int panelId = 0;
    static boolean[][] tileFlags = null;

    static void createPanel() {
        infoPanel = null;
        infoPanel = new PanelInfo(panelId);
    }

    static void resetTileFlags() {
        tileFlags = new boolean[70][5];
        for (int i = 0; i < tileFlags.length; ++i) {
            for (int j = 0; j < tileFlags[i].length; ++j) {
                tileFlags[i][j] = false;
            }
        }
    }

    /**
     * createPanel must run first, or infoPanel is null. The 230-wide frame is centred for a 240
     * span: on a 240-wide screen it runs from x 5 to 235.
     */
    static void drawPanel(Graphics g) {
        String text = infoPanel.text;
        int panelWidth = 240;
        int panelX = (GameCanvas.screenWidth - panelWidth) / 2 + 5;
        int panelY = (GameCanvas.screenHeight >> 1) - 15;
        int panelHeight = 35;
        BackgroundRenderer.renderBackground(g);
        GameCanvas.drawPanel(g, GameCanvas.panelImages, panelX, panelY, 230, panelHeight);
        g.setColor(0);
        // Anchor 17 is TOP | HCENTER, so the text is centred on the screen.
        g.drawString(text, GameCanvas.screenWidth >> 1, panelY + 7, 17);
    }

    static void handleClick() {
        int hitWidth = 80;
        int hitHeight = 75;
        if (GameCanvas.clickedIn(GameCanvas.actionButtonX, GameCanvas.actionButtonY, hitWidth, hitHeight)) {
            GameCanvas.resetKeys();
            // Kind 0 adds time to the player. Any other kind is applied to the battle state. Both
            // then go to screen 11.
            if (infoPanel.kind == 0) {
                GameCanvas.game.timeLeft += infoPanel.amount;
            } else {
                GameCanvas.game.battleState.addItem(infoPanel.target, infoPanel.amount);
            }
            GameCanvas.switchScene(11);
        }
    }
}
