/*
 * Runs the title screen from start-up to exit in one session, each test leaving the carousel at
 * subState 1 for the next. A daemon thread samples gameState and keeps each change, so the
 * start-up order can be checked, and a listener gathers the emulator's messages. Screens are read
 * by painting the canvas into Screen, a Graphics that keeps drawn strings and images. The
 * game-centre client is replaced by Centre, which logs each request, and back() restores the
 * client saved at start-up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.ResponseInfo;
import com.qq.sms.QQSMS;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The title jobs in one session, played with the pointer and keys: start-up, the sound prompt
 * (on), the carousel and every title item, the pause page, and last the exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleJobsTest {
	/**
	 * Touch points of the carousel's left and right arrows and of the label that confirms the
	 * current item.
	 */
	static final int LEFT_X = 233, ARROW_Y = 324, RIGHT_X = 407, CONFIRM_X = 320, CONFIRM_Y = 323;
	/**
	 * Only changes are stored, so the list reads as the sequence of states. The sampler thread
	 * writes it while tests read it.
	 */
	static final Vector<Integer> states = new Vector<Integer>();
	static final StringBuffer messages = new StringBuffer();
	static MBoxClient standIn;
	/**
	 * Volatile so the sampler thread sees the write made by stop().
	 */
	static volatile boolean sampling = true;

	@BeforeClass
	public static void sample() {
		Message.addListener((level, title, text, t) -> messages.append(text).append('\n'));
		Thread sampler = new Thread(() -> {
			while (sampling) {
				if (GameDriver.canvas != null) {
					Integer state = (Integer) GameDriver.get("gameState");
					// A state equal to the last stored one is skipped, so a state held for many
					// samples appears once.
					if (states.isEmpty() || !states.lastElement().equals(state)) {
						states.add(state);
					}
				}
				Thread.yield();
			}
		});
		// As a daemon the sampler cannot keep the JVM alive.
		sampler.setDaemon(true);
		sampler.start();
	}

	@AfterClass
	public static void stop() {
		sampling = false;
	}

	@Test
	public void a_startUpRunsLogoPromptLoadingTitle() {
		GameDriver.start();
		GameDriver.waitFor("the sound prompt", () -> GameDriver.gameState() == 1);
		assertTrue(screen().contains("开启音乐吗？"));
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		GameDriver.waitFor("the title", () -> GameDriver.gameState() == 3 && GameDriver.subState() == 1);
		// The sampler runs on its own thread, so the test waits until it has seen the title before
		// comparing the whole sequence.
		GameDriver.waitFor("the sampler to see the title", () -> states.lastElement() == 3);
		assertEquals("[0, 1, 2, 3]", states.toString());
		String tip = String.join("", (String[]) GameDriver.get("hintLines"));
		assertTrue(tip, java.util.Arrays.asList(MenuText.tipTexts).contains(tip));
		// The client present after start-up is kept so later tests can restore it after installing
		// a Centre.
		standIn = GameCanvas.mboxClient;
	}

	@Test
	public void b_soundOnPlaysTheMenuMusic() {
		assertTrue(GameCanvas.soundEnabled);
		waitForMenuMusic();
	}

	@Test
	public void c_carouselCyclesTheNineItems() {
		GameDriver.tap(LEFT_X, ARROW_Y);
		// Left from item 0 wraps to 8, and right returns to 0. Each item draws its own background:
		// 11 for item 8 and 3 for item 0.
		assertEquals(8, GameDriver.get("titleItem"));
		assertTrue(images().contains(((Image[]) GameDriver.get("backgrounds"))[11]));
		GameDriver.tap(RIGHT_X, ARROW_Y);
		assertEquals(0, GameDriver.get("titleItem"));
		assertTrue(images().contains(((Image[]) GameDriver.get("backgrounds"))[3]));
		// Nine steps right from 0 visit 1 to 8 and wrap back to 0, matching i % 9.
		for (int i = 1; i <= 9; i++) {
			GameDriver.tap(RIGHT_X, ARROW_Y);
			assertEquals(i % 9, GameDriver.get("titleItem"));
		}
	}

	@Test
	public void d_communityReachesTheGameCentre() {
		// Building a Centre installs it as the game's client, so choosing the community item
		// reaches it. That item records the call (1,10) and stays on the carousel.
		Centre centre = new Centre(null);
		choose(2);
		assertEquals("[1,10]", centre.calls.toString());
		assertEquals(1, GameDriver.subState());
		GameCanvas.mboxClient = standIn;
	}

	@Test
	public void e_rankingShowsTheRowsOfTheAnswer() {
		// Rows are "score|name" pairs separated by "|#|", drawn under the header as rank, score
		// and name, e.g. 1, 1500, 甲 then 2, 900, 乙.
		Centre centre = new Centre("1500|甲|#|900|乙");
		choose(3);
		assertEquals("[2005]", centre.calls.toString());
		assertEquals(7, GameDriver.subState());
		assertTrue(screen().contains("加载中。。。"));
		GameDriver.waitFor("the ranking", () -> (Boolean) GameDriver.get("rankFetched"));
		assertTrue(screen().contains("排名\n分数\nQQ昵称\n1\n1500\n甲\n2\n900\n乙\n"));
		back();
	}

	@Test
	public void f_helpShowsTopicsAndGoesBack() {
		choose(4);
		assertEquals(2, GameDriver.subState());
		assertTrue(screen().contains(MenuText.helpMenuItems[0]));
		// Per topic, 430,15 steps forward and 210,15 steps back. From topic 1, two steps back give
		// 0 and then 4, wrapping over the five topics.
		GameDriver.tap(430, 15);
		assertEquals(1, GameDriver.get("helpTopic"));
		String page = screen();
		assertTrue(page.contains(MenuText.helpMenuItems[1]));
		for (String line : (String[]) GameDriver.get("menuLabels")) {
			assertTrue(line, page.contains(line));
		}
		GameDriver.tap(210, 15);
		GameDriver.tap(210, 15);
		assertEquals(4, GameDriver.get("helpTopic"));
		assertTrue(screen().contains(MenuText.helpMenuItems[4]));
		back();
	}

	@Test
	public void g_aboutShowsItsTextAndGoesBack() {
		choose(5);
		assertEquals(3, GameDriver.subState());
		String page = screen();
		// The about text fits one page, so no paging label is drawn.
		assertTrue(page.contains("000-00000000") && page.contains("service@mail.example"));
		assertFalse(page.contains("翻页"));
		back();
	}

	@Test
	public void h_settingsFlipsTheSound() {
		choose(6);
		assertEquals(4, GameDriver.subState());
		assertTrue(screen().contains("游戏音效：开"));
		// Yes flips the sound setting. Leaving with sound off stops the music, and turning it back
		// on must bring the menu track back.
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		assertFalse(GameCanvas.soundEnabled);
		assertTrue(screen().contains("游戏音效：关"));
		back();
		GameDriver.waitFor("the music to stop", () -> GameDriver.get("music") == null);
		choose(6);
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		assertTrue(GameCanvas.soundEnabled);
		back();
		waitForMenuMusic();
	}

	@Test
	public void i_gameCentreIsAskedOfTheDevice() {
		choose(7);
		// The request counts as made once the emulator's message log contains the text returned by
		// QQSMS.a_3().
		GameDriver.waitFor("the platform request", () -> messages.indexOf(QQSMS.a_3()) >= 0);
		assertEquals(1, GameDriver.subState());
	}

	@Test
	public void j_pauseWaitsForKey5AndRestoresTheSound() {
		MIDlet app = (MIDlet) GameDriver.get("app");
		// Showing another screen hides the canvas, which pauses the game and stops the music.
		Display.getDisplay(app).setCurrent(new Form("其他"));
		GameDriver.waitFor("the pause", () -> (Boolean) GameDriver.get("paused"));
		assertTrue(screen().startsWith("游戏暂停\n"));
		GameDriver.waitFor("the music to stop", () -> GameDriver.get("music") == null);
		Display.getDisplay(app).setCurrent(GameDriver.canvas);
		// Keys -7 and 52 leave the pause page open; only 53 closes it, and the sound setting
		// survives the pause.
		GameDriver.key(-7);
		GameDriver.key(52);
		assertTrue((Boolean) GameDriver.get("paused"));
		GameDriver.key(53);
		assertFalse((Boolean) GameDriver.get("paused"));
		assertTrue(GameCanvas.soundEnabled);
		waitForMenuMusic();
	}

	@Test
	public void z_exitAsksThenEndsTheMidlet() {
		MIDlet app = (MIDlet) GameDriver.get("app");
		choose(8);
		assertEquals(1, GameDriver.get("exitPrompt"));
		assertTrue(screen().contains("确定退出"));
		// After Yes the prompt closes but the MIDlet is still registered; the confirm and No taps
		// that follow end it. The player is read first so its closed state can be checked.
		GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
		assertEquals(0, GameDriver.get("exitPrompt"));
		assertNotNull(MIDletBridge.getMIDletContext(app));
		GameDriver.tap(CONFIRM_X, CONFIRM_Y);
		Player music = (Player) GameDriver.get("music");
		GameDriver.tap(GameDriver.NO_X, GameDriver.NO_Y);
		GameDriver.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(app) == null);
		assertEquals(Player.CLOSED, music.getState());
		assertTrue(MIDletBridge.getCurrentMIDlet() != app);
	}

	private static void waitForMenuMusic() {
		// Track 0 is the menu music; the player must exist and be started.
		GameDriver.waitFor("the menu music", () -> GameDriver.get("music") != null
				&& ((Player) GameDriver.get("music")).getState() == Player.STARTED && (Integer) GameDriver.get("currentTrack") == 0);
	}

	/** Turns the carousel to the item and touches its label. */
	private static void choose(int item) {
		// Steps right until the item is current, then taps its label.
		GameDriver.waitFor("the carousel", () -> GameDriver.gameState() == 3 && GameDriver.subState() == 1);
		while ((Integer) GameDriver.get("titleItem") != item) {
			GameDriver.tap(RIGHT_X, ARROW_Y);
		}
		GameDriver.tap(CONFIRM_X, CONFIRM_Y);
	}

	private static void back() {
		GameDriver.tap(GameDriver.NO_X, GameDriver.NO_Y);
		assertEquals(1, GameDriver.subState());
		// Restores the client, since the test may have installed a Centre.
		GameCanvas.mboxClient = standIn;
	}

	/**
	 * The canvas paints into a fresh Screen, and the drawn strings come back one per line.
	 */
	static String screen() {
		Screen screen = new Screen();
		GameDriver.canvas.paint(screen);
		return screen.text.toString();
	}

	static Vector<Image> images() {
		Screen screen = new Screen();
		GameDriver.canvas.paint(screen);
		return screen.images;
	}

	/** A game centre that records what the game asks and answers the ranking with rows. */
	static final class Centre extends MBoxClient {
		final Vector<String> calls = new Vector<String>();
		final String rows;

		Centre(String rows) {
			// The constructor registers this object as the game's client, so creating one is
			// enough to route the next request here.
			super(null, "", GameDriver.canvas, GameDriver.canvas, 640, 360, -6, -7, 103, 213, "");
			this.rows = rows;
			GameCanvas.mboxClient = this;
		}

		/**
		 * Records the request, then answers at once through the canvas callback with code 12 and
		 * status 0, carrying the given rows.
		 */
		public void a(int request) {
			calls.add("" + request);
			GameDriver.canvas.a(12, new ResponseInfo(0, rows));
		}

		/**
		 * Records the page and section only; this call gets no answer.
		 */
		public void a(int page, int section) {
			calls.add(page + "," + section);
		}
	}

	/** Keeps the strings and images that a paint draws, in order. */
	static final class Screen extends Graphics {
		final StringBuffer text = new StringBuffer();
		final Vector<Image> images = new Vector<Image>();

		public void drawString(String s, int x, int y, int anchor) {
			// A string equal to the last line is skipped, so drawing "A", "A", "B" leaves
			// "A\nB\n".
			if (text.length() == 0 || !text.toString().endsWith(s + "\n")) {
				text.append(s).append('\n');
			}
		}

		public void drawImage(Image image, int x, int y, int anchor) {
			images.add(image);
		}

		public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
			images.add(image);
		}

		/**
		 * The remaining drawing calls do nothing, so a paint runs without a real display.
		 */
		public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
		}

		public void fillRect(int x, int y, int w, int h) {
		}

		public void drawRect(int x, int y, int w, int h) {
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
		}

		public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
		}

		public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
		}

		public void setColor(int rgb) {
		}

		public void setColor(int r, int g, int b) {
		}

		public void setFont(Font font) {
		}

		public void setClip(int x, int y, int w, int h) {
		}

		public void clipRect(int x, int y, int w, int h) {
		}
	}
}
