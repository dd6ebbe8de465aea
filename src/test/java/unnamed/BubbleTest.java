package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the bubble shooter on a board of 16x14 cells, 8 columns: walls at x 8 and 120, the
 * shooter at (64, rows*14 - 7).
 */
public class BubbleTest {

	/** Packs rows of colours the way the map files do: odd rows hold one slot fewer. */
	private static byte[] pack(int rows, int[][] colours) {
		byte[] data = new byte[rows * 8 - rows / 2];
		for (int r = 0; r < colours.length; r++) {
			for (int c = 0; c < colours[r].length; c++) {
				data[r * 8 + c - r / 2] = (byte) colours[r][c];
			}
		}
		return data;
	}

	private static BubbleMap board(int rows, int[][] colours) {
		return new BubbleMap(pack(rows, colours), rows, 8, 16, 14);
	}

	private static int colourAt(BubbleMap map, int row, int line) {
		Bubble b = (Bubble) map.getCells()[row][line].getValue();
		return b == null ? 0 : b.getColour();
	}

	private static Line segment(BubbleMap map, int i) {
		return (Line) map.getTrajectory().get(i);
	}

	/** Fires at the angle and places a bubble of the colour where the path ends, as the view does. */
	private static Bubble fire(BubbleMap map, int angle, int colour) {
		map.shoot(angle);
		map.snapTrajectory();
		int[] end = segment(map, map.getTrajectory().size() - 1).getEnd();
		Bubble shot = new Bubble((byte) colour, end[0], end[1]);
		map.placeBubble(shot);
		return shot;
	}

	@Test
	public void shotBouncesOffTheWallsUntilTheCeiling() {
		BubbleMap map = board(10, new int[0][]);
		map.shoot(45);
		assertEquals(2, map.getTrajectory().size());
		assertArrayEquals(new int[] {8, 77}, segment(map, 0).getEnd());
		assertArrayEquals(new int[] {8, 77}, segment(map, 1).getStart());
		assertEquals(7, segment(map, 1).getEnd()[1]);
		map.shoot(135);
		assertEquals(120, segment(map, 0).getEnd()[0]);
		// the flattest aim bounces three times, wall to wall
		map.shoot(18);
		assertEquals(4, map.getTrajectory().size());
		assertEquals(8, segment(map, 0).getEnd()[0]);
		assertEquals(120, segment(map, 1).getEnd()[0]);
		assertEquals(8, segment(map, 2).getEnd()[0]);
		map.shoot(90);
		assertEquals(1, map.getTrajectory().size());
	}

	@Test
	public void shotSticksAtTheCeilingOrNextToTheBubbleItMeets() {
		BubbleMap map = board(10, new int[0][]);
		fire(map, 90, 2);
		assertEquals(2, colourAt(map, 0, 4));

		map = board(10, new int[][] {{1, 1, 2, 2, 3, 3, 4, 4}, {1, 2, 2, 3, 3, 4, 4}});
		Bubble shot = fire(map, 90, 3);
		assertEquals(72, shot.getX());
		assertEquals(35, shot.getY());
		assertEquals(3, colourAt(map, 2, 4));
		// after a bounce off the left wall the path is cut at the bubbles
		fire(map, 45, 4);
		assertEquals(2, map.getTrajectory().size());
		assertEquals(4, colourAt(map, 2, 3));
	}

	@Test
	public void threeOfAColourPopButTwoStay() {
		BubbleMap map = board(10, new int[][] {{0, 0, 0, 2, 1, 0, 0, 0}, {0, 0, 0, 0, 1, 0, 0}});
		Bubble pair = fire(map, 90, 2);
		assertEquals(2, map.collectMatches(pair).size());
		assertEquals(2, colourAt(map, 1, 3));
		Bubble shot = new Bubble((byte) 1, 88, 7);
		map.placeBubble(shot);
		assertEquals(3, map.collectMatches(shot).size());
		assertEquals(0, colourAt(map, 0, 4));
		assertEquals(0, colourAt(map, 0, 5));
		assertEquals(0, colourAt(map, 1, 4));
		assertEquals(2, map.countBubbles());
	}

	@Test
	public void bubblesNoLongerHangingFromTheTopFallTopFirstAndClearTheBoard() {
		// a column hangs from a 1 on the top row through another 1; a third 1 pops both
		BubbleMap map = board(10, new int[][] {{0, 0, 0, 1, 0, 0, 0, 0}, {0, 0, 0, 1, 0, 0, 0},
				{0, 0, 0, 0, 3, 0, 0, 0}, {0, 0, 0, 3, 0, 0, 0}, {0, 0, 0, 4, 0, 0, 0, 0}});
		Bubble shot = new Bubble((byte) 1, 48, 21);
		map.placeBubble(shot);
		assertEquals(3, map.collectMatches(shot).size());
		ObjectList floating = map.dropFloating();
		assertEquals(3, floating.size());
		// the view times the fall by the first one, which must be the highest
		assertEquals(35, ((Bubble) floating.get(0)).getY());
		assertEquals(63, ((Bubble) floating.get(2)).getY());
		assertTrue(map.isEmpty());
		assertNull(map.collectColours(0));
	}

	@Test
	public void floatingDropKeepsWhatHangsThroughAnyColour() {
		BubbleMap map = board(10, new int[][] {{2, 0, 0, 0, 0, 0, 0, 0}, {3, 0, 0, 0, 0, 0, 0},
				{0, 4, 0, 0, 0, 0, 0, 0}});
		assertEquals(0, map.dropFloating().size());
		assertEquals(3, map.countBubbles());
	}

	@Test
	public void ceilingPushMovesBubblesWithTheirCells() {
		BubbleMap map = board(12, new int[][] {{2, 2, 2, 2, 2, 2, 2, 2}, {1, 1, 0, 0, 0, 0, 0},
				{1, 0, 0, 0, 0, 0, 0, 0}});
		for (int k = 1; k <= 8; k++) {
			map.setRowOffset(k * 14);
		}
		assertEquals(7 + 8 * 14, ((Bubble) map.getCells()[0][0].getValue()).getY());
		Bubble shot = new Bubble((byte) 1, 48, 21 + 8 * 14);
		map.placeBubble(shot);
		assertEquals(4, map.collectMatches(shot).size());
		assertEquals(8, map.countBubbles());
		assertEquals(0, map.dropFloating().size());
		// the ceiling the shot stops at comes down too
		map = board(12, new int[0][]);
		map.setRowOffset(3 * 14);
		assertEquals(7 + 3 * 14, fire(map, 90, 1).getY());
		assertEquals(1, colourAt(map, 0, 4));
	}

	@Test
	public void boardOverflowsWhenPushesBringTheLowestRowToTheWarningLine() {
		// lowest row 4 of 10: four pushes fit, the fifth reaches the line
		BubbleMap map = board(10, new int[][] {{1}, {0}, {0}, {0}, {0, 0, 0, 0, 2}});
		assertFalse(map.isOverflow(4));
		assertTrue(map.isOverflow(5));
		assertFalse(map.isEmpty());
		assertTrue(board(10, new int[0][]).isOverflow(10));
	}

	// ---- the screen, in the running program, with the built-in skin (cells 16x14, shooter at 64) ----

	/** A row of two 1s with a 2 and a 3 hanging below: a 1 shot straight up pops all of it. */
	private static final int[][] CLEARABLE = {{0, 0, 0, 1, 1, 0, 0, 0}, {0, 0, 0, 0, 2, 0, 0}, {0, 0, 0, 0, 0, 3, 0, 0}};

	/** The game loop is held while the tests drive the screen, so that only one thread asks the host to repaint. */
	@BeforeClass
	public static void holdLoop() throws Exception {
		TestHost.start();
		GameCanvas.getInstance().pause();
		Thread.sleep(100);
	}

	@AfterClass
	public static void releaseLoop() {
		GameCanvas.getInstance().resume();
	}

	/** Level values: 12 rows, 8 columns, push interval, clear bonus 100, 30 aim dots, time limit, 1 colour. */
	private static BubbleView play(int mode, long pushMs, long timeMs, int[][] colours) throws Exception {
		BubbleView view = new BubbleView();
		view.apply(GameDataManager.getInstance().getSkin((byte) 3, 4), new PlayRecord(new long[] {12, 8, pushMs, 100, 30,
				timeMs, 1}, pack(12, colours), ""), (short) mode, 0, 0);
		view.handleEvent(key(10));
		return view;
	}

	private static KeyEvent key(int code) {
		return new KeyEvent((byte) code, 0L);
	}

	/** Paints and ticks the screen as the game loop does, until the round ends or frames run out. */
	private static void run(BubbleView view, int frames) {
		Graphics screen = Image.createImage(176, 220).getGraphics();
		for (int i = 0; i < frames && view.runState != 4; i++) {
			view.paint(screen);
			view.update();
		}
	}

	/** Aim angle and rows pushed, read from the saved game. */
	private static int[] shotState(BubbleView view) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(view.save()));
		for (int i = 0; i < 3; i++) {
			in.skipBytes(in.readShort());
		}
		in.readShort();
		in.readLong();
		in.readInt();
		return new int[] {in.readInt(), in.readInt()};
	}

	@Test
	public void aimMovesInStepsOfThreeBetween18And162AndUpResets() throws Exception {
		BubbleView view = play(2, 0, 600000, CLEARABLE);
		assertEquals(90, shotState(view)[0]);
		view.handleEvent(key(5));
		assertEquals(87, shotState(view)[0]);
		for (int i = 0; i < 30; i++) {
			view.handleEvent(key(14));
		}
		assertEquals(18, shotState(view)[0]);
		for (int i = 0; i < 60; i++) {
			view.handleEvent(key(6));
		}
		assertEquals(162, shotState(view)[0]);
		view.handleEvent(key(3));
		assertEquals(90, shotState(view)[0]);
	}

	@Test
	public void shotPopsThreeDropsTheRestDoubleAndClearingWinsTheBoard() throws Exception {
		BubbleView view = play(2, 0, 600000, CLEARABLE);
		view.handleEvent(key(7));
		run(view, 200);
		LevelSaveData stats = (LevelSaveData) view.progress;
		// (3 popped + 2 x 2 fallen) x 3, then the clear bonus
		assertEquals(21 + 100, stats.count);
		assertEquals(3, stats.maxMatched);
		assertEquals(2, stats.maxFloating);
		assertEquals(4, view.runState);
		assertEquals(10, view.outcome);
	}

	@Test
	public void ceilingComesDownInLevelModeUntilTheWarningLine() throws Exception {
		// the lowest bubble sits on row 9 of 12: the second push reaches the line
		BubbleView view = play(0, 1000, 600000, new int[][] {{1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}});
		run(view, 2000);
		assertEquals(2, shotState(view)[1]);
		assertEquals(7 + 2 * 14, ((Bubble) BubbleView.getGrid(view).getCells()[0][0].getValue()).getY());
		assertEquals(4, view.runState);
		assertEquals(2, view.outcome);
		// without a push interval the ceiling stays
		view = play(2, 0, 600000, CLEARABLE);
		run(view, 100);
		assertEquals(0, shotState(view)[1]);
	}

	@Test
	public void competeModeEndsWhenTheTimeRunsOut() throws Exception {
		BubbleView view = play(1, 0, 2000, CLEARABLE);
		run(view, 2000);
		assertEquals(4, view.runState);
		assertEquals(11, view.outcome);
		assertEquals(2000, ((LevelSaveData) view.progress).total);
	}

	@Test
	public void pauseFreezesTheRoundAndASavedGameComesBack() throws Exception {
		BubbleView view = play(0, 1000, 600000, new int[][] {{2, 2}});
		view.handleEvent(key(6));
		view.handleEvent(key(7));
		run(view, 60);
		view.runState = 2;
		long total = ((LevelSaveData) view.progress).total;
		run(view, 60);
		assertEquals(total, ((LevelSaveData) view.progress).total);
		try {
			view.handleEvent(key(1));
			fail();
		} catch (Exception e) {
			assertEquals("KEYNAME_OK", e.getMessage());
		}
		view.runState = 1;
		byte[] saved = view.save();
		BubbleView back = new BubbleView();
		back.applyData(GameDataManager.getInstance().getSkin((byte) 3, 4), (short) 0, saved, 0, 0);
		assertArrayEquals(BubbleView.getGrid(view).toBytes(), BubbleView.getGrid(back).toBytes());
		assertArrayEquals(shotState(view), shotState(back));
		assertEquals(93, shotState(back)[0]);
		assertEquals(((LevelSaveData) view.progress).count, ((LevelSaveData) back.progress).count);
		assertNotEquals(0, BubbleView.getGrid(back).countBubbles());
	}

	@Test
	public void aSaveCutShortIsNotRestored() throws Exception {
		byte[] saved = play(0, 1000, 600000, CLEARABLE).save();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
		for (int i = 0; i < 3; i++) {
			in.skipBytes(in.readShort());
		}
		try {
			// without the last block, the shot state
			new BubbleView().applyData(GameDataManager.getInstance().getSkin((byte) 3, 4), (short) 0,
					java.util.Arrays.copyOf(saved, saved.length - in.available()), 0, 0);
		} catch (Exception e) {
			return;
		}
		fail("restored");
	}
}
