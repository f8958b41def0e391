/*
 * Shows a framed one-line reward message and grants that reward when the action button area is
 * tapped. createPanel builds the PanelInfo for chestId that drawPanel and handleClick both read,
 * so it must run before either of them. chestFlags is a separate 70-by-5 grid of flags that is
 * reset to false.
 */
import javax.microedition.lcdui.Graphics;

public final class InfoScreen {
    private static PanelInfo reward = null;
    static int chestId = 0;
    static boolean[][] chestFlags = null;

    static void createPanel() {
        reward = null;
        reward = new PanelInfo(chestId);
    }

    static void resetChestFlags() {
        chestFlags = new boolean[70][5];
        for (int i = 0; i < chestFlags.length; ++i) {
            for (int j = 0; j < chestFlags[i].length; ++j) {
                chestFlags[i][j] = false;
            }
        }
    }

    /**
     * createPanel must run first, or reward is null. The 230-wide frame is centred for a 240
     * span: on a 240-wide screen it runs from x 5 to 235.
     */
    static void drawPanel(Graphics g) {
        String text = reward.text;
        int panelWidth = 240;
        int panelX = (GameCanvas.screenWidth - panelWidth) / 2 + 5;
        int panelY = (GameCanvas.screenHeight >> 1) - 15;
        int panelHeight = 35;
        BackgroundRenderer.renderBackground(g);
        GameCanvas.drawPanel(g, GameCanvas.panelImages, panelX, panelY, 230, panelHeight);
        g.setColor(0);
        g.drawString(text, GameCanvas.screenWidth >> 1, panelY + 7, 17);
    }

    static void handleClick() {
        int hitWidth = 80;
        int hitHeight = 75;
        if (GameCanvas.clickedIn(GameCanvas.actionButtonX, GameCanvas.actionButtonY, hitWidth, hitHeight)) {
            GameCanvas.resetKeys();
            // Kind 0 adds amount to the game's remaining time. Any other kind adds amount of item
            // target through the battle state. After either, the scene changes to 11.
            if (reward.kind == 0) {
                GameCanvas.game.timeLeft += reward.amount;
            } else {
                GameCanvas.game.battleState.addItem(reward.target, reward.amount);
            }
            GameCanvas.switchScene(11);
        }
    }
}
