/*
 * Plays one session through GameDriver by tapping screen points and holding d-pad points, then
 * reads game fields by name to check each step. The tests run in name order and share the game's
 * live state, so each one starts where the previous one stopped. Test a builds the new game, b
 * plays the first script into chapter 2, and c to i walk the hero on from wherever the last walk
 * ended. The helpers do the waiting: walk presses a pad point, waits and releases it, tapWhenShown
 * waits for typed-out dialogue, and stalls and whiteAtTop watch movement and the painted frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The world jobs played in one session as a new user plays them: new game, the chapter scripts,
 * walking, talking, a chest, doors and the world map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldJobsTest {
	/**
	 * Touch points {x, y} that walk presses and releases; the pad is driven by pointer events, not
	 * key codes.
	 */
	static final int[] UP = { 91, 227 }, DOWN = { 91, 326 }, LEFT = { 42, 276 }, RIGHT = { 141, 276 };
	/**
	 * Touch point of the action button, used here to talk, to open the chest and to pull the
	 * lever.
	 */
	static final int ACTION_X = 550, ACTION_Y = 297;

	@Test
	public void a_newGameRunsTheIntroAndStartsChapterOne() {
		GameDriver.toTitle(false);
		// Tapping (320, 323) on the title is the new-game choice this session relies on.
		GameDriver.tap(320, 323);
		GameDriver.waitFor("the intro", () -> GameDriver.gameState() == 7);
		assertNotNull(GameDriver.get("cgText"));
		// Tapping the no-point ends the intro. The world must then show map 0 with 1 in
		// savedLives, the hero at (224, 224), and a seven-row script that locks input.
		GameDriver.tap(GameDriver.NO_X, GameDriver.NO_Y);
		GameDriver.waitFor("the world", () -> GameDriver.gameState() == 5 && GameDriver.subState() == 11);
		assertEquals(0, GameDriver.get("currentMap"));
		assertEquals(1, GameDriver.get("savedLives"));
		assertEquals(224, hero().posX);
		assertEquals(224, hero().posY);
		assertTrue((Boolean) GameDriver.get("locked"));
		assertEquals(7, ((int[][]) GameDriver.get("cartoonRows")).length);
		// The script's dialogue row comes only after a wait, so this test stops there and test b
		// reads it.
		GameDriver.waitFor("the first script row after the wait", () -> GameDriver.subState() == 10);
	}

	@Test
	public void b_chapterOneScriptRunsItsRowsStepByStep() {
		assertEquals(1, GameDriver.get("dialogId"));
		// Compared as one joined string because the game stores the text split into lines.
		assertEquals(BackgroundRenderer.loadText("/say/1.say", 0), text("dialogLines"));
		tapWhenShown();
		GameDriver.waitFor("the story page", () -> GameDriver.subState() == 16);
		assertEquals(3, GameDriver.get("stepCount"));
		assertEquals(BackgroundRenderer.loadText("/say/story0.say", 0), text("subtitleLines"));
		GameDriver.tap(GameDriver.NO_X, GameDriver.NO_Y);
		GameDriver.waitFor("the notice", () -> GameDriver.subState() == 14);
		assertEquals(BackgroundRenderer.loadText("/say/ts.say", 0), text("helpLines"));
		// (320, 180) is the tap used throughout to close notices and turn dialogue pages.
		GameDriver.tap(320, 180);
		// Waiting for the flash with first argument 7 shows that this script row ran, not just
		// that the chapter counter moved.
		GameDriver.waitFor("the flash", () -> (Boolean) GameDriver.get("phaseActive") && ((int[]) GameDriver.get("phaseArgs"))[0] == 7);
		GameDriver.waitFor("chapter 2 on the reloaded map", () -> (Integer) GameDriver.get("savedLives") == 2 && GameDriver.gameState() == 5
				&& GameDriver.subState() == 11 && !(Boolean) GameDriver.get("locked"));
		assertEquals(0, GameDriver.get("currentMap"));
	}

	@Test
	public void c_heroWalksAnimatedScrollsTheCameraAndStopsAtTheWall() {
		Npc[] sprites = (Npc[]) GameDriver.get("sprites");
		// A one-slot array so the lambda can record whether slot 0 ever showed animation 3 past
		// its first frame during the walk.
		boolean[] stepped = new boolean[1];
		walk(RIGHT, () -> {
			stepped[0] |= sprites[0].animIndex == 3 && sprites[0].sprite.currentFrame > 0;
			return hero().posX >= 360;
		});
		assertTrue("walk animation plays", stepped[0]);
		// A negative cameraOffsetX after reaching x 360 shows that the view scrolled.
		assertTrue("camera scrolled", (Integer) GameDriver.get("cameraOffsetX") < 0);
		GameDriver.waitFor("standing facing right", () -> sprites[0].animIndex == 7);
		// The hero walks left until it has not moved for 400 ms, which here means it is at the
		// wall; the camera is then back at 0.
		walk(LEFT, stalls());
		assertEquals(0, GameDriver.get("cameraOffsetX"));
		// posX minus half the width is the left edge. It may rest anywhere from 16 up to one step
		// past it, e.g. with a stepX of 5, edges 16 to 20 pass.
		int left = hero().posX - hero().width / 2;
		assertTrue("stopped at the wall column: " + left, left >= 16 && left - hero().stepX < 16);
		assertTrue("map title drawn", whiteAtTop());
	}

	@Test
	public void d_talkToAnNpcPageByPage() {
		// Interaction type 5 is the NPC whose dialogue id, 5, is checked below.
		walk(RIGHT, () -> hero().interactPending && hero().interactType == 5);
		GameDriver.tap(ACTION_X, ACTION_Y);
		GameDriver.waitFor("the dialogue", () -> GameDriver.subState() == 10);
		assertEquals(5, GameDriver.get("dialogId"));
		assertNotNull("name label", GameDriver.get("speakerNameImage"));
		assertEquals(BackgroundRenderer.loadText("/say/5.say", 0), text("dialogLines"));
		// At least three lines are needed so that a second page exists to turn to.
		assertTrue(((String[]) GameDriver.get("dialogLines")).length >= 3);
		tapWhenShown();
		// subState 10 on page 2 shows the first tap turned the page instead of closing the
		// dialogue.
		GameDriver.waitFor("the second page", () -> (Integer) GameDriver.get("dialogPage") == 2);
		assertEquals(10, GameDriver.subState());
		tapWhenShown();
		GameDriver.waitFor("back in the world", () -> GameDriver.subState() == 11);
	}

	@Test
	public void e_triggerStartsChapterTwoScriptWithItsQuiz() {
		// Walking up reaches the chapter-2 trigger, which locks input as its script starts.
		walk(UP, () -> (Boolean) GameDriver.get("locked"));
		GameDriver.waitFor("the script dialogue", () -> GameDriver.subState() == 10);
		assertEquals(BackgroundRenderer.loadText("/say/5.say", 1), text("dialogLines"));
		tapWhenShown();
		GameDriver.waitFor("the quiz", () -> GameDriver.subState() == 17);
		assertEquals(3, ((String[][]) GameDriver.get("dialogOptions")).length);
		// These three keys leave itemIndex at 2 and -1 takes it to 1; -5 then confirms, so
		// selectedOption ends as 1.
		GameDriver.key(-2);
		GameDriver.key(56);
		GameDriver.key(-2);
		assertEquals(2, GameDriver.get("itemIndex"));
		GameDriver.key(-1);
		assertEquals(1, GameDriver.get("itemIndex"));
		GameDriver.key(-5);
		GameDriver.waitFor("chapter 3", () -> (Integer) GameDriver.get("savedLives") == 3 && !(Boolean) GameDriver.get("locked"));
		assertEquals(1, GameDriver.get("selectedOption"));
		assertEquals(11, GameDriver.subState());
	}

	@Test
	public void f_chestOpensAndGivesItsMoney() {
		walk(RIGHT, () -> hero().posX >= 225);
		// Interaction type 65 is the chest; its sprite is found through the hero's interactIndex.
		walk(DOWN, () -> hero().interactPending && hero().interactType == 65);
		Npc chest = ((Npc[]) GameDriver.get("sprites"))[hero().interactIndex];
		assertEquals(0, chest.animIndex);
		// The chest's money is counted in PlayerData.timeLeft, which grows by 100 once the panel
		// is closed.
		int money = ((PlayerData) GameDriver.get("game")).timeLeft;
		GameDriver.tap(ACTION_X, ACTION_Y);
		GameDriver.waitFor("the chest panel", () -> GameDriver.subState() == 15);
		assertEquals(1, chest.animIndex);
		assertTrue(InfoScreen.chestFlags[0][0]);
		GameDriver.tap(ACTION_X, ACTION_Y);
		GameDriver.waitFor("back in the world", () -> GameDriver.subState() == 11);
		assertEquals(money + 100, ((PlayerData) GameDriver.get("game")).timeLeft);
	}

	@Test
	public void g_doorLoadsTheNextMapAtItsTarget() {
		// Going up to y 235 first lines the hero up with the door, so walking right crosses it
		// into map 1.
		walk(UP, () -> hero().posY <= 235);
		walk(RIGHT, () -> (Integer) GameDriver.get("currentMap") == 1);
		GameDriver.waitFor("map 1", () -> GameDriver.gameState() == 5 && GameDriver.subState() == 11);
		// The door's target tile (6, 14) times 16 pixels, facing step 3, as the scene reader test
		// reads it from map0.scene.
		assertEquals(6 * 16, hero().posX);
		assertEquals(14 * 16, hero().posY);
		assertEquals(3, hero().step);
	}

	@Test
	public void h_worldMapLeverRefusesThenTravels() {
		walk(RIGHT, () -> (Integer) GameDriver.get("currentMap") == 70);
		GameDriver.waitFor("map 70", () -> GameDriver.gameState() == 5 && GameDriver.subState() == 11);
		// effects[0] on map 70 is the lever; its sheet frame shows when the walk up has reached
		// it.
		Sprite lever = ((Sprite[]) GameDriver.get("effects"))[0];
		walk(LEFT, () -> hero().posX <= 275);
		walk(UP, () -> lever.sheet.currentFrame == 3);
		GameDriver.tap(ACTION_X, ACTION_Y);
		GameDriver.waitFor("the notice", () -> GameDriver.subState() == 14);
		// The first pull is refused with this two-line notice and the hero stays on map 70.
		assertArrayEquals(new String[] { "时机未到", "未开启" }, (String[]) GameDriver.get("helpLines"));
		GameDriver.tap(320, 180);
		GameDriver.waitFor("back in the world", () -> GameDriver.subState() == 11);
		assertEquals(70, GameDriver.get("currentMap"));
		// Setting the chapter to 18 lets the same action travel, to map 14 at tile (37, 17).
		GameDriver.set("savedLives", 18);
		GameDriver.tap(ACTION_X, ACTION_Y);
		GameDriver.waitFor("map 14", () -> (Integer) GameDriver.get("currentMap") == 14 && GameDriver.gameState() == 5);
		assertEquals(37 * 16, hero().posX);
		assertEquals(17 * 16, hero().posY);
	}

	@Test
	public void i_lockedDoorShowsItsNotice() {
		// The chapter jump in test h can leave notices queued, and the walks below need the world
		// state first.
		closeNotices();
		walk(UP, () -> hero().posY <= 235);
		walk(LEFT, () -> (Integer) GameDriver.get("currentMap") == 70);
		GameDriver.waitFor("map 70", () -> GameDriver.gameState() == 5 && GameDriver.subState() == 11);
		walk(UP, () -> hero().posY <= 235);
		walk(RIGHT, () -> (Integer) GameDriver.get("currentMap") == 7);
		GameDriver.waitFor("map 7", () -> GameDriver.gameState() == 5 && GameDriver.subState() == 11);
		walk(LEFT, () -> hero().posX <= 312);
		walk(UP, () -> GameDriver.subState() == 14);
		// Map 7's door shows a notice instead of loading another map.
		assertEquals("还是先别回蜀山派", ((String[]) GameDriver.get("helpLines"))[0]);
		assertEquals(7, GameDriver.get("currentMap"));
		// closing it pushes the hero back from the door, into the world
		int y = hero().posY;
		// The notice stays up for 1.3 s before it is tapped away. A growing posY then shows the
		// hero was pushed down, away from a door reached by walking up.
		GameDriver.sleep(1300);
		GameDriver.tap(320, 180);
		GameDriver.waitFor("pushed back", () -> hero().posY > y);
		GameDriver.sleep(300);
		assertEquals(11, GameDriver.subState());
	}

	private static Npc hero() {
		// Fetched again on every call rather than cached.
		return (Npc) GameDriver.get("player");
	}

	private static String text(String field) {
		// Joined with nothing between the lines so the result matches the unsplit text from
		// loadText.
		return String.join("", (String[]) GameDriver.get(field));
	}

	/** Closes the achievement notices that a later chapter brings, until the world stays. */
	private static void closeNotices() {
		// calm restarts each time a notice is closed, so the loop ends only after 600 ms with no
		// notice showing.
		long calm = System.currentTimeMillis();
		while (System.currentTimeMillis() - calm < 600) {
			if (GameDriver.subState() == 14) {
				GameDriver.tap(320, 180);
				calm = System.currentTimeMillis();
			}
			GameDriver.sleep(50);
		}
	}

	/** Holds a d-pad key until the condition holds. */
	private static void walk(int[] key, BooleanSupplier until) {
		GameDriver.canvas.pointerPressed(key[0], key[1]);
		try {
			GameDriver.waitFor("the walk", until);
		} finally {
			GameDriver.canvas.pointerReleased(key[0], key[1]);
			GameDriver.sleep(100);
		}
	}

	/** True once the hero has not moved for 400 ms. */
	private static BooleanSupplier stalls() {
		// last holds the last position key and the time it changed; -1 makes the first poll record
		// the start and restart the clock.
		long[] last = { -1, System.currentTimeMillis() };
		return () -> {
			// Packs the position into one number, e.g. (224, 96) becomes 2240096; this is unique
			// while posY stays below 10000.
			long at = hero().posX * 10000L + hero().posY;
			if (at != last[0]) {
				last[0] = at;
				last[1] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - last[1] > 400;
		};
	}

	/** Taps once the dialogue shows its whole page. */
	private static void tapWhenShown() {
		GameDriver.waitFor("the whole page", () -> {
			String[] lines = (String[]) GameDriver.get("dialogLines");
			int page = (Integer) GameDriver.get("dialogPage");
			int[] shown = (int[]) GameDriver.get("shownChars");
			// shown[0] and shown[1] count the typed characters of lines page and page + 1. The
			// second line is required only if it exists, e.g. on the last line of three only that
			// line is checked.
			return shown[0] >= lines[page].length() && (page + 1 >= lines.length || shown[1] >= lines[page + 1].length());
		});
		GameDriver.tap(320, 180);
	}

	/** Paints the world once and looks for the white title text at the top centre. */
	private static boolean whiteAtTop() {
		Image image = Image.createImage(640, 360);
		GameDriver.canvas.paint(image.getGraphics());
		int[] pixels = new int[160 * 20];
		// A 160 by 20 block from x 240 at the top edge, centred on x 320 of the 640-wide frame.
		image.getRGB(pixels, 0, 160, 240, 0, 160, 20);
		for (int pixel : pixels) {
			// Alpha is masked off; only pure white counts.
			if ((pixel & 0xffffff) == 0xffffff) {
				return true;
			}
		}
		return false;
	}
}
