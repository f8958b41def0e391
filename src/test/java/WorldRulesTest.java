/*
 * Checks the game's file readers and world rules by calling its methods by name through GameDriver
 * and reading the fields they fill. The tests run in name order on one shared game. a to e read
 * shipped files from the title screen. f plays into chapter 2 and then tests canMovePlayer with
 * the hero placed by hand. g to j follow doors from map to map, each starting where the last
 * arrived. hold parks the world tick so placing the hero and calling a rule are not overtaken by
 * the game loop, and arrive waits for a map load and parks it again. k draws transitions on an
 * off-screen image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the world jobs rest on: the scene, map, cartoon, sheet and text readers on the shipped
 * files, the step rule (walls, bounds, sprites, triggers), the door rule and the script's wipe and
 * fade, run by the game's own methods. For the step and door rules the world tick is held (an
 * unused subState) while the hero is placed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldRulesTest {

	@Test
	public void a_sceneReaderTakesEntriesOfEighteenBytes() {
		GameDriver.toTitle(false);
		Vector names = scene("/map/map0.scene");
		assertEquals("m0", GameDriver.get("mapName"));
		assertEquals(8, names.size());
		assertEquals("men01", names.elementAt(7));
		// Entry 7 is a type-3 door at (600, 232) that leads to map 1, tile (6, 14). Each
		// coordinate is split as high * 128 + low, e.g. 4 and 88 give 512 + 88 = 600.
		int[] door = (int[]) ((Vector) GameDriver.get("sceneEntryData")).elementAt(7);
		assertEquals(3, door[0]);
		assertEquals(600, (door[1] << 7) + door[2]);
		assertEquals(232, (door[3] << 7) + door[4]);
		assertEquals(1, door[7]);
		assertEquals(6, (door[8] << 7) + door[9]);
		assertEquals(14, (door[10] << 7) + door[11]);
		int[] quest = (int[]) ((Vector) GameDriver.get("sceneEntryData")).elementAt(1);
		// Field 6 holds the numbers, such as 40 here and 90 on map 3, that sprite() later matches
		// as npcType.
		assertEquals(40, quest[6]);
		assertEquals(3, ((int[]) ((Vector) GameDriver.get("sceneEntryData")).elementAt(3))[7]);
		assertEquals("gw001", scene("/map/map3.scene").elementAt(1));
		assertEquals(90, ((int[]) ((Vector) GameDriver.get("sceneEntryData")).elementAt(1))[6]);
		assertEquals("jigua", scene("/map/map70.scene").elementAt(0));
		assertEquals(1, ((int[]) ((Vector) GameDriver.get("sceneEntryData")).elementAt(0))[0]);
		// Map 8's scene has no entries; scene() cleared mapName first, so null shows this read set
		// nothing.
		assertEquals(0, scene("/map/map8.scene").size());
		assertNull(GameDriver.get("mapName"));
	}

	@Test
	public void b_mapReaderTakesLayersCollisionAndTileSize() {
		GameDriver.call("loadMap", "/map/m0.map");
		assertEquals(41, GameDriver.get("mapCols"));
		assertEquals(23, GameDriver.get("mapRows"));
		assertEquals(16, GameDriver.get("tileWidth"));
		assertEquals(16, GameDriver.get("tileHeight"));
		assertEquals(1, GameDriver.get("layerCount"));
		assertNotNull(GameDriver.get("mapImage"));
		int[][] walk = (int[][]) GameDriver.get("collisionMap");
		assertEquals(0, walk[0][0]);
		assertEquals(1, walk[14][14]);
		assertEquals(0, walk[20][4]);
		assertEquals(1, walk[20][7]);
		byte[][][] tiles = (byte[][][]) GameDriver.get("layer1");
		// Index 40 can only be a column, since there are 23 rows, so layer1 is read as
		// [layer][column][row].
		assertEquals(1, tiles[0][40][5]);
		assertEquals(0, tiles[0][14][14]);
	}

	@Test
	public void c_cartoonReaderTakesTheShiftedRows() {
		// Loading a cartoon also locks input and resets stepCount.
		GameDriver.call("loadCartoon", 1);
		assertArrayEquals(new int[][] { { 12, 7, 0, 0 }, { 3, 10, 0, 0 }, { 0, 1, 0, 0 }, { 15, 0, 0, 0 }, { 6, 0, 0, 0 }, { 12, 7, 0, 0 }, { 10, 1, 0, 0 } },
				(int[][]) GameDriver.get("cartoonRows"));
		assertTrue((Boolean) GameDriver.get("locked"));
		assertEquals(0, GameDriver.get("stepCount"));
		GameDriver.call("loadCartoon", 2);
		assertArrayEquals(new int[][] { { 12, 7, 0, 0 }, { 30, 5, 0, 48 }, { 25, 0, 0, 0 }, { 0, 5, 1, 0 }, { 13, 10, 0, 0 }, { 10, 0, 0, 0 } },
				(int[][]) GameDriver.get("cartoonRows"));
		GameDriver.call("loadCartoon", 6);
		assertArrayEquals(new int[][] { { 22, 0, 0, 0 }, { 23, 0, 0, 0 }, { 10, 2, 0, 0 } }, (int[][]) GameDriver.get("cartoonRows"));
		GameDriver.call("loadCartoon", 16);
		int[][] last = (int[][]) GameDriver.get("cartoonRows");
		assertArrayEquals(new int[][] { { 12, 7, 0, 0 }, { 0, 51, 0, 0 }, { 3, 10, 0, 0 }, { 10, 99, 0, 0 } }, last);
		GameDriver.call("loadCartoon", 69);
		// Reference equality: a missing cartoon leaves the earlier array object in place.
		assertTrue("a missing cartoon keeps the rows it had", last == GameDriver.get("cartoonRows"));
		// Unlocked by hand so the next tests do not start with input locked.
		GameDriver.set("locked", false);
	}

	@Test
	public void d_sheetsPlayOnceOrLoopAndCarryTheirBoxes() {
		MagicEffect hero = new MagicEffect("/npc/npc01.sprite", "/npc/npc01.png");
		assertEquals(-8, hero.getBoxX(0));
		assertEquals(16, hero.getBoxWidth(1));
		assertEquals(48, hero.getHeight());
		// Animation 13 plays once. After 38 updates it is on frame 19, and two more set finished,
		// so it moves one frame every two updates over 20 frames.
		hero.start(13);
		for (int i = 0; i < 38; i++) {
			hero.update();
		}
		assertEquals(19, hero.currentFrame);
		assertFalse(hero.finished);
		hero.update();
		hero.update();
		assertTrue(hero.finished);
		// Animation 0 loops, so even 200 updates never set finished.
		hero.start(0);
		for (int i = 0; i < 200; i++) {
			hero.update();
		}
		assertFalse(hero.finished);
		MagicEffect lever = new MagicEffect("/scene/jigua.sprite", "/scene/jigua.png");
		assertEquals(96, lever.getFrameX(4));
		assertEquals(32, lever.getFrameWidth(4));
		// Frame 1 of the lever carries x -5000 as read from its file; the test only pins the
		// value.
		assertEquals(-5000, lever.getFrameX(1));
	}

	@Test
	public void e_textsAreLinesAndWrapByCells() {
		assertEquals("北边有妖气，多加小心！", BackgroundRenderer.loadText("/say/5.say", 1));
		// A line past the end and a missing file both give an empty string.
		assertEquals("", BackgroundRenderer.loadText("/say/5.say", 3));
		assertEquals("", BackgroundRenderer.loadText("/say/none.say", 0));
		assertEquals("人物等级已达到95级", BackgroundRenderer.loadText("/say/999.say", 18));
		int cell = BackgroundRenderer.charWidth;
		// wrapText breaks by character cells: two cells plus one pixel hold two characters, a
		// newline forces a break, and @ takes no width, so "@一@二" fits in two cells.
		assertArrayEquals(new String[] { "一二", "三" }, BackgroundRenderer.wrapText("一二三", 2 * cell + 1));
		assertArrayEquals(new String[] { "一", "二三" }, BackgroundRenderer.wrapText("一\n二三", 5 * cell));
		assertArrayEquals(new String[] { "@一@二" }, BackgroundRenderer.wrapText("@一@二", 2 * cell));
	}

	@Test
	public void f_stepRuleWallsBoundsSpritesAndTriggers() {
		PlayerData.achievementsLocked = true;
		// Replays the start of the jobs session to reach chapter 2, where the trigger and the
		// chest are.
		GameDriver.tap(320, 323);
		GameDriver.waitFor("the intro", () -> GameDriver.gameState() == 7);
		GameDriver.tap(GameDriver.NO_X, GameDriver.NO_Y);
		GameDriver.waitFor("the script dialogue", () -> GameDriver.subState() == 10);
		tapWhenShown();
		GameDriver.waitFor("the story page", () -> GameDriver.subState() == 16);
		GameDriver.tap(GameDriver.NO_X, GameDriver.NO_Y);
		GameDriver.waitFor("the notice", () -> GameDriver.subState() == 14);
		GameDriver.tap(320, 180);
		GameDriver.waitFor("chapter 2", () -> (Integer) GameDriver.get("savedLives") == 2 && GameDriver.gameState() == 5
				&& GameDriver.subState() == 11 && !(Boolean) GameDriver.get("locked"));
		hold();
		// Step codes as these checks use them: 0 up, 1 down, 2 left, 3 right; each pair shows the
		// boundary, e.g. x 28 passes and 27 meets the border.
		assertTrue(canMove(300, 60, 3));
		assertFalse("wall at column 20", canMove(310, 60, 3));
		assertTrue(canMove(28, 224, 2));
		assertFalse("border wall", canMove(27, 224, 2));
		assertFalse("bottom bound", canMove(224, 348, 1));
		Npc chest = sprite(65);
		// Type 65 is the chest; it blocks only while shut (animation 0) and enabled, and the
		// person at x 180 never blocks.
		assertFalse("a shut chest blocks", canMove(232, 281, 1));
		chest.setAnimation(1);
		assertTrue("an open chest lets pass", canMove(232, 281, 1));
		chest.setAnimation(0);
		chest.enabled = false;
		assertTrue("a disabled sprite lets pass", canMove(232, 281, 1));
		chest.enabled = true;
		assertTrue("people let pass", canMove(180, 232, 2));
		// A trigger fires only for its own direction and chapter, so the wrong way and chapter 3
		// both pass.
		assertTrue("a trigger ignores the wrong way", canMove(224, 130, 1));
		GameDriver.set("savedLives", 3);
		assertTrue("a trigger ignores other chapters", canMove(224, 145, 0));
		GameDriver.set("savedLives", 2);
		// When it fires, the step is refused and the script loads at once; row 3 is {0, 5, 1, 0}
		// of cartoon 2, as test c reads it.
		assertFalse("the trigger stops the step", canMove(224, 145, 0));
		assertTrue("and starts its script", (Boolean) GameDriver.get("locked"));
		assertEquals(5, ((int[][]) GameDriver.get("cartoonRows"))[3][1]);
		GameDriver.set("locked", false);
		// Puts the hero back at (224, 224) for the door tests.
		hero().posX = 224;
		hero().posY = 224;
	}

	@Test
	public void g_doorRuleTakesTheHeroToTheTarget() {
		// checkTransitions returns true even when no door matches, as at (560, 232); only a map
		// change shows that a door was taken.
		assertTrue(doorCheck(416, 305, 1));
		arrive(3);
		assertEquals(416, hero().posX);
		assertEquals(80, hero().posY);
		// the monster roams towards the hero; home again, it stays clear of the door
		sprite(90).posX = sprite(90).homeX;
		sprite(90).posY = sprite(90).homeY;
		assertTrue(doorCheck(416, 60, 0));
		arrive(0);
		// The map 3 door going up lands on map 0 at y 272, facing up.
		assertEquals(272, hero().posY);
		assertEquals(0, hero().step);
		assertTrue(doorCheck(560, 232, 3));
		assertEquals("no overlap, no change", 5, GameDriver.gameState());
		// At x 580 the hero overlaps the door at x 600 while 560 does not; the landing is its
		// target tile (6, 14) times 16, facing right.
		assertTrue(doorCheck(580, 232, 3));
		arrive(1);
		assertEquals(96, hero().posX);
		assertEquals(224, hero().posY);
		assertEquals(3, hero().step);
	}

	@Test
	public void h_lockedDoorNoticeByChapter() {
		// In chapter 13 map 7's door opens the notice, sets blocked and keeps the hero; once
		// blocked is cleared, chapter 12 lets the same door lead to map 4.
		GameDriver.set("savedLives", 13);
		enter(7, 20, 16, 1);
		assertTrue(doorCheck(311, 61, 0));
		assertEquals(14, GameDriver.subState());
		assertEquals("还是先别回蜀山派", ((String[]) GameDriver.get("helpLines"))[0]);
		assertEquals(7, GameDriver.get("currentMap"));
		assertTrue((Boolean) GameDriver.get("blocked"));
		GameDriver.set("blocked", false);
		GameDriver.set("savedLives", 12);
		hold();
		assertTrue(doorCheck(311, 61, 0));
		arrive(4);
	}

	@Test
	public void i_swordRealmExitReturnsToTheSavedPoint() {
		enter(6, 18, 5, 1);
		// returnPoint is {map, x, y, step}; the exit on map 6 sends the hero there, e.g. map 1 at
		// (200, 216) facing left.
		GameDriver.set("returnPoint", new int[] { 1, 200, 216, 2 });
		assertTrue(doorCheck(296, 305, 1));
		arrive(1);
		assertEquals(200, hero().posX);
		assertEquals(216, hero().posY);
		assertEquals(2, hero().step);
	}

	@Test
	public void j_chapterThreeDoorStartsItsScript() {
		GameDriver.set("savedLives", 3);
		hold();
		// In chapter 3 the left door of map 1 leads to map 0 and starts a three-row script on
		// arrival.
		assertTrue(doorCheck(60, 232, 2));
		GameDriver.waitFor("map 0", () -> (Integer) GameDriver.get("currentMap") == 0 && GameDriver.gameState() == 5);
		assertTrue((Boolean) GameDriver.get("locked"));
		assertArrayEquals(new int[][] { { 12, 7, 0, 0 }, { 0, 27, 0, 0 }, { 10, 3, 0, 0 } }, (int[][]) GameDriver.get("cartoonRows"));
		assertEquals(34 * 16, hero().posX);
	}

	@Test
	public void k_wipeFillsItsAreaAndTheFadeEnds() {
		Image image = Image.createImage(640, 360);
		Graphics g = image.getGraphics();
		// runTransition returns true while it still has frames to draw; the counter fails the test
		// at 50 frames in case the transition never ends.
		for (int frames = 0; ScreenTransition.runTransition(g, true, false, 2, 100, 50, 200, 100, 0xff, 5, 20); frames++) {
			assertTrue("the wipe ends", frames < 50);
		}
		int[] pixels = new int[200 * 100];
		// After the type-2 wipe every pixel of its 200 by 100 area at (100, 50) holds 0xff once
		// alpha is masked off.
		image.getRGB(pixels, 0, 200, 100, 50, 200, 100);
		for (int pixel : pixels) {
			assertEquals(0xff, pixel & 0xffffff);
		}
		// For the type-7 fade only the ending is checked.
		for (int frames = 0; ScreenTransition.runTransition(g, true, false, 7, 0, 0, 40, 20, 0xff0000, 5, 20); frames++) {
			assertTrue("the fade ends", frames < 50);
		}
	}

	private static Npc hero() {
		return (Npc) GameDriver.get("player");
	}

	private static Npc sprite(int type) {
		Npc[] sprites = (Npc[]) GameDriver.get("sprites");
		// Only the first spriteCount entries are searched, and the first match wins.
		for (int i = 0; i < (Integer) GameDriver.get("spriteCount"); i++) {
			if (sprites[i].npcType == type) {
				return sprites[i];
			}
		}
		throw new AssertionError("no sprite of type " + type);
	}

	private static Vector scene(String path) {
		// Clears the fields parseSceneFile fills, so each read starts empty.
		GameDriver.set("mapName", null);
		GameDriver.set("sceneEntryNames", new Vector());
		GameDriver.set("sceneEntryData", new Vector());
		GameDriver.call("parseSceneFile", path);
		return (Vector) GameDriver.get("sceneEntryNames");
	}

	/** Holds the world tick on a subState no branch handles. */
	private static void hold() {
		GameDriver.set("subState", 99);
		// The sleep gives a tick already in progress time to finish before the caller touches the
		// hero.
		GameDriver.sleep(150);
	}

	private static void place(int x, int y, int step) {
		hero().posX = x;
		hero().posY = y;
		hero().step = step;
		// Step sizes are fixed at 5 so the boundary pairs in test f do not depend on the hero's
		// own speed.
		hero().stepX = 5;
		hero().stepY = 5;
	}

	private static boolean canMove(int x, int y, int step) {
		place(x, y, step);
		return (Boolean) GameDriver.call("canMovePlayer");
	}

	private static boolean doorCheck(int x, int y, int step) {
		place(x, y, step);
		return (Boolean) GameDriver.callHeld("checkTransitions");
	}

	private static void arrive(int map) {
		// After the load, hold parks the tick again so the next check starts from a still world.
		GameDriver.waitFor("map " + map, () -> (Integer) GameDriver.get("currentMap") == map && GameDriver.gameState() == 5
				&& GameDriver.subState() == 11);
		hold();
	}

	private static void enter(int map, int tileX, int tileY, int direction) {
		// enterMap takes a tile position, not pixels, and a direction.
		GameDriver.callHeld("enterMap", map, tileX, tileY, direction);
		arrive(map);
	}

	private static void tapWhenShown() {
		GameDriver.waitFor("the whole page", () -> {
			String[] lines = (String[]) GameDriver.get("dialogLines");
			int[] shown = (int[]) GameDriver.get("shownChars");
			return shown[0] >= lines[0].length();
		});
		GameDriver.tap(320, 180);
	}
}
