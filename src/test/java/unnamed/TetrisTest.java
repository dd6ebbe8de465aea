package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game 0 (russia): the rules of the well and its pieces, and BoxGameScreen played through its keys
 * and frames. Wells are 20 rows by 10 columns; visible cell (r, c) is field cell (r + 4, c + 1),
 * the floor is field row 24.
 */
public class TetrisTest {
	private static final int O = 0, I = 3, T = 6;

	@BeforeClass
	public static void boot() throws Exception {
		TestHost.start();
	}

	/** An empty 20x10 map with blocks at the given visible (row, col) pairs. */
	private static byte[] map(int... rowCol) {
		byte[] data = new byte[200];
		for (int i = 0; i < rowCol.length; i += 2) {
			data[rowCol[i] * 10 + rowCol[i + 1]] = 1;
		}
		return data;
	}

	/** Fills visible rows from..to (inclusive), leaving one visible column empty (-1 leaves none). */
	private static byte[] rows(byte[] data, int from, int to, int gap) {
		for (int r = from; r <= to; r++) {
			for (int c = 0; c < 10; c++) {
				data[r * 10 + c] = (byte) (c == gap ? 0 : 2);
			}
		}
		return data;
	}

	private static Tetromino tetromino(int kind, int row, int col) {
		Tetromino t = new Tetromino();
		t.setKind(kind);
		t.setRow(row);
		t.setColumn(col);
		return t;
	}

	private static ColumnPiece column(int type, int row) {
		ColumnPiece p = new ColumnPiece();
		p.getBlocks()[0][0].setType((byte) type);
		p.setRow(row);
		return p;
	}

	@Test
	public void movesAreBlockedByWallsBlocksAndTheFloor() {
		PlayField field = new PlayField(map(7, 7), 20, 10);
		Tetromino o = tetromino(O, 10, 0); // cells in field columns 1-2, rows 11-12
		assertFalse("left wall", o.canShift(field, 0));
		assertTrue(o.canShift(field, 1));
		o.setColumn(5); // cells in columns 6-7; a block stands in column 8, row 11
		assertFalse("block on the right", o.canShift(field, 1));
		o.setColumn(8); // cells in columns 9-10
		assertFalse("right wall", o.canShift(field, 1));
		o.setRow(21); // cells in rows 22-23, on the floor
		assertFalse("floor", o.canMoveDown(field));
		assertFalse("block below", tetromino(O, 8, 6).canMoveDown(field)); // over field (11, 8)
		assertTrue(tetromino(O, 8, 3).canMoveDown(field));

		ColumnPiece c = column(3, 10);
		c.setColumn(1);
		assertFalse("column piece at the left wall", c.canShift(field, 0));
		DominoPiece z = new DominoPiece(); // vertical, column 5
		z.setRow(22);
		assertFalse("zigzag on the floor", z.canMoveDown(field));
	}

	@Test
	public void rotationKicksOffTheWallsAndIsRefusedWhenBlocked() {
		PlayField field = new PlayField(map(8, 3, 8, 5), 20, 10);
		Tetromino left = tetromino(I, 0, -1); // vertical I in field column 1
		left.tryRotate(field);
		assertEquals("turned", 1, left.getRotation());
		assertEquals("kicked right off the left wall", 1, left.getColumn());

		Tetromino right = tetromino(I, 0, 8); // vertical I in field column 10
		right.tryRotate(field);
		assertEquals(1, right.getRotation());
		assertEquals("kicked left off the right wall", 7, right.getColumn());

		Tetromino shaft = tetromino(I, 10, 3); // column 5, blocks at row 12 in columns 4 and 6
		shaft.tryRotate(field);
		assertEquals("refused", 0, shaft.getRotation());
		assertEquals("column restored", 3, shaft.getColumn());

		Tetromino flat = tetromino(I, 0, 3);
		flat.rotate();
		flat.rotate();
		flat.rotate(); // flat in grid row 1
		flat.setRow(22); // lying on the floor in row 23
		flat.tryRotate(field); // turning upright would reach through the floor
		assertEquals(3, flat.getRotation());
	}

	@Test
	public void columnPiecesDropRemoveCompactAndFallThrough() {
		PlayField field = new PlayField(rows(map(), 19, 19, 4), 20, 10);
		ColumnPiece drop = column(2, 4);
		assertTrue("drops a block that fills the bottom row", drop.activateClear(field));
		assertEquals(6, field.getCells()[23][5].getType());
		assertFalse("the next one lands on it", drop.activateClear(field));
		assertNotNull(field.getCells()[22][5]);

		PlayField lone = new PlayField(map(19, 4), 20, 10);
		assertEquals(23, lone.getTopRow());
		column(3, 4).activateFill(lone);
		assertNull("nearest block below removed", lone.getCells()[23][5]);
		assertEquals("stack top moves down to the floor", 24, lone.getTopRow());

		PlayField gaps = new PlayField(map(16, 4, 19, 4), 20, 10);
		ColumnPiece compact = column(1, 19);
		gaps.applyPiece(compact);
		compact.applyEffect(gaps);
		assertNull(gaps.getCells()[19][5]);
		assertNull(gaps.getCells()[20][5]);
		for (int r = 21; r < 24; r++) {
			assertNotNull("packed down, row " + r, gaps.getCells()[r][5]);
		}

		// The kind of a column piece is its cell type, also for one restored from a save.
		PlayField wall = new PlayField(map(10, 4), 20, 10);
		for (int i = 0; i < 10; i++) {
			assertTrue("type 4 falls through blocks", column(4, 13).canMoveDown(wall));
			assertFalse("type 4 stops at the last empty row", column(4, 23).canMoveDown(wall));
			assertFalse("type 3 stops on a block", column(3, 13).canMoveDown(wall));
		}
	}

	@Test
	public void zigzagClearsItsColumnUprightOrItsRowLyingDown() {
		PlayField field = new PlayField(map(10, 4, 19, 4, 19, 0, 18, 7), 20, 10);
		DominoPiece upright = new DominoPiece();
		upright.setRow(12);
		upright.landOn(field);
		assertNull(field.getCells()[14][5]);
		assertNull(field.getCells()[23][5]);
		assertNotNull("other columns stay", field.getCells()[23][1]);

		DominoPiece flat = new DominoPiece();
		flat.rotate();
		flat.setRow(23);
		flat.landOn(field);
		assertNull("its row removed", field.getCells()[23][1]);
		assertNotNull("the row above came down", field.getCells()[23][8]);
	}

	// ---- BoxGameScreen, driven through keys and frames ----

	private static final int RED = 0xff0000;

	private static Image plain(int w, int h, int rgb) {
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++) {
			px[i] = 0xff000000 | rgb;
		}
		return Image.createRGBImage(px, w, h, false);
	}

	private static SpriteSet skin() {
		Image[] images = {
			plain(90, 20, RED), plain(176, 200, 0x202020), plain(102, 202, 0x404040), plain(176, 20, 0x606060),
			plain(120, 12, 0xffffff), plain(100, 40, 0x808080), plain(60, 104, 0xa0a0a0),
			plain(8, 8, 0x101010), plain(8, 8, 0x303030), plain(40, 32, 0x505050)
		};
		Rect[] chars = {
			new Rect(110, 124, 0, 0), new Rect(110, 92, 62, 0), new Rect(110, 156, 0, 0),
			new Rect(118, 4, 0, 0), new Rect(118, 48, 0, 0), new Rect(5, 205, 1, 1),
			new Rect(0, 0, 120, 80), new Rect(0, 0, 114, 74), new Rect(200, 200, 200, 0),
			new Rect(40, 40, 120, 0), new Rect(8, 16, 160, 180)
		};
		Rect[] imgs = { new Rect(0, 0, 0, 0), new Rect(4, 4, 0, 0), new Rect(176, 220, 0, 0), new Rect(32, 132, 0, 0) };
		SpriteSet set = new SpriteSet((byte) 0, 1, "test", "/russia");
		set.setFrames(images, chars, imgs);
		return set;
	}

	/** A piece as save() writes it: tag (0 column, 1 zigzag, 2 tetromino), type or turns, kind, row, column. */
	private static byte[] piece(int tag, int typeOrTurns, int kind, int row, int col) {
		return new byte[] { (byte) tag, (byte) typeOrTurns, (byte) kind, (byte) row, (byte) col };
	}

	/**
	 * A game in play, restored through applyData from a save blob: one step per frame, target 20,
	 * bonus 100, time limit 60 s.
	 */
	private static BoxGameScreen game(int mode, byte[] board, long elapsed, byte[]... pieces) throws Exception {
		DataWriter aux = new DataWriter();
		aux.writeInt(0);
		aux.writeInt(1);
		aux.writeLong(60000L);
		for (int i = 0; i < 3; i++) {
			aux.writeInt(5);
			aux.writeBytes(pieces[i]);
		}
		SaveData score = new SaveData();
		score.total = elapsed;
		byte[][] blocks = {
			new LongArrayMessage(new long[] { 20, 10, 50, 0, 20, 100, 60000L }).getPayload(),
			board, score.getPayload(), aux.toByteArray()
		};
		DataWriter blob = new DataWriter();
		for (int i = 0; i < blocks.length; i++) {
			blob.writeShort((short) blocks[i].length);
			blob.writeBytes(blocks[i]);
		}
		BoxGameScreen game = new BoxGameScreen();
		game.applyData(skin(), (short) mode, blob.toByteArray(), 0, 0);
		return game;
	}

	/** The current piece as save() stores it. */
	private static byte[] current(BoxGameScreen game) throws Exception {
		DataReader in = new DataReader(game.save());
		for (int i = 0; i < 3; i++) {
			in.readFully(new byte[in.readShort()]);
		}
		in.readShort();
		in.readInt();
		in.readInt();
		in.readLong();
		byte[] p = new byte[in.readInt()];
		in.readFully(p);
		return p;
	}

	/** The board as save() stores it: visible cells, 0 when empty. */
	private static byte[] board(BoxGameScreen game) throws Exception {
		DataReader in = new DataReader(game.save());
		in.readFully(new byte[in.readShort()]);
		byte[] b = new byte[in.readShort()];
		in.readFully(b);
		return b;
	}

	private static void key(BoxGameScreen game, int code) {
		try {
			game.handleEvent(new KeyEvent((byte) code, 0L));
		} catch (RuntimeException ignored) {
			// unmapped keys leave as an exception, as GameMain expects
		}
	}

	private static int frames(BoxGameScreen game, int max) {
		int before = game.progress.count;
		for (int i = 0; i < max && game.progress.count == before && game.runState == 1; i++) {
			game.update();
		}
		return game.progress.count - before;
	}

	private static final byte[] NEXT_O = piece(2, 0, O, 0, 4);

	@Test
	public void keysMoveTurnAndDropThePiece() throws Exception {
		BoxGameScreen game = game(0, map(7, 7), 0, piece(2, 0, O, 10, 4), NEXT_O, NEXT_O);
		key(game, 6);
		assertEquals("right", 5, current(game)[4]);
		key(game, 16);
		assertEquals("blocked by the block in field column 8", 5, current(game)[4]);
		key(game, 5);
		key(game, 14);
		assertEquals("left twice", 3, current(game)[4]);
		for (int i = 0; i < 6; i++) {
			key(game, 14);
		}
		assertEquals("stops at the wall", 0, current(game)[4]);
		key(game, 4);
		assertEquals("down drops three rows", 13, current(game)[3]);
		key(game, 18);
		assertEquals(16, current(game)[3]);

		BoxGameScreen turning = game(0, map(), 0, piece(2, 0, T, 10, 4), NEXT_O, NEXT_O);
		key(turning, 3);
		assertEquals("up turns", 1, current(turning)[1]);
		key(turning, 12);
		assertEquals(2, current(turning)[1]);
		key(turning, 7);
		assertEquals("fire turns a tetromino", 3, current(turning)[1]);
	}

	@Test
	public void fullRowsClearFor20_40_80_160() throws Exception {
		for (int n = 1; n <= 4; n++) {
			BoxGameScreen game = game(2, rows(map(), 20 - n, 19, 9), 0, piece(2, 0, I, 0, 8), NEXT_O, NEXT_O);
			assertEquals(n + " rows", 10 << n, frames(game, 400));
			for (int c = 0; c < 9; c++) {
				assertEquals("cleared", 0, board(game)[190 + c]);
			}
		}
	}

	@Test
	public void fireWorksTheColumnPiece() throws Exception {
		BoxGameScreen drop = game(2, rows(map(), 19, 19, 4), 0, piece(0, 2, 0, 4, 5), NEXT_O, NEXT_O);
		key(drop, 7);
		assertEquals("the dropped block fills the row", 20, frames(drop, 100));

		BoxGameScreen remove = game(2, map(15, 4, 19, 4), 0, piece(0, 3, 0, 4, 5), NEXT_O, NEXT_O);
		key(remove, 15);
		assertEquals("the nearest block below is gone", 0, board(remove)[154]);
		assertEquals(1, board(remove)[194]);
		assertEquals("the piece keeps falling", 4, current(remove)[3]);
	}

	@Test
	public void reachingTheTargetWinsWithTheBonus() throws Exception {
		int[] layers = { 1, 10, 10 };
		for (int mode = 0; mode < 3; mode++) {
			BoxGameScreen game = game(mode, rows(map(), 19, 19, 9), 0, piece(2, 0, I, 0, 8), NEXT_O, NEXT_O);
			frames(game, 400);
			for (int i = 0; i < 20 && game.runState == 1; i++) {
				game.update();
			}
			assertEquals("mode " + mode, 4, game.runState);
			assertEquals(layers[mode], game.outcome);
			assertEquals("20 for the row and 100 bonus", 120, game.progress.count);
		}
	}

	@Test
	public void aStackAtTheTopOrTheCompeteClockLoses() throws Exception {
		byte[] tower = map();
		for (int r = 0; r < 20; r++) {
			tower[r * 10 + 5] = 3;
		}
		int[] layers = { 2, 11, 11 };
		for (int mode = 0; mode < 3; mode++) {
			BoxGameScreen game = game(mode, tower, 0, piece(2, 0, I, 0, 4), NEXT_O, NEXT_O);
			for (int i = 0; i < 20 && game.runState == 1; i++) {
				game.update();
			}
			assertEquals("mode " + mode, 4, game.runState);
			assertEquals(layers[mode], game.outcome);
		}

		BoxGameScreen late = game(1, map(), 60000L, NEXT_O, NEXT_O, NEXT_O);
		late.paint(Image.createImage(176, 220).getGraphics());
		assertEquals("time is up", 4, late.runState);
		assertEquals(11, late.outcome);
	}

	@Test
	public void thePreviewShowsTheComingPieceAfterEachLanding() throws Exception {
		// The next piece is an O, the queued one an I; only the I covers grid cell (0, 2), which
		// the first preview draws at (143, 9).
		BoxGameScreen game = game(2, map(), 0, piece(2, 0, O, 18, 4), NEXT_O, piece(2, 0, I, 0, 4));
		Image first = Image.createImage(176, 220);
		game.paint(first.getGraphics());
		assertFalse(RED == pixel(first, 143, 9));
		for (int i = 0; i < 5; i++) {
			game.update();
		}
		Image later = Image.createImage(176, 220);
		game.paint(later.getGraphics());
		assertEquals("the I moved up into the first preview", RED, pixel(later, 143, 9));
	}

	private static int pixel(Image image, int x, int y) {
		int[] px = new int[1];
		image.getRGB(px, 0, 1, x, y, 1, 1);
		return px[0] & 0xffffff;
	}

	@Test
	public void aFullRowClearsWhileTheStackReachesTheTopRow() {
		PlayField field = new PlayField(rows(map(), 19, 19, -1), 20, 10);
		field.applyPiece(tetromino(I, 0, 4)); // upright in field column 6, rows 0-3
		field.isRowFull(23);
		assertEquals(1, field.clearFullRows());
		assertNull("the top row is empty", field.getCells()[0][6]);
		assertNotNull("the piece came down a row", field.getCells()[4][6]);
		assertNull(field.getCells()[23][1]);
		assertEquals("the wall stays", 11, field.getCells()[0][11].getType());
	}

	@Test
	public void aSaveCutShortIsNotRestored() throws Exception {
		byte[] saved = game(2, map(), 0, NEXT_O, NEXT_O, NEXT_O).save();
		try {
			// without the last block: its length, two ints, a long and three pieces with their lengths
			new BoxGameScreen().applyData(skin(), (short) 2, java.util.Arrays.copyOf(saved, saved.length - 45), 0, 0);
		} catch (Exception e) {
			return;
		}
		fail("restored");
	}
}
