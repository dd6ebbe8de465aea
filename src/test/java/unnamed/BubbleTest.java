package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rules of the bubble shooter on a board of 16x14 cells, 8 columns: walls at x 8 and 120, the
 * shooter at (64, rows*14 - 7).
 */
public class BubbleTest {

	/** Packs rows of colours the way the map files do: odd rows hold one slot fewer. */
	private static BubbleMap board(int rows, int[][] colours) {
		byte[] data = new byte[rows * 8 - rows / 2];
		for (int r = 0; r < colours.length; r++) {
			for (int c = 0; c < colours[r].length; c++) {
				data[r * 8 + c - r / 2] = (byte) colours[r][c];
			}
		}
		return new BubbleMap(data, rows, 8, 16, 14);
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
		TileList floating = map.dropFloating();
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
}
