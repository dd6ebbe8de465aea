/*
 * Drives the gem swap screen GemMatchScreen without the canvas. Each test builds a skin of blank
 * images and a PlayRecord of config values, sends game keys through handleEvent and advances the
 * game with update. The screen's private board field is read by reflection to check the GameMap
 * cells, and some tests call GameMap directly. Keys use the game codes: 4 moves the cursor down, 6
 * moves it right and 7 selects; after a selection, a direction key swaps with the neighbour that
 * way. Soft keys answer by throwing an exception whose message is the key's name.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Gem swap (game 1): the screen GemMatchScreen driven by keys and frames, and its board GameMap. */
public class GemMatchTest {

	/** Row run at (0,1)-(1,1); no match at (0,0)-(0,1); a block at (1,3); two 4s side by side at the bottom. */
	private static final int[] BOARD_A = {
			1, 2, 1, 3,
			2, 1, 3, 8,
			3, 4, 2, 1,
			4, 3, 4, 4 };

	/** Swapping (0,2) with the gem below it makes a run of four in the top row. */
	private static final int[] BOARD_B = {
			1, 1, 2, 1,
			2, 3, 1, 3,
			3, 4, 3, 4,
			4, 2, 4, 2 };

	@BeforeClass
	public static void boot() throws Exception {
		TestHost.start();
	}

	/**
	 * Narrows each value to a byte, the form in which PlayRecord and GameMap take their cells.
	 */
	private static byte[] bytes(int... cells) {
		byte[] b = new byte[cells.length];
		for (int i = 0; i < cells.length; i++) {
			b[i] = (byte) cells[i];
		}
		return b;
	}

	/** A skin with blank images cut as the screen cuts them, and a 176 x 220 layout. */
	private static SpriteSet skin() {
		// Row i of sizes gives the width and height of image i; all 17 images are blank, so only
		// their sizes count.
		Image[] images = new Image[17];
		int[][] sizes = { { 160, 20 }, { 176, 52 }, { 140, 20 }, { 140, 60 }, { 150, 166 }, { 240, 24 }, { 100, 10 },
				{ 100, 20 }, { 60, 20 }, { 50, 40 }, { 60, 30 }, { 100, 30 }, { 30, 117 }, { 140, 12 }, { 8, 8 },
				{ 8, 8 }, { 40, 40 } };
		for (int i = 0; i < images.length; i++) {
			images[i] = Image.createImage(sizes[i][0], sizes[i][1]);
		}
		Rect[] layout = { new Rect(18, 6, 140, 160), new Rect(120, 180, 40, 12), new Rect(34, 180, 40, 12),
				new Rect(34, 198, 40, 12), new Rect(120, 198, 40, 12), new Rect(18, 170, 140, 6),
				new Rect(0, 0, 120, 80), new Rect(0, 0, 114, 74), new Rect(200, 200, 200, 0),
				new Rect(50, 50, 50, 0), new Rect(8, 20, 160, 170) };
		Rect[] positions = { new Rect(13, 2, 0, 0), new Rect(0, 168, 0, 0), new Rect(10, 190, 0, 0) };
		SpriteSet skin = new SpriteSet((byte) 1, 2, "ddp", "/ddp/skin.ini");
		skin.setFrames(images, layout, positions);
		return skin;
	}

	/** A started level: CONFIG rows, cols, time, target, bonus, colours and the map cells. */
	private static GemMatchScreen level(int mode, long time, long target, int rows, int cols, int colours, int... cells) {
		// The config is read in this order: rows, columns, time limit in ms, target score, pass
		// bonus 50 and colour count. The bonus is checked in the win test as a score of at least 3
		// + 50.
		PlayRecord record = new PlayRecord(new long[] { rows, cols, time, target, 50, colours }, bytes(cells), "0");
		record.setRecord(1, null, 1);
		GemMatchScreen screen = new GemMatchScreen();
		screen.apply(skin(), record, (short) mode, 0, 0);
		press(screen, 7); // the first key closes the help dialog
		assertTrue(screen.started);
		return screen;
	}

	private static void press(GemMatchScreen screen, int... keys) {
		for (int i = 0; i < keys.length; i++) {
			screen.handleEvent(new KeyEvent((byte) keys[i], 0L));
		}
	}

	private static void frames(GemMatchScreen screen, int n) {
		// The loop stops early once runState leaves 1, so a level that has ended is not ticked
		// again.
		for (int i = 0; i < n && screen.runState == 1; i++) {
			screen.update();
		}
	}

	private static GameMap board(GemMatchScreen screen) throws Exception {
		Field f = GemMatchScreen.class.getDeclaredField("board");
		f.setAccessible(true);
		return (GameMap) f.get(screen);
	}

	private static int score(GemMatchScreen screen) {
		// The score is the count field of the screen's progress, which these tests treat as a
		// TempInfo.
		return ((TempInfo) screen.progress).count;
	}

	private static void assertRefilled(GameMap map, int rows, int cols) {
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				Tile t = map.tileAt(r, c);
				assertTrue("no hole left at " + r + "," + c, t.isActive());
				// 9 is the colour bomb, so a refilled cell holds a colour from 1 up to the bomb.
				assertTrue(t.getType() >= 1 && t.getType() <= 9);
			}
		}
	}

	private static String keyName(GemMatchScreen screen, int key) {
		try {
			press(screen, key);
			return null;
		} catch (Throwable e) {
			return e.getMessage();
		}
	}

	@Test
	public void aSwapThatMatchesClearsScoresAndTheBoardRefills() throws Exception {
		GemMatchScreen screen = level(0, 600000, 1000, 5, 4, 4,
				1, 2, 3, 4,
				2, 8, 4, 1,
				3, 3, 1, 2,
				4, 1, 3, 4,
				1, 4, 2, 1);
		GameMap map = board(screen);
		press(screen, 4, 4, 6, 6, 7, 4); // cursor to (2,2), select, swap down: row 2 reads 3 3 3
		assertEquals("the pair is sliding", -1, map.tileAt(2, 2).getMode());
		frames(screen, 6); // 3 swap frames, 3 clear frames
		assertEquals("a run of 3 scores 1 x 3 x (3 - 2)", 3, score(screen));
		assertFalse("the run is cleared", map.tileAt(2, 1).isActive());
		frames(screen, 300);
		assertRefilled(map, 5, 4);
		assertEquals("the block never moves", 8, map.tileAt(1, 1).getType());
		assertEquals(1, screen.runState);
	}

	@Test
	public void aSwapWithNoMatchGoesBackAndIllegalSwapsAreRefused() throws Exception {
		GemMatchScreen screen = level(0, 600000, 1000, 4, 4, 4, BOARD_A);
		GameMap map = board(screen);
		// The serialized board is the reference for checking that a swap with no match, and every
		// refused swap, leaves the cells as they were.
		byte[] before = map.serialize();
		press(screen, 7, 6); // (0,0) with (0,1): no run anywhere
		assertEquals(-1, map.tileAt(0, 0).getMode());
		frames(screen, 3);
		// After the three swap frames (0,0) holds the 2 that was at (0,1); three more frames swap
		// it back.
		assertEquals("swapped there", 2, map.tileAt(0, 0).getType());
		frames(screen, 3);
		assertArrayEquals("and back", before, map.serialize());
		assertEquals(0, score(screen));

		press(screen, 6, 6, 7, 4); // cursor followed to (0,1); now (0,3) with the block below
		// A refused swap leaves the selected tile in mode 3 instead of the sliding mode -1.
		assertEquals("a block is refused", 3, map.tileAt(0, 3).getMode());
		press(screen, 4, 4, 5, 7, 6); // (3,2) with (3,3), both colour 4
		assertEquals("the same colour is refused", 3, map.tileAt(3, 2).getMode());
		frames(screen, 6);
		assertArrayEquals(before, map.serialize());
	}

	@Test
	public void matchesAreFoundInRowsAndColumnsFromThreeUp() {
		// The arguments after the cells are colours, rows and columns, here 3, 3 and 2. Swapping
		// row 2 makes column 0 read 1 1 1; the second swap only makes runs of two.
		GameMap column = new GameMap((byte) 1, bytes(1, 2, 1, 3, 2, 1), 3, 3, 2);
		GameMap.swapTiles(column.tileAt(2, 0), column.tileAt(2, 1));
		assertTrue("1 1 1 down column 0", column.countMatches(column.tileAt(2, 0), column.tileAt(2, 1), false) > 0);
		GameMap.swapTiles(column.tileAt(2, 0), column.tileAt(2, 1));
		GameMap.swapTiles(column.tileAt(0, 1), column.tileAt(1, 1));
		assertEquals("runs of two", 0, column.countMatches(column.tileAt(0, 1), column.tileAt(1, 1), false));

		GameMap both = new GameMap((byte) 1, bytes(
				1, 1, 1, 2,
				2, 3, 4, 3,
				2, 4, 3, 4,
				2, 3, 4, 3), 4, 4, 4);
		// Row 0 gives 1 1 1 and column 0 below it gives 2 2 2, so 3 + 3 = 6. The 1 at (0,0) is in
		// the row run only.
		assertEquals(6, both.countAllMatches());
		assertEquals(3, both.getMatchedHorizontal().size());
		assertEquals(3, both.getMatchedVertical().size());
		assertTrue(both.getMatchedVertical().contains(both.tileAt(3, 0)));
		assertFalse(both.getMatchedVertical().contains(both.tileAt(0, 0)));
	}

	@Test
	public void runsOfFourAndFiveMakeSpecialGemsAndABombSweepsItsColour() throws Exception {
		GemMatchScreen four = level(0, 600000, 1000, 4, 4, 4, BOARD_B);
		// In BOARD_B, swapping the 2 at (0,2) with the 1 below it makes the top row 1 1 1 1.
		press(four, 6, 6, 7, 4);
		frames(four, 6);
		assertTrue("the moved gem is outlined", board(four).tileAt(0, 2).isOutlined());
		assertEquals(3, board(four).tileAt(0, 2).getMode());
		assertEquals("3 x (4 - 2)", 6, score(four));

		GemMatchScreen five = level(0, 600000, 1000, 4, 5, 4,
				1, 1, 2, 1, 1,
				2, 3, 1, 3, 2,
				3, 4, 3, 4, 3,
				4, 2, 4, 2, 4);
		// The same swap in a five-column row gives five 1s: 3 x (5 - 2) = 9, and the moved gem
		// becomes type 9.
		press(five, 6, 6, 7, 4);
		frames(five, 6);
		assertEquals("the moved gem is a colour bomb", 9, board(five).tileAt(0, 2).getType());
		assertEquals(9, score(five));

		GemMatchScreen bomb = level(0, 600000, 1000, 3, 3, 3,
				9, 1, 2,
				2, 3, 1,
				1, 2, 3);
		// The bomb at (0,0) swaps with the 1 at (0,1); the three 1s and the bomb make 4 tiles, so
		// 3 x (4 - 2) = 6.
		press(bomb, 7, 6); // bomb with the 1 beside it: every 1 goes
		assertNull("no leaving in the sweep", keyName(bomb, 2));
		press(bomb, 13); // a hint here would hold the sweep up
		frames(bomb, 7);
		assertEquals("three 1s and the bomb: 3 x (4 - 2)", 6, score(bomb));
		frames(bomb, 300);
		assertRefilled(board(bomb), 3, 3);
	}

	@Test
	public void aHintShowsAMoveAndPassesOverABombWithNoNeighbour() throws Exception {
		GemMatchScreen screen = level(0, 600000, 1000, 3, 3, 3,
				9, 8, 1,
				8, 2, 1,
				1, 1, 2);
		// The bomb in the corner is fenced in by the blocks of type 8, so the only hint is
		// swapping the two cells of column 2 in rows 1 and 2, which makes row 2 read 1 1 1.
		Tile[] hint = board(screen).findHint();
		assertNotNull(hint);
		assertNotNull(hint[0]);
		assertSame("the 2 that drops into 1 1 _", board(screen).tileAt(1, 2), hint[0]);
		assertSame(board(screen).tileAt(2, 2), hint[1]);
		press(screen, 13);
		// Painting with the hint shown must not throw.
		screen.paint(Image.createImage(176, 220).getGraphics());
	}

	@Test
	public void theLevelIsWonAtItsTargetAndLostWhenTimeRunsOut() throws Exception {
		// Each pair holds a mode and the outcome expected; in BOARD_A the swap of (0,1) with the 1
		// below it makes row 0 read 1 1 1, and 3 points meet the target of 3.
		int[][] won = { { 0, 1 }, { 1, 10 } };
		for (int i = 0; i < won.length; i++) {
			GemMatchScreen screen = level(won[i][0], 600000, 3, 4, 4, 4, BOARD_A);
			press(screen, 6, 7, 4);
			frames(screen, 400);
			assertEquals(4, screen.runState);
			assertEquals("mode " + won[i][0], won[i][1], screen.outcome);
			assertTrue("the pass bonus is added", score(screen) >= 3 + 50);
		}
		int[][] lost = { { 0, 2 }, { 1, 11 } };
		for (int i = 0; i < lost.length; i++) {
			// No key is pressed, so only the 2000 ms limit can end these rounds within 400 frames.
			GemMatchScreen screen = level(lost[i][0], 2000, 1000, 4, 4, 4, BOARD_A);
			frames(screen, 400);
			assertEquals(4, screen.runState);
			assertEquals("mode " + lost[i][0], lost[i][1], screen.outcome);
		}
		GemMatchScreen relax = level(2, 2000, 1000, 4, 4, 4, BOARD_A);
		frames(relax, 400);
		assertEquals("relax has no time limit", 1, relax.runState);
	}

	@Test
	public void softKeysAskToPauseOrLeaveAndASavedGameComesBack() throws Exception {
		GemMatchScreen screen = level(1, 600000, 1000, 4, 4, 4, BOARD_B);
		// Key 1 right after the start gives the prompt named KEYNAME_OK.
		assertEquals("KEYNAME_OK", keyName(screen, 1));
		press(screen, 6, 6, 7, 4);
		frames(screen, 1);
		// One frame into the swap, key 2 is ignored and gives no prompt.
		assertNull("no leaving mid-swap", keyName(screen, 2));
		frames(screen, 300);
		assertEquals("KEYNAME_CANCEL", keyName(screen, 2));

		byte[] saved = screen.save();
		GemMatchScreen again = new GemMatchScreen();
		// A game restored from a save counts as started at once, with no help dialog left to
		// close.
		again.applyData(skin(), (short) 1, saved, 0, 0);
		assertTrue("a restored game starts at once", again.started);
		assertEquals(score(screen), score(again));
		assertArrayEquals(board(screen).serialize(), board(again).serialize());
	}

	@Test
	public void aRunOfFourInTheSharedRowOutlinesOnlyTheGemInIt() {
		GameMap map = new GameMap((byte) 1, bytes(
				1, 1, 1, 2, 1,
				3, 4, 3, 4, 2,
				4, 3, 4, 3, 2), 4, 3, 5);
		// The swap makes one tile end a run of four in row 0 and the other end a run of three in
		// column 4; only the tile in the run of four is outlined.
		GameMap.swapTiles(map.tileAt(0, 3), map.tileAt(0, 4)); // row 0 reads 1 1 1 1 2, column 4 2 2 2
		assertTrue(map.countMatches(map.tileAt(0, 3), map.tileAt(0, 4), true) > 0);
		assertTrue("the fourth 1 is outlined", map.tileAt(0, 3).isOutlined());
		assertFalse("the 2 ends a run of three only", map.tileAt(0, 4).isOutlined());
	}

	@Test
	public void aSaveCutShortIsNotRestored() throws Exception {
		byte[] saved = level(1, 600000, 1000, 4, 4, 4, BOARD_B).save();
		try {
			// without the counters block: its length, five ints and a long
			new GemMatchScreen().applyData(skin(), (short) 1, java.util.Arrays.copyOf(saved, saved.length - 32), 0, 0);
		} catch (RuntimeException e) {
			return;
		}
		fail("restored");
	}
}
