/*
 * Checks the tile-link board LinkMap directly and the LinkGame built on it. Boards come from
 * row-major colour layouts, with 0 as an empty cell, and cells are addressed by 1-based (row,
 * column). The map tests call canConnect, removeTiles, findHint and shuffleTiles on small boards.
 * The game tests build a level on the first built-in skin of game type 2, close its help dialog
 * with a first key, then drive it with keys and update frames until runState leaves 1.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Tile link (game 2): the rules of its board LinkMap. */
public class LinkGameTest {

	/** A board from a row-major layout: 0 empty, n a tile of colour n. */
	private static LinkMap board(int gravity, int rows, int cols, int... cells) {
		byte[] layout = new byte[cells.length];
		for (int i = 0; i < cells.length; i++) {
			layout[i] = (byte) cells[i];
		}
		return new LinkMap(layout, gravity, 4, rows, cols);
	}

	/**
	 * Both tiles are put in mode 0 before removal; the hint test uses the same mode to mark tiles
	 * that are already gone.
	 */
	private static void remove(LinkMap map, LinkTile a, LinkTile b) {
		a.setMode((byte) 0);
		b.setMode((byte) 0);
		map.removeTiles(a, b);
	}

	@Test
	public void pathsWithNoOneAndTwoTurnsLinkAndABlockedOneDoesNot() {
		LinkMap map = board(1, 4, 4,
				1, 1, 3, 2,
				4, 4, 3, 4,
				3, 4, 4, 2,
				4, 4, 4, 4);
		// canConnect gives 0 when there is no link, else the number of straight segments in the
		// path. For (1,4) and (3,4), the cell (2,4) holds a 4, so the path leaves the board to the
		// right, runs down and comes back: three segments. Passing true also logs the path into
		// moveLog.
		assertEquals("neighbours", 1, map.canConnect(map.getTile(1, 1), map.getTile(1, 2), false));
		assertEquals("around the edge, two turns", 3, map.canConnect(map.getTile(1, 4), map.getTile(3, 4), true));
		assertTrue("the path was logged", map.moveLog.size() > 0);
		assertEquals("colours differ", 0, map.canConnect(map.getTile(1, 1), map.getTile(1, 3), false));
		assertEquals("walled in", 0, map.canConnect(map.getTile(1, 3), map.getTile(3, 1), false));
		assertEquals("not with itself", 0, map.canConnect(map.getTile(1, 1), map.getTile(1, 1), false));

		LinkMap corner = board(1, 3, 3,
				1, 0, 0,
				2, 2, 0,
				2, 2, 1);
		// The path from (1,1) runs right along the empty top row to (1,3), then down through the
		// empty (2,3) to (3,3): one turn, two segments.
		assertEquals("one turn", 2, corner.canConnect(corner.getTile(1, 1), corner.getTile(3, 3), false));
	}

	@Test
	public void removedTilesLeaveTheBoardAndGravityMovesTheRest() {
		LinkMap still = board(1, 2, 2, 1, 1, 2, 2);
		remove(still, still.getTile(1, 1), still.getTile(1, 2));
		assertNull(still.getTile(1, 1));
		assertNull(still.getTile(1, 2));

		// Under gravity 2, removing (2,1) and (3,1) lets the colour 3 from (1,1) fall to the
		// bottom of its column. Under gravity 3, the 2 at (1,2) slides left into (1,1). Gravity 1
		// moves nothing.
		LinkMap falling = board(2, 3, 2,
				3, 2,
				1, 2,
				1, 3);
		remove(falling, falling.getTile(2, 1), falling.getTile(3, 1));
		assertNull(falling.getTile(1, 1));
		assertNull(falling.getTile(2, 1));
		assertEquals("the tile above fell to the bottom", 3, falling.getTile(3, 1).getType());
		assertEquals(3, falling.getTile(3, 1).getRow());

		LinkMap sliding = board(3, 2, 3,
				1, 2, 1,
				4, 4, 2);
		remove(sliding, sliding.getTile(1, 1), sliding.getTile(1, 3));
		assertEquals("the row slid left", 2, sliding.getTile(1, 1).getType());
		assertNull(sliding.getTile(1, 2));
	}

	@Test
	public void hintFindsALinkablePairOrNothing() {
		LinkMap map = board(1, 2, 2, 1, 2, 1, 3);
		LinkTile[] hint = map.findHint();
		assertNotNull(hint);
		assertEquals(hint[0].getType(), hint[1].getType());
		assertTrue(map.canConnect(hint[0], hint[1], false) > 0);

		LinkMap dead = board(1, 3, 3,
				1, 3, 2,
				3, 4, 3,
				2, 3, 1);
		dead.getTile(1, 1).setMode((byte) 0);
		dead.getTile(3, 3).setMode((byte) 0);
		assertNull("only removed tiles could link", dead.findHint());
	}

	@Test
	public void reshuffleKeepsTilesAndEmptyCells() {
		LinkMap map = board(1, 3, 3,
				1, 0, 2,
				0, 3, 0,
				2, 0, 1);
		map.shuffleTiles();
		byte[] after = map.toBytes();
		// Counts are indexed by cell value 0 to 4. The four empty cells sit at the odd indices,
		// and colours 1 and 2 appear twice each, colour 3 once.
		int[] colours = new int[5];
		for (int i = 0; i < after.length; i++) {
			assertEquals("empty cell " + i, i % 2 == 1, after[i] == 0);
			colours[after[i]]++;
		}
		assertArrayEquals(new int[] { 4, 2, 2, 1, 0 }, colours);
	}

	/** A level on the built-in skin: CONFIG rows, cols, time, gravity, bonus, colours. */
	private static LinkGame level(int mode, long time, int rows, int cols, int... cells) throws Exception {
		TestHost.start();
		byte[] layout = new byte[cells.length];
		for (int i = 0; i < cells.length; i++) {
			layout[i] = (byte) cells[i];
		}
		GameDataManager data = GameDataManager.getInstance();
		SpriteSet skin = data.getSkin((byte) 2, data.getSkinsByType((byte) 2)[0].getId());
		LinkGame game = new LinkGame();
		// The config here is 1 for gravity, 30 for the bonus and 2 for the colours. Linking both
		// pairs then scores 2 × 10 + 30 = 50.
		game.apply(skin, new PlayRecord(new long[] { rows, cols, time, 1, 30, 2 }, layout, "1"), (short) mode, 0, 0);
		press(game, 7); // the first key closes the help dialog
		return game;
	}

	private static void press(LinkGame game, int... keys) {
		for (int i = 0; i < keys.length; i++) {
			game.handleEvent(new KeyEvent((byte) keys[i], 0L));
		}
	}

	private static void frames(LinkGame game, int n) {
		// Stops once runState is no longer 1, so no update runs after the game has ended.
		for (int i = 0; i < n && game.runState == 1; i++) {
			game.update();
		}
	}

	@Test
	public void linkingTheLastPairWinsWithTheBonus() throws Exception {
		LinkGame game = level(0, 60000, 1, 4, 1, 2, 2, 1);
		// Key 7 picks the cell under the cursor, 6 moves it right and 5 moves it left. The cursor
		// starts at (1,1), so this picks (1,1) and then (1,2).
		press(game, 7, 6, 7); // (1,1) then (1,2): colours differ
		frames(game, 20);
		assertEquals("a pair that can't link is refused", 1, game.runState);
		press(game, 6, 7); // (1,2) stayed chosen: link it with (1,3)
		frames(game, 20);
		assertEquals(1, game.runState);
		press(game, 5, 5, 7, 6, 6, 6, 7); // (1,1) and (1,4) around the edge
		frames(game, 20);
		assertEquals(4, game.runState);
		assertEquals("won", 1, game.outcome);
		assertEquals("10 a pair and the pass bonus", 50, game.progress.count);
	}

	@Test
	public void runningOutOfTimeLoses() throws Exception {
		LinkGame level = level(0, 1000, 1, 2, 1, 1);
		LinkGame compete = level(1, 1000, 1, 2, 1, 1);
		LinkGame relax = level(2, 1000, 1, 2, 1, 1);
		// With a 1000 ms limit, 200 frames are enough to end timed modes. Mode 2 keeps runState 1
		// because it has no limit.
		frames(level, 200);
		frames(compete, 200);
		frames(relax, 200);
		assertEquals(4, level.runState);
		assertEquals("lost in level mode", 2, level.outcome);
		assertEquals("lost in compete mode", 11, compete.outcome);
		assertEquals("relax has no time limit", 1, relax.runState);
	}

	@Test
	public void tilesWithOnlyEmptyCellsBetweenLinkInAStraightLine() {
		LinkMap map = board(1, 3, 3,
				2, 3, 2,
				1, 0, 1,
				4, 3, 4);
		assertEquals(1, map.canConnect(map.getTile(2, 1), map.getTile(2, 3), true));
		assertEquals("the two ends are logged", 4, map.moveLog.size());
		assertEquals(1, map.canConnect(map.getTile(1, 2), map.getTile(3, 2), false));
	}

	@Test
	public void aSaveCutShortIsNotRestored() throws Exception {
		byte[] saved = level(0, 60000, 1, 4, 1, 2, 2, 1).save();
		GameDataManager data = GameDataManager.getInstance();
		try {
			// without the counters block: its length, five ints and two longs
			new LinkGame().applyData(data.getSkin((byte) 2, data.getSkinsByType((byte) 2)[0].getId()), (short) 0,
					java.util.Arrays.copyOf(saved, saved.length - 40), 0, 0);
		} catch (Exception e) {
			// Any exception from applyData on the truncated save passes the test; only a restore
			// that completes fails it.
			return;
		}
		fail("restored");
	}
}
