import com.qq.sms.QQSMS;
import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.InfoListener;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen canvas that also receives MBoxClient callbacks through InfoListener and runs its own
 * loop as the Runnable passed to the thread started at the end of the constructor.
 */
public final class GameCanvas extends Canvas implements InfoListener, Runnable {
	/**
	 * Several static fields below are computed from these two values once, when the class is
	 * initialised (menuY, menuIconX, hintY, linesPerPage). Changing the size later does not update
	 * them.
	 */
	public static int screenWidth = 640;
	public static int screenHeight = 360;
	public static boolean busy = false;
	static String[] menuLabels = null;
	private static String[] messages = null;
	private int offsetX = 0;
	private int offsetY = 0;
	static boolean soundEnabled = false;
	private static int currentZone = 0;
	private static int scrollOffset = 0;
	private static int currentMap = 0;
	private int charIndex = 0;
	private static int frameCount = 0;
	private int dialogPage;

	private String[] dialogLines = null;
	private int dialogId = 0;
	private static int gameState = -1;
	private static int subState = -1;
	public static int frameCount2 = 0;	
	
	private static iApp app = null;
	static boolean leftPressed = false;
	static boolean downPressed = false;
	static boolean fireReleased = false;
	static boolean paused = false;
	static boolean moveDown = false;
	static boolean dirty = false;	
	static boolean flagReady = false;
	static int spriteCount;
	private static int effectCount;
	private static int imageCacheCount = 0;
	private static String[] actionNames = new String[100];
	private static Image[] animFrames = new Image[100];
	static Actor player = null;
	static Actor[] sprites = new Actor[100];
	private Effect[] effects = new Effect[100];
	private static Font font;
	public static int charWidth = 0;
	public static QQSMS sms;

	public static MBoxClient mboxClient;
	static GameCanvas instance;
	private static Widget normalFont;
	private static Widget leftButton;
	private static Widget rightButton;

	static boolean connected = false;
	static int pendingSteps = 0;

	static int fadeStep = 0;
	private static Image background = null;
	private static Image borderTile = null;
	private static Animation arrowPointer = null;
	private static Image leftButton2 = null;
	private static Image cornerIcon = null;
	private Image backgroundImage = null;
	private static Image[] backgrounds = null;
	private Image icon = null;
	private Image backImage = null;
	private Image[] uiImages = null;
	private static Animation flashEffect = null;
	static Animation shanSprite = null;
	static Animation attackSound = null;
	static Animation bao22Sprite = null;
	static Animation blastEffect = null;
	static Animation burstEffect = null;
	static Animation chargeEffect = null;
	static Animation fireEffect = null;
	static Animation deathSound = null;	
	static Animation musicPlayer = null;
	
	private Image bannerImage = null;
	private Image bottomBarImage = null;
	private Animation coinSound = null;
	private static boolean sceneReady = false;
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
	static int menuIconX = screenWidth - 130;
	/**
	 * 360 - 100 = 260 with the default height.
	 */
	static int hintY = screenHeight - 100;
	static int fadeAlpha2 = 0;

	private int textSpeed = 1;
	private Image dialogPortrait = null;

	private int cameraX = 0;
	
	private int cameraLeft = 0;
	private static String[] mapNames2 = null;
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
	private static int eventFlag = 0;
	private Image[] cgImages = null;
	private String[] cgText = null;
	private static int exitDirection = 0;
	private int[] saveData = { 0, 0, 0, 0 };
	static int sceneIndex = 0;
	static int tickCount = 0;
	static int frameTicks = 0;
	private static boolean active = false;
	private static boolean resumeFlag = false;
	private boolean blocked = false;
	private boolean levelDone = false;
	private int arrowSide = 0;
	private boolean blinkArrows = false;
	private static int heroStatus = 0;
	private static boolean autoPlay = false;
	private static int dragStartX = 0;
	private static int comboCount = 0;
	private static int comboTimer = 0;
	private boolean autoMode = false;
	static boolean tutorialDone = false;
	private boolean isTalkMode = false;
	private boolean highlighted = false;
	private boolean choiceMade = false;
	private int choice = 0;
	private int pendingTask = 0;
	private String mapName = null;
	private Vector sceneEntryNames = null;
	private Vector sceneEntryData = null;
	/**
	 * Integer division: (360 - 60) / 22 = 300 / 22 = 13 lines, so a 14th line starts a new page.
	 */
	private static int linesPerPage = (screenHeight - 60) / 22;
	private boolean hasMorePages = false;
	private int mapIndex = 0;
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
	private int[] actorOffsets = null;
	static GameWorld game = null;
	private static BattleScreen battleScreen = null;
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
	private static CityScreen cityScreen = null;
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
	static Animation jqSprite = null;
	public static Image lqImage = null;
	private static Image[] battleXxxImages = null;
	static Image xxImage = null;
	static Animation hitSprite = null;
	static Animation hitNqSprite = null;
	static Animation xixueSprite = null;
	static Animation jiaxueSprite = null;
	static Animation lianjiSprite = null;
	static Image specialImage = null;
	static Image[] selImages = null;
	static Image[] sbImages = null;
	static Image[] battleNumImages = null;
	static Animation shouzhiSprite = null;
	static Image[] hpImages = null;
	static Image[] winImages = null;
	static Animation[] spriteList = null;
	static Animation huoooSprite = null;
	static Animation nqnqSprite = null;
	private static Animation bossSprite = null;
	private static Image[] dptsImages = null;
	static Image[] nqImages = null;
	static Image[] iconImages = null;
	static int counter2 = 0;
	private static int savedTimer = 0;
	private int[][] tileMap = null;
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
	private boolean actorsHidden = false;
	private int dragX = 0;
	private int dragY = 0;
	private static String[] helpLines = null;
	static String pendingSceneName = null;
	private static String[] endingText = null;
	private static String confirmText = null;
	private static String[] creditText = null;
	private static int nextAchievementIndex = 0;
	private static boolean canEnterHell = false;
	private int animFrame = 0;
	private boolean deathSoundDone = false;
	static int savedLives = 0;
	private Image cgImage = null;
	private int[] iconIds = { 0, 0, 0 };
	private int shakeOffset = 0;
	private Animation currentEffect = null;
	private String[] endLines = null;
	private static int menuSelection = 0;
	private int tabIndex = 0;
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
	static int[] slotLevels = { 0, 0, 0 };
	static int[] slotMaps = { 0, 0, 0 };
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
		leftButton2 = Resources.loadImage("/touch/touch_yes.png");
		cornerIcon = Resources.loadImage("/touch/touch_no.png");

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
		dialogPortrait = null;
		iconImages = null;
		bossSprite = null;
		dptsImages = null;
		nqImages = null;
		battleScreen = null;
		cityScreen = null;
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
		coinSound = null;
		bgTileA = null;
		flashEffect = null;
		shanSprite = null;
		attackSound = null;
		bao22Sprite = null;
		blastEffect = null;
		burstEffect = null;
		chargeEffect = null;
		fireEffect = null;
		deathSound = null;
		musicPlayer = null;
		bannerImage = null;
		bottomBarImage = null;
		mapImage = null;
		bgTileA = null;
		bgTileB = null;
		backgrounds = null;
		uiImages = null;
	}

}
