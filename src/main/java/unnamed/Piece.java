package unnamed;

import java.util.Random;

/**
 * A falling piece of game 0: a grid of cells placed with its top-left corner at (row, col) of
 * the PlayField. Subclasses give the shape and the tests against the field.
 */
public abstract class Piece
{
	private static final Random random = new Random();

	protected Cell[][] grid;

	protected int row;

	protected int col;

	protected int rotation;

	/**
	 * Starts in the hidden top row with column 4, so the middle grid columns of a tetromino land
	 * in field columns 5 and 6; the special pieces set their own column.
	 */
	public Piece()
	{
		this.row = 0;
		this.col = 4;
	}

	/**
	 * Both bounds are included: randomInt(3, 4) gives 3 or 4.
	 */
	public static int randomInt(final int min, final int max)
	{
		return min + Math.abs(random.nextInt()) % (max - min + 1);
	}

	public final Cell[][] getBlocks()
	{
		return this.grid;
	}

	public final int getRow()
	{
		return this.row;
	}

	public final void setRow(final int row)
	{
		this.row = row;
	}

	public final int getColumn()
	{
		return this.col;
	}

	public final void setColumn(final int col)
	{
		this.col = col;
	}

	public final int getRotation()
	{
		return this.rotation;
	}

	public int getKind()
	{
		return 0;
	}

	public final void moveDown()
	{
		this.row++;
	}

	public final void moveLeft()
	{
		this.col--;
	}

	public final void moveRight()
	{
		this.col++;
	}

	/**
	 * Turns without any test; a piece that never turns keeps this empty one.
	 */
	public void rotate()
	{
	}

	public abstract boolean canMoveDown(PlayField field);

	/**
	 * Direction 0 tests the left neighbour, any other value the right one.
	 */
	public abstract boolean canShift(PlayField field, int direction);

	public abstract boolean canRotate(PlayField field);

	/**
	 * Turns if the turned shape fits, possibly after a sideways kick.
	 */
	public void tryRotate(final PlayField field)
	{
	}

	/**
	 * Acts on the field instead of being placed on it.
	 */
	public void landOn(final PlayField field)
	{
	}

	/**
	 * Acts on the field after the piece has been placed.
	 */
	public void applyEffect(final PlayField field)
	{
	}

	/**
	 * Fire-key action; true when it filled a row.
	 */
	public boolean activateClear(final PlayField field)
	{
		return false;
	}

	/**
	 * Fire-key action that removes a block.
	 */
	public void activateFill(final PlayField field)
	{
	}
}
