/*
 * A one-cell piece that starts at row 4, column 5 and works only on its own column of the
 * PlayField grid. The can methods read the grid beside or below it, while applyEffect,
 * activateClear and activateFill rewrite that column and keep the field's top row in step.
 */
package unnamed;

public final class ColumnPiece extends Piece
{
	private byte variant;

	public ColumnPiece()
	{
		super();
		this.grid = new Cell[1][1];
		// The variant comes from randomInt(1, 2) when randomInt(1, 100) is at most 30, otherwise
		// from randomInt(3, 4), and it becomes the cell's type.
		if (Piece.randomInt(1, 100) <= 30)
		{
			this.variant = (byte) Piece.randomInt(1, 2);
		}
		else
		{
			this.variant = (byte) Piece.randomInt(3, 4);
		}
		this.grid[0][0] = new Cell(this.variant);
		this.col = 5;
		this.row = 4;
	}

	public final boolean canMoveDown(final PlayField field)
	{
		if (4 == this.grid[0][0].getType())
		{
			if (this.row < field.getFirstEmptyRow(this.col))
			{
				return true;
			}
			return false;
		}
		else
		{
			if (field.getCells()[this.row + 1][this.col] == null)
			{
				return true;
			}
			return false;
		}
	}

	public final boolean canShift(final PlayField field, final int direction)
	{
		if (0 == direction)
		{
			if (field.getCells()[this.row][this.col - 1] == null)
			{
				return true;
			}
			return false;
		}
		else
		{
			if (field.getCells()[this.row][this.col + 1] == null)
			{
				return true;
			}
			return false;
		}
	}

	public final boolean canRotate(final PlayField field)
	{
		return false;
	}

	public final void applyEffect(final PlayField field)
	{
		final Cell[] temp = new Cell[field.getCells().length - 1
			- this.row];
		// Walks from the second-last row up to this.row and packs non-null cells into temp from
		// its end, so gaps close toward the bottom; with 10 rows and row 4, rows 4 to 8 are
		// rewritten and row 9 is left alone.
		for (int j = temp.length - 1, i = field.getCells().length - 2; i > this.row - 1; --i)
		{
			if (null != field.getCells()[i][this.col])
			{
				temp[j--] = field.getCells()[i][this.col];
			}
		}
		for (int i = temp.length - 1; i > -1; --i)
		{
			field.getCells()[this.row + i][this.col] = temp[i];
		}
		field.updateTopRow();
	}

	public final boolean activateClear(final PlayField pf)
	{
		final int nearest = pf.dropRow(this.row, this.col);
		// A type-6 cell carrying this piece's state is placed only when nearest lies below the
		// piece's row, and the result reports whether that row is now full.
		if (this.row <= nearest - 1)
		{
			pf.getCells()[nearest][this.col] = new Cell(this.grid[0][0]
				.getState(), (byte) 6);
			if (pf.getTopRow() > nearest)
			{
				pf.setTopRow(nearest);
			}
			return pf.isRowFull(nearest);
		}
		return false;
	}

	public final void activateFill(final PlayField field)
	{
		for (int i = this.row + 1; i < field.getCells().length - 1; ++i)
		{
			if (field.getCells()[i][this.col] != null)
			{
				field.getCells()[i][this.col] = null;
				// Only the first occupied cell below is removed, and the top row moves down one
				// only if that removal emptied it.
				if (field.getTopRow() == i && field.isRowEmpty(i))
				{
					field.setTopRow(field.getTopRow() + 1);
				}
				break;
			}
		}
	}

	public final void onTick(final PlayField pf)
	{
	}

	public final int getPriority()
	{
		return 0;
	}

	public final void reset()
	{
	}
}
