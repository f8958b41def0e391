/*
 * Checks rules beneath the title screens in one session that reaches the title with the sound
 * declined. FLAGS and CODES pair each key flag with the codes that raise it, and raised() lists
 * the flags currently set. The help and about pagers are fed known texts, the ranking is fed
 * answers through the canvas callback, and the last test enters the world to upload a score. Tests
 * run in name order and return to the carousel, which choose() waits for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.mbox.cp.ResponseInfo;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules under the title jobs, in one session started with the sound off: key flags, help and
 * about paging, the ranking answer, and (last, in the world) the score upload of subState 22.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleRulesTest {
	static final String[] FLAGS = { "rightSoftPressed", "leftSoftPressed", "firePressed", "rightPressed", "leftPressed", "downPressed", "upPressed" };
	/**
	 * CODES[i] lists the codes for FLAGS[i]; for example -5 and 53 both raise firePressed.
	 */
	static final int[][] CODES = { { -7, -11, -22, 22 }, { -6, -21, 21 }, { -5, 53 }, { -4, 54 }, { -3, 52 }, { -2, 56 }, { -1, 50 } };

	@BeforeClass
	public static void title() {
		GameDriver.toTitle(false);
	}

	@Test
	public void a_soundOffAtThePromptMakesNoPlayer() {
		assertFalse(GameCanvas.soundEnabled);
		GameDriver.sleep(300);
		assertNull(GameDriver.get("music"));
	}

	@Test
	public void b_keysSetTheirFlagsUnlessBlocked() {
		for (int flag = 0; flag < FLAGS.length; flag++) {
			for (int code : CODES[flag]) {
				GameDriver.canvas.keyPressed(code);
				// Each code must raise exactly its own flag, and its release must clear every flag
				// again.
				assertEquals(flag + " " + code, "[" + FLAGS[flag] + "]", raised());
				GameDriver.canvas.keyReleased(code);
				assertEquals("[]", raised());
			}
		}
		// An open dialog stops the directions (not soft keys or fire), except in the quiz.
		GameDriver.canvas.keyPressed(-4);
		GameDriver.set("dialogActive", true);
		GameDriver.canvas.keyReleased(-4);
		for (int code : new int[] { -4, -3, -2, -1, -6, -7, -5 }) {
			GameDriver.canvas.keyPressed(code);
		}
		assertEquals("[rightSoftPressed, leftSoftPressed, firePressed]", raised());
		GameCanvas.resetKeys();
		// In subState 17, the quiz, down is accepted despite the dialog; subState 1 is restored
		// before the flags are read.
		GameDriver.set("subState", 17);
		GameDriver.canvas.keyPressed(-2);
		GameDriver.set("subState", 1);
		assertEquals("[downPressed]", raised());
		GameDriver.set("dialogActive", false);
		GameCanvas.resetKeys();
		// busy ignores every key; the pause page takes only 5 and fire.
		GameCanvas.busy = true;
		GameDriver.canvas.keyPressed(-5);
		GameCanvas.busy = false;
		// hideNotify opens the pause page. There -7 and 50 are ignored and fire closes it; the
		// sound stays off because it was off before.
		GameDriver.canvas.hideNotify();
		GameDriver.canvas.keyPressed(-7);
		GameDriver.canvas.keyPressed(50);
		assertEquals("[]", raised());
		assertTrue((Boolean) GameDriver.get("paused"));
		GameDriver.canvas.keyPressed(-5);
		assertFalse((Boolean) GameDriver.get("paused"));
		assertFalse(GameCanvas.soundEnabled);
		assertEquals("[]", raised());
	}

	@Test
	public void c_rankingAnswerGivesRowsEmptyOrFailure() {
		choose(3);
		assertTrue(TitleJobsTest.screen().contains("加载中。。。"));
		GameDriver.waitFor("the ranking", () -> (Boolean) GameDriver.get("rankFetched"));
		assertTrue(TitleJobsTest.screen().contains("无积分"));
		// Builds 15 rows, from "1000|名01" to "985|名15". Row i scores 1000 - i, so row 13 is 987,
		// and the page shows rows up to 13 but not 14.
		StringBuffer rows = new StringBuffer("1000|名01");
		for (int i = 2; i <= 15; i++) {
			rows.append("|#|").append(1000 - i).append("|名").append(i < 10 ? "0" : "").append(i);
		}
		GameDriver.canvas.a(12, new ResponseInfo(0, rows.toString()));
		String[][] table = (String[][]) GameDriver.get("infoTable");
		assertEquals(15, table.length);
		assertEquals("[987, 名13]", java.util.Arrays.toString(table[12]));
		String page = TitleJobsTest.screen();
		assertTrue(page.contains("13\n987\n名13\n") && !page.contains("名14") && !page.contains("无积分"));
		// Status -1 shows the failure text and drops the earlier rows; an empty successful answer
		// brings back the no-score text.
		GameDriver.canvas.a(12, new ResponseInfo(-1, ""));
		page = TitleJobsTest.screen();
		assertTrue(page.contains("加载失败") && !page.contains("名01"));
		GameDriver.canvas.a(12, new ResponseInfo(0, ""));
		assertTrue(TitleJobsTest.screen().contains("无积分"));
		GameDriver.tap(GameDriver.NO_X, GameDriver.NO_Y);
		assertEquals(1, GameDriver.subState());
	}

	@Test
	public void d_helpAndAboutTurnPagesOfThirteenLines() {
		// The originals are put back in the finally block, so a failed assertion does not leave
		// the altered texts for later tests.
		String help = MenuText.helpTexts[4];
		String[] about = (String[]) GameDriver.get("messages");
		try {
			// A 27-line text pages as 1-13, 14-26, then 27 alone, and the next page wraps to the
			// first.
			StringBuffer text = new StringBuffer("第1行");
			for (int i = 2; i <= 27; i++) {
				text.append("\n第").append(i).append("行");
			}
			MenuText.helpTexts[4] = text.toString();
			choose(4);
			GameDriver.tap(210, 15);
			assertEquals(4, GameDriver.get("helpTopic"));
			assertPage(1, 13, "更多");
			GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
			assertPage(14, 26, "更多");
			GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
			assertPage(27, 27, "更多");
			GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
			assertPage(1, 13, "更多");
			GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
			GameDriver.tap(430, 15);
			// Changing topic resets the pager, and topic 0 fits one page.
			assertEquals(0, GameDriver.get("helpTopic"));
			assertEquals(0, GameDriver.get("morePage"));
			assertFalse((Boolean) GameDriver.get("hasMorePages"));
			GameDriver.tap(GameDriver.NO_X, GameDriver.NO_Y);
			GameDriver.set("messages", text.toString().substring(0, text.indexOf("第15行") - 1).split("\n"));
			choose(5);
			assertPage(1, 13, "翻页");
			GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
			assertPage(14, 14, "翻页");
			GameDriver.tap(GameDriver.YES_X, GameDriver.YES_Y);
			assertPage(1, 13, "翻页");
			GameDriver.tap(GameDriver.NO_X, GameDriver.NO_Y);
		} finally {
			MenuText.helpTexts[4] = help;
			GameDriver.set("messages", about);
		}
		assertEquals(1, GameDriver.subState());
	}

	@Test
	public void z_scoreUploadFromTheHudShowsInTheRanking() {
		// Item 0 starts a game; No skips the intro (gameState 7), and chapter 2's free play
		// follows.
		choose(0);
		GameDriver.waitFor("the intro", () -> GameDriver.gameState() == 7);
		GameDriver.tap(GameDriver.NO_X, GameDriver.NO_Y);
		StoryJobsTest.free(2);
		PlayerData.counter = 321;
		// The score button opens subState 22 showing the counter, 321.
		GameDriver.tap(34, 33);
		assertEquals(22, GameDriver.subState());
		assertTrue(TitleJobsTest.screen().contains("你获得的积分为:\n321\n"));
		GameDriver.tap(500, 328);
		assertEquals(11, GameDriver.subState());
		GameDriver.tap(34, 33);
		// This tap uploads and shows a success notice. A later failing answer to request 3
		// replaces the notice with the answer's text.
		GameDriver.tap(270, 265);
		assertEquals(14, GameDriver.subState());
		assertEquals("积分321上传成功", String.join("", GameCanvas.helpLines));
		GameDriver.canvas.a(3, new ResponseInfo(-1, "上传失败"));
		assertEquals("上传失败", String.join("", GameCanvas.helpLines));
		// Leaving through system row 5 returns to the title, where the ranking must list 321 in
		// first place.
		MenuJobsTest.freePlay();
		MenuJobsTest.systemRow(5);
		MenuJobsTest.ok();
		choose(3);
		GameDriver.waitFor("the ranking", () -> (Boolean) GameDriver.get("rankFetched"));
		assertTrue(TitleJobsTest.screen().contains("1\n321\n"));
	}

	/** Lines "第from行".."第to行" and the page label are drawn, no other line. */
	private static void assertPage(int from, int to, String label) {
		// Each of the 27 lines must be present exactly when it falls within from..to.
		String page = TitleJobsTest.screen();
		for (int i = 1; i <= 27; i++) {
			assertEquals(page + i, i >= from && i <= to, page.contains("第" + i + "行\n"));
		}
		assertTrue(page.contains(label));
	}

	private static String raised() {
		java.util.Vector<String> raised = new java.util.Vector<String>();
		for (String flag : FLAGS) {
			// Each flag is read through GameDriver and kept in FLAGS order, so the result compares
			// as a fixed string.
			if ((Boolean) GameDriver.get(flag)) {
				raised.add(flag);
			}
		}
		return raised.toString();
	}

	private static void choose(int item) {
		GameDriver.waitFor("the carousel", () -> GameDriver.gameState() == 3 && GameDriver.subState() == 1);
		while ((Integer) GameDriver.get("titleItem") != item) {
			GameDriver.tap(TitleJobsTest.RIGHT_X, TitleJobsTest.ARROW_Y);
		}
		GameDriver.tap(TitleJobsTest.CONFIRM_X, TitleJobsTest.CONFIRM_Y);
	}
}
