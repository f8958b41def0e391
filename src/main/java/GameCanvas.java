import com.qq.sms.QQSMS;
import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that also receives MBoxClient callbacks through InfoListener and runs its own
 * loop as the Runnable passed to the thread started at the end of the constructor.
 */
public final class GameCanvas extends Canvas implements InfoListener, Runnable {
	/**
	 * Several static fields below are computed from these two values once, when the class is
	 * initialised (menuY, actionButtonX, actionButtonY, linesPerPage). Changing the size later does not update
	 * them.
	 */
	public static int screenWidth = 640;
	public static int screenHeight = 360;
	public static boolean busy = false;
	static String[] menuLabels = null;
	private static String[] messages = null;
	private int heroTileX = 0;
	private int heroTileY = 0;
	static boolean soundEnabled = false;
	private static int currentZone = 0;
	private static int scrollOffset = 0;
	private static int currentMap = 0;
	private int titleItem = 0;
	private static int frameCount = 0;
	private int dialogPage;

	private String[] dialogLines = null;
	private int dialogId = 0;
	private static int gameState = -1;
	private static int subState = -1;
	public static int frameCount2 = 0;	
	
	private static iApp app = null;
	static boolean leftSoftPressed = false;
	static boolean rightSoftPressed = false;
	static boolean firePressed = false;
	static boolean upPressed = false;
	static boolean downPressed = false;
	static boolean leftPressed = false;	
	static boolean rightPressed = false;
	static int spriteCount;
	private static int effectCount;
	private static int imageCacheCount = 0;
	private static String[] cachedImagePaths = new String[100];
	private static Image[] cachedImages = new Image[100];
	static Npc player = null;
	static Npc[] sprites = new Npc[100];
	private Sprite[] effects = new Sprite[100];
	private static Font font;
	public static int charWidth = 0;
	public static QQSMS sms;

	public static MBoxClient mboxClient;
	static GameCanvas instance;
	private static ButtonArea petNameFont;
	private static ButtonArea personalityFont;
	private static ButtonArea npcNameFont;

	static boolean connected = false;
	static int pendingSteps = 0;

	static int fadeStep = 0;
	private static Image background = null;
	private static Image borderTile = null;
	private static MagicEffect arrowPointer = null;
	private static Image yesImage = null;
	private static Image noImage = null;
	private Image backgroundImage = null;
	private static Image[] backgrounds = null;
	private Image icon = null;
	private Image backImage = null;
	private Image[] uiImages = null;
	private static MagicEffect flashEffect = null;
	static MagicEffect shanSprite = null;
	static MagicEffect bao11Sprite = null;
	static MagicEffect bao22Sprite = null;
	static MagicEffect blastEffect = null;
	static MagicEffect burstEffect = null;
	static MagicEffect chargeEffect = null;
	static MagicEffect fireEffect = null;
	static MagicEffect deathSprite = null;	
	static MagicEffect bloodSprite = null;
	
	private Image mapBackImage = null;
	private Image cornerImage = null;
	private MagicEffect heroSprite = null;
	private static boolean screenCovered = false;
	private static int dialogState = -1;
	private int introTicks = 0;
	
	private String[] shopItems = { "购买金钱", "加倍经验", "混元金丹", "御剑飞行", "破元丹", "渡劫散", "自动补蓝", "十倍怒气" };
	private int buttonX = 460;
	private int buttonY = 250;
	static int hintAlpha = 0;
	static int menuX = 20;
	/**
	 * With the default height this is 360 - 155 = 205. It relies on screenHeight being declared
	 * above, because static initialisers run in declaration order.
	 */
	static int menuY = screenHeight - 155;
	/**
	 * 640 - 130 = 510 with the default width.
	 */
	static int actionButtonX = screenWidth - 130;
	/**
	 * 360 - 100 = 260 with the default height.
	 */
	static int actionButtonY = screenHeight - 100;
	static int fadeAlpha2 = 0;

	private int textSpeed = 1;
	private Image speakerNameImage = null;

	private int exitPrompt = 0;
	
	private int cameraLeft = 0;
	private static String[] subtitleLines = null;
	private String[] hintLines = null;
	private int[] chapterTable = {
			70, 0, 1, 0, 0,
			2, 5, 46, 1, 6,
			6, 47, 7, 9, 9,
			10, 12, 13, 14, 14,
			14, 17, 15, 17, 17,
			20, 20, 21, 25, 26,
			20, 26, 26, 20, 30,
			30, 30, 31, 35, 35,
			39, 39, 40, 43, 44,
			44, 45, 0, 0, 0 };
	private static int textScroll = 0;
	private Image[] cgImages = null;
	private String[] cgText = null;
	private static int exitDirection = 0;
	private int[] returnPoint = { 0, 0, 0, 0 };
	static int archiveIndex = 0;
	static int tickCount = 0;
	static int frameTicks = 0;
	private static boolean paused = false;
	private static boolean soundBeforePause = false;
	private boolean blocked = false;
	private boolean levelDone = false;
	private int arrowSide = 0;
	private boolean blinkArrows = false;
	private static int heroStatus = 0;
	private static boolean sliding = false;
	private static int slideStartX = 0;
	private static int slideStartY = 0;
	private static int slideLength = 0;
	private boolean autoMode = false;
	static boolean tutorialDone = false;
	private boolean isTalkMode = false;
	private boolean highlighted = false;
	private boolean choiceMade = false;
	private int choice = 0;
	private int pendingQuest = 0;
	private String mapName = null;
	private Vector sceneEntryNames = null;
	private Vector sceneEntryData = null;
	/**
	 * Integer division: (360 - 60) / 22 = 300 / 22 = 13 lines, so a 14th line starts a new page.
	 */
	private static int linesPerPage = (screenHeight - 60) / 22;
	private boolean hasMorePages = false;
	private int helpTopic = 0;
	private boolean hasNextAboutPage = false;
	private int aboutPage = 0;
	private int morePage = 0;
	private boolean animForward = true;
	private byte phase;
	private boolean introDone = false;
	private boolean inGame = false;
	/**
	 * Paired by position with triggerIds. Both have 47 rows, and each non-empty row here has the
	 * same length as the matching row there. Adding or removing an entry in one table means
	 * changing the other in the same place.
	 */
	private int[][] triggerSteps = { new int[0], new int[0], new int[0], { 1 }, new int[0], new int[0], { 2, 3, 4 }, new int[0], new int[0], new int[0],
			new int[0], new int[0], new int[0], { 7, 8 }, new int[0], new int[0], { 10, 11, 12 }, new int[0], { 13, 12, 11, 10 }, new int[0], new int[0],
			{ 14 }, new int[0], { 15, 16 }, new int[0], { 17, 16, 15, 18, 19 }, new int[0], new int[0], { 21, 22, 23, 24 }, new int[0], new int[0],
			new int[0], new int[0], new int[0], { 20, 19, 18, 27, 28, 29 }, new int[0], new int[0], { 30, 29, 28, 27 }, { 31, 32, 33, 34 }, new int[0],
			{ 35, 34, 33, 32, 31, 36, 37, 38 }, new int[0], new int[0], { 40, 41, 42 }, new int[0], new int[0], new int[0] };
	/**
	 * Must keep the same shape as triggerSteps. For example, row 6 holds three values in both
	 * tables.
	 */
	private int[][] triggerIds = { new int[0], new int[0], new int[0], { 22 }, new int[0], new int[0], { 4, 23, 35 }, new int[0], new int[0], new int[0],
			new int[0], new int[0], new int[0], { 9, 7 }, new int[0], new int[0], { 36, 35, 36 }, new int[0], { 11, 8, 5, 7 }, new int[0], new int[0],
			{ 12 }, new int[0], { 4, 5 }, new int[0], { 37, 36, 15, 7, 5 }, new int[0], new int[0], { 34, 28, 39, 36 }, new int[0], new int[0], new int[0],
			new int[0], new int[0], { 10, 6, 12, 6, 6, 8 }, new int[0], new int[0], { 13, 4, 7, 16 }, { 13, 36, 17, 10 }, new int[0],
			{ 11, 14, 25, 30, 16, 24, 13, 11 }, new int[0], new int[0], { 34, 28, 38 }, new int[0], new int[0], new int[0] };
	private static Image mapImage = null;
	private int layerCount = 0;
	private Image bgTileA = null;
	private Image bgTileB = null;
	private int cameraOffsetX = 0;
	private int cameraOffsetY = 0;	
	private Graphics mapGraphics = null;
	private Graphics scrollGraphics = null;	
	private int mapCols = 0;
	private int mapRows = 0;
	private int tileWidth = 0;
	private int tileHeight = 0;
	private int sectionCount = 0;
	private byte[][][] layer1 = null;
	private byte[][][] layer2 = null;
	private int[][] collisionMap = null;
	private int tileSize = 16;
	private boolean loading = false;		
	private int viewCols = 0;
	private int viewRows = 0;
	private int lastTileX = 0;
	private int lastTileY = 0;
	private static Player music = null;
	private static int currentTrack = -1;

	static boolean[] archiveExists = { false, false, false };
	private int[] shownChars = null;
	static PlayerData game = null;
	private static BattleScene battleScreen = null;
	private boolean hudHidden = false;
	private boolean routeReady = false;
	private int introTimer = 0;
	private int[][] eventMap = null;
	/**
	 * This table, zoneMaxLevels and zoneRates each have 50 entries and share one index. For every
	 * index the minimum here does not exceed the maximum in zoneMaxLevels.
	 */
	private static int[] zoneMinLevels = { 0, 0, 0, 1, 0, 0, 0, 4, 7, 10, 13, 17, 20, 0, 0, 24, 27, 30, 35, 38, 42, 46, 50, 54, 0,
			0, 0, 58, 62, 65, 68, 70, 73, 76, 79, 82, 86, 88, 91, 0, 95, 95, 96, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Row 24 has a maximum of 60 with a minimum of 0, unlike the other rows whose minimum is 0,
	 * where both bounds are 0.
	 */
	private static int[] zoneMaxLevels = { 0, 0, 0, 3, 0, 0, 0, 7, 9, 13, 16, 20, 23, 0, 0, 27, 30, 33, 38, 42, 46, 50, 54, 58, 60,
			0, 0, 62, 65, 68, 70, 73, 76, 79, 82, 86, 88, 91, 95, 0, 98, 98, 99, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Wherever both level bounds are 0, this rate is 0 as well.
	 */
	private static int[] zoneRates = { 0, 0, 0, 90, 0, 0, 0, 90, 90, 91, 91, 91, 92, 0, 0, 92, 92, 93, 93, 93, 94, 94, 95, 95,
			95, 0, 0, 96, 96, 96, 96, 97, 97, 97, 97, 98, 98, 98, 99, 0, 99, 99, 99, 0, 0, 0, 0, 0, 0, 0 };
	static boolean eventPending = false;
	static boolean eventRunning = false;
	static int eventTimer = 0;
	private int bgOffsetLeft = 0;
	/**
	 * Copies the width when the instance is created. A later change to screenWidth is not
	 * reflected here.
	 */
	private int viewWidth = screenWidth;
	private int bandHeight = 0;	
	private int introOffsetX = 0;
	private int introOffsetY = 0;
	static Image battleBgImage = null;
	static int[][] routePoints = null;	
	static int bonusReward = 0;
	private boolean initialized = false;	
	private static EndingScene endingScene = null;
	public static int endingTimer = 0;	
	private static GameMenuScreen menuScreen = null;
	static Image[] panelImages = null;
	private static Image headImage = null;
	static Image head0Image = null;
	static Image arrowImage = null;
	public static Image finishImage = null;
	static Image frameImage = null;
	private static Image sideImage = null;
	static Image btImage = null;
	static Image[] sIcons = null;
	static Image[] bIcons = null;
	static Image[] listImages = null;
	static Image[] nIcons = null;
	static Image caoImage = null;
	static Image[] sqIcons = null;
	static MagicEffect jqSprite = null;
	public static Image lqImage = null;
	private static Image[] battleXxxImages = null;
	static Image xxImage = null;
	static MagicEffect hitSprite = null;
	static MagicEffect hitNqSprite = null;
	static MagicEffect xixueSprite = null;
	static MagicEffect jiaxueSprite = null;
	static MagicEffect lianjiSprite = null;
	static Image specialImage = null;
	static Image[] selImages = null;
	static Image[] sbImages = null;
	static Image[] battleNumImages = null;
	static MagicEffect shouzhiSprite = null;
	static Image[] hpImages = null;
	static Image[] winImages = null;
	static MagicEffect[] spriteList = null;
	static MagicEffect huoooSprite = null;
	static MagicEffect nqnqSprite = null;
	private static MagicEffect bossSprite = null;
	private static Image[] dptsImages = null;
	static Image[] nqImages = null;
	static Image[] iconImages = null;
	static int marqueeOffset = 0;
	private static int playTime = 0;
	private int[][] cartoonRows = null;
	private int animTick = 0;
	private boolean dialogOpen = false;
	private boolean blackoutMode = false;
	private static boolean introActive = false;
	private int highlightIdA = -1;
	private int highlightIdB = -1;
	private boolean comboActive = false;
	private int comboLimit = 0;
	private boolean isSelectionMode = false;
	private int activeSlot = 0;
	private boolean dialogActive = false;
	private boolean actionPending = false;
	static boolean locked = false;
	private boolean introDone2 = false;
	static int stepCount = 0;
	private boolean walkingToTarget = false;
	private int targetTileX = 0;
	private int targetTileY = 0;
	static String[] helpLines = null;
	static String pendingSceneName = null;
	private static String[] endingText = null;
	private static String confirmText = null;
	private static String[] creditText = null;
	private static int levelRewardIndex = 0;
	private static boolean levelRewardReady = false;
	private int animFrame = 0;
	private boolean phaseActive = false;
	static int savedLives = 0;
	private Image cgImage = null;
	private int[] phaseArgs = { 0, 0, 0 };
	private int shakeOffset = 0;
	private MagicEffect currentEffect = null;
	private String[] endLines = null;
	private static int storyIndex = 0;
	private int promptId = 0;
	private int itemIndex = 0;
	private String[][] dialogOptions = null;
	private String[] headerLines = null;
	private int selectedOption = 0;
	public static final String[] mapNames = { "禁地入口", "封剑台", "云海一", "云海二", "蜀山派", "无极宫", "剑境",
			"蜀山野外一", "蜀山野外二", "蜀山野外三", "幻月宫一", "幻月宫二", "幻月宫三", "幻月宫四", "酆都城",
			"奈何桥一", "奈何桥二", "奈何桥三", "三生石一", "三生石二", "三生石三", "永恒梦境一", "永恒梦境二",
			"永恒梦境三", "永恒梦境四", "永恒梦境五", "永恒梦境六", "阎王殿一", "阎王殿二", "阎王殿三", "阎王殿四",
			"枉死城一", "枉死城二", "枉死城三", "枉死城四", "枉死殿", "冥河之滨一", "冥河之滨二", "冥河之滨三", "冥河",
			"蜀山野外三", "蜀山野外二", "蜀山野外一", "蜀山派", "封剑台", "幻月宫", "禁地入口", "封剑台" };
	/**
	 * Only the last three entries have text. Indexes 0 to 7 map to empty strings.
	 */
	public static final String[] regionNames = { "", "", "", "", "", "", "", "", "无霜城结界", "南北之极", "大地图" };
	public static boolean menuOpen = false;
	public static boolean menuClosing = false;
	static int menuTimer = 0;
	private static int menuIndex = 0;
	static int menuOffset = 0;
	static boolean saveRequested = false;
	static boolean loadRequested = false;
	static int[] slotMapIds = { 0, 0, 0 };
	static int[] slotHeroLevels = { 0, 0, 0 };
	private static int rankPage = 0;
	private static int rankIndex = 0;
	private static boolean rankLoaded = false;
	private static int rankSelection = -1;
	private boolean infoReady = false;
	private int loadTimer = 0;
	private boolean rankFetched = false;
	private String statusText;
	private String[][] infoTable = null;

	/**
	 * The order matters. The static instance and app references are set before anything that may
	 * call back into this canvas, and the game thread is started only after changeState(0). The
	 * loop therefore never runs before the initial state exists.
	 */
	public GameCanvas(iApp appRef) {
		int[] xPositions = { 40, 50, 30, 90, 80 };
		int[] yPositions = { 145, 110, 180, 125, 165 };
		// Static, so it always refers to the most recently constructed canvas.
		instance = this;
		setFullScreenMode(true);
		app = appRef;
		// Caches the width of one CJK glyph in the small system font, which text layout uses as a
		// per-character width.
		charWidth = (font = Font.getFont(0, 0, 8)).charWidth('伟');
		exitDirection = 1;
		connected = false;
		pendingSteps = 0;
		fadeStep = 0;

		// Built from app, so app has to be assigned first.
		sms = new QQSMS(app);
		yesImage = BackgroundRenderer.loadImage("/touch/touch_yes.png");
		noImage = BackgroundRenderer.loadImage("/touch/touch_no.png");

		// Passes this canvas both as the InfoListener and as a second argument, along with the
		// current screen size. The size is read at this moment, so any resize must happen before
		// construction.
		mboxClient = new MBoxClient(app, iApp.config, this, this, screenWidth, screenHeight, -6, -7, 103, 213, "");
		mboxClient.a(2005);
		changeState(0);
		// Started last so the running thread sees every field assigned above, because Thread.start
		// happens-before the new thread's actions.
		new Thread(this).start();
	}

	// Drops references to loaded images and animations so they can be collected.
	private void releaseResources() {
		speakerNameImage = null;
		iconImages = null;
		bossSprite = null;
		dptsImages = null;
		nqImages = null;
		battleScreen = null;
		menuScreen = null;
		panelImages = null;
		headImage = null;
		head0Image = null;
		arrowImage = null;
		frameImage = null;
		sideImage = null;
		btImage = null;
		sIcons = null;
		bIcons = null;
		listImages = null;
		nIcons = null;
		caoImage = null;
		sqIcons = null;
		jqSprite = null;
		battleXxxImages = null;
		xxImage = null;
		hitSprite = null;
		hitNqSprite = null;
		xixueSprite = null;
		jiaxueSprite = null;
		lianjiSprite = null;
		specialImage = null;
		selImages = null;
		sbImages = null;
		battleNumImages = null;
		shouzhiSprite = null;
		hpImages = null;
		winImages = null;
		spriteList = null;
		huoooSprite = null;
		battleBgImage = null;
		finishImage = null;
		lqImage = null;
		heroSprite = null;
		bgTileA = null;
		flashEffect = null;
		shanSprite = null;
		bao11Sprite = null;
		bao22Sprite = null;
		blastEffect = null;
		burstEffect = null;
		chargeEffect = null;
		fireEffect = null;
		deathSprite = null;
		bloodSprite = null;
		mapBackImage = null;
		cornerImage = null;
		mapImage = null;
		bgTileA = null;
		bgTileB = null;
		backgrounds = null;
		uiImages = null;
	}

	// A short tick for a touched button, while sound is on.
	static void playClickSound() {
		if (soundEnabled) {
			try {
				Manager.playTone(84, 40, 60);
			} catch (Exception e) {
			}
		}
	}

	// Enters a map at once, with the hero at pixel x, y, so the caller can place the view on it.
	private void enterMap(int map, int x, int y) {
		PlayerData.savedPosition[0] = x;
		PlayerData.savedPosition[1] = y;
		changeState(4);
		currentMap = map;
		enterStage();
	}

	// Counts the frames played in the world; the count is saved with the slot.
	private void countPlayTime() {
		playTime++;
	}

	// Clears what an earlier script left on screen before a new script runs.
	private void resetScene() {
		resetIntro();
		currentEffect = null;
		endLines = null;
		comboActive = false;
		blackoutMode = false;
		walkingToTarget = false;
		highlightIdA = -1;
		highlightIdB = -1;
		resetKeys();
	}

    /**
     * Sets the font on every repaint so that every screen, including the pause screen, draws text
     * in this font.
     */
    protected final void paint(Graphics gfx) {
        int itemHeight;
        gfx.setFont(font);
        // 处理暂停状态
        if (paused) {
            // The counter wraps from 999 back to 0. The pause prompt below is shown while
            // frameCount2 % 15 is 0 to 10, so it is visible 11 frames out of every 15.
            if (++frameCount2 > 999) {
                frameCount2 = 0;
            }
            gfx.setColor(0);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
            gfx.setColor(16777215);
            gfx.drawString("游戏暂停", screenWidth >> 1, screenHeight / 2 - 44, 17);
            if (frameCount2 % 15 <= 10) {
                gfx.drawString("按5键继续", screenWidth / 2, screenHeight - 30, 17);
            }
            // The pause screen returns here, so the shared overlay and the blackout fill at the
            // end of paint are skipped.
            return;
        }

        switch (gameState) {
            // 根据游戏状态 绘制不同的页面
            case 3:// 菜单各子界面
                // 箭头左右摆动
                if (animForward) {
                    // The arrow offset moves by 2 each frame and turns around at 6 and at 0,
                    // giving 0,2,4,6,4,2,0.
                    phase += 2;
                    if (phase >= 6) {
                        animForward = false;
                    }
                } else {
                    phase -= 2;
                    if (phase <= 0) {
                        animForward = true;
                    }
                }
                int arrowX;
                if (subState == 0) {
                    // 绘制背景图
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    gfx.drawImage(backgrounds[0], 0, 0, 0);
                    gfx.drawImage(backgrounds[1], screenWidth / 2, screenHeight, 17);
                }
                // 绘制角色选择
                if (subState == 1) {
                    // 箭头与头像的基准纵坐标
                    itemHeight = screenHeight - 50;
                    // 绘制背景图
                    gfx.drawImage(backgrounds[0], 0, 0, 0);
                    gfx.drawImage(backgrounds[1], screenWidth / 2, 107, 17);
                    // 绘制左箭头
                    gfx.drawImage(backgrounds[2], screenWidth / 2 - 70 - 34 + phase, itemHeight + 7, 0);

                    // The arrows sway in opposite directions. With a width of 640, the left arrow
                    // sits at 216+offset and the right arrow at 390-offset.
                    arrowX = screenWidth / 2 + 70 - phase;
                    // 绘制右箭头
                    BackgroundRenderer.drawTile(gfx, backgrounds[2], (byte) 2, arrowX, itemHeight + 7);
                    // 绘制头像
                    gfx.drawImage(backgrounds[titleItem + 3], screenWidth / 2, itemHeight + 5, 17);
                }
                if (subState == 5) {
                    // 绘制背景图
                    gfx.drawImage(backgrounds[0], 0, 0, 0);
                    gfx.drawImage(backgrounds[1], screenWidth / 2, screenHeight, 17);
                    // 绘制存档选择框
                    itemHeight = 6 + 6 * BackgroundRenderer.lineHeight;
                    // This is the left edge of a 240-wide box centred on the screen. With a width
                    // of 640 it is 200.
                    int boxX = screenWidth / 2 - 120;
                    int y = screenHeight / 2 - itemHeight / 2;
                    drawColoredPanel(gfx, panelImages, boxX, y, 240, itemHeight, 16449435);

                    // 绘制选中项目

                    gfx.setColor(9876112);
                    // The highlight is inset 3 px on each side (240 - 6 = 234) and is one two-line
                    // row high, offset by archiveIndex.
                    gfx.fillRect(boxX + 3, y + 3 + 2 * BackgroundRenderer.lineHeight * archiveIndex, 234, 2 * BackgroundRenderer.lineHeight);
                    for (int row = 0; row < 3; row++) {
                        if (archiveExists[row]) {
                            gfx.setColor(0);
                            String str;
                            // Ids below 60 index mapNames. Ids from 60 index regionNames at id
                            // - 60, so the map range is 60 to 70.
                            if (slotMapIds[row] < 60) {
                                str = ""+mapNames[slotMapIds[row]];
                            } else {
                                str = ""+regionNames[slotMapIds[row] - 60];
                            }
                            gfx.drawString(str, screenWidth / 2, y + 3 + (row << 1) * BackgroundRenderer.lineHeight, 17);
                            gfx.drawString("人物等级：" + slotHeroLevels[row], screenWidth / 2, y + 3 + (row << 1) * BackgroundRenderer.lineHeight + BackgroundRenderer.lineHeight, 17);
                        } else {
                            gfx.setColor(0);
                            // An empty slot's text is pushed down half a line so it sits in the
                            // middle of its two-line row.
                            gfx.drawString("无存档", screenWidth / 2, y + 3 + (row << 1) * BackgroundRenderer.lineHeight + BackgroundRenderer.lineHeight / 2, 17);
                        }
                    }
                    // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, pinning the soft-key images
                    // to the bottom corners. Anchor 17 elsewhere is TOP|HCENTER.
                    gfx.drawImage(yesImage, 0, screenHeight, 36); // 绘制左撇按钮
                    gfx.drawImage(noImage, screenWidth, screenHeight, 40); // 绘制右撇按钮
                }

                // 绘制更多界面
                if (subState == 2) {
                    drawMoreScreen(gfx);
                }
                // 绘制关于界面
                if (subState == 3) {
                    drawAboutScreen(gfx);
                }
                if (subState == 4) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    drawPanel(gfx, panelImages, 0, 0, screenWidth, screenHeight);
                    BackgroundRenderer.drawText(gfx, "游戏设置", screenWidth >> 1, 10, 1525021, 7535032, 17);
                    gfx.setColor(2820611);
                    if (soundEnabled) {
                        gfx.drawString("游戏音效：开", screenWidth / 2, 60, 17);
                    } else {
                        gfx.drawString("游戏音效：关", screenWidth / 2, 60, 17);
                    }

                    gfx.drawImage(yesImage, 0, screenHeight, 36); // 绘制左撇按钮
                    gfx.drawImage(noImage, screenWidth, screenHeight, 40); // 绘制右撇按钮
                }
                if (subState == 7) {
                    drawRanking(gfx);
                }
                if (subState == 6) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    gfx.setColor(-1);
                    gfx.drawString("是否退出游戏？", screenWidth / 2, screenHeight / 2 - 11, 17);
                    // On exit confirmation the two soft-key images swap corners compared with the
                    // other screens.
                    gfx.drawImage(noImage, 0, screenHeight, 36); // 绘制左撇按钮
                    gfx.drawImage(yesImage, screenWidth, screenHeight, 40); // 绘制右撇按钮
                }


                if (subState == 14) { // 绘制帮助
                    BackgroundRenderer.renderBackground(gfx);
                    // The help box keeps a 120 px margin on each side. Its height grows by 22 px
                    // per help line.
                    drawItemList(gfx, 120, screenHeight / 2 - 20 * helpLines.length / 2, screenWidth - 240, 10 + 22 * helpLines.length);
                }
                // This is drawn after every sub-screen, so while exitPrompt is non-zero it covers
                // whatever subState drew.
                if (exitPrompt > 0) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    if (exitPrompt == 1) { // 如果是确定退出
                        gfx.setColor(-1);
                        gfx.drawString("确定退出", screenWidth / 2, screenHeight / 2 - 11, 17);
                        gfx.drawImage(noImage, 0, screenHeight, 36); // 绘制左撇按钮
                        gfx.drawImage(yesImage, screenWidth, screenHeight, 40); // 绘制右撇按钮
                    }
                }
                break;
            // 绘制游戏画布
            case 5:
                renderFrame(gfx);
                break;
            case 46:
                battleScreen.render(gfx);
                if (EquipMenu.isShowingDialog) {
                    EquipMenu.paintDialog(gfx);
                }
                break;
            case 7:
                drawTextPage(gfx);
                break;
            case 2:
            case 4:
            case 6:
            case 45:
            case 47:
                drawLoadingScreen(gfx);
                break;
            case 0:
                int delayFrames = 20;
                // The splash uses the coloured fill while frameCount2 is at most 20 and black
                // after that. The image is centred with anchor 3 (VCENTER|HCENTER).
                if (frameCount2 <= delayFrames) {
                    gfx.setColor(16617990);
                } else {
                    gfx.setColor(0);
                }

                gfx.fillRect(0, 0, screenWidth, screenHeight);
                gfx.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
                break;
            case 1:
                String str1 = "开启音乐吗？";
                String str2 = "（关闭音乐游戏更加流畅）";
                String str3= "（游戏仅支持横屏）";
                gfx.setColor(0);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                gfx.setColor(16777215);
                // The three lines are spaced 22 px apart, starting 11 px above the vertical
                // centre.
                gfx.drawString(str1, screenWidth >> 1, (screenHeight >> 1) - 11, 17);
                gfx.drawString(str2, screenWidth >> 1, (screenHeight >> 1) + 11, 17);
                gfx.drawString(str3, screenWidth >> 1, (screenHeight >> 1) + 33, 17);
                gfx.drawImage(yesImage, 0, screenHeight, 36);// 绘制左撇按钮
                gfx.drawImage(noImage, screenWidth, screenHeight, 40);// 绘制右撇按钮
                break;

            default:
                break;
        }

        BackgroundRenderer.renderBackground( gfx);
        // When screenCovered is set, everything already painted is covered in black, except in loading
        // states 2, 4, 6 and 45, which stay visible.
        if (!screenCovered || gameState == 4 || gameState == 2 || gameState == 6 || gameState == 45) {
            return;
        }
        gfx.setColor(0);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Rebuilds base stats, slots and items, then sorts battleState.items into consumables, weapons and
     * materials in two passes. The first pass counts each kind, and the second fills arrays
     * sized exactly to those counts.
     */
    public static void rebuildTileLists() {
        game.loadBaseStats();
        game.rebuildSlots();
        game.rebuildItems();
        BattleState state;
        (state = game.battleState).items = null;
        if (state.itemData != null) {
            for (int idx = 0; idx < state.counts.length; idx++) {
                state.counts[idx] = 0;
            }

            state.items = new Item[state.itemData.length];

            for (int idx = 0; idx < state.items.length; idx++) {
                state.items[idx] = new Item(state.itemData[idx][0], state.itemData[idx][1]);

                // Kinds 0, 1, 2, 3 and 6 go to consumables, 4 to weapons and 5 to materials. Any
                // other kind stays in items but joins no bucket.
                if (state.items[idx].kind == 0 || state.items[idx].kind == 1 ||
                        state.items[idx].kind == 2 || state.items[idx].kind == 3 ||
                        state.items[idx].kind == 6) {
                    state.counts[0]++;
                } else if (state.items[idx].kind == 4) {
                    state.counts[1]++;
                } else if (state.items[idx].kind == 5) {
                    state.counts[2]++;
                }
            }

            // A bucket with a zero count is not reallocated, so it keeps whatever array it already
            // held.
            if (state.counts[0] != 0) {
                state.consumables = new Item[state.counts[0]];
            }

            if (state.counts[1] != 0) {
                state.weapons = new Item[state.counts[1]];
            }

            if (state.counts[2] != 0) {
                state.materials = new Item[state.counts[2]];
            }

            // The counts are reset so they act as fill cursors. After the second pass they equal
            // the bucket sizes again.
            for (int idx = 0; idx < state.counts.length; idx++) {
                state.counts[idx] = 0;
            }

            for (int idx = 0; idx < state.items.length; idx++) {
                if (state.items[idx].kind == 0 || state.items[idx].kind == 1 ||
                        state.items[idx].kind == 2 || state.items[idx].kind == 3 ||
                        state.items[idx].kind == 6) {
                    state.consumables[state.counts[0]++] = state.items[idx];
                } else if (state.items[idx].kind == 4) {
                    state.weapons[state.counts[1]++] = state.items[idx];
                } else if (state.items[idx].kind == 5) {
                    state.materials[state.counts[2]++] = state.items[idx];
                }
            }
        }
    }

   private void renderFrame(Graphics g) {
      try {
         // Clears to black first, because the buffer may not cover the whole screen near the map
         // edges.
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         BackgroundRenderer.resetClip(g);
         if(this.loading) {
            // redraw the whole visible part of the map into the buffer
            for(int layer = 0; layer < this.layerCount; ++layer) {
               Image tiles = mapImage;
               // The camera offset is negative as the view moves right, so this is the first tile
               // column in view. The extra column and row in endCol and endRow cover the part
               // tiles at the edges.
               int startCol = -this.cameraOffsetX / this.tileSize;
               int startRow = -this.cameraOffsetY / this.tileSize;
               int endCol = startCol + this.viewCols + 1;
               int endRow = startRow + this.viewRows + 1;
               int tilesPerRow = mapImage.getWidth() / this.tileSize;

               for(int row = startRow; row < endRow; ++row) {
                  int drawY = (row - startRow) * this.tileSize;
                  if(row >= 0 && row < this.mapRows) {
                     for(int col = startCol; col < endCol; ++col) {
                        if(col >= 0 && col < this.mapCols) {
                           int drawX = (col - startCol) * this.tileSize;
                           byte tile = this.layer1[layer][col][row];
                           byte transform = this.layer2[layer][col][row];
                           // A negative byte is an empty cell and nothing is drawn. Because the
                           // index is a byte, only tiles 0 to 127 are reachable.
                           if(tile >= 0) {
                              // The clip is one tile cell and the whole atlas is drawn offset, so
                              // only the chosen tile lands in the cell.
                              this.mapGraphics.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
                              // Tiles are numbered row by row in the atlas. With a 128 px wide
                              // atlas and tileSize 16, tilesPerRow is 8, so tile 11 is at srcX 48,
                              // srcY 16.
                              int srcX = tile % tilesPerRow * this.tileSize;
                              int srcY = tile / tilesPerRow * this.tileSize;
                              if(transform == 1) {
                                 // The vertical offset is measured from the atlas's bottom edge,
                                 // so this transform mirrors the atlas vertically. With a 64 px
                                 // high atlas, srcY 16 and tileSize 16, the tile sits at y 32 in
                                 // the transformed image. Transform 2 mirrors horizontally and 3
                                 // mirrors both ways; any other value draws unflipped.
                                 BackgroundRenderer.drawTile(this.mapGraphics, tiles, (byte)1, drawX - srcX, drawY - (tiles.getHeight() - srcY - this.tileSize));
                              } else if(transform == 2) {
                                 BackgroundRenderer.drawTile(this.mapGraphics, tiles, (byte)2, drawX - (tiles.getWidth() - srcX - this.tileSize), drawY - srcY);
                              } else if(transform == 3) {
                                 BackgroundRenderer.drawTile(this.mapGraphics, tiles, (byte)3, drawX - (tiles.getWidth() - srcX - this.tileSize), drawY - (tiles.getHeight() - srcY - this.tileSize));
                              } else {
                                 this.mapGraphics.drawImage(tiles, drawX - srcX, drawY - srcY, 0);
                              }
                           }
                        }
                     }
                  }
               }

               // Records the tile column and row the buffer starts at; the incremental path
               // compares the camera against these.
               this.lastTileX = startCol;
               this.lastTileY = startRow;
            }

            // Later frames use the one-tile shift; set loading again to force a full redraw.
            this.loading = false;
         } else {
            // shift the buffer by one tile and draw only the newly exposed column or row
            int startCol = -this.cameraOffsetX / this.tileSize;
            int startRow = -this.cameraOffsetY / this.tileSize;
            int colCount = this.viewCols + 1;
            int rowCount = this.viewRows + 1;
            // Index of the far row and column that become visible. With startCol 2 and viewCols
            // 15, lastCol is 17.
            int lastRow = startRow + rowCount - 1;
            int lastCol = startCol + colCount - 1;
            int tilesPerRow = mapImage.getWidth() / this.tileSize;
            // Widens the clip to the whole buffer so the shifted copies are not cut by the last
            // per-tile clip.
            this.mapGraphics.setClip(0, 0, this.bgTileA.getWidth(), this.bgTileA.getHeight());
            // Only one branch runs per frame and each shifts by exactly one tile. If both axes
            // changed, lastTileY is left alone and the vertical shift happens on a later frame. A
            // camera jump of more than one tile needs loading set so the whole buffer is redrawn.
            if(this.lastTileX < startCol) {
               // An image cannot be drawn into its own Graphics, so the buffer is shifted through
               // the scratch image bgTileB one tile-high strip at a time. This moves the contents
               // left by tileWidth.
               for(int strip = this.viewRows; strip >= 0; --strip) {
                  int stripY = strip * this.tileWidth;
                  // Clears the scratch strip first. The shifted copy leaves its last tileWidth
                  // columns uncovered, and they must not keep the previous strip; empty tiles in
                  // the new column then show this fill.
                  this.scrollGraphics.fillRect(0, 0, this.bgTileB.getWidth(), this.bgTileB.getHeight());
                  this.scrollGraphics.drawImage(this.bgTileA, -this.tileWidth, -stripY, 0);
                  this.mapGraphics.drawImage(this.bgTileB, 0, stripY, 0);
               }

               for(int layer = 0; layer < this.layerCount; ++layer) {
                  if(lastCol >= 0 && lastCol < this.mapCols) {
                     for(int row = startRow; row < startRow + rowCount; ++row) {
                        if(row >= 0 && row < this.mapRows) {
                           int drawY = (row - startRow) * this.tileSize;
                           int drawX = (lastCol - startCol) * this.tileSize;
                           byte tile = this.layer1[layer][lastCol][row];
                           byte transform = this.layer2[layer][lastCol][row];
                           if(tile >= 0) {
                              this.mapGraphics.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
                              int srcX = tile % tilesPerRow * this.tileSize;
                              int srcY = tile / tilesPerRow * this.tileSize;
                              if(transform == 1) {
                                 BackgroundRenderer.drawTile(this.mapGraphics, mapImage, (byte)1, drawX - srcX, drawY - (mapImage.getHeight() - srcY - this.tileSize));
                              } else if(transform == 2) {
                                 BackgroundRenderer.drawTile(this.mapGraphics, mapImage, (byte)2, drawX - (mapImage.getWidth() - srcX - this.tileSize), drawY - srcY);
                              } else if(transform == 3) {
                                 BackgroundRenderer.drawTile(this.mapGraphics, mapImage, (byte)3, drawX - (mapImage.getWidth() - srcX - this.tileSize), drawY - (mapImage.getHeight() - srcY - this.tileSize));
                              } else {
                                 this.mapGraphics.drawImage(mapImage, drawX - srcX, drawY - srcY, 0);
                              }
                           }
                        }
                     }
                  }
               }

               this.lastTileX = startCol;
            } else if(this.lastTileX > startCol) {
               for(int strip = this.viewRows; strip >= 0; --strip) {
                  this.scrollGraphics.drawImage(this.bgTileA, 0, -(strip * this.tileSize), 0);
                  this.mapGraphics.drawImage(this.bgTileB, this.tileWidth, strip * this.tileSize, 0);
               }

               for(int layer = 0; layer < this.layerCount; ++layer) {
                  if(startCol >= 0 && startCol < this.mapCols) {
                     for(int row = startRow; row < startRow + rowCount; ++row) {
                        if(row >= 0 && row < this.mapRows) {
                           int drawY = (row - startRow) * this.tileSize;
                           byte tile = this.layer1[layer][startCol][row];
                           byte transform = this.layer2[layer][startCol][row];
                           if(tile >= 0) {
                              this.mapGraphics.setClip(0, drawY, this.tileWidth, this.tileHeight);
                              int srcX = tile % tilesPerRow * this.tileSize;
                              int srcY = tile / tilesPerRow * this.tileSize;
                              if(transform == 1) {
                                 BackgroundRenderer.drawTile(this.mapGraphics, mapImage, (byte)1, 0 - srcX, drawY - (mapImage.getHeight() - srcY - this.tileSize));
                              } else if(transform == 2) {
                                 BackgroundRenderer.drawTile(this.mapGraphics, mapImage, (byte)2, 0 - (mapImage.getWidth() - srcX - this.tileSize), drawY - srcY);
                              } else if(transform == 3) {
                                 BackgroundRenderer.drawTile(this.mapGraphics, mapImage, (byte)3, 0 - (mapImage.getWidth() - srcX - this.tileSize), drawY - (mapImage.getHeight() - srcY - this.tileSize));
                              } else {
                                 this.mapGraphics.drawImage(mapImage, 0 - srcX, drawY - srcY, 0);
                              }
                           }
                        }
                     }
                  }
               }

               this.lastTileX = startCol;
            } else if(this.lastTileY < startRow) {
               // Moving the contents up reads strip n and writes it to n-1, so strips go in
               // ascending order; each source row is copied before it is overwritten.
               for(int strip = 1; strip <= this.viewRows; ++strip) {
                  this.scrollGraphics.fillRect(0, 0, this.bgTileB.getWidth(), this.bgTileB.getHeight());
                  this.scrollGraphics.drawImage(this.bgTileA, 0, -strip * this.tileHeight, 0);
                  this.mapGraphics.drawImage(this.bgTileB, 0, (strip - 1) * this.tileHeight, 0);
               }

               for(int layer = 0; layer < this.layerCount; ++layer) {
                  if(lastRow >= 0 && lastRow < this.mapRows) {
                     for(int col = startCol; col < startCol + colCount; ++col) {
                        if(col >= 0 && col < this.mapCols) {
                           int drawY = (lastRow - startRow) * this.tileSize;
                           int drawX = (col - startCol) * this.tileSize;
                           byte tile = this.layer1[layer][col][lastRow];
                           byte transform = this.layer2[layer][col][lastRow];
                           if(tile >= 0) {
                              this.mapGraphics.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
                              int srcX = tile % tilesPerRow * this.tileSize;
                              int srcY = tile / tilesPerRow * this.tileSize;
                              if(transform == 1) {
                                 BackgroundRenderer.drawTile(this.mapGraphics, mapImage, (byte)1, drawX - srcX, drawY - (mapImage.getHeight() - srcY - this.tileSize));
                              } else if(transform == 2) {
                                 BackgroundRenderer.drawTile(this.mapGraphics, mapImage, (byte)2, drawX - (mapImage.getWidth() - srcX - this.tileSize), drawY - srcY);
                              } else if(transform == 3) {
                                 BackgroundRenderer.drawTile(this.mapGraphics, mapImage, (byte)3, drawX - (mapImage.getWidth() - srcX - this.tileSize), drawY - (mapImage.getHeight() - srcY - this.tileSize));
                              } else {
                                 this.mapGraphics.drawImage(mapImage, drawX - srcX, drawY - srcY, 0);
                              }
                           }
                        }
                     }
                  }
               }

               this.lastTileY = startRow;
            } else if(this.lastTileY > startRow) {
               // Moving the contents down writes strip n to n+1, so strips go in descending order
               // for the same reason.
               for(int strip = this.viewRows; strip >= 0; --strip) {
                  this.scrollGraphics.fillRect(0, 0, this.bgTileB.getWidth(), this.bgTileB.getHeight());
                  this.scrollGraphics.drawImage(this.bgTileA, 0, -(strip * this.tileSize), 0);
                  this.mapGraphics.drawImage(this.bgTileB, 0, (strip + 1) * this.tileSize, 0);
               }

               for(int layer = 0; layer < this.layerCount; ++layer) {
                  if(startRow >= 0 && startRow < this.mapRows) {
                     for(int col = startCol; col < startCol + colCount; ++col) {
                        if(col >= 0 && col < this.mapCols) {
                           int drawX = (col - startCol) * this.tileSize;
                           byte tile = this.layer1[layer][col][startRow];
                           byte transform = this.layer2[layer][col][startRow];
                           if(tile >= 0) {
                              this.mapGraphics.setClip(drawX, 0, this.tileWidth, this.tileHeight);
                              int srcX = tile % tilesPerRow * this.tileSize;
                              int srcY = tile / tilesPerRow * this.tileSize;
                              if(transform == 1) {
                                 BackgroundRenderer.drawTile(this.mapGraphics, mapImage, (byte)1, drawX - srcX, 0 - (mapImage.getHeight() - srcY - this.tileSize));
                              } else if(transform == 2) {
                                 BackgroundRenderer.drawTile(this.mapGraphics, mapImage, (byte)2, drawX - (mapImage.getWidth() - srcX - this.tileSize), 0 - srcY);
                              } else if(transform == 3) {
                                 BackgroundRenderer.drawTile(this.mapGraphics, mapImage, (byte)3, drawX - (mapImage.getWidth() - srcX - this.tileSize), 0 - (mapImage.getHeight() - srcY - this.tileSize));
                              } else {
                                 this.mapGraphics.drawImage(mapImage, drawX - srcX, 0 - srcY, 0);
                              }
                           }
                        }
                     }
                  }
               }

               this.lastTileY = startRow;
            }
         }

         // Screen position of the tile buffer: the camera offset plus the whole tiles skipped,
         // leaving only the part-tile remainder. With tileSize 16 and cameraOffsetX -37, -(-37)/16
         // is 2, so bufferX is -37 + 32 = -5 and the buffer is drawn 5 px left of the screen edge.
         int bufferX = this.cameraOffsetX + -this.cameraOffsetX / this.tileSize * this.tileSize;
         int bufferY = this.cameraOffsetY + -this.cameraOffsetY / this.tileSize * this.tileSize;
         g.drawImage(this.bgTileA, bufferX, bufferY, 0);
         // Map 70 gets a banner overlay that scrolls with the camera; effects on this map are
         // never culled.
         if(currentMap == 70) {
            g.drawImage(this.mapBackImage, this.cameraOffsetX, this.cameraOffsetY, 0);
         }

         BackgroundRenderer.resetClip(g);

         for(int k = 0; k < effectCount; ++k) {
            if(this.effects[k] != null) {
               Sprite effect = this.effects[k];
               // on map 70 every effect is drawn, elsewhere only those inside the view
               boolean inView = !(currentMap != 70 && (effect.offsetX + effect.frameWidth / 2 <= -this.cameraOffsetX || effect.offsetY + effect.frameWidth / 2 <= -this.cameraOffsetY || effect.offsetX - effect.frameWidth / 2 >= -this.cameraOffsetX + screenWidth || effect.offsetY - effect.frameWidth / 2 >= -this.cameraOffsetY + screenHeight));
               if(inView && this.effects[k].active) {
                  Sprite shown = this.effects[k];
                  if(shown.active) {
                     shown.sheet.paint(g, shown.offsetX + this.cameraOffsetX, shown.offsetY + this.cameraOffsetY);
                  }
               }
            }
         }

         if(subState != 120) {
            int visibleCount = 0;
            // Only the first spriteCount slots are considered, and it must not exceed the 100-slot
            // sprites array.
            int[] order = new int[spriteCount];
            int[] depth = new int[spriteCount];

            for(int k = 0; k < depth.length; ++k) {
               if(this.isOnScreen(sprites[k])) {
                  depth[visibleCount] = sprites[k].posY;
                  order[visibleCount] = k;
                  ++visibleCount;
               }
            }

            // sort the visible sprites by their y position so lower ones are drawn on top
            for(int k = 0; k < visibleCount; ++k) {
               for(int m = k + 1; m < visibleCount; ++m) {
                  if(depth[k] > depth[m]) {
                     int swapDepth = depth[k];
                     depth[k] = depth[m];
                     depth[m] = swapDepth;
                     int swapIndex = order[k];
                     order[k] = order[m];
                     order[m] = swapIndex;
                  }
               }
            }

            for(int k = 0; k < visibleCount; ++k) {
               // While locked, types 63, 101, 65 and 56 are hidden; type 65 with animIndex 1 is
               // hidden at all times.
               if(sprites[order[k]] != null && sprites[order[k]].enabled && (!locked || sprites[order[k]].npcType != 63) && (!locked || sprites[order[k]].npcType != 101) && (!locked || sprites[order[k]].npcType != 65) && (!locked || sprites[order[k]].npcType != 56) && (sprites[order[k]].npcType != 65 || sprites[order[k]].animIndex != 1)) {
                  // Slot 0 and type 101 are drawn here only outside tutorialDone. In tutorialDone the pass
                  // after this loop draws them after every other sprite, so they end up on top.
                  if(order[k] != 0 && sprites[order[k]].npcType != 101) {
                     if(sprites[order[k]].npcType != 88) {
                        sprites[order[k]].paint(g, this.cameraOffsetX, this.cameraOffsetY);
                     } else if(!locked) {
                        sprites[order[k]].paint(g, this.cameraOffsetX, this.cameraOffsetY);
                     }
                  } else if(!tutorialDone) {
                     sprites[order[k]].paint(g, this.cameraOffsetX, this.cameraOffsetY);
                  }

                  // The name banner text comes from player.interactType, not from this sprite's type.
                  // Every qualifying sprite redraws the same banner in the same spot. Values 70 to
                  // 78 and 40 to 45 map into their own tables from index 0; any other value must
                  // be a valid speakerNames index, or the frame ends in the catch.
                  if(sprites[order[k]].npcType != 63 && sprites[order[k]].npcType != 64 && sprites[order[k]].npcType != 56 && sprites[order[k]].npcType != 1 && sprites[order[k]].npcType != 3 && sprites[order[k]].npcType != 4 && sprites[order[k]].npcType != 2 && sprites[order[k]].npcType != 65 && sprites[order[k]].npcType != 127 && sprites[order[k]].npcType != 68 && (sprites[order[k]].npcType > 0 && sprites[order[k]].npcType <= 63 || sprites[order[k]].npcType >= 70 && sprites[order[k]].npcType <= 78) && sprites[order[k]].interactPending && !locked && player.interactType != 0 && subState != 30 && subState != 31) {
                     // Subtraction binds tighter than the shift, so this is (640 - 90) / 2 = 275,
                     // which centres the 90 px box.
                     drawPanel(g, panelImages, screenWidth - 90 >> 1, 0, 90, 26);
                     g.setColor(0);
                     if(player.interactType >= 70 && player.interactType <= 78) {
                        g.drawString(ItemDescriptions.personalityTypes[player.interactType - 70], screenWidth >> 1, 3, 17);
                     } else if(player.interactType >= 40 && player.interactType <= 45) {
                        g.drawString(ItemDescriptions.npcNames[player.interactType - 40], screenWidth >> 1, 3, 17);
                     } else {
                        g.drawString(ItemDescriptions.speakerNames[player.interactType], screenWidth >> 1, 3, 17);
                     }
                  }

                  if(!locked && sprites[order[k]].npcType == 1 && player.interactPending) {
                     sprites[order[k]].paintTag(g, sprites[order[k]].posX + this.cameraOffsetX, sprites[order[k]].posY + this.cameraOffsetY - sprites[order[k]].tagOffset);
                  }

                  if(sprites[order[k]].showingTag || sprites[order[k]].talking) {
                     sprites[order[k]].paintTag(g, sprites[order[k]].posX + this.cameraOffsetX, sprites[order[k]].posY + this.cameraOffsetY - sprites[order[k]].tagOffset);
                  }
               }
            }

            if(tutorialDone) {
               for(int k = 0; k < visibleCount; ++k) {
                  if(order[k] == 0 || sprites[order[k]].npcType == 101) {
                     sprites[order[k]].paint(g, this.cameraOffsetX, this.cameraOffsetY);
                     if(order[k] == 0 && this.isSelectionMode && this.activeSlot == sprites[order[k]].npcType) {
                        sprites[order[k]].paintTag(g, sprites[order[k]].posX + this.cameraOffsetX, sprites[order[k]].posY + this.cameraOffsetY - sprites[order[k]].tagOffset);
                     }
                  }
               }
            }

            // Paints black over the map, effects and sprites drawn so far, then redraws only the
            // sprites matching a highlight id. An id of zero or less turns that highlight off, and
            // a sprite matching both ids is drawn twice.
            if(this.blackoutMode) {
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);

               for(int k = 0; k < visibleCount; ++k) {
                  if(sprites[order[k]] != null && sprites[order[k]].enabled) {
                     if(this.highlightIdA > 0 && sprites[order[k]].npcType == this.highlightIdA) {
                        sprites[order[k]].paint(g, this.cameraOffsetX, this.cameraOffsetY);
                     }

                     if(this.highlightIdB > 0 && sprites[order[k]].npcType == this.highlightIdB) {
                        sprites[order[k]].paint(g, this.cameraOffsetX, this.cameraOffsetY);
                     }

                     if(sprites[order[k]].showingTag) {
                        sprites[order[k]].paintTag(g, sprites[order[k]].posX + this.cameraOffsetX, sprites[order[k]].posY + this.cameraOffsetY - sprites[order[k]].tagOffset);
                     }
                  }
               }
            }
         }

         // One corner image is mirrored into all four screen corners, so it is expected to be half
         // the screen width.
         if(currentMap == 21 || currentMap == 22 || currentMap == 23 || currentMap == 24 || currentMap == 25 || currentMap == 26 || currentMap == 45 || currentMap == 6) {
            g.drawImage(this.cornerImage, 0, 0, 0);
            BackgroundRenderer.drawTile(g, this.cornerImage, (byte)2, screenWidth / 2, 0);
            BackgroundRenderer.drawTile(g, this.cornerImage, (byte)3, screenWidth / 2, screenHeight - this.cornerImage.getHeight());
            BackgroundRenderer.drawTile(g, this.cornerImage, (byte)1, 0, screenHeight - this.cornerImage.getHeight());
         }

         // frameCount2 % 20 > 3 shows the arrow for 16 of every 20 frames and hides it for the
         // other 4.
         if(!locked && subState != 120 && this.blinkArrows && frameCount2 % 20 > 3) {
            if(this.arrowSide == 0) {
               arrowPointer.paint(g, screenWidth / 2, 80);
            }

            if(this.arrowSide == 1) {
               arrowPointer.paint(g, screenWidth / 2, screenHeight - 80);
            }

            if(this.arrowSide == 2) {
               arrowPointer.paint(g, 20, screenHeight / 2);
            }

            if(this.arrowSide == 3) {
               arrowPointer.paint(g, screenWidth - 20, screenHeight / 2);
            }
         }

         BackgroundRenderer.resetClip(g);
         if(!locked && !this.hudHidden && rankSelection == -1 && currentMap != 6 && subState != 14 && subState != 20 && subState != 12 && subState != 21 && savedLives >= 13 && subState != 120 && subState != 22) {
            g.drawImage(iconImages[13], 0, 60, 0);
            g.drawImage(iconImages[2], 1, 72, 0);
         }

         if(!locked && !this.hudHidden && rankSelection == -1 && subState != 12 && subState != 21 && subState != 13 && subState != 14 && subState != 20 && subState != 120 && subState != 22) {
            int iconX = screenWidth - 68;
            g.drawImage(iconImages[0], iconX, 10, 0);
            g.drawImage(iconImages[1], iconX + 24, 23, 0);
            g.drawImage(iconImages[0], iconX, 60, 0);
            g.drawImage(iconImages[6], iconX + 23, 73, 0);
            g.drawImage(iconImages[0], iconX, 110, 0);
            g.drawImage(iconImages[5], iconX + 23, 123, 0);
            g.drawImage(iconImages[13], 0, 10, 0);
            g.drawImage(iconImages[3], 1, 24, 0);
            if(levelRewardReady) {
               g.drawImage(iconImages[13], 0, 110, 0);
               g.drawImage(iconImages[4], 1, 124, 0);
            }

            g.drawImage(iconImages[7], actionButtonX, actionButtonY, 0);
            g.drawImage(iconImages[8], actionButtonX + 10, actionButtonY + 22, 0);
         }

         if(!locked && !this.hudHidden && subState != 12 && subState != 20 && subState != 14 && subState != 21 && subState != 22) {
            drawNavIcons(g);
         }

         if(!locked) {
            if(currentMap != 70) {
               if(currentMap < 60) {
                  // Map ids 60 to 69 use regionNames[0..9]; 70 is excluded above. An id of 71 or more
                  // would index past regionNames and end the frame in the catch.
                  BackgroundRenderer.drawText(g, mapNames[currentMap], screenWidth / 2, 1, 0, 16777215, 17);
               } else {
                  BackgroundRenderer.drawText(g, regionNames[currentMap - 60], screenWidth / 2, 1, 0, 16777215, 17);
               }
            }
         }

         if(subState == 14) {
            BackgroundRenderer.resetClip(g);
            // The box is centred on an estimated 20 px per line: 4 lines give y = 180 - 40 = 140.
            this.drawItemList(g, (screenWidth - 240) / 2 + 20, screenHeight / 2 - 20 * helpLines.length / 2, 200, helpLines.length * BackgroundRenderer.lineHeight + 8);
         }

         if(subState == 20) {
            BackgroundRenderer.resetClip(g);
            int boxX = (screenWidth - 240) / 2 + 20;
            int boxY = screenHeight / 2 - 32;
            int textHeight = endingText.length * BackgroundRenderer.lineHeight + 8;
            drawPanel(g, panelImages, boxX, boxY, 200, textHeight + BackgroundRenderer.lineHeight);
            g.setColor(0);

            for(int line = 0; line < endingText.length; ++line) {
               g.drawString(endingText[line], screenWidth / 2, boxY + 4 + line * BackgroundRenderer.lineHeight, 17);
            }

            g.drawImage(yesImage, 0, screenHeight, 36);
            g.drawImage(noImage, screenWidth, screenHeight, 40);
         }

         if(subState == 12) {
            menuScreen.paint(g);
            drawNavIcons(g);
         }

         if(subState == 21) {
            // Centres a 176 x 208 panel: left 232, top 76 at 640 x 360.
            int left = (screenWidth - 176) / 2;
            int top = (screenHeight - 208) / 2;
            g.drawImage(bIcons[1], left - 11 - 124, top - 28 - 35, 0);
            g.drawImage(bIcons[2], left + 33, top - 50, 0);
            g.drawImage(bIcons[0], left, top, 0);
            BackgroundRenderer.drawTile(g, bIcons[0], (byte)2, left + 88, top);
            drawBadge(g, this.buttonX, this.buttonY + 60);
            g.setColor(0);

            for(int line = 0; line < creditText.length; ++line) {
               g.drawString(creditText[line], left + 6, top + 3 + line * 20, 0);
            }
         }

         // Screen 30 paints the ending scene only while endingTimer is 0; screen 31 paints nothing
         // here.
         if(subState == 30 || subState == 31) {
            if(subState == 31) {
               if(endingTimer == 0) {
               }
            } else if(endingTimer == 0) {
               endingScene.paint(g);
            }
         }

         if(subState == 15) {
            InfoScreen.drawPanel(g);
         }

         if(subState == 13) {
            int left = (screenWidth - 176) / 2;
            int top = (screenHeight - 208) / 2;
            g.drawImage(bIcons[1], left - 11 - 124, top - 28 - 35, 0);
            g.drawImage(bIcons[2], left + 33, top - 50, 0);
            g.drawImage(bIcons[0], left, top, 0);
            BackgroundRenderer.drawTile(g, bIcons[0], (byte)2, left + 88, top);
            // In dialogState 50 the OK button and the list are hidden; in state 0 a pointer marks
            // the current row.
            if(dialogState != 50) {
               int okX = this.buttonX;
               int okY = this.buttonY;
               g.drawImage(iconImages[12], okX, okY, 0);
               g.drawImage(iconImages[8], okX + 11, okY + 3, 0);
            }

            drawBadge(g, this.buttonX, this.buttonY + 60);
            // At most 5 rows show at once. scrollOffset is the first visible item and currentZone
            // is the row within that window, so the selected item is currentZone + scrollOffset.
            int rows = this.shopItems.length > 5 ? 5 : this.shopItems.length;

            if(dialogState != 50) {
               for(int row = 0; row < rows; ++row) {
                  g.drawImage(listImages[7], screenWidth / 2, top + 23 + row * 30, 17);
               }

               g.drawImage(listImages[6], screenWidth / 2, top + 23 + currentZone * 30, 17);

               for(int row = 0; row < rows; ++row) {
                  if(row + scrollOffset < this.shopItems.length) {
                     g.setColor(5455360);
                     g.drawString(this.shopItems[row + scrollOffset], left + 32 + 56, top + 23 + row * 30 + 5, 17);
                  }
               }

               drawProgressBar(g, currentZone + scrollOffset, this.shopItems.length, left + 32 + 112 + 23, top + 23, 4, 150);
            }

            if(dialogState == 0) {
               g.drawImage(listImages[8], left + 125, top + 33 + currentZone * 30, 0);
            }
         }

         if(subState == 17) {
            int optionCount = this.dialogOptions.length;
            int selected = this.itemIndex;
            String[] header = this.headerLines;
            String[][] options = this.dialogOptions;
            // Shift binds looser than multiplication, so each option gets a 50 px slot. For 3
            // options and 2 header lines: 150 + 60 = 210, and textTop = 180 - 105 + 5 = 80.
            int optionsHeight = 25 * options.length << 1;
            int headerHeight = 10;
            if(header != null) {
               headerHeight = header.length * 25 + 10;
            }

            int boxHeight = optionsHeight + headerHeight;
            int textTop = screenHeight / 2 - boxHeight / 2 + 5;
            drawColoredPanel(g, panelImages, screenWidth / 2 - 88, screenHeight / 2 - boxHeight / 2, 176, boxHeight, 14668671);
            if(header != null) {
               g.setColor(0);

               for(int line = 0; line < header.length; ++line) {
                  g.drawString(header[line], screenWidth / 2, textTop + line * BackgroundRenderer.lineHeight, 17);
               }

               g.drawLine(screenWidth / 2 - 88 + 10, textTop + header.length * BackgroundRenderer.lineHeight + 3, screenWidth / 2 + 88 - 10, textTop + header.length * BackgroundRenderer.lineHeight + 3);

               // The selected option is drawn shaded here. The loop below draws the others plain
               // and skips the selected one, so nothing is drawn twice.
               for(int line = 0; line < options[selected].length; ++line) {
                  BackgroundRenderer.drawText(g, options[selected][line], screenWidth / 2, textTop + selected * 50 + line * BackgroundRenderer.lineHeight + header.length * 25, 6368602, 6736367, 17);
               }

               for(int option = 0; option < optionCount; ++option) {
                  if(selected != option) {
                     g.setColor(7361600);

                     for(int line = 0; line < options[option].length; ++line) {
                        g.drawString(options[option][line], screenWidth / 2, textTop + (option << 1) * 25 + BackgroundRenderer.lineHeight * line + header.length * 25, 17);
                     }
                  }
               }
            } else {
               // Without a header, options are pushed down by half a line so they sit inside the
               // box.
               for(int line = 0; line < options[selected].length; ++line) {
                  BackgroundRenderer.drawText(g, options[selected][line], screenWidth / 2, textTop + selected * 50 + line * BackgroundRenderer.lineHeight + BackgroundRenderer.lineHeight / 2, 6368602, 6736367, 17);
               }

               for(int option = 0; option < optionCount; ++option) {
                  if(selected != option) {
                     g.setColor(7361600);

                     for(int line = 0; line < options[option].length; ++line) {
                        g.drawString(options[option][line], screenWidth / 2, textTop + (option << 1) * 25 + BackgroundRenderer.lineHeight * line + BackgroundRenderer.lineHeight / 2, 17);
                     }
                  }
               }
            }
         }

         if(subState == 22) {
            int left = (screenWidth - 176) / 2;
            int top = (screenHeight - 208) / 2;
            g.drawImage(bIcons[1], left - 11 - 120, top - 28 - 35, 0);
            g.drawImage(bIcons[2], left + 33, top - 50, 0);
            g.drawImage(bIcons[0], left, top, 0);
            BackgroundRenderer.drawTile(g, bIcons[0], (byte)2, left + 88, top);
            drawBadge(g, this.buttonX, this.buttonY + 60);
            g.setColor(16711680);
            g.drawString("免费上传", left + 6, top + 183, 0);
            g.setColor(16711680);
            g.drawString("你获得的积分为:", left + 6, top + 3, 0);
            // Concatenating with "" turns the int counter into a String.
            g.drawString("" + PlayerData.counter, left + 6, top + 3 + 22, 0);
            g.setColor(0);

            for(int line = 0; line < creditText.length; ++line) {
               g.drawString(creditText[line], left + 6, top + 3 + 50 + line * 20, 0);
            }
         }

         if(EquipMenu.isShowingDialog) {
            EquipMenu.paintDialog(g);
         }

         if(this.phaseActive) {
            this.paintPhase(g, this.phaseArgs[0]);
         }

         this.drawSlideTransition(g);
         if(locked) {
            BackgroundRenderer.resetClip(g);

            // 640 / 16 gives 40 border tiles; integer division drops any remainder under 16 px at
            // the right edge.
            for(int k = 0; k < screenWidth / 16; ++k) {
               g.drawImage(borderTile, k * 16, 0, 0);
            }

            for(int k = 0; k < screenWidth / 16; ++k) {
               BackgroundRenderer.drawTile(g, borderTile, (byte)3, k * 16, screenHeight - 32);
            }
         }

         if(subState == 16) {
            this.paintSubtitles(g);
         }

         if(subState == 10) {
            g.setClip(0, 0, screenWidth, screenHeight);
            int textY = screenHeight - 50;
            int left = (screenWidth - 240) / 2;
            if(this.dialogId == 1) {
               if(head0Image != null) {
                  // dialogId 1 puts the head and portrait on the right; every other id puts them
                  // on the left. Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT.
                  g.drawImage(head0Image, screenWidth + 20 - left, screenHeight - 53, 40);
               }

               g.drawImage(frameImage, left - 105, screenHeight - 90, 0);
               g.drawImage(sideImage, left + 1, screenHeight - 50 - 1 - 37, 0);
               if(this.speakerNameImage != null) {
                  g.drawImage(this.speakerNameImage, left + 42, screenHeight - 50 - 1 - 37 + 7, 17);
               }
            } else {
               if(headImage != null) {
                  g.drawImage(headImage, left + 0, screenHeight - 53, 36);
               }

               g.drawImage(frameImage, left - 105, screenHeight - 90, 0);
               g.drawImage(sideImage, screenWidth - 84 - left, screenHeight - 50 - 1 - 37, 0);
               if(this.speakerNameImage != null) {
                  g.drawImage(this.speakerNameImage, screenWidth - 84 - left + 41, screenHeight - 50 - 1 - 37 + 7, 17);
               }
            }

            // Half the width left over after fitting whole characters, less one. With charWidth
            // 12: 640 / 12 = 53, 52 * 12 = 624, margin 8.
            int margin = (screenWidth - (screenWidth / BackgroundRenderer.charWidth - 1) * BackgroundRenderer.charWidth) / 2;
            // A page shows the line at dialogPage and the one after it; the last line is shown
            // alone. shownChars needs at least two entries, and a dialogPage past the end draws
            // no text.
            if(this.dialogPage < this.dialogLines.length - 1) {
               drawMarkedText(g, this.dialogLines[this.dialogPage], left + margin, textY + 4 - 8, 1584902, 16711680, this.shownChars[0]);
               drawMarkedText(g, this.dialogLines[this.dialogPage + 1], left + margin, textY + 4 - 8 + BackgroundRenderer.lineHeight, 1584902, 16711680, this.shownChars[1]);
            } else if(this.dialogPage == this.dialogLines.length - 1) {
               drawMarkedText(g, this.dialogLines[this.dialogPage], left + margin, textY + 4 - 8, 1584902, 16711680, this.shownChars[0]);
            }

            busy = false;
         }

         if(introActive) {
            BackgroundRenderer.resetClip(g);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(this.cgImage, 0, 0, 0);
            ++this.introTicks;
            // introTicks counts rendered frames, so the skip text appears from the 11th frame. The
            // intro covers everything drawn before it; only screen 120 is drawn after it.
            if(this.introTicks > 10) {
               BackgroundRenderer.drawText(g, "按右软键跳过", screenWidth - 5, screenHeight - 5, 14125633, 16777215, 40);
               busy = false;
            }
         }

         if(subState == 120) {
            this.drawBattleScreen(g);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

	private static void drawBattleScreen(Graphics g)
	{
		// Tiles are 32 px (i << 5 is i * 32), and the extra column and row cover the remainder, so
		// 640 x 360 takes 21 x 12 tiles. They go first so the battle scene and any dialog paint
		// over them.
		for (int i = 0; i < 1 + screenWidth / 32; i++)
		{
			for (int j = 0; j < 1 + screenHeight / 32; j++)
			{
				g.drawImage(battleXxxImages[2], i << 5, j << 5, 0);
			}
		}
		battleScreen.render(g);
		if (EquipMenu.isShowingDialog)
		{
			EquipMenu.paintDialog(g);
		}
	}
	
	public static void drawTiledStrip(Graphics g, Image img, int x, int y, int w)
	{
		g.setClip(x, y, w, 16);
		// One extra tile covers the remainder of w, and the clip trims the overflow. w = 40 draws
		// three tiles over 48 px, shown as 40.
		for (int i = 0; i < 1 + w / 16; i++)
		{
			g.drawImage(img, x + i * 16, y, 0);
		}
		BackgroundRenderer.resetClip(g);
	}
	
	public static void drawPanel(Graphics g, Image[] imgs, int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
		g.setColor(9481585);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
		// The edges skip the first and last 16 px cells, which the corner tiles drawn afterwards
		// fill. The fill is inset 2 px so the frame covers its border.
		for (int i = 1; i < w / 16; i++)
		{
			g.drawImage(imgs[1], x + i * 16, y, 0);
			// A panel only 16 px tall draws its bottom pieces at y + 8, overlapping the top row.
			if (h == 16)
			{
				BackgroundRenderer.drawTile(g, imgs[1], (byte) 1, x + i * 16, y + 8);
			}
			else
			{
				BackgroundRenderer.drawTile(g, imgs[1], (byte) 1, x + i * 16, y + h - 16);
			}
		}
		for (int i = 1; i < h / 16; i++)
		{
			// Anchor 20 is TOP | LEFT, and anchor 0 is treated the same way.
			g.drawImage(imgs[2], x, y + (i << 4), 20);
			BackgroundRenderer.drawTile(g, imgs[2], (byte) 2, x + w - 16, y + (i << 4));
		}
		g.drawImage(imgs[0], x, y, 20);
		BackgroundRenderer.drawTile(g, imgs[0], (byte) 2, x + w - 16, y);
		if (h == 16)
		{
			BackgroundRenderer.drawTile(g, imgs[0], (byte) 1, x, y + 8);
			BackgroundRenderer.drawTile(g, imgs[0], (byte) 3, x + w - 16, y + 8);
		}
		else
		{
			BackgroundRenderer.drawTile(g, imgs[0], (byte) 1, x, y + h - 16);
			BackgroundRenderer.drawTile(g, imgs[0], (byte) 3, x + w - 16, y + h - 16);
		}
		BackgroundRenderer.resetClip(g);
	}
	
	/**
	 * This draws the same frame as drawPanel, with the caller's fill color in place of the fixed
	 * one.
	 */
	public static void drawColoredPanel(Graphics g, Image[] imgs, int x, int y, int w, int h, int color)
	{
		g.setClip(x, y, w, h);
		g.setColor(color);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
		for (int i = 1; i < w / 16; i++)
		{
			g.drawImage(imgs[1], x + i * 16, y, 0);
			if (h == 16)
			{
				BackgroundRenderer.drawTile(g, imgs[1], (byte) 1, x + i * 16, y + 8);
			}
			else
			{
				BackgroundRenderer.drawTile(g, imgs[1], (byte) 1, x + i * 16, y + h - 16);
			}
		}
		for (int i = 1; i < h / 16; i++)
		{
			g.drawImage(imgs[2], x, y + (i << 4), 20);
			BackgroundRenderer.drawTile(g, imgs[2], (byte) 2, x + w - 16, y + (i << 4));
		}
		g.drawImage(imgs[0], x, y, 20);
		BackgroundRenderer.drawTile(g, imgs[0], (byte) 2, x + w - 16, y);
		if (h == 16)
		{
			BackgroundRenderer.drawTile(g, imgs[0], (byte) 1, x, y + 8);
			BackgroundRenderer.drawTile(g, imgs[0], (byte) 3, x + w - 16, y + 8);
		}
		else
		{
			BackgroundRenderer.drawTile(g, imgs[0], (byte) 1, x, y + h - 16);
			BackgroundRenderer.drawTile(g, imgs[0], (byte) 3, x + w - 16, y + h - 16);
		}
		BackgroundRenderer.resetClip(g);
	}
	
	public static void drawProgressBar(Graphics g, int current, int total, int x, int y, int w, int h)
	{
		g.setColor(8221017);
		g.fillRect(x, y, 4, h);
		g.setColor(3457000);
		// The scroll thumb has height (h - 2) / total, offset in proportion to current. With h =
		// 102, total = 10 and current = 3, a 10 px thumb sits 31 px below y. total must be
		// nonzero, and when it exceeds h - 2 the thumb has zero height.
		g.fillRect(x + 1, y + 1 + (h - 2) * current / total, 2, (h - 2) / total);
	}
	
	private void handleInput()
	{
		if (dialogState == 0)
		{
			// up arrow: move the selection up, scrolling when at the top row
			if (clickedButton(menuX + 71 - 22, menuY, 44, 44))
			{
				GameCanvas.playClickSound();
				if (currentZone > 0)
				{
					currentZone--;
				}
				else if (scrollOffset > 0)
				{
					scrollOffset -= 1;
				}
				else
				{
					currentZone = 0;
					scrollOffset = 0;
					return;
				}
			}
			// down arrow: move the selection down, scrolling when at the last visible row
			else if (clickedButton(menuX + 71 - 22, menuY + 143 - 44, 44, 44))
			{
				GameCanvas.playClickSound();
				// At most five rows show. currentZone is the row within that window and
				// scrollOffset the first entry shown, so the selected entry is their sum.
				int nVisibleItems = shopItems.length > 5 ? 5 : shopItems.length;
				if (currentZone >= nVisibleItems - 1)
				{
					if (currentZone + scrollOffset < shopItems.length - 1)
					{
						scrollOffset++;
					}
				}
				else if (currentZone + scrollOffset < shopItems.length - 1)
				{
					currentZone++;
				}
			}
			else if (clickedIn(buttonX, buttonY + 60, 86, 37))
			{
				GameCanvas.playClickSound();
				scrollOffset = 0;
				currentZone = 0;
				switchScene(11);
				return;
			}
			else if (clickedIn(buttonX, buttonY, 86, 37))
			{
				GameCanvas.playClickSound();
				// This maps the selected entry to an item id, and entries past 7 do nothing.
				switch (currentZone + scrollOffset)
				{
				case 0:
					EquipMenu.prepareItem(5);
					break;
				case 1:
					EquipMenu.prepareItem(2);
					break;
				case 4:
					EquipMenu.prepareItem(13);
					break;
				case 3:
					EquipMenu.prepareItem(0);
					break;
				case 5:
					EquipMenu.prepareItem(14);
					break;
				case 2:
					EquipMenu.prepareItem(12);
					break;
				case 6:
					EquipMenu.prepareItem(6);
					break;
				case 7:
					EquipMenu.prepareItem(15);
					break;
				default:
					break;
				}
			}
		}
	}
	
	private static void drawBadge(Graphics g, int x, int y)
	{
		g.drawImage(iconImages[12], x, y, 0);
		g.drawImage(iconImages[9], x + 11, y + 3, 0);
	}
	
	private void drawItemList(Graphics g, int x, int y, int w, int h)
	{
		
		
		if (this.isTalkMode)
		{
			drawPanel(g, panelImages, x, y, w, h + BackgroundRenderer.lineHeight);
			g.setColor(0);
			for (int i = 0; i < helpLines.length; i++)
			{
				// Anchor 17 is TOP | HCENTER, so lines center on the screen, not on x.
				g.drawString(helpLines[i], screenWidth / 2, y + 4 + i * BackgroundRenderer.lineHeight, 17);
			}
			// Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, pinning the icons to the screen
			// corners.
			g.drawImage(yesImage, 0, screenHeight, 36);
			g.drawImage(noImage, screenWidth, screenHeight, 40);
			return;
		}
		// the panel opens in three growing steps before its content is shown
		if (frameCount2 <= 0)
		{
			// With w = 300 the steps are 90, 180 and 270 px wide, each centered in w, so the first
			// starts at x + 105.
			drawPanel(g, panelImages, x + (w - w * 3 / 10) / 2, y, w * 3 / 10, h);
			return;
		}
		if (frameCount2 < 2)
		{
			drawPanel(g, panelImages, x + (w - w * 6 / 10) / 2, y, w * 6 / 10, h);
			return;
		}
		if (frameCount2 < 3)
		{
			drawPanel(g, panelImages, x + (w - w * 9 / 10) / 2, y, w * 9 / 10, h);
			return;
		}
		if (this.highlighted)
		{
			drawPanel(g, panelImages, x, y, w, h + 10);
		}
		else
		{
			drawPanel(g, panelImages, x, y, w, h);
		}
		g.setColor(0);
		for (int i = 0; i < helpLines.length; i++)
		{
			g.drawString(helpLines[i], screenWidth / 2, y + 4 + i * BackgroundRenderer.lineHeight, 17);
		}
		if (this.highlighted)
		{
			g.drawImage(listImages[1], x + 2, y + 2, 0);
			BackgroundRenderer.drawFrame(g, listImages[2], x + 2 + 5, y + 2 + 1, 26, 13, 6);
		}
	}
	
	public static void drawNavIcons(Graphics g)
	{
		
		g.drawImage(iconImages[10], menuX, menuY, 0);
		
		// These hit areas must match the ones handleInput tests, so the highlight marks the button
		// a click would act on.
		if (hoveringButton(menuX + 71 - 22, menuY, 44, 44))
		{
			BackgroundRenderer.drawTile(g, iconImages[11], (byte) 5, menuX + 53, menuY);
		}
		
		if (hoveringButton(menuX + 71 - 22, menuY + 143 - 44, 44, 44))
		{
			BackgroundRenderer.drawTile(g, iconImages[11], (byte) 6, menuX + 53, menuY + 143 - 60);
		}
		
		if (hoveringButton(menuX, menuY + 49, 44, 44))
		{
			g.drawImage(iconImages[11], menuX, menuY + 53, 0);
		}
		
		if (hoveringButton(menuX + 143 - 44, menuY + 49, 44, 44))
		{
			BackgroundRenderer.drawTile(g, iconImages[11], (byte) 2, menuX + 83, menuY + 53);
		}
	}
	
	private void drawAboutScreen(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawPanel(g, panelImages, 0, 0, screenWidth, screenHeight);
		BackgroundRenderer.drawText(g, "\u5173\u4e8e", screenWidth >> 1, 10,
			1525021, 7535032, 17);
		g.setColor(0);
		if (messages != null)
		{
			if (this.aboutPage < messages.length / linesPerPage)
			{
				for (int i = 0 + this.aboutPage * linesPerPage; i < 0
					+ this.aboutPage * linesPerPage + linesPerPage; i++)
				{
					g.drawString(messages[i], 10, 32 + (i - this.aboutPage * linesPerPage)
					* 22, 0);
				}
			}
			else
			{
				for (int i = 0 + this.aboutPage * linesPerPage; i < 0
					+ this.aboutPage * linesPerPage + messages.length % linesPerPage; i++)
				{
					g.drawString(messages[i], 10, 32 + (i - this.aboutPage * linesPerPage)
					* 22, 0);
				}
			}
		}
		if (this.hasNextAboutPage)
		{
			BackgroundRenderer.drawText(g, "\u7ffb\u9875", 20, screenHeight - 25, 1525021, 7535032, 0);
		}
		g.drawImage(noImage, screenWidth, screenHeight, 40);
	}
	
	private void drawMoreScreen(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawPanel(g, panelImages, 0, 0, screenWidth, screenHeight);
		BackgroundRenderer.drawText(g, MenuText.helpMenuItems[this.helpTopic],
			screenWidth >> 1, 10, 1525021, 7535032, 17);
		BackgroundRenderer.drawTile(g, arrowImage, (byte) 4, screenWidth / 2
			- 10 - 100, 12);
		BackgroundRenderer.drawTile(g, arrowImage, (byte) 7, screenWidth / 2
			+ 10 + 100, 12);
		g.setColor(0);
		if (menuLabels != null)
		{
			// This uses the same paging as the About screen, over menuLabels and morePage.
			if (this.morePage < menuLabels.length / linesPerPage)
			{
				for (int i = 0 + this.morePage * linesPerPage; i < 0
					+ this.morePage * linesPerPage + linesPerPage; i++)
				{
					g.drawString(menuLabels[i], 20, 32 + (i - this.morePage * linesPerPage)
					* 22, 0);
				}
			}
			else
			{
				for (int i = 0 + this.morePage * linesPerPage; i < 0
					+ this.morePage * linesPerPage + menuLabels.length % linesPerPage; i++)
				{
					g.drawString(menuLabels[i], 20, 32 + (i - this.morePage * linesPerPage)
					* 22, 0);
				}
			}
		}
		if (this.hasMorePages)
		{
			BackgroundRenderer.drawText(g, "\u66f4\u591a", 20, screenHeight - 25, 1525021, 7535032, 0);
		}
		g.drawImage(noImage, screenWidth, screenHeight, 40);
	}
	
	public static final void drawFade(Graphics g, int fromX, int fromY, int top,
		int width, int height)
	{
		int[] samples = new int[width << 2];
		for (int i = 0; i < width; i++)
		{
			// black with alpha 255 - fadeAlpha2
			int c = 128 - (-127 + fadeAlpha2) << 24;
			samples[i] = c;
			samples[i] = c;
			samples[i] = c;
			samples[i] = c;
		}
		int[] rgb = samples;
		for (int y = top; y < top + height; y++)
		{
			int rows = top + height - (y - top);
			// For top >= 0, rows never drops below 1 inside the loop, so each call paints exactly
			// one row from offset 0. Only the first width entries of samples are read.
			g.drawRGB(rgb, 0, width, 0, y, width, rows > 1 ? 1 : rows, true);
		}
	}
	
	private void drawLoadingScreen(Graphics g)
	{
	
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (this.hintLines != null)
		{
			g.setColor(16777215);
			for (int i = 0; i < this.hintLines.length; i++)
			{
				drawMarkedText(g, this.hintLines[i],
					(screenWidth - (screenWidth / BackgroundRenderer.charWidth - 2)
					* BackgroundRenderer.charWidth) / 2, 50 + i * 20, -1,
					16711680, this.hintLines[i].length());
			}
		}
	
		g.setColor(16777215);
		// The dots cycle with frameCount, adding one per frame up to three.
		if (frameCount % 3 == 0)
		{
			g.drawString("\u52a0\u8f7d\u4e2d.", screenWidth / 2
				- BackgroundRenderer.charWidth, screenHeight - 50, 36);
		}
		if (frameCount % 3 == 1)
		{
			g.drawString("\u52a0\u8f7d\u4e2d..", screenWidth / 2
				- BackgroundRenderer.charWidth, screenHeight - 50, 36);
		}
		if (frameCount % 3 == 2)
		{
			g.drawString("\u52a0\u8f7d\u4e2d...", screenWidth / 2
				- BackgroundRenderer.charWidth, screenHeight - 50, 36);
		}
	
		g.setColor(11910600);
		g.fillRect(0, screenHeight - 40, screenWidth, 3);
	
		g.setColor(27903);
		// The bar fills as frameCount runs to 10. frameCount = 4 on a 640 px screen gives 256 px.
		g.fillRect(0, screenHeight - 40, screenWidth * frameCount / 10, 2);
	
		g.setColor(17827);
		g.fillRect(0, screenHeight - 40 + 2, screenWidth * frameCount / 10, 1);
	}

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
               // While paused is set, input handling replaces the whole state dispatch for the
               // tick.
               if (paused) {
                  this.playMusic(0);
               } else {
                  switch (gameState) {
                     case 0:
                        // The logo image loads at frame 20, and the game moves on once frameCount2
                        // passes 40.
                        if (frameCount2 == 20) {
                           this.backgroundImage = BackgroundRenderer.loadImage("/logo1.png");
                        }

                        if (frameCount2 > 40) {
                           this.changeState(1);
                        }
                        break;
                     case 1:
                        // Bottom-left corner turns sound on and bottom-right turns it off. Both
                        // lead to loading in state 2.
                        if (clickedIn(0, screenHeight - 51, 51, 51)) {
                           resetKeys();
                           soundEnabled = true;
                           this.changeState(2);
                        }

                        if (clickedIn(screenWidth - 51, screenHeight - 51, 51, 51)) {
                           resetKeys();
                           soundEnabled = false;
                           this.changeState(2);
                        }
                        break;
                     case 2:
                        // load shared resources step by step
                        eventPending = false;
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
                        petNameFont = new ButtonArea();
                        petNameFont.load("mj");
                        personalityFont = new ButtonArea();
                        personalityFont.load("mj_70");
                        npcNameFont = new ButtonArea();
                        npcNameFont.load("mj_40");
                        EquipMenu.loadRoleData();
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

                        this.changeState(3);
                        break;
                     case 3:
                        this.handleTitleInput();
                        break;
                     case 4:
                        this.enterStage();
                        break;
                     case 5:
                        // Battle subState 120 takes input in mode 2, and every other subState uses
                        // mode 1.
                        if (subState != 120) {
                           this.playMusic(1);
                        } else {
                           this.playMusic(2);
                        }

                        // An open EquipMenu dialog takes the whole tick, so no subState logic runs
                        // beneath it.
                        if (EquipMenu.isShowingDialog) {
                           EquipMenu.handleInput();
                           break;
                        }

                        switch (subState) {
                           case 10:
                              // startDialog sets busy, so dialog and world updates wait here until
                              // busy is cleared again.
                              if (!busy) {
                                 this.advanceDialog();
                                 this.updateGame();
                              }
                              break;
                           case 11:
                              this.updateGame();
                              break;
                           case 12:
                              menuScreen.handleInput();
                              break;
                           case 13:
                              this.handleInput();
                              break;
                           case 14:
                              this.handleEventInput();
                              break;
                           case 15:
                              InfoScreen.handleClick();
                              break;
                           case 16:
                              if (clickedIn(screenWidth - 51, screenHeight - 51, 51, 51)) {
                                 resetKeys();
                                 // Selections 0–9 advance one script step and return to the world.
                                 // Selection 60 resets the run flags and reloads through state 2.
                                 // Any other value is ignored.
                                 switch (storyIndex) {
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
                                       this.resetIntro();
                                       ++stepCount;
                                       subState = 11;
                                       break;
                                    case 60:
                                       tutorialDone = false;
                                       locked = false;
                                       busy = false;
                                       stepCount = 0;
                                       this.blackoutMode = false;
                                       exitDirection = 1;
                                       this.changeState(2);
                                       break;
                                    default:
                                       break;
                                 }
                              }
                              break;
                           case 17:
                              boolean unhandled = true;
                              if (upPressed) {
                                 resetKeys();
                                 --this.itemIndex;
                                 // itemIndex is clamped to 0..dialogOptions.length - 1.
                                 // dialogOptions must be non-null whenever downPressed is set in this
                                 // subState.
                                 if (this.itemIndex < 0) {
                                    this.itemIndex = 0;
                                 }
                              }

                              if (downPressed) {
                                 resetKeys();
                                 ++this.itemIndex;
                                 if (this.itemIndex > this.dialogOptions.length - 1) {
                                    this.itemIndex = this.dialogOptions.length - 1;
                                 }
                              }

                              // Nothing is chosen until firePressed or leftSoftPressed is set.
                              if (!firePressed && !leftSoftPressed) {
                                 break;
                              }

                              resetKeys();
                              // Some choices skip script steps. For example, tab 5 with item 1
                              // adds 9 to stepCount. selectedOption counts answers, and tabs 12
                              // and 14 jump further once it reaches 3 or 2.
                              switch (this.promptId) {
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

                              // For an unlisted promptId the options are kept and subState stays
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
                              if (clickedIn(screenWidth - 51, screenHeight - 51, 51, 51)) {
                                 resetKeys();
                                 switchScene(11);
                                 break;
                              }

                              if (clickedIn(0, screenHeight - 51, 51, 51)) {
                                 resetKeys();
                                 if (this.pendingQuest == 40) {
                                    KeyState.keyStates[this.pendingQuest] = 1;
                                    refreshGroup(this.pendingQuest);
                                    SayPanel.unlock(this.pendingQuest - 40);
                                    this.startSceneEvent("\u63a5\u5230\u652f\u7ebf\u4efb\u52a1", false);
                                 }

                                 // SayPanel slots skip quest 41: task 40 unlocks slot 0, and tasks
                                 // 42–45 unlock slots 1–4 (pendingQuest - 41).
                                 if (this.pendingQuest == 42 || this.pendingQuest == 43 || this.pendingQuest == 44
                                       || this.pendingQuest == 45) {
                                    KeyState.keyStates[this.pendingQuest] = 1;
                                    refreshGroup(this.pendingQuest);
                                    SayPanel.unlock(this.pendingQuest - 41);
                                    this.startSceneEvent("\u63a5\u5230\u652f\u7ebf\u4efb\u52a1", false);
                                 }
                              }
                              break;
                           case 21:
                              // With the default button position this touch area starts at (460,
                              // 310) and is 86 by 37 pixels.
                              if (clickedIn(this.buttonX, this.buttonY + 60, 86, 37)) {
                                 resetKeys();
                                 ++levelRewardIndex;
                                 switchScene(11);
                              }
                              break;
                           case 22:
                              if (clickedIn(this.buttonX, this.buttonY + 60, 86, 37)) {
                                 resetKeys();
                                 switchScene(11);
                                 break;
                              }

                              if (clickedIn(230, 240, 80, 50)) {
                                 resetKeys();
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
                                 switchScene(11);
                              }
                              break;
                           case 120:
                              battleScreen.update();
                              break;
                           case 121:
                              this.resolveChoice();
                              break;
                           default:
                              break;
                        }
                        break;
                     case 6:
                        this.requestFrame();
                        // Width is a whole number of characters, 12 fewer than fit on screen. For
                        // example, 640 pixels with charWidth 16 gives (40 - 12) * 16 = 448.
                        this.cgText = BackgroundRenderer.wrapText(MenuText.loreText[0],
                              (screenWidth / BackgroundRenderer.charWidth - 12) * BackgroundRenderer.charWidth);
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
                        this.changeState(7);
                        break;
                     case 7:
                        this.playMusic(1);
                        // The intro ends by itself after 160 logic ticks, at least 6.4 seconds at
                        // 40 ms each, or earlier when the skip corner is touched.
                        if (textScroll < 160) {
                           ++textScroll;
                        } else {
                           resetKeys();
                           this.introDone = true;
                           this.inGame = true;
                           this.changeState(4);
                        }

                        if (clickedIn(screenWidth - 51, screenHeight - 51, 51, 51)) {
                           resetKeys();
                           this.introDone = true;
                           this.inGame = true;
                           this.changeState(4);
                        }
                        break;
                     case 46:
                        battleScreen.update();
                        break;
                     case 47:
                        this.resolveChoice();
                        break;
                     default:
                        break;
                  }
               }

               // Equivalent to "not (gameState 5 and subState 11)". In the world view the frame is
               // painted, and waited for with serviceRepaints, only while not recording.
               if (gameState == 5 && subState != 11 || gameState != 5) {
                  this.repaint();
               } else if (!locked) {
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

   private static Image createTextImage(ButtonArea textFont, String text, int unused) {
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
      textFont.drawString(graphics, text, 1, 1, 0);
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
      // Width is rounded down to whole characters. For example, charWidth 12 gives (20 - 1) * 12 =
      // 228 pixels.
      int lineWidth = (240 / BackgroundRenderer.charWidth - 1) * BackgroundRenderer.charWidth;
      // A dialog already running in subState 10 is never restarted, and the call is then ignored
      // entirely.
      if (subState != 10) {
         this.speakerNameImage = null;
         this.textSpeed = 1;
         this.dialogActive = true;
         this.shownChars = new int[2];
         this.shownChars[0] = 0;
         this.shownChars[1] = 0;
         this.dialogLines = null;
         this.dialogId = id;
         headImage = null;
         if (id == 3 && savedLives >= 2) {
            headImage = BackgroundRenderer.loadImage("/game_ui/head1.png");
         }

         if (id == 4) {
            headImage = BackgroundRenderer.loadImage("/game_ui/head2.png");
         }

         // Portrait font and name table depend on id. Ids of 70 and up index personalityTypes, ids
         // 40–45 index npcNames, and every other id, including 46–69, indexes speakerNames directly.
         if (id >= 40 && (id <= 45 || id >= 70)) {
            if (id >= 70) {
               this.speakerNameImage = createTextImage(personalityFont, ItemDescriptions.personalityTypes[id - 70], 0);
            } else if (id >= 40 && id <= 45) {
               this.speakerNameImage = createTextImage(npcNameFont, ItemDescriptions.npcNames[id - 40], 0);
            }
         } else {
            this.speakerNameImage = createTextImage(petNameFont, ItemDescriptions.speakerNames[id], 0);
         }

         resetKeys();

         try {
            if (!locked) {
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
         switchScene(10);
      }
   }

   private void advanceDialog() {
      try {
         // reveal the two visible lines character by character
         if (this.shownChars[0] < this.dialogLines[this.dialogPage].length()) {
            this.shownChars[0] += this.textSpeed;
         } else {
            this.shownChars[0] = this.dialogLines[this.dialogPage].length();
            if (this.dialogLines.length > this.dialogPage + 1
                  && this.shownChars[0] == this.dialogLines[this.dialogPage].length()) {
               if (this.shownChars[1] < this.dialogLines[this.dialogPage + 1].length()) {
                  this.shownChars[1] += this.textSpeed;
               } else {
                  this.shownChars[1] = this.dialogLines[this.dialogPage + 1].length();
               }
            }
         }

         // Last-page test. Pages step by two lines, so with 4 lines page 2 (3 >= 3) is the last
         // one, and with 5 lines page 4 is. With a single line, page 0 is already last and the
         // missing second line counts as fully shown.
         if (this.dialogPage + 1 >= this.dialogLines.length - 1) {
            if (!clickedIn(0, 0, screenWidth, screenHeight)) {
               return;
            }

            resetKeys();
            // A touch ends the dialog only when both visible lines are fully revealed. An earlier
            // touch just raises textSpeed to 6, so the first tap speeds up the text and a later
            // tap closes it.
            if (this.shownChars[0] >= this.dialogLines[this.dialogPage].length()
                  && (this.dialogLines.length <= this.dialogPage + 1
                        || this.shownChars[1] >= this.dialogLines[this.dialogPage + 1].length())) {
               frameCount2 = 0;
               this.dialogPage = 0;
               this.shownChars[0] = 0;
               this.shownChars[1] = 0;
               this.speakerNameImage = null;

               // Ending a dialog clears the talking flag on every listed sprite.
               for (int index = 0; index < spriteCount; index++) {
                  if (sprites[index] != null) {
                     sprites[index].talking = false;
                  }
               }

               this.dialogActive = false;
               // While recording, each finished dialog counts as one script step.
               if (locked) {
                  ++stepCount;
               }

               if (this.dialogId == 51) {
                  switchScene(30);
               } else if (this.dialogId >= 40 && this.dialogId <= 45 && this.dialogId != 41) {
                  if (KeyState.keyStates[this.dialogId] == 0) {
                     confirmText = "\u662f\u5426\u63a5\u6536\u6b64\u4efb\u52a1\uff1f";
                     this.pendingQuest = this.dialogId;
                     switchScene(20);
                  } else if (this.dialogId == 42 && KeyState.keyStates[this.dialogId] == 2 && !SayPanel.rewarded[1]) {
                     SayPanel.markRewarded(1);
                     refreshGroup(this.dialogId);
                     game.battleState.removeItem(5, 10);
                     game.timeLeft += 500;
                     this.startSceneEvent("\u83b7\u5f97\u91d1\u94b1500", false);
                  } else if (this.dialogId == 43 && KeyState.keyStates[this.dialogId] == 2 && !SayPanel.rewarded[2]) {
                     SayPanel.markRewarded(2);
                     refreshGroup(this.dialogId);
                     game.battleState.removeItem(4, 1);
                     game.battleState.addItem(6, 1);
                     this.startSceneEvent("\u83b7\u5f97\u6307\u5f15\u4ee4\u724c", false);
                  } else if (this.dialogId == 44 && KeyState.keyStates[this.dialogId] == 2 && !SayPanel.rewarded[3]) {
                     SayPanel.markRewarded(3);
                     refreshGroup(this.dialogId);
                     game.timeLeft -= 5000;
                     game.battleState.addItem(7, 1);
                     this.startSceneEvent("\u83b7\u5f97\u51c6\u63d0\u4ee4\u724c", false);
                  } else if (this.dialogId == 45 && KeyState.keyStates[this.dialogId] == 2 && !SayPanel.rewarded[4]) {
                     SayPanel.markRewarded(4);
                     refreshGroup(this.dialogId);
                     game.timeLeft -= 20000;
                     game.battleState.removeItem(6, 1);
                     game.battleState.removeItem(7, 1);
                     WeaponUpgradePanel.unlocked[5] = true;
                     this.startSceneEvent("\u5f00\u542f\u3010\u516d\u9053\u8f6e\u56de\u3011", false);
                  } else {
                     switchScene(11);
                     headImage = null;
                  }
               } else if (this.dialogId == 41) {
                  // Talking to 41 while quest 40 is accepted (state 1) completes quest 40, moving
                  // it to state 2 and marking reward slot 0.
                  if (KeyState.keyStates[40] == 1) {
                     KeyState.keyStates[40] = 2;
                     SayPanel.markRewarded(0);
                  } else {
                     switchScene(11);
                     headImage = null;
                  }
               } else {
                  switchScene(11);
                  headImage = null;
               }
            } else {
               this.textSpeed = 6;
            }
         } else {
            if (!clickedIn(0, 0, screenWidth, screenHeight)) {
               return;
            }

            resetKeys();
            if (this.shownChars[0] >= this.dialogLines[this.dialogPage].length()
                  && (this.dialogLines.length <= this.dialogPage + 1
                        || this.shownChars[1] >= this.dialogLines[this.dialogPage + 1].length())) {
               // Non-last page: once both lines are shown, a touch moves to the next pair and
               // resets the speed to 1.
               this.dialogPage += 2;
               this.shownChars[0] = 0;
               this.shownChars[1] = 0;
               this.textSpeed = 1;
               return;
            }

            this.textSpeed = 6;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

	/**
	 * Paints once under the new state before the per-state loading below, then zeroes both frame
	 * counters so each state starts timing from frame 0.
	 */
	final void changeState(int state) {
		gameState = state;
		repaint();
		serviceRepaints();
		frameCount2 = 0;
		frameCount = 0;
		resetKeys();
		switch (state) {

		case 0:// 显示logo界面
			backgroundImage = BackgroundRenderer.loadImage("/logo.png");
			return;
		case 1:
			frameCount = 0;
			backgroundImage = null;
			backgrounds = null;
			return;
		case 2: {
			subState = 0;
			fadeAlpha2 = 0;
			subState = 1;
			menuLabels = null;
			messages = null;
			int tipIndex = BackgroundRenderer.randomInt(0,
					MenuText.tipTexts.length - 1);
			// Wraps to two characters less than the screen width, leaving one column each side; if
			// charWidth were 16, 640 / 16 = 40 columns, so lines are 38 * 16 = 608 px.
			hintLines = BackgroundRenderer.wrapText(MenuText.tipTexts[tipIndex],
					((GameCanvas.screenWidth / BackgroundRenderer.charWidth) - 2)
							* BackgroundRenderer.charWidth);
			// Forces the tip screen onto the display before the scene and image caches are cleared
			// below.
			repaint();// 重绘界面
			serviceRepaints();
			cameraOffsetX = 0;
			cameraOffsetY = 0;
			frameCount = 0;
			spriteCount = 0;
			effectCount = 0;
			player = null;
			releaseResources();
			GameCanvas.clearImageCache();

			marqueeOffset = 0;
			return;
		}
		case 3:
			exitPrompt = 0;
			cameraLeft = 0;
			titleItem = 0;

			for (int i = 0; i < 3; ++i) {
				checkSlot(i);
			}
			subState = 1;
			return;
		case 4: {
			subState = 0;
			cgImages = null;
			cgText = null;
			menuLabels = null;
			messages = null;
			subtitleLines = null;
			frameCount = 0;
			player = null;
			spriteCount = 0;
			effectCount = 0;
			int tipIndex = BackgroundRenderer.randomInt(0,
					MenuText.tipTexts.length - 1);
			hintLines = BackgroundRenderer.wrapText(MenuText.tipTexts[tipIndex],
					((GameCanvas.screenWidth / BackgroundRenderer.charWidth) - 2)
							* BackgroundRenderer.charWidth);
			mapBackImage = null;
			cornerImage = null;
			repaint();
			serviceRepaints();
			return;
		}
		case 5:
			switchScene(11);
			return;
		case 6: {
			cgImages = null;
			cgText = null;
			subState = 0;
			subtitleLines = null;
			frameCount = 0;
			player = null;
			spriteCount = 0;
			effectCount = 0;
			int tipIndex = BackgroundRenderer.randomInt(0,
					MenuText.tipTexts.length - 1);
			hintLines = BackgroundRenderer.wrapText(MenuText.tipTexts[tipIndex],
					((GameCanvas.screenWidth / BackgroundRenderer.charWidth) - 2)
							* BackgroundRenderer.charWidth);
			releaseResources();
			GameCanvas.clearImageCache();
			repaint();
			serviceRepaints();
			return;
		}
		case 7:
			GameCanvas.textScroll = 0;
			subState = 0;
			return;
		case 45:
			menuLabels = null;
			messages = null;
			subtitleLines = null;
			player = null;
			spriteCount = 0;
			effectCount = 0;
			clearMapImage();
			releaseResources();
			GameCanvas.clearImageCache();

			// Nulls every slot, not only the counts, so no effect or sprite objects are still
			// referenced after the reset.
			for (int k = 0; k < effects.length; ++k) {
				effects[k] = null;
			}
			effectCount = 0;

			for (int k = 0; k < sprites.length; ++k) {
				sprites[k] = null;
			}
			spriteCount = 0;
			repaint();
			serviceRepaints();
			return;

		case 46:
			switchScene(11);
		case 47:
		default:
			break;
		}

	}

	private void drawTextPage(Graphics graphics) {
		// Centres a column 12 characters narrower than the screen; with charWidth 16, (640 - 28 *
		// 16) / 2 = 96 px.
		int left = (GameCanvas.screenWidth
				- (GameCanvas.screenWidth / BackgroundRenderer.charWidth - 12)
						* BackgroundRenderer.charWidth)
				/ 2;

		graphics.setColor(0);
		graphics.fillRect(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
		// Clips off the bottom 20 px so text lines appear from that edge as they scroll.
		graphics.setClip(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight - 20);
		// 文字自下而上滚动
		for (int line = 0; line < cgText.length; ++line) {
			// Each line sits 20 px below the previous one and moves up as textScroll grows; the
			// colours are white (0xFFFFFF) and red (0xFF0000).
			drawMarkedText(graphics, cgText[line], left,
					GameCanvas.screenHeight - 20 + line * 20 - textScroll,
					16777215, 16711680, cgText[line].length());
		}

		BackgroundRenderer.resetClip(graphics);
		// Anchor 17 is HCENTER | TOP.
		graphics.drawImage(cgImages[0], GameCanvas.screenWidth / 2, 20, 17);
		BackgroundRenderer.resetClip(graphics);
		// Anchor 40 is BOTTOM | RIGHT, which pins the image to the lower-right corner.
		graphics.drawImage(background, GameCanvas.screenWidth,
				GameCanvas.screenHeight, 40);
	}

	private void handleEventInput() {
		if (isTalkMode) {
			// The two 51 x 51 corner squares at the bottom of the screen act as the right and left
			// buttons.
			if (clickedIn(GameCanvas.screenWidth - 51,
					GameCanvas.screenHeight - 51, 51, 51)) {
				resetKeys();
				if (!choiceMade) {
					blocked = true;
				} else {
					switchScene(11);
				}
			} else if (clickedIn(0, GameCanvas.screenHeight - 51, 51, 51)) {
				resetKeys();
				blocked = false;
				if (!choiceMade) {
					switchScene(11);
					loadCartoon(savedLives);
					return;
				}
				if (choice == -1) {
					// Keeps the current map and player position so the player can be put back
					// after map 6.
					returnPoint[0] = currentMap;
					returnPoint[1] = player.posX;
					returnPoint[2] = player.posY;
					returnPoint[3] = player.step;

					enterMap(6, 18, 5, 1);
				} else if (choice == 0) {
					player.interactPending = false;
					eventPending = true;
					eventTimer = 120;
					eventRunning = true;
					heroStatus = sprites[0].animIndex;
					sprites[0].setAnimation(5);
					saveHeroState();
					resetCamera();
					switchScene(11);
				} else if (choice == 1) {
					player.interactPending = false;
					eventPending = true;
					eventTimer = 121;
					eventRunning = true;
					heroStatus = sprites[0].animIndex;
					sprites[0].setAnimation(5);
					saveHeroState();
					resetCamera();
					switchScene(11);
				} else if (choice == 2) {
					player.interactPending = false;
					eventPending = true;
					eventTimer = 122;
					eventRunning = true;
					heroStatus = sprites[0].animIndex;
					sprites[0].setAnimation(5);
					saveHeroState();
					resetCamera();
					switchScene(11);
				} else if (choice == 3) {
					player.interactPending = false;
					eventPending = true;
					eventTimer = 123;
					eventRunning = true;
					heroStatus = sprites[0].animIndex;
					sprites[0].setAnimation(5);
					saveHeroState();
					resetCamera();
					switchScene(11);
				}
			}
			if (blocked) {
				switchScene(11);
				// Each facing direction triggers its paired index: 2 and 3 swap, as do 0 and 1.
				if (player.step == 2) {
					setTrigger(3, 1);
				} else if (player.step == 3) {
					setTrigger(2, 1);
				} else if (player.step == 0) {
					setTrigger(1, 1);
				} else if (player.step == 1) {
					setTrigger(0, 1);
				}
			}

		} else if (!dialogOpen) {
			// Taps are ignored for the first 30 frames after a state change, because changeState
			// resets frameCount2.
			if (frameCount2 > 30
					&& clickedIn(0, 0, GameCanvas.screenWidth,
							GameCanvas.screenHeight)) {
				resetKeys();
				if (!blocked) {
					if (locked) {
						// A cartoon step whose second value is 32 grants one item 8 before
						// advancing.
						if (cartoonRows[stepCount][1] == 32) {
							game.battleState.addItem(8, 1);
						}
						stepCount++;
					}
					// State 3 returns to scene 1; every other state returns to scene 11.
					if (gameState == 3) {
						switchScene(1);
					} else {
						switchScene(11);
					}
					return;
				}
				switchScene(11);
				if (player.step == 2) {
					setTrigger(3, 1);
				} else if (player.step == 3) {
					setTrigger(2, 1);
				} else if (player.step == 0) {
					setTrigger(1, 1);
				} else if (player.step == 1) {
					setTrigger(0, 1);
				}
			}

		} else {
			// While a dialog is open, taps are only consumed.
			if (clickedIn(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight)) {
				resetKeys();
			}
		}
	}

	protected final void hideNotify() {
		resetKeys();
		paused = true;
		// Records in soundBeforePause that sound was on, then mutes while the canvas is hidden.
		if (soundEnabled) {
			soundBeforePause = true;
		}

		soundEnabled = false;
	}

	protected final void showNotify() {
	}

	private void updateEffects() {

		// Only the first effectCount slots are scanned; empty or inactive slots are skipped.
		for (int i = 0; i < effectCount; ++i) {
			if (effects[i] != null && effects[i].active) {
				Sprite effect;
				if ((effect = effects[i]).active) {
					effect.sheet.update();
				}
			}
		}
	}

	private void updateSprites() {
		// 随机选出一个处于待机状态的怪物开始攻击
		int index = BackgroundRenderer.randomInt(0, spriteCount - 1);
		for (int i = 0; i < spriteCount; ++i) {
			if (sprites[i] != null && sprites[i].enabled
					&& sprites[i].npcType == 67) {
				if (i == index && sprites[i].animIndex == 5) {
					sprites[i].setAnimation(4);
				}
				if (sprites[i].animIndex == 4 && sprites[i].isFinished()) {
					sprites[i].setAnimation(3);
				}
				if (sprites[i].animIndex == 3) {
					if (sprites[i].isFinished()) {
						sprites[i].setAnimation(5);
					}

					// A hit counts only during state 3, and levelDone makes it fire once.
					if (!levelDone && sprites[i].intersects(player)) {
						sprites[0].setAnimation(22);
						resetKeys();
						busy = true;
						levelDone = true;
					}
				}
			}
		}
	}

	private static void updateQuests() {

		// Quest states move from 1 to 2 once their condition holds.
		if (KeyState.keyStates[42] == 1) {
			int f5 = 0;
			if (game.battleState.items != null) {
				for (int k = 0; k < game.battleState.items.length; ++k) {
					if (game.battleState.items[k].id == 5) {
						// This takes the count of the last matching entry; it does not add up the
						// entries.
						f5 = game.battleState.items[k].quantity;
					}
				}
			}
			if (f5 >= 10) {
				KeyState.keyStates[42] = 2;
			}
		}
		if (KeyState.keyStates[43] == 1) {
			int f4 = 0;
			if (game.battleState.items != null) {
				for (int k = 0; k < game.battleState.items.length; ++k) {
					if (game.battleState.items[k].id == 4) {
						f4 = game.battleState.items[k].quantity;
					}
				}
			}
			if (f4 > 0) {
				KeyState.keyStates[43] = 2;
			}
		}

		// Quest 44 also requires map 24 and at least 5000 time left.
		if (KeyState.keyStates[44] == 1 && currentMap == 24) {
			int f6 = 0;
			if (game.battleState.items != null) {
				for (int k = 0; k < game.battleState.items.length; ++k) {
					if (game.battleState.items[k].id == 6) {
						f6 = game.battleState.items[k].quantity;
					}
				}
			}
			if (f6 > 0 && game.timeLeft >= 5000) {
				KeyState.keyStates[44] = 2;
			}
		}

		// Quest 45 adds up items 6 and 7 and requires map 33, at least two items and 20000 time
		// left.
		if (KeyState.keyStates[45] == 1 && currentMap == 33) {
			int f6 = 0;
			if (game.battleState.items != null) {
				for (int k = 0; k < game.battleState.items.length; ++k) {
					if (game.battleState.items[k].id == 6
							|| game.battleState.items[k].id == 7) {
						f6 += game.battleState.items[k].quantity;
					}
				}
			}
			if (f6 >= 2 && game.timeLeft >= 20000) {
				KeyState.keyStates[45] = 2;
			}
		}
	}

	private static void initStatics() {
	}

// (the members below use none of them directly)

    /** Per-frame game logic: achievements, actors, touch input, scripted walking and the map transition. */
    private void updateGame() {
        // Any exception ends the rest of this frame after being printed. The next frame starts
        // over, so a step that keeps failing also blocks every step after it.
        try {
            bossSprite.update();
            // A wind fall waits for the hero sprite's animation to end before releasing busy.
            if (levelDone && sprites[0].isFinished()) {
                levelDone = false;
                busy = false;
                if (currentMap == 2) {
                    // Map 2 sends the hero back to map 1 at tile (35, 14). The map is entered
                    // before its objects and NPCs are loaded.
                    enterMap(1, 35 * tileSize, 14 * tileSize);
                    centerOnActor(1);
                    centerOnActorLoad(1);
                }
                startSceneEvent("\u88ab\u98ce\u5439\u4e0b\u6765\u4e86\n\u91cd\u65b0\u5f00\u59cb", false);
            }
            // Achievements and tasks are not checked during a script or a map transition. Each
            // achievement also skips subState 14.
            if (!locked && !hudHidden) {
                if (!PlayerData.achievementsLocked) {
                    // The break keeps this achievement from being granted more than once in the
                    // same frame.
                    if (!PlayerData.cleared[0] && subState != 14) {
                        for (int i1 = 0; i1 < WeaponUpgradePanel.unlocked.length; i1++) {
                            if (WeaponUpgradePanel.unlocked[i1]) {
                                PlayerData.cleared[0] = true;
                                PlayerData.counter += ItemDescriptions.achievementPoints[0];
                                startBattleEvent("\u83b7\u5f97\u6210\u5c31\n" + ItemDescriptions.achievementNames[0], false, 2);
                                break;
                            }
                        }
                    }
                    // Granted on map 2 below tile row 32 and left of tile column 4.
                    if (!PlayerData.cleared[1] && subState != 14 && currentMap == 2 && player.posY > 32 * tileSize
                            && player.posX < 4 * tileSize) {
                        PlayerData.cleared[1] = true;
                        PlayerData.counter += ItemDescriptions.achievementPoints[1];
                        startBattleEvent("\u83b7\u5f97\u6210\u5c31\n" + ItemDescriptions.achievementNames[1], false, 2);
                    }
                    // Kill thresholds are 10, 50 and 500. Each is checked on its own, so one frame
                    // can grant several.
                    if (!PlayerData.cleared[2] && subState != 14 && menuTimer >= 10) {
                        PlayerData.cleared[2] = true;
                        PlayerData.counter += ItemDescriptions.achievementPoints[2];
                        startBattleEvent("\u83b7\u5f97\u6210\u5c31\n" + ItemDescriptions.achievementNames[2], false, 2);
                    }
                    if (!PlayerData.cleared[3] && subState != 14 && menuTimer >= 50) {
                        PlayerData.cleared[3] = true;
                        PlayerData.counter += ItemDescriptions.achievementPoints[3];
                        startBattleEvent("\u83b7\u5f97\u6210\u5c31\n" + ItemDescriptions.achievementNames[3], false, 2);
                    }
                    if (!PlayerData.cleared[4] && subState != 14 && menuTimer >= 500) {
                        PlayerData.cleared[4] = true;
                        PlayerData.counter += ItemDescriptions.achievementPoints[4];
                        startBattleEvent("\u83b7\u5f97\u6210\u5c31\n" + ItemDescriptions.achievementNames[4], false, 2);
                    }
                    // Level achievements (10, 20, 40, 70) only count once savedLives is past 5.
                    if (!PlayerData.cleared[5] && savedLives > 5 && subState != 14 && game.getLevel() >= 10) {
                        PlayerData.cleared[5] = true;
                        PlayerData.counter += ItemDescriptions.achievementPoints[5];
                        startBattleEvent("\u83b7\u5f97\u6210\u5c31\n" + ItemDescriptions.achievementNames[5], false, 2);
                    }
                    if (!PlayerData.cleared[6] && savedLives > 5 && subState != 14 && game.getLevel() >= 20) {
                        PlayerData.cleared[6] = true;
                        PlayerData.counter += ItemDescriptions.achievementPoints[6];
                        startBattleEvent("\u83b7\u5f97\u6210\u5c31\n" + ItemDescriptions.achievementNames[6], false, 2);
                    }
                    if (!PlayerData.cleared[7] && savedLives > 5 && subState != 14 && game.getLevel() >= 40) {
                        PlayerData.cleared[7] = true;
                        PlayerData.counter += ItemDescriptions.achievementPoints[7];
                        startBattleEvent("\u83b7\u5f97\u6210\u5c31\n" + ItemDescriptions.achievementNames[7], false, 2);
                    }
                    if (!PlayerData.cleared[8] && savedLives > 5 && subState != 14 && game.getLevel() >= 70) {
                        PlayerData.cleared[8] = true;
                        PlayerData.counter += ItemDescriptions.achievementPoints[8];
                        startBattleEvent("\u83b7\u5f97\u6210\u5c31\n" + ItemDescriptions.achievementNames[8], false, 2);
                    }
                    // Money thresholds are 5000, 50000 and 99999.
                    if (!PlayerData.cleared[9] && subState != 14 && game.timeLeft >= 5000) {
                        PlayerData.cleared[9] = true;
                        PlayerData.counter += ItemDescriptions.achievementPoints[9];
                        startBattleEvent("\u83b7\u5f97\u6210\u5c31\n" + ItemDescriptions.achievementNames[9], false, 2);
                    }
                    if (!PlayerData.cleared[10] && subState != 14 && game.timeLeft >= 50000) {
                        PlayerData.cleared[10] = true;
                        PlayerData.counter += ItemDescriptions.achievementPoints[10];
                        startBattleEvent("\u83b7\u5f97\u6210\u5c31\n" + ItemDescriptions.achievementNames[10], false, 2);
                    }
                    if (!PlayerData.cleared[11] && subState != 14 && game.timeLeft >= 99999) {
                        PlayerData.cleared[11] = true;
                        PlayerData.counter += ItemDescriptions.achievementPoints[11];
                        startBattleEvent("\u83b7\u5f97\u6210\u5c31\n" + ItemDescriptions.achievementNames[11], false, 2);
                    }
                    if (!PlayerData.cleared[12] && subState != 14) {
                        // any skill at its maximum level
                        for (int i1 = 0; i1 < game.slots.length; i1++) {
                            if (game.slots[i1].level >= game.slots[i1].maxLevel) {
                                PlayerData.cleared[12] = true;
                                PlayerData.counter += ItemDescriptions.achievementPoints[12];
                                startBattleEvent("\u83b7\u5f97\u6210\u5c31\n" + ItemDescriptions.achievementNames[12], false, 2);
                                break;
                            }
                        }
                    }
                    // If there are no skills, notMaxed stays false and this achievement is granted
                    // at once. The loop above grants nothing on an empty array.
                    if (!PlayerData.cleared[13] && subState != 14) {
                        // every skill at its maximum level
                        boolean notMaxed = false;
                        for (int i2 = 0; i2 < game.slots.length; i2++) {
                            if (game.slots[i2].level < game.slots[i2].maxLevel) {
                                notMaxed = true;
                            }
                        }
                        if (!notMaxed) {
                            PlayerData.cleared[13] = true;
                            PlayerData.counter += ItemDescriptions.achievementPoints[13];
                            startBattleEvent("\u83b7\u5f97\u6210\u5c31\n" + ItemDescriptions.achievementNames[13], false, 2);
                        }
                    }
                    if (!PlayerData.cleared[14] && subState != 14 && EquipMenu.purchaseCounts[0] >= EquipMenu.purchaseLimits[0]) {
                        PlayerData.cleared[14] = true;
                        PlayerData.counter += ItemDescriptions.achievementPoints[14];
                        startBattleEvent("\u83b7\u5f97\u6210\u5c31\n" + ItemDescriptions.achievementNames[14], false, 2);
                    }
                    if (!PlayerData.cleared[15] && subState != 14 && saveRequested) {
                        PlayerData.cleared[15] = true;
                        PlayerData.counter += ItemDescriptions.achievementPoints[15];
                        startBattleEvent("\u83b7\u5f97\u6210\u5c31\n" + ItemDescriptions.achievementNames[15], false, 2);
                    }
                    if (!PlayerData.cleared[16] && subState != 14 && loadRequested) {
                        PlayerData.cleared[16] = true;
                        PlayerData.counter += ItemDescriptions.achievementPoints[16];
                        startBattleEvent("\u83b7\u5f97\u6210\u5c31\n" + ItemDescriptions.achievementNames[16], false, 2);
                    }
                    if (!PlayerData.cleared[17] && subState != 14 && menuIndex >= 10) {
                        PlayerData.cleared[17] = true;
                        PlayerData.counter += ItemDescriptions.achievementPoints[17];
                        startBattleEvent("\u83b7\u5f97\u6210\u5c31\n" + ItemDescriptions.achievementNames[17], false, 2);
                    }
                    if (!PlayerData.cleared[18] && subState != 14 && KeyState.keyStates[40] >= 2) {
                        PlayerData.cleared[18] = true;
                        PlayerData.counter += ItemDescriptions.achievementPoints[18];
                        startBattleEvent("\u83b7\u5f97\u6210\u5c31\n" + ItemDescriptions.achievementNames[18], false, 2);
                    }
                }
                updateQuests();
            }
            countPlayTime();
            // The reward flag stays set until the left-column button at y = 110 is tapped and
            // consumes it.
            if (!levelRewardReady && savedLives > 5 && game.getLevel() >= ItemDescriptions.levelThresholds[levelRewardIndex]) {
                levelRewardReady = true;
            }
            triggerEvents();
            updateEffects();
            // If no type-64 actor in action 1 exists this frame, blinkArrows is reset below so
            // the arrow is not left showing.
            boolean targetFound = false;
            for (int i2 = 0; i2 < spriteCount; i2++) {
                if (sprites[i2] != null) {
                    if (sprites[i2].enabled) {
                        if (sprites[i2].npcType == 64 && sprites[i2].animIndex == 1) {
                            targetFound = true;
                            Npc target = sprites[i2];
                            if (target.enabled) {
                                // the pointer arrow is only needed while the target is outside the view
                                if (target.posX + target.width / 2 > -cameraOffsetX && target.posY + target.height / 2 > -cameraOffsetY
                                        && target.posX - target.width / 2 < -cameraOffsetX + screenWidth
                                        && target.posY - target.height / 2 < -cameraOffsetY + screenHeight) {
                                    blinkArrows = false;
                                } else {
                                    blinkArrows = true;
                                }
                                // arrowSide: 0 above, 1 below, 2 left, 3 right. The longer axis
                                // distance decides the side, and a tie goes to the vertical side.
                                // A target with the same x as the hero counts as being on the
                                // right. Within 40 px on the other axis, the straight frame (2, 5,
                                // 8 or 11) replaces the diagonal one.
                                if (target.posX < player.posX) {
                                    if (target.posY < player.posY) {
                                        if (squaredDistanceX(target) > squaredDistanceY(target)) {
                                            arrowSide = 2;
                                            arrowPointer.setFrame(0);
                                            if (Math.abs(target.posY - player.posY) < 40) {
                                                arrowPointer.setFrame(2);
                                            }
                                        } else {
                                            arrowSide = 0;
                                            arrowPointer.setFrame(3);
                                            if (Math.abs(target.posX - player.posX) < 40) {
                                                arrowPointer.setFrame(5);
                                            }
                                        }
                                    } else if (squaredDistanceX(target) > squaredDistanceY(target)) {
                                        arrowSide = 2;
                                        arrowPointer.setFrame(1);
                                        if (Math.abs(target.posY - player.posY) < 40) {
                                            arrowPointer.setFrame(2);
                                        }
                                    } else {
                                        arrowSide = 1;
                                        arrowPointer.setFrame(9);
                                        if (Math.abs(target.posX - player.posX) < 40) {
                                            arrowPointer.setFrame(11);
                                        }
                                    }
                                } else if (target.posY < player.posY) {
                                    if (squaredDistanceX(target) > squaredDistanceY(target)) {
                                        arrowSide = 3;
                                        arrowPointer.setFrame(6);
                                        if (Math.abs(target.posY - player.posY) < 40) {
                                            arrowPointer.setFrame(8);
                                        }
                                    } else {
                                        arrowSide = 0;
                                        arrowPointer.setFrame(4);
                                        if (Math.abs(target.posX - player.posX) < 40) {
                                            arrowPointer.setFrame(5);
                                        }
                                    }
                                } else if (squaredDistanceX(target) > squaredDistanceY(target)) {
                                    arrowSide = 3;
                                    arrowPointer.setFrame(7);
                                    if (Math.abs(target.posY - player.posY) < 40) {
                                        arrowPointer.setFrame(8);
                                    }
                                } else {
                                    arrowSide = 1;
                                    arrowPointer.setFrame(10);
                                    if (Math.abs(target.posX - player.posX) < 40) {
                                        arrowPointer.setFrame(11);
                                    }
                                }
                            }
                        }
                        // Script-locked actors are not updated by this loop.
                        if (!sprites[i2].showingTag) {
                            sprites[i2].update();
                        }
                        // Movement runs at 4 px per frame, and the distance check comes before the
                        // step. With moveDistance 40, the actor moves for 10 frames and stops on
                        // the 11th. With 42, it stops at 44.
                        if (sprites[i2].moving) {
                            Npc actor = sprites[i2];
                            // keepsAnimation actors move the same way but keep whatever action they
                            // already show.
                            if (!actor.keepsAnimation) {
                                if (actor.moveDirection == 0) {
                                    if (Math.abs(actor.posY - actor.moveStartY) >= actor.moveDistance) {
                                        actor.moving = false;
                                        // busy is one shared flag, so the first actor to finish
                                        // any move clears it even while others are still moving.
                                        busy = false;
                                        actor.moveStartX = 0;
                                        actor.moveStartY = 0;
                                        actor.moveDistance = 0;
                                        if (!autoMode) {
                                            actor.setAnimation(Npc.ANIM_STAND_UP);
                                        } else {
                                            actor.setAnimation(Npc.ANIM_FLY_UP);
                                        }
                                    } else {
                                        // Direction codes throughout: 0 moves up (y decreases), 1
                                        // down, 2 left, 3 right.
                                        actor.posY -= 4;
                                        if (!autoMode) {
                                            // Action 0 is the upward walk, matching the d-pad's up
                                            // key.
                                            actor.setAnimation(0);
                                        } else {
                                            actor.setAnimation(Npc.ANIM_FLY_UP);
                                        }
                                        // An actor that carries the hero pushes it in the same
                                        // direction on every step.
                                        if (actor.carriesHero) {
                                            scrollSpriteIntoView(player, 0);
                                        }
                                    }
                                }
                                if (actor.moveDirection == 1) {
                                    if (Math.abs(actor.posY - actor.moveStartY) >= actor.moveDistance) {
                                        actor.moving = false;
                                        busy = false;
                                        actor.moveStartX = 0;
                                        actor.moveStartY = 0;
                                        actor.moveDistance = 0;
                                        if (!autoMode) {
                                            actor.setAnimation(Npc.ANIM_STAND_DOWN);
                                        } else {
                                            actor.setAnimation(Npc.ANIM_FLY_DOWN);
                                        }
                                    } else {
                                        actor.posY += 4;
                                        if (!autoMode) {
                                            actor.setAnimation(Npc.ANIM_WALK_DOWN);
                                        } else {
                                            actor.setAnimation(Npc.ANIM_FLY_DOWN);
                                        }
                                        if (actor.carriesHero) {
                                            scrollSpriteIntoView(player, 1);
                                        }
                                    }
                                }
                                if (actor.moveDirection == 2) {
                                    if (Math.abs(actor.posX - actor.moveStartX) >= actor.moveDistance) {
                                        actor.moving = false;
                                        busy = false;
                                        actor.moveStartX = 0;
                                        actor.moveStartY = 0;
                                        actor.moveDistance = 0;
                                        if (!autoMode) {
                                            actor.setAnimation(Npc.ANIM_STAND_LEFT);
                                        } else {
                                            actor.setAnimation(Npc.ANIM_FLY_LEFT);
                                        }
                                    } else {
                                        actor.posX -= 4;
                                        if (!autoMode) {
                                            actor.setAnimation(Npc.ANIM_WALK_LEFT);
                                        } else {
                                            actor.setAnimation(Npc.ANIM_FLY_LEFT);
                                        }
                                        if (actor.carriesHero) {
                                            scrollSpriteIntoView(player, 2);
                                        }
                                    }
                                }
                                if (actor.moveDirection == 3) {
                                    if (Math.abs(actor.posX - actor.moveStartX) >= actor.moveDistance) {
                                        actor.moving = false;
                                        busy = false;
                                        actor.moveStartX = 0;
                                        actor.moveStartY = 0;
                                        actor.moveDistance = 0;
                                        if (!autoMode) {
                                            actor.setAnimation(Npc.ANIM_STAND_RIGHT);
                                        } else {
                                            actor.setAnimation(Npc.ANIM_FLY_RIGHT);
                                        }
                                    } else {
                                        actor.posX += 4;
                                        if (!autoMode) {
                                            actor.setAnimation(Npc.ANIM_WALK_RIGHT);
                                        } else {
                                            actor.setAnimation(Npc.ANIM_FLY_RIGHT);
                                        }
                                        if (actor.carriesHero) {
                                            scrollSpriteIntoView(player, 3);
                                        }
                                    }
                                }
                            } else {
                                if (actor.moveDirection == 0) {
                                    if (Math.abs(actor.posY - actor.moveStartY) >= actor.moveDistance) {
                                        actor.moving = false;
                                        busy = false;
                                        actor.moveStartX = 0;
                                        actor.moveStartY = 0;
                                        actor.moveDistance = 0;
                                    } else {
                                        actor.posY -= 4;
                                        if (actor.carriesHero) {
                                            scrollSpriteIntoView(player, 0);
                                        }
                                    }
                                }
                                if (actor.moveDirection == 1) {
                                    if (Math.abs(actor.posY - actor.moveStartY) >= actor.moveDistance) {
                                        actor.moving = false;
                                        busy = false;
                                        actor.moveStartX = 0;
                                        actor.moveStartY = 0;
                                        actor.moveDistance = 0;
                                    } else {
                                        actor.posY += 4;
                                        if (actor.carriesHero) {
                                            scrollSpriteIntoView(player, 1);
                                        }
                                    }
                                }
                                if (actor.moveDirection == 2) {
                                    if (Math.abs(actor.posX - actor.moveStartX) >= actor.moveDistance) {
                                        actor.moving = false;
                                        busy = false;
                                        actor.moveStartX = 0;
                                        actor.moveStartY = 0;
                                        actor.moveDistance = 0;
                                    } else {
                                        actor.posX -= 4;
                                        if (actor.carriesHero) {
                                            scrollSpriteIntoView(player, 2);
                                        }
                                    }
                                }
                                if (actor.moveDirection == 3) {
                                    if (Math.abs(actor.posX - actor.moveStartX) >= actor.moveDistance) {
                                        actor.moving = false;
                                        busy = false;
                                        actor.moveStartX = 0;
                                        actor.moveStartY = 0;
                                        actor.moveDistance = 0;
                                    } else {
                                        actor.posX += 4;
                                        if (actor.carriesHero) {
                                            scrollSpriteIntoView(player, 3);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Pickups are actor types 90–100 inclusive. This runs outside the active
                    // check, so taken (inactive) pickups still reach the respawn branch. Nothing
                    // happens during transitions or scripts.
                    if (sprites[i2].npcType >= 90 && sprites[i2].npcType <= 100 && !hudHidden && !locked) {
                        Npc pickup = sprites[i2];
                        if (pickup.npcType >= 90 && pickup.npcType <= 100) {
                            if (pickup.enabled) {
                                // A flying hero never collects pickups.
                                if (pickup.overlaps(player.posX - (player.width >> 1), player.posY - (player.height >> 1), player)
                                        && !tutorialDone) {
                                    addEvent(pickup.serial, pickup.counter);
                                    // The hero sprite's current action is kept before action 5
                                    // replaces it.
                                    heroStatus = sprites[0].animIndex;
                                    sprites[0].setAnimation(5);
                                    eventPending = false;
                                    saveHeroState();
                                    // Progress is stored after every single pickup.
                                    resetCamera();
                                }
                            } else {
                                // taken pickups come back after 300 frames
                                pickup.counter++;
                                setEventValue(pickup.serial, pickup.counter);
                                // The timer is incremented before the test. Counting from 0, the
                                // pickup reappears at its home position on the 301st frame.
                                if (pickup.counter > 300) {
                                    pickup.counter = 0;
                                    pickup.enabled = true;
                                    pickup.taken = false;
                                    pickup.posX = pickup.homeX;
                                    pickup.posY = pickup.homeY;
                                    removeEvent(pickup.serial);
                                }
                            }
                        }
                    }
                }
            }
            if (!targetFound) {
                blinkArrows = false;
            }
            // In script mode the pressed flags drive the hero, with priority up, down, left,
            // right. The flags set by walkingToTarget are consumed here on the following frame.
            if (locked) {
                if (upPressed) {
                    player.setStep((byte) 0);
                    slideCameraStep(0);
                } else if (downPressed) {
                    player.setStep((byte) 1);
                    slideCameraStep(1);
                } else if (leftPressed) {
                    player.setStep((byte) 2);
                    slideCameraStep(2);
                } else if (rightPressed) {
                    player.setStep((byte) 3);
                    slideCameraStep(3);
                }
                // serviceRepaints paints synchronously, so the frame is drawn before the script
                // advances.
                repaint();
                serviceRepaints();
                if (!phaseActive) {
                    runScript();
                }
                for (int i2 = 0; i2 < spriteCount; i2++) {
                    if (sprites[i2] != null && sprites[i2].enabled) {
                        if (sprites[i2].showingTag) {
                            Npc actor = sprites[i2];
                            // A locked actor is released only once its effect reports finished. A
                            // null effect keeps it locked.
                            if (actor.tagSprite != null && actor.tagSprite.finished) {
                                actor.showingTag = false;
                                isSelectionMode = false;
                                activeSlot = 0;
                                // Only actors flagged countsStep move the script forward, and only
                                // while a script is still running.
                                if (actor.countsStep && locked) {
                                    stepCount++;
                                }
                            }
                        }
                        // Every active actor updates here whether or not it is showing its tag.
                        sprites[i2].update();
                    }
                }
            } else {
                updateSprites();
                if (!hudHidden) {
                    handleInput: {
                        // No touch input is handled in subState 10.
                        if (player != null && subState != 10) {
                            // sprites[0] mirrors the hero's position before triggers are checked.
                            // It is synced again after movement.
                            sprites[0].posX = player.posX;
                            sprites[0].posY = player.posY;
                            updateLevers();
                            if (sliding) {
                                // A slide ends once the hero has covered slideLength * 5 px
                                // along its facing axis. For example, slideLength 8 ends after
                                // 40 px.
                                if (player.step == 0 && Math.abs(player.posY - slideStartY) >= slideLength * 5) {
                                    sliding = false;
                                    busy = false;
                                    slideStartX = 0;
                                    slideStartY = 0;
                                    slideLength = 0;
                                    blocked = false;
                                    resetKeys();
                                }
                                if (player.step == 1 && Math.abs(player.posY - slideStartY) >= slideLength * 5) {
                                    sliding = false;
                                    busy = false;
                                    slideStartX = 0;
                                    slideStartY = 0;
                                    slideLength = 0;
                                    blocked = false;
                                    resetKeys();
                                }
                                if (player.step == 2 && Math.abs(player.posX - slideStartX) >= slideLength * 5) {
                                    sliding = false;
                                    busy = false;
                                    slideStartX = 0;
                                    slideStartY = 0;
                                    slideLength = 0;
                                    blocked = false;
                                    resetKeys();
                                }
                                if (player.step == 3 && Math.abs(player.posX - slideStartX) >= slideLength * 5) {
                                    sliding = false;
                                    busy = false;
                                    slideStartX = 0;
                                    slideStartY = 0;
                                    slideLength = 0;
                                    blocked = false;
                                    resetKeys();
                                }
                            }
                            exitDirection = player.step;
                            // The right button column starts at 640 - 68 = 572. Every button is 68
                            // x 46, at y = 10, 60 and 110.
                            int rightColumnX = screenWidth - 68;
                            // Menu buttons are ignored while a d-pad direction is held
                            // (rankSelection != -1).
                            if (rankSelection == -1 && clickedIn(rightColumnX, 10, 68, 46)) {
                                resetKeys();
                                switchScene(12);
                            }
                            if (rankSelection == -1 && clickedIn(rightColumnX, 60, 68, 46)) {
                                resetKeys();
                                switchScene(13);
                            }
                            if (rankSelection == -1 && clickedIn(0, 60, 68, 46)) {
                                resetKeys();
                                // Offered only from savedLives 13 onward and never on map 6.
                                if (savedLives >= 13 && currentMap != 6) {
                                    startTalkEvent("\u662f\u5426\u8fdb\u5165\u5251\u5883\uff1f", true, -1);
                                }
                            }
                            if (rankSelection == -1 && clickedIn(0, 110, 68, 46)) {
                                resetKeys();
                                if (levelRewardReady) {
                                    levelRewardReady = false;
                                    switchScene(21);
                                }
                            }
                            if (rankSelection == -1 && clickedIn(0, 10, 68, 46)) {
                                resetKeys();
                                switchScene(22);
                            }
                            if (rankSelection == -1 && clickedIn(rightColumnX, 110, 68, 46)) {
                                resetKeys();
                                // Map 2 refuses the flight toggle and only shows a message.
                                if (currentMap != 2) {
                                    // Landing needs walkable ground. Taking off needs
                                    // EquipMenu.purchaseCounts[0] to reach EquipMenu.purchaseLimits[0].
                                    if (tutorialDone && canMovePlayer()) {
                                        // The walking actions sit at direction + 4 and the flying
                                        // actions at direction + 8.
                                        sprites[0].setAnimation(player.step + 4);
                                        tutorialDone = false;
                                        // Leaves the whole labelled block. For this frame the
                                        // d-pad, the sprites[0] position sync and alignSpritesToHero
                                        // are skipped. Collision and event checks below still run.
                                        break handleInput;
                                    }
                                    if (EquipMenu.purchaseCounts[0] >= EquipMenu.purchaseLimits[0]) {
                                        if (!tutorialDone) {
                                            sprites[0].setAnimation(player.step + 8);
                                            tutorialDone = true;
                                            break handleInput;
                                        }
                                    } else if (!tutorialDone) {
                                        startSceneEvent("\u8bf7\u5728\u5546\u57ce\u83dc\u5355\u4e2d\u8d2d\u4e70", false);
                                    }
                                } else {
                                    startSceneEvent("\u6b64\u5730\u56fe\u5fc5\u987b\u98de\u884c", false);
                                }
                            }
                            // The d-pad is a 143 x 143 box at (20, 205) with 44 x 44 keys: up at
                            // (69, 205), down at (69, 304), left at (20, 254), right at (119,
                            // 254). Only one key acts per frame, checked in that order, and the
                            // action button is checked only when no key is held. The keypad's
                            // direction flags, also set by setTrigger's push back, act as keys.
                            if (hoveringButton(menuX + 71 - 22, menuY, 44, 44) || upPressed) {
                                rankSelection = 0;
                                player.setStep((byte) 0);
                                if (!tutorialDone) {
                                    sprites[0].setAnimation(0);
                                    if (canMovePlayer()) {
                                        // Walking moves 5 px per step. Flying uses 8.
                                        player.stepX = 5;
                                        player.stepY = 5;
                                        slideCameraStep(0);
                                    }
                                } else {
                                    sprites[0].setAnimation(Npc.ANIM_FLY_UP);
                                    if (checkInteract()) {
                                        player.stepX = 8;
                                        player.stepY = 8;
                                        slideCameraStep(0);
                                    }
                                }
                            } else if (hoveringButton(menuX + 71 - 22, menuY + 143 - 44, 44, 44) || downPressed) {
                                rankSelection = 1;
                                player.setStep((byte) 1);
                                if (!tutorialDone) {
                                    sprites[0].setAnimation(Npc.ANIM_WALK_DOWN);
                                    if (canMovePlayer()) {
                                        player.stepX = 5;
                                        player.stepY = 5;
                                        slideCameraStep(1);
                                    }
                                } else {
                                    sprites[0].setAnimation(Npc.ANIM_FLY_DOWN);
                                    if (checkInteract()) {
                                        player.stepX = 8;
                                        player.stepY = 8;
                                        slideCameraStep(1);
                                    }
                                }
                            } else if (hoveringButton(menuX, menuY + 49, 44, 44) || leftPressed) {
                                player.setStep((byte) 2);
                                rankSelection = 2;
                                if (!tutorialDone) {
                                    sprites[0].setAnimation(Npc.ANIM_WALK_LEFT);
                                    if (canMovePlayer()) {
                                        player.stepX = 5;
                                        player.stepY = 5;
                                        slideCameraStep(2);
                                    }
                                } else {
                                    sprites[0].setAnimation(Npc.ANIM_FLY_LEFT);
                                    if (checkInteract()) {
                                        player.stepX = 8;
                                        player.stepY = 8;
                                        slideCameraStep(2);
                                    }
                                }
                            } else if (hoveringButton(menuX + 143 - 44, menuY + 49, 44, 44) || rightPressed) {
                                player.setStep((byte) 3);
                                rankSelection = 3;
                                if (!tutorialDone) {
                                    sprites[0].setAnimation(Npc.ANIM_WALK_RIGHT);
                                    if (canMovePlayer()) {
                                        player.stepX = 5;
                                        player.stepY = 5;
                                        slideCameraStep(3);
                                    }
                                } else {
                                    sprites[0].setAnimation(Npc.ANIM_FLY_RIGHT);
                                    if (checkInteract()) {
                                        player.stepX = 8;
                                        player.stepY = 8;
                                        slideCameraStep(3);
                                    }
                                }
                            } else if (clickedIn(actionButtonX, actionButtonY, 80, 75)) {
                                resetKeys();
                                if (player.interactPending) {
                                    // Type 65 switches toggle only once (while their action is not
                                    // 1). Each toggle is recorded and counts toward the 10-switch
                                    // achievement.
                                    if (player.interactType == 65) {
                                        if (sprites[player.interactIndex].animIndex != 1) {
                                            sprites[player.interactIndex].setAnimation(1);
                                            setSpriteFlag(currentMap, player.interactIndex);
                                            menuIndex++;
                                            switchScene(15);
                                        }
                                    } else if (player.interactType == 120) {
                                        startTalkEvent("\u662f\u5426\u6311\u6218\u3010\u8bdb\u706d\u3011\uff1f\n\u9547\u9b54\u517d90\u7ea7",
                                                true, 0);
                                    } else if (player.interactType == 121) {
                                        startTalkEvent("\u662f\u5426\u6311\u6218\u3010\u53cd\u51fb\u3011\uff1f\n\u9547\u9b54\u517d20\u7ea7",
                                                true, 1);
                                    } else if (player.interactType == 122) {
                                        startTalkEvent("\u662f\u5426\u6311\u6218\u3010\u5e7b\u523a\u3011\uff1f\n\u9547\u9b54\u517d40\u7ea7",
                                                true, 2);
                                    } else if (player.interactType == 123) {
                                        startTalkEvent("\u662f\u5426\u6311\u6218\u3010\u5438\u9633\u3011\uff1f\n\u9547\u9b54\u517d60\u7ea7",
                                                true, 3);
                                    } else if (player.interactType == 124) {
                                        startTalkEvent("\u662f\u5426\u6311\u6218\u3010\u7fa4\u6740\u3011\uff1f\n\u9547\u9b54\u517d1\u7ea7",
                                                true, 4);
                                    } else if (player.interactType != 63 && player.interactType != 64 && player.interactType != 56
                                            && player.interactType != 1 && player.interactType != 3 && player.interactType != 4
                                            && player.interactType != 2
                                            && (player.interactType > 0 && player.interactType <= 56
                                            || player.interactType >= 70 && player.interactType <= 78
                                            || player.interactType >= 40 && player.interactType <= 45)) {
                                        startDialog(player.interactType, 0);
                                    }
                                }
                            } else {
                                // Reached only when no key is held and the action button is not
                                // tapped.
                                startHeroMove();
                            }
                            if (player != null) {
                                sprites[0].posX = player.posX;
                                sprites[0].posY = player.posY;
                            }
                            // The followers are placed after the hero's position has settled
                            // for this frame.
                            alignSpritesToHero();
                        }
                    }
                    if (player != null) {
                        checkCollisions();
                    }
                    if (player != null) {
                        checkTransitions();
                    }
                }
            }
            // Positions are compared in whole tiles, so the walk ends when the hero's tile matches
            // the target tile, not at an exact pixel. Left and right stay pressed until the column
            // matches.
            if (walkingToTarget) {
                // walk to the target tile: first horizontally, then vertically
                int targetX = targetTileX;
                int targetY = targetTileY;
                if (targetX > player.posX / tileSize) {
                    rightPressed = true;
                } else if (targetX < player.posX / tileSize) {
                    leftPressed = true;
                } else {
                    rightPressed = false;
                    leftPressed = false;
                    if (targetY > player.posY / tileSize) {
                        downPressed = true;
                    } else if (targetY < player.posY / tileSize) {
                        upPressed = true;
                    } else {
                        resetKeys();
                        resetFade();
                        // Arrival advances the script only while one is running.
                        if (locked) {
                            stepCount++;
                        }
                    }
                }
            }
            // Strictly greater: with comboLimit 30 the wait ends when the timer reaches 31.
            if (comboActive && animTick > comboLimit) {
                if (locked) {
                    stepCount++;
                }
                animTick = 0;
                comboActive = false;
                comboLimit = 0;
            }
            // Transition timeline: tick 1 sets the band to 10 and tick 2 to 50. From tick 3 the
            // background scrolls 30 px per frame, and the intro offset moves 28 px per frame with
            // clamping until tick 14. After that it moves 60 px per frame unclamped. Starting from
            // the reset value of -20, introOffsetY clamps at 120 by tick 7. It passes 740 at tick
            // 25 (120 + 11 * 60 = 780), when the transition ends.
            if (hudHidden) {
                introTimer++;
                if (introTimer == 1) {
                    bandHeight = 10;
                }
                if (introTimer == 2) {
                    bandHeight = 50;
                }
                if (introTimer >= 3) {
                    bgOffsetLeft += 30;
                    viewWidth += 30;
                    // Each offset wraps to 0 once it reaches 2 * 640 = 1280.
                    if (bgOffsetLeft >= 2 * screenWidth) {
                        bgOffsetLeft = 0;
                    }
                    if (viewWidth >= 2 * screenWidth) {
                        viewWidth = 0;
                    }
                    if (introTimer < 15) {
                        setupRouteBattle();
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
                        viewWidth = screenWidth;
                        hudHidden = false;
                        introTimer = 0;
                        // Cleared before switchScene so the next frame runs normal logic again.
                        switchScene(120);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Stores the hero's x, y and animation index in savedPosition[0..2]; loadSceneObjects reads them
	 * back in that layout when the next map is built.
	 */
	private static void saveHeroState() {
		PlayerData.savedPosition[0] = sprites[0].posX;
		PlayerData.savedPosition[1] = sprites[0].posY;
		PlayerData.savedPosition[2] = sprites[0].animIndex;
	}
	
	/**
	 * Saves the player's current position into slideStartX and slideStartY. Directions 0 to 3 each
	 * raise one flag; any other value raises none.
	 */
	static void setTrigger(int direction, int extra) {
		slideStartX = player.posX;
		slideStartY = player.posY;
		slideLength = 1;
		busy = true;
		sliding = true;
		if (direction == 0)
			upPressed = true;
		if (direction == 1)
			downPressed = true;
		if (direction == 2)
			leftPressed = true;
		if (direction == 3)
			rightPressed = true;
	}

	/**
	 * Activates every sprite of the given type once: sprites already marked moving are skipped, so
	 * repeated calls do not restart them.
	 */
	private void activateSpritesByType(int type, int speed, int timer, boolean flag) {
		autoMode = false;
		tutorialDone = false;
		
		for (int i = 0; i < spriteCount; i++) {
			Npc npc = sprites[i];
			if (npc != null) {
				if (npc.npcType == type) {
					if (npc.moving) {
						continue;
					}
					npc.keepsAnimation = false;
					// Keeps the starting position in moveStartX and moveStartY before the sprite
					// begins to move.
					npc.moveStartX = npc.posX;
					npc.moveStartY = npc.posY;
					busy = true;
					npc.carriesHero = flag;
					npc.moveDirection = speed;
					npc.moveDistance = timer;
					npc.moving = true;
					// While recording, stepCount counts each activation.
					if (locked) {
						stepCount++;
					}
				}
			}
		}
	}
	
	/**
	 * Both step sizes are forced to 4 before deciding whether the camera or the sprite moves.
	 */
	private void scrollSpriteIntoView(Npc npc, int direction) {
		int dir = direction;
		Npc targetNpc = npc;
		targetNpc.stepX = 4;
		targetNpc.stepY = 4;
		
		// the camera only follows once the sprite has crossed the screen centre in its moving direction
		boolean canMoveCamera = ((dir == 3 && targetNpc.screenX >= screenWidth >> 1) 
				|| (dir == 2 && targetNpc.screenX <= screenWidth >> 1) 
				|| (dir == 1 && targetNpc.screenY - 30 >= screenHeight >> 1) 
				|| (dir == 0&& targetNpc.screenY - 30 <= screenHeight >> 1)
				|| (dir != 0 && dir != 1 && dir != 2 && dir != 3));
		
		// The sprite steps with the camera only when moveCamera accepts the move. Otherwise it
		// moves inside the screen rectangle.
		if (canMoveCamera)
			if (moveCamera(dir, targetNpc.stepX, targetNpc.stepY)) {
				targetNpc.moveByStep(dir);   
			}else {
				targetNpc.tryMoveSmooth(dir, 0, 0, screenWidth, screenHeight);
			}
		else {
			targetNpc.tryMoveSmooth(dir, 0, 0, screenWidth, screenHeight);
		}
	}
	
	/**
	 * Counts the type-65 sprites in indices 0 through count (inclusive, so count must stay below
	 * 100). It then marks that many-th flag of the given map, e.g. three such sprites set index 2.
	 */
	private static void setSpriteFlag(int type, int count) {
		int spriteCount2 = 0;
		for (int i = 0; i < count + 1; i++) {
			if (sprites[i] != null && sprites[i].npcType == 65) 
				spriteCount2++;
		}
		if (InfoScreen.chestFlags[type] != null) {
			InfoScreen.chestFlags[type][spriteCount2 - 1] = true;
		}
	}
	
	private void startHeroMove() {
		rankSelection = -1;
		if (!levelDone) {
			if (tutorialDone == false) {
				// Walking animations sit 4 past the facing index in normal mode and 8 past it in
				// tutorialDone.
				sprites[0].setAnimation(player.step + 4);
			} else {
				sprites[0].setAnimation(player.step + 8);
			}
		}
	}
	
	/**
	 * Type-101 sprites are snapped onto the hero, one pixel lower in y.
	 */
	private static void alignSpritesToHero() {
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i].npcType == 101) {
				sprites[i].posX = sprites[0].posX;
				sprites[i].posY = sprites[0].posY + 1;
			}
		}
	}
	
	/**
	 * All three start* methods switch to scene 14. They differ only in the talk, highlight and
	 * confirm flags and the initial choice.
	 */
	public final void startSceneEvent(String sceneName, boolean isAutoMode) {
		isTalkMode = isAutoMode;
		highlighted = false;
		choiceMade = false;
		pendingSceneName = sceneName;
		choice = 0;
		switchScene(14);
	}
	
	private void startBattleEvent(String sceneName, boolean param1, int param2) {
		isTalkMode = false;
		highlighted = true;
		choiceMade = false;
		pendingSceneName = sceneName;
		choice = 2;
		PlayerData.pointsGained = true;
		switchScene(14);
	}
	
	private void startTalkEvent(String sceneName, boolean param1, int param2) {
		isTalkMode = true;
		highlighted = false;
		choiceMade = true;
		pendingSceneName = sceneName;
		choice = param2;
		switchScene(14);
	}
	
	/**
	 * Squared differences avoid a square root; compare the sum against a squared radius.
	 */
	private static int squaredDistanceX(Npc npc) {
		return (npc.posX - player.posX) * (npc.posX - player.posX);
	}
	
	private static int squaredDistanceY(Npc npc) {
		return (npc.posY - player.posY) * (npc.posY - player.posY);
	}

	/**
	 * Builds the hero and all scene entries. Positions in the entry data are two 7-bit bytes, high
	 * first: (2 << 7) + 30 = 286.
	 */
	private void loadSceneObjects(boolean mode) {
		int heroAnim = PlayerData.savedPosition[2];
		int heroX = PlayerData.savedPosition[0];
		int heroY = PlayerData.savedPosition[1];
		int added = 0;
		String name = null;
		
		Npc npc = new Npc(1, heroSprite);
		npc.persistent = true;
		
		if (mode) {
			// While recording, the hero is not persistent, so the next load may replace it in
			// place.
			npc.persistent = false;
		} else {
			npc.persistent = true;
		}
		npc.posX = heroX;
		npc.posY = heroY;
		npc.homeX = heroX;
		npc.homeY = heroY;
		npc.setAnimation(heroAnim);
		// Reuses the first non-persistent type-1 slot. Right after clearSprites spriteCount is 0,
		// so the hero is appended at index 0.
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i].npcType == 1 && !sprites[i].persistent) {
				sprites[i] = npc;
				sprites[i].serial = spriteCount;
				added = 1;
				break;
			}
		}
		if (added == 0) {
			npc.serial = spriteCount;
			sprites[spriteCount++] = npc;
		}
		// Pixel position to 16-pixel tile index, e.g. 224 / 16 = 14.
		heroTileX = PlayerData.savedPosition[0] / 16;
		this.heroTileY = PlayerData.savedPosition[1] / 16;
		// Type-2 entries consume chestFlags[currentMap] in file order, so the flag index advances
		// only for them.
		int flagIndex = 0;
		for (int entryIndex = 0; entryIndex < sceneEntryNames.size(); entryIndex++) {
			name = (String) sceneEntryNames.elementAt(entryIndex);
			int[] data;
			data = (int[]) sceneEntryData.elementAt(entryIndex);
			if (data[0] == 0) {
				int startX = (data[1] << 7) + data[2];
				int startY = (data[3] << 7) + data[4];
				int frame = data[5];
				MagicEffect sheet = new MagicEffect(new StringBuffer().append("/scene/").append(name).append(".sprite").toString(),
						new StringBuffer().append("/scene/").append(name).append(".png").toString());
				Npc npc1 = new Npc(sheet);
				npc1.posX = startX;
				npc1.posY = startY;
				npc1.setAnimation(frame);
				npc1.persistent = true;
				npc1.serial = spriteCount;
				sprites[spriteCount++] = npc1;
			}

			if (data[0] == 1) {
				int frame = data[5];
				int startX = (data[1] << 7) + data[2];
				int startY = (data[3] << 7) + data[4];
				MagicEffect sheet;
				// This one sheet pairs with a .jpg image; every other scene sheet uses .png.
				if (name.equals("dhddt")) {
					sheet = new MagicEffect(new StringBuffer().append("/scene/").append(name).append(".sprite").toString(), new StringBuffer().append("/scene/").append(name).append(".jpg").toString());
				} else {
					sheet = new MagicEffect(new StringBuffer().append("/scene/").append(name).append(".sprite").toString(),
							new StringBuffer().append("/scene/").append(name).append(".png").toString());
				}
				Sprite sprite = new Sprite(sheet, frame);
				sprite.offsetX = startX;
				sprite.offsetY = startY;
				sprite.setFrame(frame);
				sprite.active = true;
				effects[effectCount++] = sprite;
			}

			if (data[0] == 2) {
				int playerType = data[6];
				if (InfoScreen.chestFlags[currentMap][flagIndex]) {
					addSceneSprite(name, (data[1] << 7) + data[2], (data[3] << 7) + data[4], 1, playerType);
				} else {
					addSceneSprite(name, (data[1] << 7) + data[2], (data[3] << 7) + data[4], 0, playerType);
				}
				flagIndex++;
			}

			if (data[0] == 3) {
				int startY = (data[3] << 7) + data[4];
				int startX = (data[1] << 7) + data[2];
				int frame = data[5];
				int stepX = data[7];
				int stepY = (data[8] << 7) + data[9];
				int delay = (data[10] << 7) + data[11];
				int waitT = data[6];
				MagicEffect sheet = new MagicEffect(new StringBuffer().append("/scene/").append(name).append(".sprite").toString(),
						new StringBuffer().append("/scene/").append(name).append(".png").toString());
				Npc npc1 = new Npc(sheet);
				npc1.npcType = 64;
				npc1.posX = startX;
				npc1.posY = startY;
				npc1.delayA = stepX;
				npc1.delayB = stepY;
				npc1.delayC = delay;
				npc1.setAnimation(frame);
				npc1.persistent = true;
				npc1.doorDirection = waitT;
				npc1.serial = spriteCount;
				sprites[spriteCount++] = npc1;
			}

			if (data[0] == 4) {
				int npcType = data[6];
				// Type 63 goes to addNpc. Type 67 always uses mode 5. Types 0 and 1 are not
				// created from scene data.
				if (npcType == 63) {
					addNpc(name, (data[1] << 7) + data[2], (data[3] << 7) + data[4], data[5], data[6], data[7]);
				} else if (npcType == 67) {
					addSprite(name, (data[1] << 7) + data[2], (data[3] << 7) + data[4], 5, data[6], data[7], KeyState.keyStates[npcType]);
				} else if (npcType != 1 && npcType != 0) {
					if (npcType >= 120 && npcType <= 124) {
						// Types 124, 120, 121, 122 and 123 map to unlocked[0..4]; each is placed
						// only while its slot is still locked.
						if (((!WeaponUpgradePanel.unlocked[0]) && npcType == 124) || ((!WeaponUpgradePanel.unlocked[1]) && npcType == 120) || ((!WeaponUpgradePanel.unlocked[2]) && npcType == 121)
								|| ((!WeaponUpgradePanel.unlocked[3]) && npcType == 122) || ((!WeaponUpgradePanel.unlocked[4]) && npcType == 123)) {
							addSprite(name, (data[1] << 7) + data[2], (data[3] << 7) + data[4], data[5], data[6], data[7], KeyState.keyStates[npcType]);
						}
					} else {
						addSprite(name, (data[1] << 7) + data[2], (data[3] << 7) + data[4], data[5], data[6], data[7],
								KeyState.keyStates[npcType]);
					}
				}
			}
		}
	}
	
	/**
	 * Empties both sprite arrays and resets their counts, so the next load starts filling from
	 * index 0.
	 */
	private void clearSprites() {
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = null;
		}
		spriteCount = 0;
		for (int i = 0; i < effects.length; i++) {
			effects[i] = null;
		}
		effectCount = 0;
	}

	/**
	 * Loads the current map and all its objects, then enters state 5. An exception is printed and
	 * leaves busy true without the state change.
	 */
	private void enterStage() {
		try {
			levelDone = false;
			EquipMenu.isShowingDialog = false;
			busy = true;
			fadeAlpha2 = 0;
            dialogState = 0;
            subState = 11;
			clearSprites();
			requestFrame();
			// New-game path: resets progress, starts at chapter 1 on chapterTable[1], and places
			// the hero at pixel (224, 224) with the default direction.
			if (introDone) {
				introDone = false;
				GameCanvas canvas = this;
		        savedLives = 1;
		        menuTimer = 0;
		        menuIndex = 0;
		        menuOffset = 0;
		        InfoScreen.resetChestFlags();
				SayPanel.resetUnlocks();
				WeaponUpgradePanel.loadUnlocks();
				KeyState.initKeyStates();
				Config.reset();
				game = new PlayerData();
				canvas.resetIntro();
				tutorialDone = false;
				int mapId = canvas.chapterTable[savedLives];
				int exit = Npc.ANIM_STAND_DOWN;
				int startX = 224;
				int startY = 224;
				int mapCopy = mapId;
				currentMap = mapId;
				exitDirection = exit;
				PlayerData.savedPosition[0] = 224;
				PlayerData.savedPosition[1] = 224;
				PlayerData.savedPosition[2] = exitDirection;
				canvas.loadCartoon(savedLives);
			}
			// Shared images and sheets are built only on the first entry after inGame was set.
			// panelImages are kept once loaded.
			if (this.inGame) {
				this.inGame = false;
				this.uiImages = new Image[2];
				this.uiImages[0] = BackgroundRenderer.loadImage("/game_ui/uichu.png");
				this.uiImages[1] = BackgroundRenderer.loadImage("/game_ui/xitong.png");
				this.heroSprite = new MagicEffect("/npc/npc01.sprite", "/npc/npc01.png");
				flashEffect = null;
				flashEffect = new MagicEffect("/spr/flash.sprite", "/spr/flash.png");
				shanSprite = null;
				shanSprite = new MagicEffect("/spr/shan1.sprite", "/spr/shan1.png");
				blastEffect = new MagicEffect("/npc/feng1.sprite", "/npc/feng1.png");
				burstEffect = new MagicEffect("/spr/guzhu.sprite", "/spr/guzhu.png");
				chargeEffect = new MagicEffect("/npc/npc07.sprite", "/npc/npc07.png");
				fireEffect = new MagicEffect("/npc/npc26.sprite", "/npc/npc26.png");
				deathSprite = new MagicEffect("/spr/siwan.sprite", "/spr/siwan.png");
				bao11Sprite = new MagicEffect("/spr/bao11.sprite", "/spr/bao11.png");
				bao22Sprite = new MagicEffect("/spr/bao22.sprite", "/spr/bao22.png");
				bloodSprite = new MagicEffect("/spr/xue.sprite", "/spr/xue.png");
				sIcons = new Image[3];
				for (int i = 0; i < this.sIcons.length; i++) {
					sIcons[i] = BackgroundRenderer.loadImage(new StringBuffer().append("/game_ui/s").append(i).append(".png").toString());
				}
				bIcons = new Image[3];
				for (int i = 0; i < this.bIcons.length; i++) {
					bIcons[i] = BackgroundRenderer.loadImage(new StringBuffer().append("/game_ui/b").append(i).append(".png").toString());
				}
				listImages = new Image[26];
				for (int i = 0; i < listImages.length; i++) {
					listImages[i] = BackgroundRenderer.loadImage(new StringBuffer().append("/game_ui/x").append(i).append(".png").toString());
				}
				sqIcons = new Image[12];
				for (int i = 0; i < this.sqIcons.length; i++) {
					sqIcons[i] = BackgroundRenderer.loadImage(new StringBuffer().append("/sq/s").append(i).append(".png").toString());
				}
				iconImages = new Image[14];
				for (int i = 0; i < iconImages.length; i++) {
					iconImages[i] = BackgroundRenderer.loadImage(new StringBuffer().append("/touch/tb").append(i).append(".png").toString());
				}
				bossSprite = new MagicEffect("/dpts.sprite", "/dpts.png");
				dptsImages = new Image[2];
				for (int i = 0; i < dptsImages.length; i++) {
					dptsImages[i] = BackgroundRenderer.loadImage(new StringBuffer().append("/dpts").append(i).append(".png").toString());
				}
				huoooSprite = new MagicEffect("/scene/huooo.sprite", "/scene/huooo.png");
				nqnqSprite = new MagicEffect("/battle/nqnq.sprite", "/battle/nqnq.png");
				spriteList = new MagicEffect[3];
				for (int i = 0; i < spriteList.length; i++) {
					spriteList[i] = new MagicEffect("/spr/miao.sprite", "/spr/miao.png");
				}
				battleBgImage = BackgroundRenderer.loadImage("/battle/bb0.png");
				nqImages = new Image[3];
				for (int i = 0; i < nqImages.length; i++) {
					nqImages[i] = BackgroundRenderer.loadImage(new StringBuffer().append("/battle/nq").append(i).append(".png").toString());
				}
				winImages = new Image[3];
				for (int i = 0; i < winImages.length; i++) {
					winImages[i] = BackgroundRenderer.loadImage(new StringBuffer().append("/battle/win").append(i).append(".png").toString());
				}
				hpImages = new Image[5];
				for (int i = 0; i < hpImages.length; i++) {
					hpImages[i] = BackgroundRenderer.loadImage(new StringBuffer().append("/battle/hp").append(i).append(".png").toString());
				}
				shouzhiSprite = new MagicEffect("/battle/shouzhi.sprite", "/battle/shouzhi.png");
				battleNumImages = new Image[4];
				battleNumImages[0] = BackgroundRenderer.loadImage("/battle/a_num.png");
				battleNumImages[1] = BackgroundRenderer.loadImage("/battle/h_num.png");
				battleNumImages[2] = BackgroundRenderer.loadImage("/battle/sanb.png");
				battleNumImages[3] = BackgroundRenderer.loadImage("/battle/bo_num.png");
				selImages = new Image[10];
				for (int i = 0; i < selImages.length; i++) {
					selImages[i] = BackgroundRenderer.loadImage(new StringBuffer().append("/battle/sel/se").append(i).append(".png")
							.toString());
				}
				sbImages = new Image[2];
				for (int i = 0; i < sbImages.length; i++) {
					sbImages[i] = BackgroundRenderer.loadImage(new StringBuffer().append("/battle/sel/sb").append(i).append(".png")
							.toString());
				}

				lianjiSprite = new MagicEffect("/battle/lianji.sprite", "/battle/lianji.png");
				xxImage = BackgroundRenderer.loadImage("/battle/xx.png");
				hitSprite = new MagicEffect("/spr/hit.sprite", "/spr/hit.png");
				hitNqSprite = new MagicEffect("/battle/hit_nq.sprite", "/battle/hit_nq.png");
				xixueSprite = new MagicEffect("/spr/xixue.sprite", "/spr/xixue.png");
				jiaxueSprite = new MagicEffect("/spr/jiaxue.sprite", "/spr/jiaxue.png");
				frameImage = BackgroundRenderer.loadImage("/game_ui/t0.png");
				sideImage = BackgroundRenderer.loadImage("/game_ui/t1.png");
				btImage = BackgroundRenderer.loadImage("/battle/bt.png");
				head0Image = BackgroundRenderer.loadImage("/game_ui/head0.png");
				battleXxxImages = new Image[3];
				for (int i = 0; i < battleXxxImages.length; i++) {
					battleXxxImages[i] = BackgroundRenderer.loadImage(new StringBuffer().append("/battle/battle_xxx").append(i).append(".png")
							.toString());
				}
				nIcons = new Image[4];
				for (int i = 0; i < nIcons.length; i++) {
					nIcons[i] = BackgroundRenderer.loadImage(new StringBuffer().append("/game_ui/n").append(i).append(".png").toString());
				}
				caoImage = BackgroundRenderer.loadImage("/game_ui/cao.png");
				jqSprite = new MagicEffect("/game_ui/jq.sprite", "/game_ui/jq.png");
				lqImage = BackgroundRenderer.loadImage("/game_ui/lq.png");
				finishImage = BackgroundRenderer.loadImage("/game_ui/finish.png");
				arrowImage = BackgroundRenderer.loadImage("/bag_ui/jt.png");
				if (panelImages == null) {
					panelImages = new Image[3];
					for (int i = 0; i < panelImages.length; i++) {
						panelImages[i] = BackgroundRenderer.loadImage(new StringBuffer().append("/ui/dkk").append(i).append(".png")
								.toString());
					}
				}
			}
			requestFrame();
			String prefix = "/map/";
			mapName = null;
			requestFrame();
			sceneEntryNames = new Vector();
			sceneEntryData = new Vector();
			// parseSceneFile fills mapName and both entry vectors. It must run before loadMap and
			// loadSceneObjects, which read them.
			parseSceneFile(new StringBuffer().append(prefix).append("map").append(currentMap).append(".scene").toString());
			requestFrame();
			loadMap(new StringBuffer().append(prefix).append(mapName).append(".map").toString());
			requestFrame();
			if (currentMap == 70) {
				this.mapBackImage = BackgroundRenderer.loadImage("/scene/mapback.jpg");
			}
			if (currentMap == 21 || currentMap == 22 || currentMap == 23 || currentMap == 24 || currentMap == 25 || currentMap == 26 || currentMap == 45
					|| currentMap == 6) {
				this.cornerImage = BackgroundRenderer.loadImage("/mj.png");
			}
			// Depends on clearSprites above, so the hero ends up in sprites[0], which the next
			// lines copy from.
			loadSceneObjects(locked);
			requestFrame();
			player = new Npc(0);
			// Recording mode uses fillTiles; otherwise the padded variant is used. Both take the
			// hero's tile offsets.
			if (locked) {
				fillTiles(heroTileX, heroTileY);
			} else {
				fillTilesPadded(heroTileX, heroTileY);
			}
			player.posX = sprites[0].posX;
			player.posY = sprites[0].posY;
			alignSpritesToHero();
			// Map 70 always faces the hero in direction 1. Values above 3 are folded into 0..3,
			// e.g. 6 becomes 2.
			if (currentMap == 70) {
				player.step = 1;
			} else {
				player.step = exitDirection;
			}
			if (player.step > 3) {
				player.step -= 4;
			}
			startHeroMove();
			requestFrame();
			shakeOffset = 0;
			mapName = null;
			requestFrame();
			resetFade();
			requestFrame();
			requestFrame();
			busy = false;
			changeState(5);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// each entry is "<" followed by a 5-byte name and 12 data bytes; text before the first entry names the map
	private void parseSceneFile(String path) {
		new StringBuffer();
		byte[] wordBuf = new byte[1];
		byte[] fileByte = new byte[5];
		byte[] fileByte2 = new byte[12];
		int[] fileData = new int[12];
		try {
			InputStream inputStream = this.getClass().getResourceAsStream(path);
			boolean readingEntryName = true;
			int entryIndex = 0;
			int i = 0;
			int n = inputStream.available();
			StringBuffer buffer = new StringBuffer();
			// The counter also advances by 5 + 12 per entry, so each entry consumes 18 of the
			// available bytes in total.
			for (i = 0; i < n; i++) {
				inputStream.read(wordBuf);
				if (new String(wordBuf).equals("<")) {
					if (readingEntryName) {
						mapName = buffer.toString();
					}
					inputStream.read(fileByte);
					i += fileByte.length;
					sceneEntryNames.addElement(new String(fileByte));
					readingEntryName = false;
					buffer = new StringBuffer();
					inputStream.read(fileByte2);
					for (entryIndex = 0; entryIndex < fileByte2.length; entryIndex++) {
						fileData[entryIndex] = fileByte2[entryIndex];
					}
					i += fileByte2.length;
					sceneEntryData.addElement(fileData);
					// Fresh arrays per entry are required because the vectors hold references;
					// reusing them would overwrite earlier entries.
					fileByte = new byte[5];
					fileByte2 = new byte[12];
					fileData = new int[12];
				}
				if (readingEntryName) {
					if (new String(wordBuf).equals("*")) {
						buffer = new StringBuffer();
					} else {
						buffer.append(new String(wordBuf));
					}
				}
			}
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the target as pixels (tile times tileSize) and the exit direction, which enterStage
	 * later uses to place and face the hero.
	 */
	private void enterMap(int map, int x, int y, int exit) {
		exitDirection = exit;
		PlayerData.savedPosition[0] = x * tileSize;
		PlayerData.savedPosition[1] = y * tileSize;
		changeState(4);
		currentMap = map;
	}

    /**
     * 绘制积分榜界面
     *
     * @param g 图形上下文
     */
    private void drawRanking(Graphics g) {
        // 填充背景
        g.setColor(0);
        // Three states: loading until rankFetched is set, then infoReady chooses between the list
        // and the failure text.
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawPanel(g, panelImages, 0, 0, screenWidth, screenHeight);
        BackgroundRenderer.drawText(g, "积分榜单", screenWidth >> 1, 2, 0x17451D, 0x72F9B8, Graphics.TOP | Graphics.HCENTER);

        int y = 21;

        // 数据加载中
        if (!rankFetched) {
            g.setColor(0);
            g.drawString("加载中。。。", screenWidth / 2, (screenHeight / 2 - 22), Graphics.TOP | Graphics.HCENTER);
        }
        // 加载成功后显示积分列表
        else if (infoReady) {
            // 无积分
            if (statusText.length() <= 0) {
                g.setColor(0);
                g.drawString("无积分", screenWidth / 2, (screenHeight / 2 - 22), Graphics.TOP | Graphics.HCENTER);
            } else {
                g.setColor(0);
                g.drawString("排名", 5, y, 0);
                g.drawString("分数", screenWidth / 2 - 16, y, 0);
                g.drawString("QQ昵称", screenWidth - 5, y, Graphics.RIGHT | Graphics.TOP);
                // 最多显示 screenHeight / 22 - 3 条记录
                for (int i1 = 0; i1 < (infoTable.length > ((screenHeight / 22) - 3) ? screenHeight / 22 - 3 : infoTable.length); i1++) {
                    g.drawString(String.valueOf(i1 + 1), 5, y + 22 + i1 * 22, 0);
                    g.drawString(infoTable[i1][0], screenWidth / 2, y + 22 + i1 * 22, Graphics.RIGHT | Graphics.TOP);
                    g.drawString(infoTable[i1][1], screenWidth - 5, y + 22 + i1 * 22, Graphics.RIGHT | Graphics.TOP);
                }
            }
        }
        // 加载失败
        else {
            g.setColor(0);
            g.drawString("加载失败", screenWidth / 2, (screenHeight / 2 - 22), Graphics.TOP | Graphics.HCENTER);
        }

        // 底部按钮和图标
        g.setColor(0);
        BackgroundRenderer.drawText(g, "QQ社区", 4, screenHeight, 0x17451D, 0x72F9B8, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(noImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * 处理各菜单界面的触屏输入
     */
    private void handleTitleInput() {
        playMusic(0);

        // 初始状态进入主菜单
        if (subState == 0) {
            busy = false;
            subState = 1;
        }

        // 主菜单时的按钮处理
        if (subState == 1) {
            // 左箭头
            if (clickedIn(screenWidth / 2 - 70 - 34, screenHeight - 50 + 7, 34, 15)) {
                playClickSound();
                // titleItem wraps to stay within 0..mainMenuItems.length-1.
                titleItem--;
                if (titleItem < 0) {
                    titleItem = MenuText.mainMenuItems.length - 1;
                }
            }
            // 右箭头
            if (clickedIn(screenWidth / 2 + 70, screenHeight - 50 + 7, 34, 15)) {
                playClickSound();
                titleItem++;
                if (titleItem > MenuText.mainMenuItems.length - 1) {
                    titleItem = 0;
                }
            }
            // 右下角：确认退出
            if (clickedIn(screenWidth - 51, screenHeight - 51, 51, 51)) {
                playClickSound();
                // Exit from this corner works only while exitPrompt is 1, which menu item 8 sets.
                if (this.exitPrompt == 1) {
                    try {
                        if (soundEnabled == true && music != null) {
                            music.stop();
                            music.deallocate();
                            music.close();
                        }
                        app.destroyApp(false);
                    } catch (Exception ex) {
                    }
                }
            }
            // 左下角：取消退出
            if (clickedIn(0, screenHeight - 51, 51, 51)) {
                playClickSound();
                if (this.exitPrompt == 1) {
                    this.exitPrompt = 0;
                    // Returning here ends this call, so the same touch is not also tested against
                    // the confirm button or later screens.
                    return;
                }
            }
            // 确认选择
            if (clickedIn(screenWidth / 2 - 52, screenHeight - 50 + 5, 104, 17)) {
                playClickSound();
                switch (titleItem) {
                    case 0:
                        changeState(6);
                        break;
                    case 1:
                        subState = 5;
                        loadSlotSummaries();
                        archiveIndex = 0;
                        break;
                    case 2:
                        mboxClient.a(1, 10);
                        break;
                    case 3:
                        // Clears the previous result so the board starts in the loading state, and
                        // restarts the 50-call timeout, before asking: the answer may come at once.
                        loadTimer = 0;
                        rankFetched = false;
                        statusText = "";
                        mboxClient.a(2005);
                        subState = 7;
                        break;
                    case 4:
                        helpTopic = 0;
                        menuLabels = BackgroundRenderer.wrapText(MenuText.helpTexts[helpTopic], screenWidth - 60);
                        resetTextPaging();
                        subState = 2;
                        break;
                    case 5:
                        linesPerPage = (GameCanvas.screenHeight - 60) / 22;
                        hasNextAboutPage = false;
                        // Same paging rule as resetTextPaging, applied to messages.
                        if ((messages.length - 1) / linesPerPage > 0) {
                            hasNextAboutPage = true;
                            aboutPage = 0;
                        } else {
                            hasNextAboutPage = false;
                            aboutPage = 0;
                        }
                        subState = 3;
                        break;
                    case 6:
                        subState = 4;
                        break;
                    case 7:
                        try {
                            MIDlet mi = (MIDlet) app;
                            mi.platformRequest(QQSMS.a_3());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 8:
                        // Each touch flips exitPrompt between 0 and 1 and returns at once, so one
                        // touch flips it only once.
                        if (this.exitPrompt == 0) {
                            this.exitPrompt = 1;
                            return;
                        }
                        if (this.exitPrompt == 1) {
                            this.exitPrompt = 0;
                            return;
                        }
                        if (this.exitPrompt == 2) {
                            try {
                                if (soundEnabled == true && music != null) {
                                    music.stop();
                                    music.deallocate();
                                    music.close();
                                }
                                app.destroyApp(false);
                            } catch (Exception ex) {
                            }
                        }
                        break;
                }
            }
        }
        if (subState == 5) {
            // The panel is 6 + 6*lineHeight tall and 240 wide, centred. The three save rows are
            // each 2*lineHeight tall, starting at y+3, with hit width 234 = 240 - 6. ih << 1
            // equals 4*lineHeight, the offset of the third row.
            int h = 6 + (6 * BackgroundRenderer.lineHeight);
            int x = screenWidth / 2 - 120;
            int y = screenHeight / 2 - h / 2;
            int ih = 2 * BackgroundRenderer.lineHeight;
            if (clickedIn(x + 3, y + 3 + 0, 234, 2 * BackgroundRenderer.lineHeight)) {
                archiveIndex = 0;
            }
            if (clickedIn(x + 3, y + 3 + 2 * BackgroundRenderer.lineHeight, 234, 2 * BackgroundRenderer.lineHeight)) {
                archiveIndex = 1;

            }
            if (clickedIn(x + 3, y + 3 + (ih << 1), 234, 2 * BackgroundRenderer.lineHeight)) {
                archiveIndex = 2;

            }
            if (clickedIn(0, screenHeight - 51, 51, 51)) {
                playClickSound();
                // A slot loads only if archiveExists marks it. The scene is cleared before
                // loadSlot, and the tile lists are rebuilt after it.
                if (archiveExists[archiveIndex]) {
                    heroTileX = heroTileY = 0;
                    resetGame();
                    loadSlot(archiveIndex);
                    rebuildTileLists();
                    inGame = true;
                    changeState(4);
                } else {
                    startSceneEvent("没有存档", false);
                }
            } else if (clickedIn(screenWidth - 51, screenHeight - 51, 51, 51)) {
                playClickSound();
                subState = 1;
            }
        }
        if (subState == 2) {
            linesPerPage = (GameCanvas.screenHeight - 60) / 22;
            if (hasMorePages && clickedIn(0, screenHeight - 51, 51, 51)) {
                playClickSound();
                morePage++;
                // Wraps to the first page after the last. The page count is
                // (length-1)/linesPerPage + 1.
                if (morePage > (menuLabels.length - 1) / linesPerPage) {
                    morePage = 0;
                }
            }
            // The two top arrows cycle through helpTexts with wraparound. They rewrap the new text
            // to screenWidth - 60 (580 px at width 640) and restart at page 0. Because of else-if,
            // a touch triggers at most one of these three.
            if (clickedIn(screenWidth / 2 - 80 - 60, 0, 60, 30)) {
                playClickSound();
                helpTopic--;
                if (helpTopic < 0) {
                    helpTopic = MenuText.helpTexts.length - 1;
                }
                menuLabels = BackgroundRenderer.wrapText(MenuText.helpTexts[helpTopic], screenWidth - 60);
                resetTextPaging();
            } else if (clickedIn(screenWidth / 2 + 80, 0, 60, 30)) {
                playClickSound();
                helpTopic++;
                if (helpTopic > MenuText.helpTexts.length - 1) {
                    helpTopic = 0;
                }
                menuLabels = BackgroundRenderer.wrapText(MenuText.helpTexts[helpTopic], screenWidth - 60);
                resetTextPaging();
            } else if (clickedIn(screenWidth - 51, screenHeight - 51, 51, 51)) {
                playClickSound();
                subState = 1;
            }
        }
        if (subState == 3) {
            linesPerPage = (GameCanvas.screenHeight - 60) / 22;
            if (hasNextAboutPage && clickedIn(0, screenHeight - 51, 51, 51)) {
                playClickSound();
                aboutPage++;
                if (aboutPage > (messages.length - 1) / linesPerPage) {
                    aboutPage = 0;
                }
            }
            if (clickedIn(screenWidth - 51, screenHeight - 51, 51, 51)) {
                playClickSound();
                subState = 1;
            }
        }
        if (subState == 4) {
            if (clickedIn(screenWidth - 51, screenHeight - 51, 51, 51)) {
                playClickSound();
                subState = 1;
            }
            if (clickedIn(0, screenHeight - 51, 51, 51)) {
                playClickSound();
                // Only the flag changes here; music is not started or stopped.
                if (soundEnabled == true) {
                    soundEnabled = false;
                } else {
                    soundEnabled = true;
                }
            }
        }
        if (subState == 6) {
            if (clickedIn(screenWidth - 51, screenHeight - 51, 51, 51)) {
                playClickSound();
                subState = 1;
            }
            if (clickedIn(0, screenHeight - 51, 51, 51)) {
                playClickSound();
                try {
                    if (soundEnabled == true && music != null) {
                        music.stop();
                        music.deallocate();
                        music.close();
                    }
                    app.destroyApp(false);
                } catch (Exception ex) {
                }
            }
        }
        if (subState == 14) {
            handleEventInput();
        }
        if (subState == 7) {
            // 加载超时后结束等待
            if (!rankFetched) {
                // loadTimer counts calls made while on screen 7, not time. After 50 calls, loading
                // is treated as finished, and unless infoReady was set the board shows "加载失败".
                loadTimer++;
                if (loadTimer >= 50) {
                    rankFetched = true;
                    loadTimer = 0;
                }
            }
            if (clickedIn(screenWidth - 51, screenHeight - 51, 51, 51)) {
                playClickSound();
                subState = 1;
            }
            // The 80x40 area covers the "QQ社区" label drawn at the lower left.
            if (clickedIn(0, screenHeight - 40, 80, 40)) {
                playClickSound();
                mboxClient.a(1, 10);
            }
        }
    }

    /**
     * 触发画布重绘
     *
     * @return 当前帧计数
     */
    private int requestFrame() {
        // serviceRepaints blocks until the requested paint has run, so the returned count refers
        // to a frame already drawn.
        frameCount++;
        repaint();
        serviceRepaints();
        return frameCount;
    }

    /**
     * 重置帮助文字的分页状态
     */
    private void resetTextPaging() {
        // At height 360 this gives (360-60)/22 = 13 lines per page. It is recomputed here because
        // screenHeight is public and can change after static init.
        linesPerPage = (GameCanvas.screenHeight - 60) / 22;
        hasMorePages = false;
        morePage = 0;
        // There is more than one page only when the lines exceed one page: 13 lines give 12/13 = 0
        // (one page), and 14 lines give 1 (two pages).
        if ((menuLabels.length - 1) / linesPerPage > 0) {
            hasMorePages = true;
            morePage = 0;
        } else {
            hasMorePages = false;
            morePage = 0;
        }
    }

    /**
     * 释放图片缓存
     */
    private static void clearImageCache() {
        // The static references are dropped before System.gc() so the cached images can be
        // collected, unless something else still holds them.
        cachedImagePaths = null;
        cachedImages = null;
        System.gc();
        cachedImagePaths = new String[100];
        cachedImages = new Image[100];
        imageCacheCount = 0;
    }

    /**
     * 获取缓存图片 - 优先从缓存中获取，避免重复加载
     *
     * @param imagePath 图片路径
     * @return 图片对象
     */
    public static Image getCachedImage(String imagePath) {
        // Lookup is a linear string comparison over the filled slots, and imagePath must not be
        // null. At most 100 distinct paths fit between calls to clearImageCache; the next miss
        // after that indexes past the arrays.
        int cacheIndex = -1;

        // 查找缓存中是否已存在该图片
        for (int i = 0; i < imageCacheCount; i++) {
            if (imagePath.compareTo(cachedImagePaths[i]) == 0) {
                cacheIndex = i;
                break;
            }
        }

        // 缓存命中
        if (cacheIndex != -1) {
            return cachedImages[cacheIndex];
        }

        // 缓存未命中，加载新图片
        cachedImagePaths[imageCacheCount] = imagePath;
        cachedImages[imageCacheCount] = BackgroundRenderer.loadImage(imagePath);
        imageCacheCount++;

        return cachedImages[imageCacheCount - 1];
    }

    /**
     * 添加NPC精灵到地图
     *
     * @param npcName NPC名称（用于加载精灵资源）
     * @param posX    初始X坐标
     * @param posY    初始Y坐标
     * @param frame   初始动画
     * @param type    NPC类型
     * @param phase   未使用
     */
    private void addNpc(String npcName, int posX, int posY, int frame, int type, int phase) {
        // 加载NPC精灵资源
        MagicEffect spriteData = new MagicEffect("/npc/" + npcName + ".sprite", "/npc/" + npcName + ".png");

        Npc npc = new Npc(spriteData);
        npc.npcType = type;
        npc.posX = posX;
        npc.posY = posY;
        npc.homeX = posX;
        npc.homeY = posY;
        npc.setAnimation(frame);
        // serial is the creation order in sprites, and eventMap entries match on it. Saved NPC
        // state only reaches the intended NPC if NPCs are added in a fixed order.
        npc.serial = spriteCount;              // 精灵序号
        sprites[spriteCount++] = npc;
        npc.enabled = true;
        npc.counter = 0;

        // 状态表中记录的NPC隐藏，并取出其计数
        if (eventMap != null) {
            for (int i = 0; i < eventMap.length; i++) {
                if (eventMap[i][0] == npc.serial) {
                    npc.enabled = false;
                    npc.counter = eventMap[i][1];
                    break;
                }
            }
        }
    }

    /**
     * 添加场景精灵
     *
     * @param spriteName 精灵名称（用于加载精灵资源）
     * @param posX       初始X坐标
     * @param posY       初始Y坐标
     * @param frame      初始动画
     * @param type       写入精灵的 phase
     */
    private static void addSceneSprite(String spriteName, int posX, int posY, int frame, int type) {
        // 加载场景精灵资源
        MagicEffect spriteData = new MagicEffect("/scene/" + spriteName + ".sprite", "/scene/" + spriteName + ".png");

        Npc npc = new Npc(spriteData);
        npc.npcType = 65;                             // 场景精灵类型
        npc.posX = posX;
        npc.posY = posY;
        npc.phase = type;
        npc.setAnimation(frame);
        npc.enabled = true;
        npc.serial = spriteCount;                     // 精灵序号
        sprites[spriteCount++] = npc;
    }

    /**
     * 添加精灵并按类型和章节决定是否启用
     *
     * @param spriteName 精灵名称（用于加载资源）
     * @param posX       初始X坐标
     * @param posY       初始Y坐标
     * @param frame      初始动画
     * @param type       精灵类型
     * @param phase      所属章节
     * @param helpTopic   写入精灵的 frame
     */
    private static void addSprite(String spriteName, int posX, int posY, int frame, int type, int phase, int mapIndex) {
        MagicEffect spriteData = null;

        // mjian、chuan、hongy 的资源在 /scene/ 下，其余在 /npc/ 下
        if (!spriteName.equals("mjian")
                && !spriteName.equals("chuan")
                && !spriteName.equals("hongy")) {
            spriteData = new MagicEffect("/npc/" + spriteName + ".sprite", "/npc/" + spriteName + ".png");
        } else {
            spriteData = new MagicEffect("/scene/" + spriteName + ".sprite", "/scene/" + spriteName + ".png");
        }


        Npc npc = new Npc(type, spriteData);
        npc.frame = mapIndex;
        npc.posX = posX;
        npc.posY = posY;
        npc.homeX = posX;
        npc.homeY = posY;
        npc.setAnimation(frame);

        // For type 88, chapter stores the sprite's chapter, which the teleport check reads later. The sprite
        // is enabled only in that chapter and is never solid.
        if (npc.npcType == 88) {
            // 传送点：只在所属章节启用
            npc.chapter = phase;
            if (phase == savedLives) {
                npc.enabled = true;
                npc.solid = false;
            } else {
                npc.enabled = false;
                npc.solid = false;
            }
        } else if (npc.npcType == 56) {
            // 按章节放到固定位置
            npc.enabled = true;
            if (savedLives == 18) {
                npc.posX = 255;
                npc.posY = 330;
            }
            if (savedLives == 21) {
                npc.posX = 210;
                npc.posY = 405;
            }
            if (savedLives == 25) {
                npc.posX = 323;
                npc.posY = 338;
            }
            if (savedLives == 34) {
                npc.posX = 375;
                npc.posY = 405;
            }
            if (savedLives == 37) {
                npc.posX = 450;
                npc.posY = 415;
            }
            if (savedLives == 40) {
                npc.posX = 425;
                npc.posY = 338;
            }
        } else {
            // Phase 0 sprites are always enabled and solid. Others show, non-solid, only after
            // chapter 1, while phase >= chapter, and only if the type is not 65, 64, 63 or 51. For
            // example, phase 5 shows in chapters 2 to 5 but not in 6.
            if (phase == 0) {
                npc.enabled = true;
                npc.solid = true;
            } else {
                if (npc.npcType != 65
                        && npc.npcType != 64
                        && npc.npcType != 63
                        && npc.npcType != 51
                        && savedLives > 1 && phase >= savedLives) {
                    npc.enabled = true;
                    npc.solid = false;
                } else {
                    npc.enabled = false;
                    npc.solid = false;
                }
            }
        }
        npc.serial = spriteCount;
        sprites[spriteCount++] = npc;
    }

    /**
     * 将摄像机推进指定的图块列数和行数
     *
     * @param cols 推进列数
     * @param rows 推进行数
     */
    private void fillTiles(int cols, int rows) {
        // 水平方向推进
        int steps = cols * tileWidth;
        // Calls slideCameraStep once per stepX pixels, rounded up: 3 columns of 16 px at stepX 4
        // gives 12 calls. stepX and stepY must be positive, or the loops never end.
        for (int i = 0; i < steps; i += player.stepX) {
            slideCameraStep(3);
        }

        // 垂直方向推进
        steps = rows * tileHeight;
        for (int i = 0; i < steps; i += player.stepY) {
            slideCameraStep(1);
        }
    }

    /**
     * 将摄像机推进指定的图块列数和行数，并各多推进 8 像素
     */
    private void fillTilesPadded(int cols, int rows) {
        // 水平方向推进
        int steps = cols * tileWidth + 8;
        // The extra 8 px add calls: 3 columns of 16 px at stepX 4 gives 56/4 = 14 calls.
        for (int i = 0; i < steps; i += player.stepX) {
            slideCameraStep(3);
        }

        // 垂直方向推进
        steps = rows * tileHeight + 8;
        for (int i = 0; i < steps; i += player.stepY) {
            slideCameraStep(1);
        }
    }

    /**
     * 将摄像机推进指定的列数和行数
     */
    private void fillTilesAt(int cols, int rows) {
        // 水平方向推进
        for (int i = 0; i < cols; i++) {
            // Unlike fillTiles, these counts are calls to slideCamera, not pixels.
            slideCamera(3);
        }

        // 垂直方向推进
        for (int i = 0; i < rows; i++) {
            slideCamera(1);
        }
    }

    /**
     * 检查玩家是否按指定方向走到了触发点
     *
     * @param obj          触发点精灵
     * @param chapterIndex 章节
     * @param triggerType  触发方向 (0=上，1=下，2=左，3=右)
     * @return 是否触发
     */
    private static boolean isTriggerHit(Npc obj, int chapterIndex, int triggerType) {
        // posX/posY are treated as the centre, so this yields the top-left corner, which is then
        // moved one step ahead. A hit needs the facing, the chapter and triggerType to match, and
        // the result is compared with the trigger's posX/posY.
        int playerX = player.posX - (player.width >> 1);
        int playerY = player.posY - (player.height >> 1);

        // 计算玩家前进一步后的位置
        switch (player.step) {
            case 0: // 上
                playerY -= player.stepY;
                break;
            case 1: // 下
                playerY += player.stepY;
                break;
            case 2: // 左
                playerX -= player.stepX;
                break;
            case 3: // 右
                playerX += player.stepX;
                break;
            default:
                break;
        }

        // 向上走过触发点
        if (triggerType == 0 && player.step == 0
                && savedLives == chapterIndex && playerY <= obj.posY) {
            return true;
        }
        // 向下走过触发点
        if (triggerType == 1 && player.step == 1
                && savedLives == chapterIndex && playerY >= obj.posY) {
            return true;
        }
        // 向左走过触发点
        if (triggerType == 2 && player.step == 2
                && savedLives == chapterIndex && playerX <= obj.posX) {
            return true;
        }
        // 向右走过触发点
        if (triggerType == 3 && player.step == 3
                && savedLives == chapterIndex && playerX >= obj.posX) {
            return true;
        }

        return false;
    }

    /**
     * 检查玩家是否可以移动到目标位置
     *
     * @return 是否可以移动（false表示被阻挡）
     */
    private boolean canMovePlayer() {
        // Tests the player's box one step ahead. Map bounds come first: the top limit is y 16, and
        // the right and bottom edges are exclusive. Then come nine terrain points (corners, edge
        // midpoints, centre), then sprites, then teleports. Terrain is sampled only at those nine
        // points.
        int newX = player.posX - (player.width >> 1);
        int newY = player.posY - (player.height >> 1);


        // 根据移动方向计算新位置
        switch (player.step) {
            case 0:  // 上
                newY -= player.stepY;
                break;
            case 1:  // 下
                newY += player.stepY;
                break;
            case 2:  // 左
                newX -= player.stepX;
                break;
            case 3:  // 右
                newX += player.stepX;
                break;
        }
        // 检查地图边界
        if (newX < 0) {
            return false;
        } else if (newY < 16) {
            return false;// 顶部是 16
        } else if ((newX + player.width) >= mapCols * tileWidth) {
            return false;
        } else if ((newY + player.height) >= mapRows * tileHeight) {
            return false;
        }

        // 检查地形（9个检测点）
        if (!isWalkable((newX + (player.width >> 1)) / tileWidth, (newY) / tileHeight))//上
        {
            return false;
        }
        if (!isWalkable((newX + (player.width >> 1)) / tileWidth, (newY + player.height) / tileHeight))//下
        {
            return false;
        }
        if (!isWalkable((newX) / tileWidth, (newY + (player.height >> 1)) / tileHeight))//左
        {
            return false;
        }
        if (!isWalkable((newX + player.width) / tileWidth, (newY + (player.height >> 1)) / tileHeight)) {
            return false;//右
        }
        if (!isWalkable((newX) / tileWidth, (newY) / tileHeight))//左上
        {
            return false;
        }
        if (!isWalkable((newX + player.width) / tileWidth, (newY) / tileHeight))//右上
        {
            return false;
        }
        if (!isWalkable((newX + player.width) / tileWidth, (newY + player.height) / tileHeight))//右下
        {
            return false;
        }
        if (!isWalkable((newX) / tileWidth, (newY + player.height) / tileHeight))//左下
        {
            return false;
        }
        if (!isWalkable((newX + (player.width >> 1)) / tileWidth, (newY + (player.height >> 1)) / tileHeight))//中心

        {
            return false;
        }

        // 检查与其他精灵的碰撞
        boolean canMove = true;


        // Only enabled, on-screen sprites within 20 tiles on both axes count. The player is
        // excluded by comparing serial, its creation index.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null && sprites[i].enabled && isOnScreen(sprites[i])) {
                // 类型 3、4、2、88 不参与碰撞
                if (sprites[i].npcType == 3
                        || sprites[i].npcType == 4
                        || sprites[i].npcType == 2
                        || sprites[i].npcType == 88) {
                    continue;
                }

                // Distance is in whole tiles between positions. For example, 100 px apart with 16
                // px tiles gives 6 tiles.
                int curI=Math.abs(sprites[i].posX-player.posX)/tileWidth;
                int curJ=Math.abs(sprites[i].posY-player.posY)/tileHeight;

                // 只检查附近的其他精灵
                if (sprites[i].serial != player.serial&&curI<20&&curJ<20) {
                    if (sprites[i].overlaps(newX, newY, player)) {
                        canMove = false;
                    }
                    if (!canMove) {
                        // 类型大于4的精灵一般可穿过
                        if (sprites[i].npcType > 4) {
                            // Among the passable types above 4, type 65 with animIndex 0 and type
                            // 68 still block.
                            if (sprites[i].npcType == 65 && sprites[i].animIndex == 0) {
                                return false;
                            }
                            if (sprites[i].npcType == 68) {
                                return false;
                            }
                            // The first nearby overlapping sprite decides the result. Returning
                            // true here skips the remaining sprites and the teleport check below
                            // for this step.
                            return true;
                        }
                        return false;
                    }
                }
            }
        }

        // 检查传送点(类型88)
        for (int i = 0; i < spriteCount; i++) {
            // Reached only if no sprite collision returned earlier. A teleport must be enabled, on
            // screen and not the player.
            if (sprites[i] != null && sprites[i].enabled && isOnScreen(sprites[i]) &&
                    sprites[i].npcType == 88 &&
                    sprites[i].serial != player.serial) {
                // 各章节传送点的触发方向
                final int[] blockedCurrent = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 2, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                // 各章节建议的人物等级
                int level[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 25, 0, 0, 0, 35, 0, 45, 0, 0,
                        60, 0, 0, 0, 0, 0, 72, 0, 0, 0, 90, 0, 0, 0, 0, 99, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                // While blocked is true, no teleport fires. Both tables are indexed by the
                // teleport's chapter field, so every chapter given to a type-88 sprite must lie
                // within them. The direction codes follow isTriggerHit.
                if (blocked == false &&
                        isTriggerHit(
                                sprites[i],
                                sprites[i].chapter,
                                blockedCurrent[sprites[i].chapter])) {
                    // Only these chapters read the level table. They ask for confirmation instead
                    // of starting at once.
                    if (sprites[i].chapter!=13&&
                     sprites[i].chapter != 19 &&
                     sprites[i].chapter != 23 &&
                     sprites[i].chapter != 25 &&
                     sprites[i].chapter != 28 &&
                     sprites[i].chapter != 34 &&
                     sprites[i].chapter != 38 &&
                     sprites[i].chapter != 43)
                    {
                        playClickSound();
                        loadCartoon(sprites[i].chapter);
                        if (savedLives == 21) {
                            enterMap(17, 0, 0, 0);
                        }
                        // Returning false blocks the step that reached the teleport. savedLives is
                        // read after loadCartoon has run.
                        return false;
                    }
                    // 有等级要求的章节先询问是否尝试
                    startSceneEvent("人物未到"+level[sprites[i].chapter]+"级，未升级装备和技能切勿尝试。\n是否要尝试？", true);
                }
            }
        }
        return true;
    }

    /**
     * 检测玩家前方的场景触发器 (npcType==88)
     */
    private boolean checkInteract()
    {
        // 计算目标位置
        int nx = player.posX - (player.width >> 1);
        // Target box: the player's top-left corner shifted one step in the facing direction (0 up,
        // 1 down, 2 left, 3 right). The same setup opens checkTransitions and checkCollisions.
        int ny = player.posY - (player.height >> 1);
        switch (player.step)
        {
        case 0:
            ny -= player.stepY;
            break;
        case 1:
            ny += player.stepY;
            break;
        case 2:
            nx -= player.stepX;
            break;
        case 3:
            nx += player.stepX;
            break;
        }
        // 检测边界
        if (nx < 0 || ny < 16 || nx + player.width >= mapCols * tileWidth || ny + player.height >= mapRows * tileHeight)
        {
            // Outside the map, or within 16 px of its top, no trigger is checked.
            return false;
        }
        // 遍历所有 NPC — 只能与 npcType==88 交互
        for (int i = 0; i < spriteCount; i++)
        {
            if (sprites[i] == null || !sprites[i].enabled || !isOnScreen(sprites[i])) continue;
            // An equal serial marks the player itself, which is skipped.
            if (sprites[i].npcType == 88 && sprites[i].serial != player.serial)
            {
                // Both tables hold 70 entries indexed by chapter, so a trigger's chapter must stay
                // in 0..69 or the lookup throws.
                int[] levelAfter = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 2, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                int[] unlockLevels = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 25, 0, 0, 0, 35, 0, 45, 0, 0,
                        60, 0, 0, 0, 0, 0, 72, 0, 0, 0, 90, 0, 0, 0, 0, 99, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                if (!blocked && isTriggerHit(sprites[i], sprites[i].chapter, levelAfter[sprites[i].chapter]))
                {
                    // These spawn ids are exactly the entries with a non-zero value in
                    // unlockLevels. They skip the cartoon and go to the level prompt, so this list
                    // and that table must change together.
                    if (sprites[i].chapter != 13 && sprites[i].chapter != 19 && sprites[i].chapter != 23 && sprites[i].chapter != 25 && sprites[i].chapter != 28 && sprites[i].chapter != 34 && sprites[i].chapter != 38 && sprites[i].chapter != 43)
                    {
                        playClickSound();
                        loadCartoon(sprites[i].chapter);
                        // Entering map 17 follows the cartoon only in chapter 21.
                        if (savedLives == 21)
                        {
                            enterMap(17, 0, 0, 0);
                        }
                        return false;
                    }
                    // 需要等级的场景先询问玩家
                    startSceneEvent("人物未到" + unlockLevels[sprites[i].chapter] + "级，未升级装备和技能切勿尝试。\n是否要尝试？", true);
                }
            }
        }
        // true means no cartoon was started, including when only the prompt was shown.
        return true;
    }
    private void updateLevers()
    {
        if (currentMap == 70)
        {
            int px = 0;
            int py = 0;
            if (player != null)
            {
                px = player.posX - (player.width >> 1);
                py = player.posY - (player.height >> 1);
            }
            for (int i = 0; i < effectCount; i++)
            {
                if (!effects[i].active) continue;
                // 站在不同的机关上切换对应画面帧, 点击按钮后传送
                if (effects[i].collides(px, py, player, 2))
                {
                    effects[i].setFrame(1);
                    if (clickedIn(actionButtonX, actionButtonY, 80, 75))
                    {
                        playClickSound();
                        if (savedLives >= 42)
                        {
                            enterMap(9, 36, 29, 2);
                        }
                        else
                        {
                            startSceneEvent("时机未到\n暂时不能回去", false);
                        }
                    }
                }
                else if (effects[i].collides(px, py, player, 3))
                {
                    effects[i].setFrame(2);
                    if (clickedIn(actionButtonX, actionButtonY, 80, 75))
                    {
                        playClickSound();
                        if (savedLives >= 18)
                        {
                            enterMap(10, 28, 37, 0);
                        }
                        else
                        {
                            startSceneEvent("时机未到\n未开启", false);
                        }
                    }
                }
                else if (effects[i].collides(px, py, player, 4))
                {
                    effects[i].setFrame(3);
                    if (clickedIn(actionButtonX, actionButtonY, 80, 75))
                    {
                        playClickSound();
                        if (savedLives >= 18)
                        {
                            enterMap(14, 37, 17, 2);
                        }
                        else
                        {
                            startSceneEvent("时机未到\n未开启", false);
                        }
                    }
                }
                else if (effects[i].collides(px, py, player, 5))
                {
                    effects[i].setFrame(4);
                    if (clickedIn(actionButtonX, actionButtonY, 80, 75))
                    {
                        playClickSound();
                        if (savedLives >= 25)
                        {
                            enterMap(18, 3, 10, 3);
                        }
                        else
                        {
                            startSceneEvent("时机未到\n未开启", false);
                        }
                    }
                }
                else if (effects[i].collides(px, py, player, 6))
                {
                    effects[i].setFrame(5);
                    if (clickedIn(actionButtonX, actionButtonY, 80, 75))
                    {
                        playClickSound();
                        if (savedLives >= 40)
                        {
                            enterMap(36, 8, 3, 1);
                        }
                        else
                        {
                            startSceneEvent("时机未到\n未开启", false);
                        }
                    }
                }
                else if (effects[i].collides(px, py, player, 9))
                {
                    effects[i].setFrame(6);
                    if (clickedIn(actionButtonX, actionButtonY, 80, 75))
                    {
                        playClickSound();
                        if (savedLives >= 21)
                        {
                            enterMap(15, 10, 3, 1);
                        }
                        else
                        {
                            startSceneEvent("时机未到\n未开启", false);
                        }
                    }
                }
                else if (effects[i].collides(px, py, player, 7))
                {
                    effects[i].setFrame(7);
                    if (clickedIn(actionButtonX, actionButtonY, 80, 75))
                    {
                        playClickSound();
                        if (savedLives >= 37)
                        {
                            enterMap(31, 4, 24, 3);
                        }
                        else
                        {
                            startSceneEvent("时机未到\n未开启", false);
                        }
                    }
                }
                else if (effects[i].collides(px, py, player, 8))
                {
                    effects[i].setFrame(8);
                    if (clickedIn(actionButtonX, actionButtonY, 80, 75))
                    {
                        playClickSound();
                        if (savedLives >= 34)
                        {
                            enterMap(27, 4, 10, 3);
                        }
                        else
                        {
                            startSceneEvent("时机未到\n未开启", false);
                        }
                    }
                }
                else
                {
                    effects[i].setFrame(0);
                }
            }
        }
    }
    private void triggerEvents()
    {
        // 激活本章节在当前地图上指定的传送点
        for (int j = 0; j < triggerSteps[savedLives].length; j++)
        {
            if (currentMap != triggerSteps[savedLives][j]) continue;
            for (int i = 0; i < spriteCount; i++)
            {
                if (sprites[i] != null && sprites[i].enabled && sprites[i].npcType == 64 && sprites[i].delayC == triggerIds[savedLives][j])
                {
                    sprites[i].setAnimation(1);
                }
            }
        }
    }
    private boolean checkTransitions()
    {
        int nx = player.posX - (player.width >> 1);
        int ny = player.posY - (player.height >> 1);
        switch (player.step)
        {
        case 0:
            ny -= player.stepY;
            break;
        case 1:
            ny += player.stepY;
            break;
        case 2:
            nx -= player.stepX;
            break;
        case 3:
            nx += player.stepX;
            break;
        }
        boolean noCollision = true;
        for (int i = 0; i < spriteCount; i++)
        {
            if (sprites[i] == null || !sprites[i].enabled || !isOnScreen(sprites[i])) continue;
            // Types 2, 3 and 4 never block or trigger. Below, the player itself and sprites 20 or
            // more tiles away are skipped.
            if (sprites[i].npcType == 3 || sprites[i].npcType == 4 || sprites[i].npcType == 2) continue;
            int dx = Math.abs(sprites[i].posX - player.posX) / tileWidth;
            int dy = Math.abs(sprites[i].posY - player.posY) / tileHeight;
            if (sprites[i].serial == player.serial || dx >= 20 || dy >= 20) continue;
            // AABB 碰撞
            if (sprites[i].overlaps(nx, ny, player))
            {
                noCollision = false;
            }
            // Only the first overlapping sprite is handled; the method returns from inside this
            // block.
            if (!noCollision)
            {
                // Any positive type ends the check with true, type 64 after its door handling. A
                // type of 0 or less returns false.
                if (sprites[i].npcType > 0)
                {
                    if (sprites[i].npcType == 64)
                    {
                        if (currentMap == 3 && sprites[i].delayA == 2)
                        {
                            tutorialDone = true;
                        }
                        if (currentMap == 2 && sprites[i].delayA == 3)
                        {
                            tutorialDone = false;
                        }
                        // This case returns false before any lock is set and before eventMap is
                        // cleared.
                        if (savedLives == 16 && currentMap == 11 && sprites[i].delayA == 12 && !EquipMenu.fullVersionUnlocked)
                        {
                            EquipMenu.prepareItem(7);
                            return false;
                        }
                        if (currentMap == 2 && sprites[i].delayA == 1)
                        {
                            // blocked stops checkInteract from firing triggers while the notice is
                            // up.
                            blocked = true;
                            startSceneEvent("目前无法进入", false);
                        }
                        else if (savedLives < 15 && currentMap == 9 && sprites[i].delayA == 70)
                        {
                            blocked = true;
                            startSceneEvent("暂时不能出蜀山", false);
                        }
                        else if (savedLives >= 13 && currentMap == 7 && sprites[i].delayA == 4)
                        {
                            blocked = true;
                            startSceneEvent("还是先别回蜀山派", false);
                        }
                        else if (savedLives < 18 && currentMap == 10 && sprites[i].delayA == 70)
                        {
                            blocked = true;
                            startSceneEvent("目前无法进入", false);
                        }
                        else if (savedLives < 54 && currentMap == 29 && sprites[i].delayA == 70)
                        {
                            blocked = true;
                            startSceneEvent("目前无法进入", false);
                        }
                        else if (savedLives == 59 && currentMap == 17 && sprites[i].delayA == 18)
                        {
                            blocked = true;
                            startSceneEvent("目前无法进入", false);
                        }
                        else if (savedLives < 67 && currentMap == 41 && sprites[i].delayA == 44)
                        {
                            blocked = true;
                            startSceneEvent("目前无法进入", false);
                        }
                        else if (savedLives == 67 && currentMap == 42 && sprites[i].delayA == 43)
                        {
                            blocked = true;
                            startSceneEvent("目前无法进入", false);
                        }
                        else
                        {
                            if (savedLives == 3 && currentMap == 1 && sprites[i].delayA == 0)
                            {
                                loadCartoon(savedLives);
                            }
                            if (currentMap == 6)
                            {
                                if (savedLives == 11)
                                {
                                    enterMap(47, 0, 0, 0);
                                    loadCartoon(savedLives);
                                }
                                else
                                {
                                    // 回到记录的地点
                                    int mapId = returnPoint[0];
                                    int nx2 = returnPoint[1];
                                    int ny2 = returnPoint[2];
                                    int dir = returnPoint[3];
                                    exitDirection = dir;
                                    PlayerData.savedPosition[0] = nx2;
                                    PlayerData.savedPosition[1] = ny2;
                                    changeState(4);
                                    currentMap = mapId;
                                    if (returnPoint[0] == 2)
                                    {
                                        tutorialDone = true;
                                    }
                                }
                            }
                            else
                            {
                                // delayB -> nx, delayC -> ny, doorDirection -> direction
                                int nx2 = sprites[i].delayB;
                                int ny2 = sprites[i].delayC;
                                int dir = sprites[i].doorDirection;
                                enterMap(sprites[i].delayA, nx2, ny2, dir);
                            }
                        }
                        // Cleared for every type-64 hit, including the locked ones.
                        eventMap = null;
                    }
                    return true;
                }
                return false;
            }
        }
        return true;
    }
    private boolean checkCollisions()
    {
        int nx = player.posX - (player.width >> 1);
        int ny = player.posY - (player.height >> 1);
        switch (player.step)
        {
        case 0:
            ny -= player.stepY;
            break;
        case 1:
            ny += player.stepY;
            break;
        case 2:
            nx -= player.stepX;
            break;
        case 3:
            nx += player.stepX;
            break;
        }
        boolean noCollision = true;
        for (int i = 0; i < spriteCount; i++)
        {
            if (sprites[i] == null || !sprites[i].enabled || !isOnScreen(sprites[i])) continue;
            int ttype = sprites[i].npcType;
            // Walk-through types and scene triggers (88) are skipped here; checkInteract handles
            // the triggers.
            if (ttype == 1 || ttype == 3 || ttype == 4 || ttype == 2 || ttype == 88) continue;
            int dx = Math.abs(sprites[i].posX - player.posX) / tileWidth;
            int dy = Math.abs(sprites[i].posY - player.posY) / tileHeight;
            if (sprites[i].serial == player.serial || dx >= 20 || dy >= 20) continue;
            if (sprites[i].overlaps(nx, ny, player))
            {
                noCollision = false;
            }
            if (!noCollision)
            {
                if (sprites[i].npcType == 65 && sprites[i].animIndex == 0)
                {
                    player.interactPending = true;
                    player.interactType = sprites[i].npcType;
                    player.interactIndex = i;
                    InfoScreen.chestId = sprites[i].phase;
                    sprites[i].interactPending = true;
                    // sprites[0] carries the interaction bubble, so slot 0 must be filled whenever
                    // this runs.
                    sprites[0].setTagFrame(3);
                }
                // npcType 120-124 = 特殊交互 NPC
                if (sprites[i].npcType == 120 || sprites[i].npcType == 121 || (sprites[i].npcType == 122 || sprites[i].npcType == 123) || sprites[i].npcType == 124)
                {
                    if (sprites[i].animIndex == 0)
                    {
                        player.interactPending = true;
                        player.interactType = sprites[i].npcType;
                        player.interactIndex = i;
                        sprites[i].interactPending = true;
                        sprites[0].setTagFrame(3);
                    }
                }
                else if (sprites[i].npcType != 63 && sprites[i].npcType != 64 && sprites[i].npcType != 56 && sprites[i].npcType != 1
                        && sprites[i].npcType != 3 && sprites[i].npcType != 4 && sprites[i].npcType != 2
                        && (sprites[i].npcType > 0 && sprites[i].npcType <= 54 || sprites[i].npcType >= 70 && sprites[i].npcType <= 78
                        || sprites[i].npcType >= 40 && sprites[i].npcType <= 45))
                {
                    player.interactPending = true;
                    player.interactType = sprites[i].npcType;
                    sprites[i].interactPending = true;
                    sprites[0].setTagFrame(3);
                }
                // Any overlap returns false, whether or not it set an interaction.
                return false;
            }
            // Reached for every sprite checked without overlap, so an earlier pending interaction
            // is cleared.
            player.interactPending = false;
            sprites[i].interactPending = false;
            player.interactIndex = 0;
            player.interactType = 0;
        }
        return true;
    }
    private boolean isOnScreen(Npc sprite)
    {
        if (sprite == null) return false;
        // A margin of one hitWidth at the sides and one hitHeight below lets partly visible
        // sprites still count; the top has no margin.
        return (sprite.posX + sprite.hitWidth / 2) > (-cameraOffsetX - sprite.hitWidth) && (sprite.posY + sprite.height / 2) > (-cameraOffsetY) && (sprite.posX - sprite.hitWidth / 2) < (-cameraOffsetX + screenWidth + sprite.hitWidth) && (sprite.posY - sprite.height / 2) < (-cameraOffsetY + screenHeight + sprite.hitHeight);
    }
    private boolean isWalkable(int x, int y)
    {
        if (x < 0 || x >= mapCols || y < 0 || y >= mapRows)
        {
            return false;
        }
        // A non-zero collision cell is walkable; outside the map nothing is.
        return collisionMap[x][y] != 0 && collisionMap[x][y] != 0;
    }
    private void centerOnActor(int npcType)
    {
        int targetX = 0;
        int targetY = 0;
        cameraOffsetY = 0;
        cameraOffsetX = 0;
        player.posX = 0;
        player.posY = 0;
        player.screenX = 0;
        player.screenY = 0;
        for (int i = 0; i < spriteCount; i++)
        {
            if (sprites[i] != null && sprites[i].npcType == npcType)
            {
                targetX = sprites[i].posX;
                targetY = sprites[i].posY;
                break;
            }
        }
        // If no sprite has that type, the view is filled at 0,0.
        fillTilesAt(targetX, targetY);
        busy = false;
        player.step = 1;
    }
    private void centerOnActorLoad(int npcType)
    {
        int targetX = 0;
        int targetY = 0;
        cameraOffsetY = 0;
        cameraOffsetX = 0;
        player.posX = 0;
        player.posY = 0;
        player.screenX = 0;
        player.screenY = 0;
        loading = true;
        for (int i = 0; i < spriteCount; i++)
        {
            if (sprites[i] != null && sprites[i].npcType == npcType)
            {
                targetX = sprites[i].posX;
                targetY = sprites[i].posY;
                break;
            }
        }
        fillTilesAt(targetX, targetY);
        busy = false;
        player.step = 1;
        // Only the loading variant counts steps while recording.
        if (locked)
        {
            stepCount++;
        }
    }
    private void slideCamera(int direction)
    {
        // The camera scrolls while it can. Once it reaches a map edge, or the player is short of
        // the centre, the player moves on screen instead.
        if (isDirectionVisible(direction))
        {
            if (moveCamera(direction, 1, 1))
            {
                player.moveByUnit(direction);
                return;
            }
            player.tryMoveStep(direction, 0, 0, screenWidth, screenHeight);
            return;
        }
        player.tryMoveStep(direction, 0, 0, screenWidth, screenHeight);
    }
    private void slideCameraStep(int direction)
    {
        if (isDirectionVisible(direction))
        {
            if (moveCamera(direction, player.stepX, player.stepY))
            {
                player.moveByStep(direction);
                return;
            }
            player.tryMoveSmooth(direction, 0, 0, screenWidth, screenHeight);
            return;
        }
        player.tryMoveSmooth(direction, 0, 0, screenWidth, screenHeight);
    }
    /**
     * Scrolling starts only once the player is past the screen centre in the moving direction. The
     * horizontal test reads screenX, and the vertical one screenY less 30.
     */
    private static boolean isDirectionVisible(int direction)
    {
        int px = player.screenX;
        int py = player.screenY - 30;
        int hw = screenWidth / 2;
        int hh = screenHeight / 2;
        switch (direction)
        {
        case 3:
            if (px < hw)
            {
                return false;
            }
            break;
        case 2:
            if (px > hw)
            {
                return false;
            }
            break;
        case 1:
            if (py < hh)
            {
                return false;
            }
            break;
        case 0:
            if (py > hh)
            {
                return false;
            }
            break;
        }
        return true;
    }
    private boolean moveCamera(int direction, int stepX, int stepY)
    {
        switch (direction)
        {
        case 3:
            // 到达右边界
            if (cameraOffsetX > screenWidth - mapCols * tileWidth)
            {
                cameraOffsetX -= stepX;
                if (cameraOffsetX < screenWidth - mapCols * tileWidth)
                {
                    cameraOffsetX = screenWidth - mapCols * tileWidth;
                }
                return true;
            }
            return false;
        case 2:
            // 到达左边界
            if (cameraOffsetX < 0)
            {
                cameraOffsetX += stepX;
                if (cameraOffsetX > 0)
                {
                    cameraOffsetX = 0;
                }
                return true;
            }
            return false;
        case 1:
            // 到达下边界
            if (cameraOffsetY > screenHeight - mapRows * tileHeight)
            {
                cameraOffsetY -= stepY;
                if (cameraOffsetY < screenHeight - mapRows * tileHeight)
                {
                    cameraOffsetY = screenHeight - mapRows * tileHeight;
                }
                return true;
            }
            return false;
        case 0:
            // 到达上边界
            if (cameraOffsetY < 0)
            {
                cameraOffsetY += stepY;
                if (cameraOffsetY > 0)
                {
                    cameraOffsetY = 0;
                }
                return true;
            }
            return false;
        }
        // An unknown direction reports true without moving.
        return true;
    }

    private void loadMap(String mapName)
    {
        loading = true;
        sectionCount = 0;
        try
        {
            InputStream in = getClass().getResourceAsStream(mapName);
            int len = in.available();
            byte[] buff = new byte[1];
            StringBuffer reader = new StringBuffer();
            String[] names = new String[6];
            boolean start = false;
            for (int i = 0; i < len / 2; i++)
            {
                in.read(buff);
                // Header format: names sit between "$" and "#", and "^" ends the header; at most
                // half the stream is scanned. The "#" test runs before the append and the "$" test
                // after it, so neither marker enters a name. More than six names overflows names
                // and is caught below.
                if (new String(buff).equals("^"))
                    break; // 名称段结束
                if (new String(buff).equals("#"))
                {
                    start = false;
                    names[sectionCount++] = reader.toString();
                    reader = new StringBuffer();
                }
                if (start)
                {
                    reader.append(new String(buff));
                }
                if (new String(buff).equals("$"))
                {
                    start = true;
                    reader = new StringBuffer();
                }
            }
            // The last named section is the collision layer, so only the first sectionCount-1
            // names are image layers. With no section at all the size is -1, the allocation
            // throws, and the catch below leaves the map fields as far as they were written.
            String[] sections = new String[sectionCount - 1];
            for (int i = 0; i < sections.length; i++)
            {
                sections[i] = names[i];
            }
            // Each value is one unsigned byte, so map size in tiles and tile size in pixels are
            // 0..255.
            mapCols = in.read();
            mapRows = in.read();
            tileWidth = in.read();
            tileHeight = in.read();
            // The file holds sectionCount layers, the last being collision, then sectionCount-1
            // more layers of the same size, each stored row by row.
            byte[][] mapData = new byte[sectionCount][mapCols * mapRows];
            for (int i = 0; i < mapData.length; i++)
            {
                in.read(mapData[i]);
            }
            byte[][] mobData = new byte[sectionCount - 1][mapCols * mapRows];
            for (int i = 0; i < mobData.length; i++)
            {
                in.read(mobData[i]);
            }
            in.close();
            layer1 = new byte[sectionCount - 1][mapCols][mapRows];
            layer2 = new byte[sectionCount - 1][mapCols][mapRows];
            collisionMap = new int[mapCols][mapRows];
            int index = 0;
            for (int i = 0; i < layer1.length; i++)
            {
                index = 0;
                for (int j = 0; j < mapRows; j++)
                    for (int k = 0; k < mapCols; k++)
                    {
                        // The file is row-major while the arrays are indexed [x][y], hence the
                        // inner loop over x.
                        layer1[i][k][j] = mapData[i][index++];
                    }
            }
            for (int i = 0; i < layer2.length; i++)
            {
                index = 0;
                for (int j = 0; j < mapRows; j++)
                    for (int k = 0; k < mapCols; k++)
                    {
                        layer2[i][k][j] = mobData[i][index++];
                    }
            }
            // 最后一段是碰撞层
            index = 0;
            for (int j = 0; j < mapRows; j++)
                for (int k = 0; k < mapCols; k++)
                {
                    collisionMap[k][j] = mapData[sectionCount - 1][index++];
                }
            cameraOffsetX = 0;
            cameraOffsetY = 0;
            // One extra column and row cover a partly visible tile. For example, 640/16 = 40 gives
            // 41 columns, and 360/16 = 22 gives 23 rows.
            if (screenWidth / tileWidth == 0)
            {
                viewCols = screenWidth / tileWidth;
            }
            else
            {
                viewCols = screenWidth / tileWidth + 1;
            }
            if (screenHeight / tileHeight == 0)
            {
                viewRows = screenHeight / tileHeight;
            }
            else
            {
                viewRows = screenHeight / tileHeight + 1;
            }
            if (bgTileA == null)
            {
                // Addition binds tighter than the shift, so this is (viewCols + 1) * 16. With 41
                // columns and 23 rows the buffer is 672 x 384. Both buffers are made once and
                // reused for later maps.
                bgTileA = Image.createImage(viewCols + 1 << 4, viewRows + 1 << 4);
            }
            if (bgTileB == null)
            {
                bgTileB = Image.createImage(viewCols + 1 << 4, tileHeight);
            }
            mapGraphics = bgTileA.getGraphics();
            scrollGraphics = bgTileB.getGraphics();
            // The old map image is dropped and collected before the next is loaded, so both need
            // not be in memory at once. layerCount is set after this call because the call zeroes
            // it.
            clearMapImage();
            layerCount = sections.length;
            mapImage = BackgroundRenderer.loadImage("/map/" + sections[0] + ".png");
            System.gc();
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }
    private void clearMapImage()
    {
        mapImage = null;
        layerCount = 0;
        System.gc();
    }

	public final void keyPressed(int keyCode) {
		// While the pause page is shown, only fire keys do anything; they close it and turn
		// sound back on if it was on before the pause.
		if (paused) {
			if (keyCode == 53 || keyCode == -5) {
				paused = false;
				if (soundBeforePause) {
					soundEnabled = true;
					soundBeforePause = false;
					return;
				}
				soundEnabled = false;
			}

		} else if (!busy) {
			// 50, 52, 54 and 56 are the MIDP codes for keypad 2, 4, 6 and 8, and 53 is keypad 5.
			// The negative codes are device-specific keys mapped to the same actions.
			switch(keyCode) {
			case -22:
			case -11:
			case -7:
			case 22:
				rightSoftPressed = true;
				return;
			case -21:
			case -6:
			case 21:
				leftSoftPressed = true;
				return;
			case -5:
			case 53:
				firePressed = true;
				return;
			case -4:
			case 54:
				// Direction keys are ignored while a dialog or overlay is open, except in
				// sub-state 17.
				if (!dialogActive && !dialogOpen || subState == 17) {
					rightPressed = true;
					return;
				}
				break;
			case -3:
			case 52:
				if (!dialogActive && !dialogOpen || subState == 17) {
					leftPressed = true;
					return;
				}
				break;
			case -2:
			case 56:
				if (!dialogActive && !dialogOpen || subState == 17) {
					downPressed = true;
				}
				break;
			case -1:
			case 50:
				if (!dialogActive && !dialogOpen || subState == 17) {
					upPressed = true;
					return;
				}
			}

		}
	}

	/**
	 * Releases clear their flags in every state, so a key held when a dialog opens is still
	 * cleared.
	 */
	public final void keyReleased(int keyCode) {
		switch(keyCode) {
		case -22:
		case -11:
		case -7:
		case 22:
			rightSoftPressed = false;
			return;
		case -21:
		case -6:
		case 21:
			leftSoftPressed = false;
			return;
		case -5:
		case 53:
			firePressed = false;
			return;
		case -4:
		case 54:
			rightPressed = false;
			return;
		case -3:
		case 52:
			leftPressed = false;
			return;
		case -2:
		case 56:
			downPressed = false;
			break;
		case -1:
		case 50:
			upPressed = false;
			return;
		}
	}

	public static void resetKeys() {
		// Also zeroes marqueeOffset, so call this wherever both key flags and that counter must start
		// fresh.
		marqueeOffset = 0;
		leftSoftPressed = false;
		rightSoftPressed = false;
		firePressed = false;
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
	}


	private void playMusic(int trackId) {
		// With sound off, the player is always released and the current track is forgotten. 400 is
		// STARTED and 300 is PREFETCHED in MMAPI.
		if (!soundEnabled) {
			try {
				if (music != null) {
					if (music.getState() == 400) {
						music.stop();
						music.close();
					}

					if (music.getState() == 300) {
						music.deallocate();
						music.close();
					}

					music = null;
					currentTrack = -1;
				}

			} catch (Exception e) {
				System.out.println("@@eee2@@");
				e.printStackTrace();
			}
		} else {
			// 111 stops the current track without starting another one
			try {
				if (trackId == 111 && music != null) {
					if (music.getState() == 400) {
						music.stop();
						music.close();
					}

					if (music.getState() == 300) {
						music.deallocate();
					}

					// The player reference is kept, and currentTrack is -1, so the next request
					// for any track builds a new player.
					currentTrack = -1;
					return;
				}
			} catch (Exception e) {
				System.out.println("e");
				e.printStackTrace();
			}

			// Asking for the track already playing does nothing, so it is not restarted.
			if (currentTrack != trackId) {
				try {
					if (music != null && currentTrack != -1) {
						if (music.getState() == 400) {
							music.stop();
							music.close();
						}

						if (music.getState() == 300) {
							music.deallocate();
							music.close();
						}
					}

					switch(trackId) {
					case 0:
						music = Manager.createPlayer(this.getClass().getResourceAsStream("/music/menu.mid"), "audio/midi");
						break;
					case 1:
						music = Manager.createPlayer(this.getClass().getResourceAsStream("/music/game.mid"), "audio/midi");
						break;
					case 2:
						music = Manager.createPlayer(this.getClass().getResourceAsStream("/music/battle.mid"), "audio/midi");
						break;
					case 3:
						music = Manager.createPlayer(this.getClass().getResourceAsStream("/logo.mid"), "audio/midi");
					}

					if (music != null) {
						music.realize();
						music.prefetch();
						if (trackId == 3) {
							// The logo tune plays once; every other track loops forever.
							music.setLoopCount(1);
						} else {
							music.setLoopCount(-1);
						}

						music.start();
					}

					currentTrack = trackId;
				} catch (Exception e) {
					System.out.println("playSound  方法异常      " + e);
					e.printStackTrace();
					// Resetting the track lets a later call with the same id try again.
					currentTrack = -1;
				}

			}
		}
	}

	public static void loadSlot(int slot) {
		try {
			// Records are stored as "wwtw" plus the slot, and the whole save is record 1. Fields
			// must be read in exactly the order saveSlot writes them. An exception is only
			// printed, so fields read before it keep their new values.
			RecordStore store = RecordStore.openRecordStore("wwtw" + slot, true);
			if (store.getNumRecords() > 0) {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(1));
				DataInputStream input = new DataInputStream(byteStream);
				// Always three values with no length prefix, so saveSlot must always write exactly
				// three.
				PlayerData.savedPosition = new int[3];

				int i;
				for(i = 0; i < PlayerData.savedPosition.length; ++i) {
					PlayerData.savedPosition[i] = input.readInt();
				}

				PlayerData.slotLevels = new int[input.readInt()];

				for(i = 0; i < PlayerData.slotLevels.length; ++i) {
					PlayerData.slotLevels[i] = input.readInt();
					// A locked slot always loads at level 10, whatever was saved.
					if (PlayerData.slotLocked[i]) {
						PlayerData.slotLevels[i] = 10;
					}
				}

				PlayerData.visited = new boolean[input.readInt()];

				for(i = 0; i < PlayerData.visited.length; ++i) {
					PlayerData.visited[i] = input.readBoolean();
				}

				PlayerData.cleared = new boolean[input.readInt()];

				for(i = 0; i < PlayerData.cleared.length; ++i) {
					PlayerData.cleared[i] = input.readBoolean();
				}

				game.values = new int[input.readInt()];

				for(i = 0; i < game.values.length; ++i) {
					game.values[i] = input.readInt();
				}

				KeyState.initialized = input.readBoolean();
				SayPanel.unlocked = new boolean[input.readInt()];

				for(i = 0; i < SayPanel.unlocked.length; ++i) {
					SayPanel.unlocked[i] = input.readBoolean();
				}

				SayPanel.rewarded = new boolean[input.readInt()];

				for(i = 0; i < SayPanel.rewarded.length; ++i) {
					SayPanel.rewarded[i] = input.readBoolean();
				}

				WeaponUpgradePanel.unlocked = new boolean[input.readInt()];

				for(i = 0; i < WeaponUpgradePanel.unlocked.length; ++i) {
					WeaponUpgradePanel.unlocked[i] = input.readBoolean();
					// An owned slot loads as unlocked and at its maximum upgrade level, overriding
					// the saved values.
					if (PlayerData.slotOwned[i]) {
						WeaponUpgradePanel.unlocked[i] = true;
					}
				}

				WeaponUpgradePanel.levels = new int[input.readInt()];

				for(i = 0; i < WeaponUpgradePanel.levels.length; ++i) {
					WeaponUpgradePanel.levels[i] = input.readInt();
					if (PlayerData.slotOwned[i]) {
						WeaponUpgradePanel.levels[i] = WeaponUpgradePanel.maxLevels[i];
					}
				}

				int j;
				// The battle data is present only when the saved flag is false; saveSlot sets the
				// flag to true exactly when the data was null.
				if (!KeyState.initialized) {
					game.battleState.itemData = new int[input.readInt()][];

					for(i = 0; i < game.battleState.itemData.length; ++i) {
						game.battleState.itemData[i] = new int[input.readInt()];

						for(j = 0; j < game.battleState.itemData[i].length; ++j) {
							game.battleState.itemData[i][j] = input.readInt();
						}
					}
				}

				// Fixed at 70 by 5 with no length prefix, so the saved array must have the same
				// shape.
				InfoScreen.chestFlags = new boolean[70][5];

				for(i = 0; i < InfoScreen.chestFlags.length; ++i) {
					for(j = 0; j < InfoScreen.chestFlags[i].length; ++j) {
						InfoScreen.chestFlags[i][j] = input.readBoolean();
					}
				}

				// The key state count comes from initKeyStates, not from the record, so it must
				// match the count that was saved.
				KeyState.initKeyStates();

				for(i = 0; i < KeyState.keyStates.length; ++i) {
					KeyState.keyStates[i] = input.readInt();
				}

				currentMap = input.readInt();
				PlayerData.rage = input.readInt();
				PlayerData.counter = input.readInt();
				levelRewardIndex = input.readInt();
				levelRewardReady = input.readBoolean();
				game.timeLeft = input.readInt();
				game.combo = input.readInt();
				game.dirty = input.readBoolean();
				savedLives = input.readInt();
				tutorialDone = input.readBoolean();
				menuOffset = input.readInt();
				playTime = input.readInt();
				Config.bonusIntroShown = input.readBoolean();
				menuTimer = input.readInt();
				menuIndex = input.readInt();
				input.close();
				byteStream.close();
			}

			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void resetGame() {
		// A new game starts with exit direction 1 and a fresh state object.
		exitDirection = 1;
		savedLives = 0;
		storyIndex = 0;
		currentMap = 0;
		InfoScreen.resetChestFlags();
		KeyState.initKeyStates();
		game = new PlayerData();
	}

	// Writes the fields in the same order that loadSlot reads them.
	public static void saveSlot(int slot) {
		// Runs before anything is written so the tile lists written below are current.
		try {
			rebuildTileLists();
			saveHeroState();
			if (game.battleState.itemData == null) {
				KeyState.initialized = true;
			} else {
				KeyState.initialized = false;
			}

			// slot is also the index into these three-entry arrays, so only 0 to 2 fit.
			slotMapIds[slot] = currentMap;
			slotHeroLevels[slot] = game.values[0];
			RecordStore store = RecordStore.openRecordStore("wwtw" + slot, true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(byteStream);

			int i;
			int j;
			for(i = 0; i < PlayerData.savedPosition.length; ++i) {
				output.writeInt(PlayerData.savedPosition[i]);
			}

			output.writeInt(PlayerData.slotLevels.length);

			for(i = 0; i < PlayerData.slotLevels.length; ++i) {
				output.writeInt(PlayerData.slotLevels[i]);
			}

			output.writeInt(PlayerData.visited.length);

			for(i = 0; i < PlayerData.visited.length; ++i) {
				output.writeBoolean(PlayerData.visited[i]);
			}

			output.writeInt(PlayerData.cleared.length);

			for(i = 0; i < PlayerData.cleared.length; ++i) {
				output.writeBoolean(PlayerData.cleared[i]);
			}

			output.writeInt(game.values.length);

			for(i = 0; i < game.values.length; ++i) {
				output.writeInt(game.values[i]);
			}

			output.writeBoolean(KeyState.initialized);
			output.writeInt(SayPanel.unlocked.length);

			for(i = 0; i < SayPanel.unlocked.length; ++i) {
				output.writeBoolean(SayPanel.unlocked[i]);
			}

			output.writeInt(SayPanel.rewarded.length);

			for(i = 0; i < SayPanel.rewarded.length; ++i) {
				output.writeBoolean(SayPanel.rewarded[i]);
			}

			output.writeInt(WeaponUpgradePanel.unlocked.length);

			for(i = 0; i < WeaponUpgradePanel.unlocked.length; ++i) {
				output.writeBoolean(WeaponUpgradePanel.unlocked[i]);
			}

			output.writeInt(WeaponUpgradePanel.levels.length);

			for(i = 0; i < WeaponUpgradePanel.levels.length; ++i) {
				output.writeInt(WeaponUpgradePanel.levels[i]);
			}

			if (!KeyState.initialized) {
				output.writeInt(game.battleState.itemData.length);

				for(i = 0; i < game.battleState.itemData.length; ++i) {
					output.writeInt(game.battleState.itemData[i].length);

					for(j = 0; j < game.battleState.itemData[i].length; ++j) {
						output.writeInt(game.battleState.itemData[i][j]);
					}
				}
			}

			for(i = 0; i < InfoScreen.chestFlags.length; ++i) {
				for(j = 0; j < InfoScreen.chestFlags[i].length; ++j) {
					output.writeBoolean(InfoScreen.chestFlags[i][j]);
				}
			}

			for(i = 0; i < KeyState.keyStates.length; ++i) {
				output.writeInt(KeyState.keyStates[i]);
			}

			output.writeInt(currentMap);
			output.writeInt(PlayerData.rage);
			output.writeInt(PlayerData.counter);
			output.writeInt(levelRewardIndex);
			output.writeBoolean(levelRewardReady);
			output.writeInt(game.timeLeft);
			output.writeInt(game.combo);
			output.writeBoolean(game.dirty);
			output.writeInt(savedLives);
			output.writeBoolean(tutorialDone);
			output.writeInt(menuOffset);
			output.writeInt(playTime);
			output.writeBoolean(Config.bonusIntroShown);
			output.writeInt(menuTimer);
			output.writeInt(menuIndex);
			byte[] bytes = byteStream.toByteArray();
			// RMS numbers the first added record 1, which is the id loadSlot reads.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, bytes, 0, bytes.length);
			} else {
				store.addRecord(bytes, 0, bytes.length);
			}

			output.close();
			byteStream.close();
			store.closeRecordStore();
		} catch (Exception e) {
		}

	}

	public static void checkSlot(int slot) {
		try {
			// Opening with create set to true makes an empty store for a slot that had none, and
			// it then counts as having no save.
			RecordStore store = RecordStore.openRecordStore("wwtw" + slot, true);
			if (store.getNumRecords() > 0) {
				archiveExists[slot] = true;
			} else {
				archiveExists[slot] = false;
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}

	}

	// An "@" in the text draws the following character again in red.
	private static void drawMarkedTextShadow(Graphics graphics, String text, int x, int y, int color, int shadowColor, int width, int anchor, int length) {
		// length is clamped to 0 to text length, so callers can pass a growing count to reveal
		// text a character at a time.
		if (length < 0) {
			length = 0;
		}

		if (length > text.length()) {
			length = text.length();
		}

		graphics.setFont(font);
		int oldColor = graphics.getColor();
		String drawn = "";
		boolean marked = false;

		for(int index = 0; index < length; ++index) {
			String ch = text.substring(index, index + 1);
			if (ch.equals("@")) {
				marked = true;
			} else {
				// Columns come from characters drawn so far, so "@" uses no space. For "a@bc", b
				// is drawn at x plus one charWidth.
				BackgroundRenderer.drawText(graphics, ch, BackgroundRenderer.charWidth * drawn.length() + x, y, 12115, 1035179, 0);
				if (marked) {
					BackgroundRenderer.drawText(graphics, ch, BackgroundRenderer.charWidth * drawn.length() + x, y, 7208960, 16711680, 0);
					marked = false;
				}

				drawn = drawn + ch;
			}
		}

		graphics.setColor(oldColor);
	}

	// An "@" in the text draws the following character again in red.
	public static void drawMarkedText(Graphics graphics, String text, int x, int y, int color, int width, int length) {
		// length is clamped to 0 to text length, so callers can pass a growing count to reveal
		// text a character at a time.
		if (length < 0) {
			length = 0;
		}

		if (length > text.length()) {
			length = text.length();
		}

		graphics.setFont(font);
		int oldColor = graphics.getColor();
		graphics.setColor(color);
		String drawn = "";
		boolean marked = false;

		for(int index = 0; index < length; ++index) {
			String ch = text.substring(index, index + 1);
			if (ch.equals("@")) {
				marked = true;
			} else {
				// Columns come from characters drawn so far, so "@" uses no space. For "a@bc", b
				// is drawn at x plus one charWidth.
				graphics.drawString(ch, BackgroundRenderer.charWidth * drawn.length() + x, y, 0);
				if (marked) {
					graphics.setColor(16711680);
					graphics.drawString(ch, BackgroundRenderer.charWidth * drawn.length() + x, y, 0);
					graphics.setColor(color);
					marked = false;
				}

				drawn = drawn + ch;
			}
		}

		graphics.setColor(oldColor);
	}

	/**
	 * eventMap holds key and value pairs. Only the first entry with the key is updated, and a
	 * missing key is ignored.
	 */
	private void setEventValue(int key, int value) {
		if (eventMap != null) {
			for(int index = 0; index < eventMap.length; ++index) {
				if (eventMap[index][0] == key) {
					eventMap[index][1] = value;
					break;
				}
			}

		}
	}

	/**
	 * Appends with no duplicate check. If a key is added twice, set and remove only reach the
	 * first copy.
	 */
	private void addEvent(int key, int value) {
		if (eventMap == null) {
			eventMap = new int[1][2];
			eventMap[0][0] = key;
			eventMap[0][1] = value;
		} else {
			int[][] copy = new int[eventMap.length][2];

			int index;
			for(index = 0; index < copy.length; ++index) {
				System.arraycopy(eventMap[index], 0, copy[index], 0, 2);
			}

			eventMap = null;
			eventMap = new int[copy.length + 1][2];

			for(index = 0; index < copy.length; ++index) {
				System.arraycopy(copy[index], 0, eventMap[index], 0, 2);
			}

			eventMap[copy.length][0] = key;
			eventMap[copy.length][1] = value;
		}
	}

	private void removeEvent(int key) {
		if (eventMap != null) {
			int foundIndex = 0;
			boolean found = false;

			for(int index = 0; index < eventMap.length; ++index) {
				if (eventMap[index][0] == key) {
					found = true;
					foundIndex = index;
					break;
				}
			}

			if (found) {
				// The map goes back to null rather than an empty array, which addEvent expects.
				if (eventMap.length == 1) {
					eventMap = null;
					return;
				}

				int[][] copy = new int[eventMap.length - 1][2];

				int index;
				// Entries after the removed one shift down. Removing key 7 from keys 3, 7, 9
				// leaves 3, 9.
				for(index = 0; index < copy.length; ++index) {
					if (index < foundIndex) {
						System.arraycopy(eventMap[index], 0, copy[index], 0, 2);
					} else if (index >= foundIndex) {
						System.arraycopy(eventMap[index + 1], 0, copy[index], 0, 2);
					}
				}

				eventMap = null;
				eventMap = new int[copy.length][2];

				for(index = 0; index < eventMap.length; ++index) {
					System.arraycopy(copy[index], 0, eventMap[index], 0, 2);
				}
			}
		}

	}

	private void resetCamera() {
		introOffsetX = 0;
		introOffsetY = -20;
		bandHeight = 0;
		bgOffsetLeft = 0;
		// The right background edge starts at the screen width.
		viewWidth = screenWidth;
		hudHidden = true;
		introTimer = 0;
		routePoints = null;
		bonusReward = 0;
		initialized = false;
	}

	private void setupRouteBattle() {
		// The battle is set up once, until resetCamera clears the flag.
		if (!initialized) {
			initialized = true;
			BattleScene.enemyCount = 0;
			sprites[0].enabled = false;
			if (!eventPending) {
				// Nearby active sprites of kinds 90..100 join the battle
				int index;
				// Index 0 was just deactivated, so the scan starts at 1. The range check is a
				// square of 80 pixels on each axis, not a circle.
				for(index = 1; index < spriteCount; ++index) {
					if (sprites[index].enabled && sprites[index].npcType >= 90 && sprites[index].npcType <= 100 && Math.abs(sprites[index].posX - player.posX) < 80 && Math.abs(sprites[index].posY - player.posY) < 80) {
						++BattleScene.enemyCount;
						sprites[index].inBattle = true;
					}
				}

				// Enemy level range and rate come from per-map tables, indexed by the current map.
				index = currentMap;
				int[][] points = new int[BattleScene.enemyCount][2];

				for(int enemy = 0; enemy < points.length; ++enemy) {
					// Each normal enemy entry is a level and a rate. Bonus entries below carry a
					// third value.
					points[enemy][0] = BackgroundRenderer.randomInt(zoneMinLevels[index], zoneMaxLevels[index]);
					points[enemy][1] = zoneRates[index];
				}

				routePoints = points;
				routeReady = true;
			} else {
				int id = eventTimer;
				int[][] points = null;
				switch(id) {
				case 4:
					points = new int[1][3];
					bonusReward = 11;
					points[0][0] = 27;
					points[0][1] = 50;
					points[0][2] = 10;
					break;
				case 14:
					points = new int[1][3];
					bonusReward = 12;
					points[0][0] = 5;
					points[0][1] = 15;
					points[0][2] = 11;
					break;
				case 20:
					points = new int[1][3];
					bonusReward = 13;
					points[0][0] = 10;
					points[0][1] = 25;
					points[0][2] = 12;
					break;
				case 24:
					points = new int[1][3];
					bonusReward = 14;
					points[0][0] = 13;
					points[0][1] = 35;
					points[0][2] = 13;
					break;
				case 26:
					points = new int[1][3];
					bonusReward = 15;
					points[0][0] = 13;
					points[0][1] = 45;
					points[0][2] = 14;
					break;
				case 32:
					points = new int[1][3];
					bonusReward = 16;
					points[0][0] = 4;
					points[0][1] = 60;
					points[0][2] = 15;
					break;
				case 35:
					points = new int[1][3];
					bonusReward = 17;
					points[0][0] = 17;
					points[0][1] = 72;
					points[0][2] = 16;
					break;
				case 36:
					points = new int[1][3];
					bonusReward = 18;
					points[0][0] = 18;
					points[0][1] = 99;
					points[0][2] = 17;
					break;
				case 39:
					points = new int[1][3];
					bonusReward = 19;
					points[0][0] = 18;
					points[0][1] = 90;
					points[0][2] = 18;
					break;
				case 45:
					points = new int[1][3];
					bonusReward = 20;
					points[0][0] = 37;
					points[0][1] = 99;
					points[0][2] = 19;
					break;
				case 120:
					points = new int[1][3];
					bonusReward = 19;
					points[0][0] = 120;
					points[0][1] = 90;
					points[0][2] = 19;
					break;
				case 121:
					points = new int[1][3];
					bonusReward = 4;
					points[0][0] = 121;
					points[0][1] = 20;
					points[0][2] = 11;
					break;
				case 122:
					points = new int[1][3];
					bonusReward = 5;
					points[0][0] = 122;
					points[0][1] = 40;
					points[0][2] = 14;
					break;
				case 123:
					points = new int[1][3];
					bonusReward = 17;
					points[0][0] = 123;
					points[0][1] = 60;
					points[0][2] = 15;
					break;
				case 124:
					points = new int[1][3];
					bonusReward = 9;
					points[0][0] = 124;
					points[0][1] = 1;
					points[0][2] = 0;
				}

				routePoints = points;
				BattleScene.enemyCount = points.length;
				// The first bonus battle opens with its intro. The shown flag is saved with the
				// slot, so the intro plays once per save.
				if (Config.bonusIntroShown) {
					routeReady = true;
				} else {
					routeReady = false;
					Config.bonusIntroShown = true;
				}
			}

			battleScreen = new BattleScene(routeReady);
			battleScreen.bossMode = true;
			if (eventPending) {
				// Bonus battle 36 is the only one not run in boss mode.
				if (eventTimer == 36) {
					battleScreen.bossMode = false;
				} else {
					battleScreen.bossMode = true;
				}
			}

			// The scene is initialised before its images load and before it starts.
			battleScreen.setupBattle();
			battleScreen.prepareEnemies();
			battleScreen.refreshEnemyFlags();
		}

	}

    private void activateGroup(int group, int frame, boolean countsStep) {
        if (!isSelectionMode) {
            isSelectionMode = true;
        }
        // Only sprites of the group that are not yet showing their tag are touched. Setting showingTag
        // makes a repeated call for the same group a no-op. activeSlot ends as group only if at
        // least one sprite matched.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null && sprites[i].npcType == group && !sprites[i].showingTag) {
                sprites[i].showingTag = true;
                this.activeSlot = group;
                sprites[i].countsStep = countsStep;
                sprites[i].setTagFrame(frame);
                // Counted once per matching sprite, not once per call, and only for inactive
                // activations while recording.
                if (!countsStep && locked)
                    stepCount++;
            }
        }
    }

    // Cartoon files store each byte shifted by 10: "<n>" gives the row count, then rows "~a,b,c,d|".
    private void loadCartoon(int cartoonId) {
        screenCovered = true;
        sliding = false;
        slideStartX = 0;
        slideStartY = 0;
        slideLength = 0;
        tutorialDone = false;
        // Per-sprite timers and flags are cleared so no motion from the previous cartoon carries
        // over.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null) {
                sprites[i].moveStartX = 0;
                sprites[i].moveStartY = 0;
                sprites[i].carriesHero = false;
                sprites[i].moveDirection = 0;
                sprites[i].moveDistance = 0;
                sprites[i].moving = false;
                sprites[i].keepsAnimation = false;
            }
        }
        // Recording stays off while the file loads, so nothing counts toward stepCount meanwhile.
        // The count is zeroed again when recording resumes.
        locked = false;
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
                // ">" closes the header. Its text becomes the row count and sizes cartoonRows as
                // rowCount rows of four ints. If the text doesn't parse, rowCount keeps its last
                // value, 0 before the first header. An empty table then makes the first "|" throw.
                // Clearing chunk stops the later tests from seeing ">" again.
                if (new String(chunk).equals(">")) {
                    inTag = 0;
                    inBlock = 1;
                    try {
                        rowCount = Integer.parseInt(text.toString());
                    } catch (Exception e) {}
                    this.cartoonRows = new int[rowCount][4];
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
                        this.cartoonRows[row][col] = Integer.parseInt(text.toString());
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
                            this.cartoonRows[row][col++] = Integer.parseInt(text.toString());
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
            stream.close();
        } catch (Exception e) {
            Exception error = e;
            error.printStackTrace();
        }
        locked = true;
        actionPending = false;
        stepCount = 0;
        introDone2 = false;
        resetScene();
    }

    private static void refreshGroup(int group) {
        // There is no null check here: every slot below spriteCount must hold a sprite, or this
        // throws.
        for (int i = 0; i < spriteCount; i++)
            if (sprites[i].enabled && sprites[i].npcType == group)
                sprites[i].frame = KeyState.keyStates[group];
    }

    private void resetFade() {
        walkingToTarget = false;
        targetTileX = 0;
        targetTileY = 0;
        // The player's step returns to 4 on both axes.
        player.stepX = 4;
        player.stepY = 4;
    }

    public static void switchScene(int sceneId) {
        // Reset on every switch, whatever the target scene.
        frameCount2 = 0;
        switch (sceneId) {
            case 11:
                if (menuScreen != null)
                    menuScreen = null;
                busy = false;
                creditText = null;
                break;
            case 12:
                menuScreen = new GameMenuScreen(instance);
                break;
            case 13:
                dialogState = 0;
                currentZone = 0;
                scrollOffset = 0;
                break;
            case 14:
                // The three panel images load once and stay cached. Scenes 30 and 31 hand them to
                // EndingScene, so 14 or 20 must have run before those.
                if (panelImages == null) {
                    panelImages = new Image[3];
                    for (int i = 0; i < panelImages.length; i++)
                        panelImages[i] = BackgroundRenderer.loadImage(new StringBuffer().append("/ui/dkk").append(i).append(".png").toString());
                }
                helpLines = null;
                // pendingSceneName is one-shot. It is cleared whether or not it was set, so a
                // later entry shows no help text unless it is set again.
                if (pendingSceneName != null)
                    helpLines = BackgroundRenderer.wrapText(pendingSceneName, screenWidth - 80);
                pendingSceneName = null;
                busy = false;
                break;
            case 15:
                InfoScreen.createPanel();
                break;
            case 16:
                textScroll = 0;
                subtitleLines = null;
                // The wrap width is the screen's whole cells less two. For example, width 640 with
                // charWidth 16 gives (40 - 2) * 16 = 608, leaving one cell on each side.
                // paintSubtitles centres with the same formula, so both must change together.
                subtitleLines = BackgroundRenderer.wrapText(BackgroundRenderer.loadText(new StringBuffer().append("/say/story").append(storyIndex).append(".say").toString(), 0), (screenWidth / BackgroundRenderer.charWidth - 2) * BackgroundRenderer.charWidth);
                busy = false;
                break;
            case 17:
                busy = false;
                break;
            case 18:
                helpLines = null;
                if (pendingSceneName != null)
                    helpLines = BackgroundRenderer.wrapText(pendingSceneName, screenWidth - 80);
                pendingSceneName = null;
                break;
            case 20:
                if (panelImages == null) {
                    panelImages = new Image[3];
                    for (int i = 0; i < panelImages.length; i++)
                        panelImages[i] = BackgroundRenderer.loadImage(new StringBuffer().append("/ui/dkk").append(i).append(".png").toString());
                }
                endingText = null;
                if (confirmText != null)
                    endingText = BackgroundRenderer.wrapText(confirmText, screenWidth - 80);
                confirmText = null;
                busy = false;
                break;
            case 21:
                // Integer division first rounds 176 down to a whole number of cells. For example,
                // charWidth 12 gives 14 * 12 = 168.
                creditText = BackgroundRenderer.wrapText(BackgroundRenderer.loadText("/say/999.say", levelRewardIndex), 176 / BackgroundRenderer.charWidth * BackgroundRenderer.charWidth);
                break;
            case 22:
                creditText = BackgroundRenderer.wrapText("上传积分即可保存到社区并与其他QQ玩家分享！", 176 / BackgroundRenderer.charWidth * BackgroundRenderer.charWidth);
                PlayerData.pointsGained = false;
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
                // the saved triple in savedPosition: x, y, animation.
                if (!eventPending) {
                    sprites[0].forceAnimation(heroStatus);
                    sprites[0].posX = player.posX;
                    sprites[0].posY = player.posY;
                } else {
                    sprites[0].posX = PlayerData.savedPosition[0];
                    sprites[0].posY = PlayerData.savedPosition[1];
                    sprites[0].forceAnimation(PlayerData.savedPosition[2]);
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
        if (locked)
            stepCount++;
    }

    private void paintPhase(Graphics graphics, int phaseId) {
        // The background is rendered before every phase. Phases 1 and 2 then cover it fully, phase
        // 8 adds nothing, and an unknown phase leaves only the background.
        BackgroundRenderer.renderBackground(graphics);
        switch (phaseId) {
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
                shakeOffset += 8;
                if (shakeOffset >= 32) {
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
                // instead. phaseArgs needs at least three entries, since [1] and [2] offset the
                // drawing.
                if (currentEffect == null) {
                    currentEffect = deathSprite;
                    currentEffect.start(0);
                }
                currentEffect.paint(graphics, cameraOffsetX + phaseArgs[1], cameraOffsetY + phaseArgs[2]);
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
                currentEffect.paint(graphics, cameraOffsetX + phaseArgs[1], cameraOffsetY + phaseArgs[2]);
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
                shakeOffset -= 8;
                if (shakeOffset <= 0) {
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
                currentEffect.paint(graphics, cameraOffsetX + phaseArgs[1], cameraOffsetY + phaseArgs[2]);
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
                currentEffect.paint(graphics, cameraOffsetX + phaseArgs[1], cameraOffsetY + phaseArgs[2]);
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
                currentEffect.paint(graphics, cameraOffsetX + phaseArgs[1], cameraOffsetY + phaseArgs[2]);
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
                currentEffect.paint(graphics, cameraOffsetX + phaseArgs[1], cameraOffsetY + phaseArgs[2]);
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
                currentEffect.paint(graphics, cameraOffsetX + phaseArgs[1], cameraOffsetY + phaseArgs[2]);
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
                currentEffect.paint(graphics, cameraOffsetX + phaseArgs[1], cameraOffsetY + phaseArgs[2]);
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
                currentEffect.paint(graphics, cameraOffsetX + phaseArgs[1], cameraOffsetY + phaseArgs[2]);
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
                currentEffect.paint(graphics, cameraOffsetX + phaseArgs[1], cameraOffsetY + phaseArgs[2]);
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
                currentEffect.paint(graphics, cameraOffsetX + phaseArgs[1], cameraOffsetY + phaseArgs[2]);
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
                currentEffect.paint(graphics, cameraOffsetX + phaseArgs[1], cameraOffsetY + phaseArgs[2]);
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
                currentEffect.paint(graphics, cameraOffsetX + phaseArgs[1], cameraOffsetY + phaseArgs[2]);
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
                currentEffect.paint(graphics, cameraOffsetX + phaseArgs[1], cameraOffsetY + phaseArgs[2]);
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
                currentEffect.paint(graphics, cameraOffsetX + phaseArgs[1], cameraOffsetY + phaseArgs[2]);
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
                currentEffect.paint(graphics, cameraOffsetX + phaseArgs[1], cameraOffsetY + phaseArgs[2]);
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
                currentEffect.paint(graphics, cameraOffsetX + phaseArgs[1], cameraOffsetY + phaseArgs[2]);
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
                currentEffect.paint(graphics, cameraOffsetX + phaseArgs[1], cameraOffsetY + phaseArgs[2]);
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
                currentEffect.paint(graphics, cameraOffsetX + phaseArgs[1], cameraOffsetY + phaseArgs[2]);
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
                currentEffect.paint(graphics, cameraOffsetX + phaseArgs[1], cameraOffsetY + phaseArgs[2]);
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
                    endLines = BackgroundRenderer.wrapText(endText, screenWidth - 40);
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
        phaseActive = false;
    }

    private void paintSubtitles(Graphics graphics) {
        if (subtitleLines == null) {
            // Scene 16 loads these lines. Painting before that fails at once with this message.
            throw new NullPointerException("字幕没有加载进来");
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < subtitleLines.length; i++) {
            // The block is centred vertically. With 3 lines at height 360, the first starts at 180
            // - 33 = 147, then 169 and 191. The horizontal start is half of what the wrap width
            // leaves, e.g. (640 - 608) / 2 = 16.
            drawMarkedTextShadow(graphics, subtitleLines[i], (screenWidth - (screenWidth / BackgroundRenderer.charWidth - 2) * BackgroundRenderer.charWidth) / 2, screenHeight / 2 - subtitleLines.length * 22 / 2 + i * 22, 12115, 1035179, 7208960, 16711680, subtitleLines[i].length());
        }
        BackgroundRenderer.renderBackground(graphics);
        // Drawn last, anchored to the bottom-right corner, so it sits above the text.
        graphics.drawImage(background, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public static void loadSlotSummaries() {
        try {
            RecordStore store = RecordStore.openRecordStore("cd", true);
            // Record 1 holds six ints: the three slotMapIds, then the three slotHeroLevels (24
            // bytes). The read order must match saveSlotSummaries. A failure partway leaves the remaining
            // entries at their current values.
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dataStream = new DataInputStream(stream);
                for (int i = 0; i < slotMapIds.length; ++i) {
                    slotMapIds[i] = dataStream.readInt();
                }
                for (int i = 0; i < slotHeroLevels.length; ++i) {
                    slotHeroLevels[i] = dataStream.readInt();
                }
                dataStream.close();
                stream.close();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't load  cd");
        }
    }

    public static void saveSlotSummaries() {
        try {
            RecordStore store = RecordStore.openRecordStore("cd", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(stream);
            for (int i = 0; i < slotMapIds.length; ++i) {
                dataOut.writeInt(slotMapIds[i]);
            }
            for (int i = 0; i < slotHeroLevels.length; ++i) {
                dataOut.writeInt(slotHeroLevels[i]);
            }
            byte[] data = stream.toByteArray();
            // A new record store gives its first record id 1, so record 1 is the one loadSlotSummaries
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

    public final void pointerPressed(int x, int y) {
        rankPage = x;
        rankIndex = y;
        rankLoaded = true;
    }

    public final void pointerReleased(int x, int y) {
        // Coordinates are zeroed so hit tests at positive positions fail after release.
        rankPage = 0;
        rankIndex = 0;
        rankLoaded = false;
    }

    /**
     * A drag clears the press, so dragging onto a button doesn't click it.
     */
    public final void pointerDragged(int x, int y) {
        rankPage = x;
        rankIndex = y;
        rankLoaded = false;
    }

    public static boolean clickedIn(int x, int y, int width, int height) {
        // Edges are excluded. A match consumes the press, so only the first matching test reports
        // it.
        if (rankLoaded && rankPage > x && rankPage < x + width && rankIndex > y && rankIndex < y + height) {
            rankLoaded = false;
            return true;
        }
        return false;
    }

    public static boolean clickedButton(int x, int y, int width, int height) {
        // The box is always 44 by 44 from (x, y); width and height are not used.
        if (rankLoaded && rankPage > x && rankPage < x + 44 && rankIndex > y && rankIndex < y + 44) {
            rankLoaded = false;
            return true;
        }
        return false;
    }

    private static boolean hoveringButton(int x, int y, int width, int height) {
        // Needs no press and consumes nothing.
        if (rankPage > x && rankPage < x + 44 && rankIndex > y && rankIndex < y + 44) {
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
                statusText = info.a_2();
                if (statusText.length() > 0) {
                    infoTable = null;
                    String[] lines = BackgroundRenderer.splitText(statusText, "|#|");
                    infoTable = new String[lines.length][];
                    for (int i = 0; i < infoTable.length; i++)
                        infoTable[i] = BackgroundRenderer.splitText(lines[i], "|");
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

    private void drawSlideTransition(Graphics graphics) {
        BackgroundRenderer.renderBackground(graphics);
        if (hudHidden) {
            // The band and tiles are centred vertically, so at height 360 the tiles start at y
            // 143.
            int baseY = screenHeight / 2 - 37;
            graphics.setColor(0xdd5555);
            graphics.fillRect(0, screenHeight / 2 - bandHeight / 2, screenWidth, bandHeight);
            // For the first three ticks only the band is drawn.
            if (introTimer < 3) {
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
                graphics.drawImage(battleXxxImages[0], i9 * -125 + viewWidth, baseY, 0);
                i9++;
            }
            // Anchor 36 is BOTTOM|LEFT and 24 is TOP|RIGHT. introOffsetY serves as the x position
            // of the second image.
            graphics.drawImage(head0Image, screenWidth + introOffsetX, baseY + 75, 36);
            graphics.drawImage(battleXxxImages[1], introOffsetY, baseY + 11, 24);
            // white flash every third frame while the slide-in settles
            if (introTimer < 15 && introOffsetY == 120) {
                if (frameCount2 % 3 == 0) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    return;
                }
                return;
            }
        }
    }

    private void resolveChoice() {
        // lostFlag must be read before battleScreen is dropped below.
        boolean lostFlag = battleScreen.battleLost;
        // Attack is floored at 1 after every battle.
        if (game.getHp() <= 0) {
            game.setHp(1);
        }
        battleScreen = null;
        // A lost unscripted fight, or a lost scripted one outside chapter 36, goes to state 2. Every
        // other outcome ends on scene 11. Each path out of a scripted battle clears the scripted
        // flags, so the next fight starts unscripted.
        if (lostFlag) {
            if (eventRunning) {
                eventRunning = false;
                eventPending = false;
            } else {
                if (!eventPending) {
                    changeState(2);
                    return;
                }
                eventPending = false;
                if (savedLives != 36) {
                    changeState(2);
                    return;
                }
                loadCartoon(savedLives);
                game.recalcCombatStats();
            }
        } else if (eventPending) {
            if (eventRunning) {
                eventPending = false;
                eventRunning = false;
                if (savedLives == 10) {
                    loadCartoon(savedLives);
                }
                switchScene(11);
                return;
            }
            eventPending = false;
            loadCartoon(savedLives);
        }
        switchScene(11);
    }

    public static void drawTextBox(Graphics graphics, int unused, String text, int x, int y, int width, int height) {
        // The box is always 164 px wide whatever width says, and height gives its height.
        graphics.setClip(x, y, 164, height);
        // Text width is estimated as length times charWidth. Longer text scrolls left 3 px per
        // call, starting 60 px inside the box. With 20 characters at 12 px, the offset passes 300
        // on the 101st call and restarts. marqueeOffset is static, so all scrolling boxes share one
        // offset.
        if (text.length() * charWidth > 164) {
            if ((marqueeOffset += 3) > text.length() * charWidth + 60) {
                marqueeOffset = 0;
            }
            graphics.setColor(0);
            graphics.drawString(text, x + 60 - marqueeOffset, y, 0);
        } else {
            graphics.setColor(0);
            graphics.drawString(text, screenWidth >> 1, y, 17);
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
        while (idx < this.cartoonRows.length) {
            if (stepCount == idx) {
                switch (this.cartoonRows[idx][0]) {
                    case 0:
                        int arg1 = this.cartoonRows[idx][1];
                        for (int i = 0; i < spriteCount; ++i) {
                            if (sprites[i] != null && sprites[i].npcType == arg1) {
                                sprites[i].talking = true;
                                sprites[i].setTagFrame(3);
                            }
                        }
                        startDialog(this.cartoonRows[idx][1], this.cartoonRows[idx][2]);
                        break;
                    case 1:
                        activateGroup(this.cartoonRows[idx][1], this.cartoonRows[idx][2], true);
                        break;
                    case 2:
                        int targetX = this.cartoonRows[idx][1];
                        int targetY = this.cartoonRows[idx][2];
                        // This latches once, so later passes over the row change nothing until
                        // walkingToTarget is cleared. The pixel target is divided by tileSize, which
                        // must be non-zero. The row does not advance stepCount itself.
                        if (!this.walkingToTarget) {
                            this.walkingToTarget = true;
                            this.targetTileX = targetX / tileSize;
                            this.targetTileY = targetY / tileSize;
                            player.stepX = 12;
                            player.stepY = 12;
                            busy = true;
                        }
                        break;
                    case 3:
                        final int m5 = this.cartoonRows[idx][1];
                        if (!this.comboActive) {
                            this.comboActive = true;
                            this.comboLimit = m5;
                            this.animTick = 0;
                        }
                        break;
                    case 4:
                        final int arg4 = this.cartoonRows[idx][1];
                        final int arg5 = this.cartoonRows[idx][2];
                        cameraOffsetY = 0;
                        cameraOffsetX = 0;
                        player.posX = 0;
                        player.posY = 0;
                        player.screenX = 0;
                        player.screenY = 0;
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
                        if (locked) {
                            ++stepCount;
                            break;
                        }
                        break;
                    case 5:
                        final int idx2 = this.cartoonRows[idx][1];
                        final int type = this.cartoonRows[idx][2];
                        for (int i = 0; i < spriteCount; ++i) {
                            if (sprites[i] != null && sprites[i].npcType == idx2) {
                                sprites[i].setAnimation(type);
                            }
                        }
                        if (locked) {
                            ++stepCount;
                            break;
                        }
                        break;
                    case 6:
                        this.dialogOpen = false;
                        // -2 means no line is shown, and dialogOpen is cleared either way.
                        if (this.cartoonRows[idx][1] != -2) {
                            startSceneEvent(BackgroundRenderer.loadText("/say/ts.say", this.cartoonRows[idx][1]), false);
                            break;
                        }
                        break;
                    case 7:
                        activateSpritesByType(this.cartoonRows[idx][1], this.cartoonRows[idx][2], this.cartoonRows[idx][3], true);
                        break;
                    case 8:
                        final int type2 = this.cartoonRows[idx][1];
                        final int hidden = this.cartoonRows[idx][2];
                        for (int i = 0; i < spriteCount; ++i) {
                            if (sprites[i] != null && sprites[i].npcType == type2) {
                                // A value of 1 shows the matching sprites and 0 hides them; any
                                // other value leaves them as they are.
                                if (hidden == 1) {
                                    sprites[i].solid = false;
                                }
                                if (hidden == 0) {
                                    sprites[i].solid = true;
                                }
                            }
                        }
                        if (locked) {
                            ++stepCount;
                            break;
                        }
                        break;
                    case 9:
                        final int dragX2X = this.cartoonRows[idx][1];
                        if (!this.walkingToTarget) {
                            // The target tile comes from the first sprite of the type. If none
                            // matches, targetTileX and targetTileY keep their previous values.
                            for (int i = 0; i < spriteCount; ++i) {
                                if (sprites[i] != null && sprites[i].npcType == dragX2X) {
                                    this.targetTileX = sprites[i].posX / tileSize;
                                    this.targetTileY = sprites[i].posY / tileSize;
                                    break;
                                }
                            }
                            this.walkingToTarget = true;
                            player.stepX = 12;
                            player.stepY = 12;
                            busy = true;
                            break;
                        }
                        break;
                    case 10: {
                        final int endScriptType = this.cartoonRows[idx][1];
                        this.dialogOpen = false;
                        this.resetIntro();
                        for (int i = 0; i < spriteCount; ++i) {
                            if (sprites[i] != null && sprites[i].npcType == 88) {
                                sprites[i].solid = false;
                            }
                        }
                        // Every end type has already closed the script and unhidden type 88
                        // sprites by this point. Type 0 then restores each sprite's savedSolid,
                        // which overrides that unhide. Types 2 and 99 leave by break and keep
                        // actionPending, while all other types, unlisted ones included, clear it
                        // below. Resetting stepCount to 0 also ends this pass, since later rows
                        // never have index 0.
                        if (endScriptType == 0) {
                            locked = false;
                            busy = false;
                            stepCount = 0;
                            for (int i = 0; i < spriteCount; ++i) {
                                if (sprites[i] != null) {
                                    sprites[i].solid = sprites[i].savedSolid;
                                }
                            }
                            ++savedLives;
                        } else if (endScriptType == 1) {
                            saveHeroState();
                            if (savedLives == 5) {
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
                            tutorialDone = false;
                            if (currentMap == 2) {
                                tutorialDone = true;
                            }
                            locked = false;
                            busy = false;
                            stepCount = 0;
                            ++savedLives;
                            exitDirection = 1;
                            this.changeState(4);
                        } else if (endScriptType == 3) {
                            this.blackoutMode = false;
                            locked = false;
                            busy = false;
                            stepCount = 0;
                            saveHeroState();
                            eventPending = true;
                            ++savedLives;
                            // chapter is incremented first, so eventTimer becomes the number of the
                            // chapter just entered. Type 11 uses a fixed id instead and sets
                            // eventRunning, which resolveChoice checks to pick its exit path.
                            eventTimer = savedLives;
                            eventRunning = false;
                            this.resetCamera();
                        } else if (endScriptType == 11) {
                            this.blackoutMode = false;
                            locked = false;
                            busy = false;
                            stepCount = 0;
                            saveHeroState();
                            eventPending = true;
                            ++savedLives;
                            eventTimer = 124;
                            eventRunning = true;
                            this.resetCamera();
                        } else if (endScriptType == 2) {
                            for (int i = 0; i < spriteCount; ++i) {
                                if (sprites[i] != null && sprites[i].npcType == 88) {
                                    sprites[i].solid = false;
                                }
                            }
                            tutorialDone = false;
                            locked = false;
                            busy = false;
                            stepCount = 0;
                            ++savedLives;
                            this.blackoutMode = false;
                            this.loadCartoon(savedLives);
                            // chapterTable must hold an entry for the new chapter value.
                            this.enterMap(this.chapterTable[savedLives], 6, 6, 1);
                            break;
                        } else if (endScriptType == 99) {
                            for (int i = 0; i < spriteCount; ++i) {
                                if (sprites[i] != null && sprites[i].npcType == 88) {
                                    sprites[i].solid = false;
                                }
                            }
                            tutorialDone = false;
                            locked = false;
                            busy = false;
                            stepCount = 0;
                            this.changeState(2);
                            break;
                        } else if (endScriptType == 5) {
                            saveHeroState();
                            this.blackoutMode = false;
                            tutorialDone = false;
                            locked = false;
                            busy = false;
                            stepCount = 0;
                        }
                        this.actionPending = false;
                        break;
                    }
                    case 11:
                        moveGroup(this.cartoonRows[idx][1], this.cartoonRows[idx][2], this.cartoonRows[idx][3]);
                        break;
                    case 12:
                        screenCovered = false;
                        final int fadeActioncode = this.cartoonRows[idx][1];
                        final int fadeduration = this.cartoonRows[idx][2];
                        final int fadeColor = this.cartoonRows[idx][3];
                        // Codes 10 and 16 start fadeAlpha2 at 255 and code 90 starts it at 0. Any
                        // other code keeps the current value. phaseArgs needs at least three
                        // entries.
                        if (fadeActioncode == 10 || fadeActioncode == 16) {
                            fadeAlpha2 = 255;
                        }
                        if (fadeActioncode == 90) {
                            fadeAlpha2 = 0;
                        }
                        this.phaseActive = true;
                        this.phaseArgs[0] = fadeActioncode;
                        this.phaseArgs[1] = fadeduration;
                        this.phaseArgs[2] = fadeColor;
                        break;
                    case 13:
                        final int prompt = this.cartoonRows[idx][1];
                        promptId = prompt;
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
                        final int fadeStatus = this.cartoonRows[idx][1];
                        final int msgID = this.cartoonRows[idx][2];
                        screenCovered = false;
                        storyIndex = fadeStatus;
                        textScroll = 0;
                        this.phaseActive = true;
                        this.phaseArgs[0] = msgID;
                        this.phaseArgs[1] = 0;
                        this.phaseArgs[2] = 0;

                        // The message id is stored with two zero fields, and the fade id is kept
                        // for scene 16. textScroll restarts from 0.
                        switchScene(16);
                        break;
                    case 16:
                        blackoutMode = true;
                        if (locked) {
                            ++stepCount;
                            frameCount2 = 0;
                        }
                        break;
                    case 17: {
                        this.endWaitInput();
                        break;
                    }
                    case 18: {
                        this.centerOnActor(1);
                        this.dialogOpen = true;
                        this.startSceneEvent(BackgroundRenderer.loadText("/say/help.say", this.cartoonRows[idx][1]), false);
                        break;
                    }
                    case 19: {
                        this.centerOnActor(this.cartoonRows[idx][1]);
                        this.centerOnActorLoad(this.cartoonRows[idx][1]);
                        break;
                    }
                    case 20: {
                        final int spriteType1 = this.cartoonRows[idx][1];
                        final int semiCoord1 = this.cartoonRows[idx][2];
                        final int semi1 = this.cartoonRows[idx][3];
                        this.autoMode = true;
                        tutorialDone = true;
                        for (int i = 0; i < spriteCount; ++i) {
                            // While recording, stepCount advances once per matching sprite, so two
                            // sprites of this type make the script skip a following row. Sprites
                            // already marked moving are left alone. moveStartX and moveStartY record
                            // the position the move starts from.
                            if (sprites[i] != null && sprites[i].npcType == spriteType1 && !sprites[i].moving) {
                                final Npc sprite1 = sprites[i];
                                sprite1.keepsAnimation = false;
                                sprite1.moveStartX = sprite1.posX;
                                sprite1.moveStartY = sprite1.posY;
                                this.centerOnActor(spriteType1);
                                sprite1.moveDirection = semiCoord1;
                                sprite1.moveDistance = semi1;
                                sprite1.carriesHero = true;
                                busy = true;
                                sprite1.moving = true;
                                if (locked) {
                                    ++stepCount;
                                }
                            }
                        }
                        break;
                    }
                    case 21:
                        final int index1 = 0;
                        final int spriteType2 = this.cartoonRows[idx][1];
                        final int semiCoord2 = this.cartoonRows[idx][2];
                        final int semi2 = this.cartoonRows[idx][3];
                        this.autoMode = false;
                        tutorialDone = false;
                        for (int j = 0; j < spriteCount; ++j) {
                            // This advances the step per sprite exactly as opcode 20 does, but
                            // sets keepsAnimation and clears carriesHero.
                            if (sprites[j] != null && sprites[j].npcType == spriteType2 && !sprites[j].moving) {
                                final Npc sprite2 = sprites[j];
                                sprite2.keepsAnimation = true;
                                sprite2.moveStartX = sprite2.posX;
                                sprite2.moveStartY = sprite2.posY;
                                sprite2.carriesHero = false;
                                sprite2.moveDirection = semiCoord2;
                                sprite2.moveDistance = semi2;
                                busy = true;
                                sprite2.moving = true;
                                if (locked) {
                                    ++stepCount;
                                }
                            }
                        }
                        break;
                    case 22:
                        // The picture loads only in chapters 6 and 9 and only while cgImage is
                        // null, so rerunning the row keeps the loaded image and its timers.
                        if (savedLives == 6 && this.cgImage == null) {
                            this.cgImage = BackgroundRenderer.loadImage("/cg/cg10.jpg");
                            textScroll = 0;
                            this.introTicks = 0;
                        }
                        if (savedLives == 9 && this.cgImage == null) {
                            this.cgImage = BackgroundRenderer.loadImage("/cg/cg20.jpg");
                            textScroll = 0;
                            this.introTicks = 0;
                        }
                        screenCovered = false;
                        introActive = true;
                        // The picture shows until the right soft key that its hint names; the next
                        // row ends it.
                        if (rightSoftPressed) {
                            resetKeys();
                            ++stepCount;
                        }
                        break;
                    case 23: {
                        introActive = false;
                        if (locked) {
                            ++stepCount;
                            frameCount2 = 0;
                            break;
                        }
                        break;
                    }
                    case 24: {
                        this.startDialog(this.cartoonRows[idx][1], this.cartoonRows[idx][2]);
                        break;
                    }
                    case 25: {
                        // advance only once no sprite is still moving
                        int moving = 0;
                        // sprites is read here without a null check, so every entry below
                        // spriteCount must be set when this row runs.
                        for (int i = 0; i < spriteCount; ++i) {
                            if (sprites[i].moving) {
                                moving = 1;
                            }
                        }
                        if (moving == 0) {
                            ++stepCount;
                        }
                        break;
                    }
                    case 30: {
                        activateSpritesByType(this.cartoonRows[idx][1], this.cartoonRows[idx][2], this.cartoonRows[idx][3], false);
                        break;
                    }
                    case 31: {
                        activateGroup(this.cartoonRows[idx][1], this.cartoonRows[idx][2], false);
                        break;
                    }
                    case 32: {
                        final int mask5 = this.cartoonRows[idx][1];
                        final int otherMask = this.cartoonRows[idx][2];
                        blackoutMode = true;
                        this.highlightIdA = mask5;
                        this.highlightIdB = otherMask;
                        if (locked) {
                            ++stepCount;
                            frameCount2 = 0;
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
                        this.startSceneEvent(BackgroundRenderer.loadText("/say/rw.say", this.cartoonRows[idx][1]), false);
                        break;
                    }
                }
            }
            ++idx;
        }
    }

    private void endWaitInput() {
        // This closes a wait row for opcodes 17 and 33. The step advances and frameCount2 restarts
        // from 0 only while recording.
        this.blackoutMode = false;
        if (locked) {
            ++stepCount;
            frameCount2 = 0;
        }
    }

    private void resetWaitState() {
        // This clears the flag set by fade rows 12 and 15. The step advances and animFrame resets
        // only while recording, but the effect and end lines are dropped either way.
        this.phaseActive = false;
        if (locked) {
            ++stepCount;
            this.animFrame = 0;
        }
        this.currentEffect = null;
        this.endLines = null;
    }
}
