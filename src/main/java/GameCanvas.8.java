import com.tencent.mbox.cp.InfoListener;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;


/**
 * Main game canvas; most scene state is static and shared. After a map loads, sprites[0] holds the
 * hero and the player field mirrors its position.
 */
public final class GameCanvas extends Canvas implements InfoListener, Runnable
{
	public static int screenWidth = 640;
	public static int screenHeight = 360;
	public static boolean busy = false;
	static String[] stringTable = null;
	private static String[] messages = null;
	private int offsetX = 0;
	private int offsetY = 0;
	private static int cameraX = 0;
	private static int cameraY = 0;
	private static int currentMap = 0;
	private int tickCount;
	private String[] dialogLines = null;
	private int dialogId = 0;
	private static int gameState = -1;
	private static int subState = -1;
	public static int frameCount = 0;
	static boolean eventActive = false;
	static boolean paused = false;
	static boolean moveDown = false;
	static boolean dirty = false;
	static boolean flagReady = false;
	static int spriteCount;
	private static int effectCount;
	private static Image[] animFrames = new Image[100];
	static Npc player = null;
	static Npc[] sprites = new Npc[100];
	private Sprite[] effects = new Sprite[100];
	private Image backgroundImage = null;
	private Image icon = null;
	private Image[] uiImages = null;
	private static MagicEffect flashEffect = null;
	static MagicEffect shanSprite = null;
	static MagicEffect attackSound = null;
	static MagicEffect bao22Sprite = null;
	static MagicEffect blastEffect = null;
	static MagicEffect burstEffect = null;
	static MagicEffect chargeEffect = null;
	static MagicEffect fireEffect = null;
	static MagicEffect deathSound = null;
	static MagicEffect musicPlayer = null;
	private Image bannerImage = null;
	private Image bottomBarImage = null;
	private MagicEffect coinSound = null;
	private static int dialogState = -1;
	/**
	 * Reading a static field through a null-typed expression never dereferences it, so this is
	 * screenHeight - 155, which is 205 with the default height of 360.
	 */
	static int menuY = ((GameCanvas)null).screenHeight - 155; 
	static int fadeAlpha2 = 0;
	private int width2 = 0;
	private int height2 = 0;
	private int[] chapterTable;
	private static int eventFlag = 0;
	private static int exitDirection = 0;
	private boolean dragging;
	private boolean levelDone;
	private boolean selectMode;
	private static boolean autoPlay = false;
	private static int dragStartX = 0;
	private static int comboCount = 0;
	private static int comboTimer = 0;
	private boolean autoMode;
	static boolean altMode = false;
	private boolean isTalkMode;
	private boolean highlighted;
	private boolean confirmMode;
	private int choice;
	private String mapName;
	private Vector sceneEntryNames;
	private Vector sceneEntryData;
	private boolean introDone;
	private boolean inGame;
	private int tileSize;
	static PlayerData game;
	static Image battleBgImage = null;
	static Image[] panelImages = null;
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
	static Image [] selImages;
	static Image[] sbImages;
	static Image [] battleNumImages;
	static  MagicEffect shouzhiSprite = null;
	static Image[] hpImages;
	static Image[] winImages = null;
	static MagicEffect[] miaoSprites = null;
	static MagicEffect huoooSprite = null;
	static MagicEffect nqnqSprite = null;
	private static MagicEffect bgmSound = null;
	private static Image[] dptsImages = null;
	static Image[] nqImages = null;
	static Image[] iconImages = null;
	static boolean recording = false;
	static int stepCount = 0;
	static String pendingSceneName = null;
	static int chapter = 0;
	private int fadeAlpha;
	static int killTotal = 0;
	private static int comboCount2 = 0;
	static int eventCount = 0;
	private static int targetIndex = -1;
	
	
	/**
	 * Stores the hero's x, y and animation index in rewardTiers[0..2]; loadSceneObjects reads them
	 * back in that layout when the next map is built.
	 */
	private static void saveHeroState() {
		PlayerData.rewardTiers[0] = sprites[0].posX;
		PlayerData.rewardTiers[1] = sprites[0].posY;
		PlayerData.rewardTiers[2] = sprites[0].animIndex;
	}
	
	/**
	 * Saves the player's current position into dragStartX and comboCount. Triggers 0 to 3 each
	 * raise one flag; any other value raises none.
	 */
	static void setTrigger(int trigger, int extra) {
		dragStartX = player.posX;
		comboCount = player.posY;
		comboTimer = 1;
		busy = true;
		autoPlay = true;
		if (trigger == 0)
			paused = true;
		if (trigger == 1)
			moveDown = true;
		if (trigger == 2)
			dirty = true;
		if (trigger == 3)
			flagReady = true;
	}

	/**
	 * Activates every sprite of the given type once: sprites already marked dirty are skipped, so
	 * repeated calls do not restart them.
	 */
	private void activateSpritesByType(int type, int speed, int timer, boolean flag) {
		autoMode = false;
		altMode = false;
		
		for (int i = 0; i < spriteCount; i++) {
			Npc npc = sprites[i];
			if (npc != null) {
				if (npc.npcType == type) {
					if (npc.dirty) {
						continue;
					}
					npc.looping = false;
					// Keeps the starting position in posDelay and posTimer before the sprite
					// begins to move.
					npc.posDelay = npc.posX;
					npc.posTimer = npc.posY;
					busy = true;
					npc.blocked = flag;
					npc.animSpeed = speed;
					npc.animTimer = timer;
					npc.dirty = true;
					// While recording, stepCount counts each activation.
					if (recording) {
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
		GameCanvas canvas = this;
		targetNpc.stepX = 4;
		targetNpc.stepY = 4;
		
		// the camera only follows once the sprite has crossed the screen centre in its moving direction
		boolean canMoveCamera = ((dir == 3 && targetNpc.moveY >= canvas.screenWidth >> 1) 
				|| (dir == 2 && targetNpc.moveY <= canvas.screenWidth >> 1) 
				|| (dir == 1 && targetNpc.moveX - 30 >= canvas.screenHeight >> 1) 
				|| (dir == 0&& targetNpc.moveX - 30 <= canvas.screenHeight >> 1)
				|| (dir != 0 && dir != 1 && dir != 2 && dir != 3));
		
		// The sprite steps with the camera only when moveCamera accepts the move. Otherwise it
		// moves inside the screen rectangle.
		if (canMoveCamera)
			if (canvas.moveCamera(dir, targetNpc.stepX, targetNpc.stepY)) {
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
		if (InfoScreen.tileFlags[type] != null) {
			InfoScreen.tileFlags[type][spriteCount2 - 1] = true;
		}
	}
	
	private void startHeroMove() {
		targetIndex = -1;
		if (!levelDone) {
			if (altMode == false) {
				// Walking animations sit 4 past the facing index in normal mode and 8 past it in
				// altMode.
				sprites[0].setAnimation(player.speed + 4);
			} else {
				sprites[0].setAnimation(player.speed + 8);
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
		confirmMode = false;
		pendingSceneName = sceneName;
		choice = 0;
		switchScene(14);
	}
	
	private void startBattleEvent(String sceneName, boolean param1, int param2) {
		isTalkMode = false;
		highlighted = true;
		confirmMode = false;
		pendingSceneName = sceneName;
		choice = 2;
		PlayerData.debugMode = true;
		switchScene(14);
	}
	
	private void startTalkEvent(String sceneName, boolean param1, int param2) {
		isTalkMode = true;
		highlighted = false;
		confirmMode = true;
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
		int hx = PlayerData.rewardTiers[2];
		int hy = PlayerData.rewardTiers[0];
		int hz = PlayerData.rewardTiers[1];
		boolean flag1 = mode;
		int z1 = hz;
		int y1 = hy;
		int x1 = hx;
		int one = 1;
		GameCanvas canvas = this;
		int added = 0;
		String name = null;
		
		MagicEffect effect0 = canvas.coinSound;
		Npc npc;
		npc = new Npc(one, effect0);
		npc.persistent = true;
		
		if (flag1) {
			// While recording, the hero is not persistent, so the next load may replace it in
			// place.
			npc.persistent = false;
		} else {
			npc.persistent = true;
		}
		npc.posX = y1;
		npc.posY = z1;
		npc.scrollX = y1;
		npc.scrollY = z1;
		npc.setAnimation(x1);
		// Reuses the first non-persistent type-1 slot. Right after clearSprites spriteCount is 0,
		// so the hero is appended at index 0.
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i].npcType == 1 && !sprites[i].persistent) {
				sprites[i] = npc;
				sprites[i].spawnX = spriteCount;
				added = 1;
				break;
			}
		}
		if (added == 0) {
			npc.spawnX = spriteCount;
			sprites[spriteCount++] = npc;
		}
		// Pixel position to 16-pixel tile index, e.g. 224 / 16 = 14.
		offsetX = PlayerData.rewardTiers[0] / 16;
		this.offsetY = PlayerData.rewardTiers[1] / 16;
		// Type-2 entries consume tileFlags[currentMap] in file order, so the flag index advances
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
				int sy = startY;
				int sx = startX;
				String name2 = name;
				MagicEffect sheet = new MagicEffect(new StringBuffer().append("/scene/").append(name2).append(".sprite").toString(),
						new StringBuffer().append("/scene/").append(name2).append(".png").toString());
				Npc npc1;
				npc1 = new Npc(sheet);
				npc1.posX = sx;
				npc1.posY = sy;
				npc1.setAnimation(frame);
				npc1.persistent = true;
				npc1.spawnX = spriteCount;
				sprites[spriteCount++] = npc1;
			}

			if (data[0] == 1) {
				int startX = data[5];
				int startY = (data[1] << 7) + data[2];
				int frame = (data[3] << 7) + data[4];
				int sy = startY;
				int sx = startX;
				String name2 = name;
				GameCanvas canvas1 = this;
				MagicEffect sheet;
				// This one sheet pairs with a .jpg image; every other scene sheet uses .png.
				if (name2.equals("dhddt")) {
					sheet = new MagicEffect(new StringBuffer().append("/scene/").append(name2).append(".sprite").toString(), new StringBuffer().append("/scene/").append(name2).append(".jpg").toString());
				} else {
					sheet = new MagicEffect(new StringBuffer().append("/scene/").append(name2).append(".sprite").toString(),
							new StringBuffer().append("/scene/").append(name2).append(".png").toString());
				}
				Sprite sprite;
				sprite = new Sprite(sheet, sx);
				sprite.offsetX = sy;
				sprite.offsetY = frame;
				sprite.setFrame(sx);
				sprite.active = true;
				canvas1.effects[effectCount++] = sprite;
			}

			if (data[0] == 2) {
				int playerType = data[6];
				if (InfoScreen.tileFlags[currentMap][flagIndex]) {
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
				int d2 = delay;
				int d1 = stepY;
				int d0 = stepX;
				int f0 = frame;
				int sy = startY;
				int sx = startX;
				String name2 = name;
				MagicEffect sheet = new MagicEffect(new StringBuffer().append("/scene/").append(name2).append(".sprite").toString(),
						new StringBuffer().append("/scene/").append(name2).append(".png").toString());
				Npc npc1;
				npc1 = new Npc(sheet);
				npc1.npcType = 64;
				npc1.posX = sx;
				npc1.posY = sy;
				npc1.delayA = d0;
				npc1.delayB = d1;
				npc1.delayC = d2;
				npc1.setAnimation(f0);
				npc1.persistent = true;
				npc1.waitTimer = waitT;
				npc1.spawnX = spriteCount;
				sprites[spriteCount++] = npc1;
			}

			if (data[0] == 4) {
				int npcType = data[6];
				// Type 63 goes to addNpc. Type 67 always uses mode 5. Types 0 and 1 are not
				// created from scene data.
				if (npcType == 63) {
					addNpc(name, (data[1] << 7) + data[2], (data[3] << 7) + data[4], data[5], data[6], data[7]);
				} else if (npcType == 67) {
					addSprite(name, (data[1] << 7) + data[2], (data[3] << 7) + data[4], 5, data[6], data[7], KeyState.typeParams[npcType]);
				} else if (npcType != 1 && npcType != 0) {
					if (npcType >= 120 && npcType <= 124) {
						// Types 124, 120, 121, 122 and 123 map to unlocked[0..4]; each is placed
						// only while its slot is still locked.
						if (((!WeaponUpgradePanel.unlocked[0]) && npcType == 124) || ((!WeaponUpgradePanel.unlocked[1]) && npcType == 120) || ((!WeaponUpgradePanel.unlocked[2]) && npcType == 121)
								|| ((!WeaponUpgradePanel.unlocked[3]) && npcType == 122) || ((!WeaponUpgradePanel.unlocked[4]) && npcType == 123)) {
							addSprite(name, (data[1] << 7) + data[2], (data[3] << 7) + data[4], data[5], data[6], data[7], KeyState.typeParams[npcType]);
						}
					} else {
						addSprite(name, (data[1] << 7) + data[2], (data[3] << 7) + data[4], data[5], data[6], data[7],
								KeyState.typeParams[npcType]);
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
			DialogPanel.isShowingDialog = false;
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
		        chapter = 1;
		        killTotal = 0;
		        comboCount2 = 0;
		        eventCount = 0;
		        InfoScreen.resetTileFlags();
				SayPanel.resetUnlocks();
				WeaponUpgradePanel.loadUnlocks();
				KeyState.initKeyStates();
				Config.reset();
				game = new PlayerData();
				canvas.resetIntro();
				altMode = false;
				int mapId = canvas.chapterTable[chapter];
				int exit = Npc.defaultDirection;
				int startX = 224;
				int startY = 224;
				int mapCopy = mapId;
				currentMap = mapId;
				exitDirection = exit;
				PlayerData.rewardTiers[0] = 224;
				PlayerData.rewardTiers[1] = 224;
				PlayerData.rewardTiers[2] = exitDirection;
				canvas.startChapter(chapter);
			}
			// Shared images and sheets are built only on the first entry after inGame was set.
			// panelImages are kept once loaded.
			if (this.inGame) {
				this.inGame = false;
				GameCanvas canvas = this;
				this.uiImages = new Image[2];
				canvas.uiImages[0] = BackgroundRenderer.loadImage("/game_ui/uichu.png");
				canvas.uiImages[1] = BackgroundRenderer.loadImage("/game_ui/xitong.png");
				GameCanvas canvas1 = this;
				this.coinSound = new MagicEffect("/npc/npc01.sprite", "/npc/npc01.png");
				flashEffect = null;
				flashEffect = new MagicEffect("/spr/flash.sprite", "/spr/flash.png");
				shanSprite = null;
				shanSprite = new MagicEffect("/spr/shan1.sprite", "/spr/shan1.png");
				blastEffect = new MagicEffect("/npc/feng1.sprite", "/npc/feng1.png");
				burstEffect = new MagicEffect("/spr/guzhu.sprite", "/spr/guzhu.png");
				chargeEffect = new MagicEffect("/npc/npc07.sprite", "/npc/npc07.png");
				fireEffect = new MagicEffect("/npc/npc26.sprite", "/npc/npc26.png");
				deathSound = new MagicEffect("/spr/siwan.sprite", "/spr/siwan.png");
				attackSound = new MagicEffect("/spr/bao11.sprite", "/spr/bao11.png");
				bao22Sprite = new MagicEffect("/spr/bao22.sprite", "/spr/bao22.png");
				musicPlayer = new MagicEffect("/spr/xue.sprite", "/spr/xue.png");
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
				bgmSound = new MagicEffect("/dpts.sprite", "/dpts.png");
				dptsImages = new Image[2];
				for (int i = 0; i < dptsImages.length; i++) {
					dptsImages[i] = BackgroundRenderer.loadImage(new StringBuffer().append("/dpts").append(i).append(".png").toString());
				}
				huoooSprite = new MagicEffect("/scene/huooo.sprite", "/scene/huooo.png");
				nqnqSprite = new MagicEffect("/battle/nqnq.sprite", "/battle/nqnq.png");
				miaoSprites = new MagicEffect[2];
				for (int i = 0; i < miaoSprites.length; i++) {
					miaoSprites[i] = new MagicEffect("/spr/miao.sprite", "/spr/miao.png");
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
			GameCanvas canvas = this;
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
				this.bannerImage = BackgroundRenderer.loadImage("/scene/mapback.jpg");
			}
			if (currentMap == 21 || currentMap == 22 || currentMap == 23 || currentMap == 24 || currentMap == 25 || currentMap == 26 || currentMap == 45
					|| currentMap == 6) {
				this.bottomBarImage = BackgroundRenderer.loadImage("/mj.png");
			}
			// Depends on clearSprites above, so the hero ends up in sprites[0], which the next
			// lines copy from.
			loadSceneObjects(recording);
			requestFrame();
			int ox = this.offsetX;
			int oy = this.offsetY;
			int i1 = ox;
			GameCanvas canvas1 = this;
			player = new Npc(0);
			// Recording mode uses fillTiles; otherwise the padded variant is used. Both take the
			// hero's tile offsets.
			if (recording) {
				canvas1.fillTiles(i1, oy);
			} else {
				canvas1.fillTilesPadded(i1, oy);
			}
			player.posX = sprites[0].posX;
			player.posY = sprites[0].posY;
			alignSpritesToHero();
			// Map 70 always faces the hero in direction 1. Values above 3 are folded into 0..3,
			// e.g. 6 becomes 2.
			if (currentMap == 70) {
				player.speed = 1;
			} else {
				player.speed = exitDirection;
			}
			if (player.speed > 3) {
				player.speed -= 4;
			}
			canvas1.startHeroMove();
			requestFrame();
			fadeAlpha = 0;
			GameCanvas canvas2 = this;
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
					String s2 = new String(fileByte);
					GameCanvas canvas = this;
					sceneEntryNames.addElement(s2);
					readingEntryName = false;
					buffer = new StringBuffer();
					inputStream.read(fileByte2);
					for (entryIndex = 0; entryIndex < fileByte2.length; entryIndex++) {
						fileData[entryIndex] = fileByte2[entryIndex];
					}
					i += fileByte2.length;
					int[] is1;
					is1 = fileData;
					GameCanvas canvas1 = this;
					sceneEntryData.addElement(is1);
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
		PlayerData.rewardTiers[0] = x * tileSize;
		PlayerData.rewardTiers[1] = y * tileSize;
		changeState(4);
		currentMap = map;
	}
}
