/*
 * Falling piece for a block-stacking field: each instance takes one of seven fixed 4 by 4 cell
 * grids and tests moves against a PlayField's cell array. row and col place the grid's top-left
 * corner on the field. canMoveDown, canShift and canRotate compare filled grid cells with the
 * field cells they would occupy, skipping grid cells that would fall outside the array. tryRotate
 * pairs canRotate with sideways nudges off the walls before it rotates.
 */
package unnamed;

/**
 * Kind (one of 7 pieces, represent a square, an S, an L, a line, a T, a J, and a Z)
 */
public final class Tetromino
    extends Piece {



    /**
     * One grid per kind, in the order O, J, L, I, Z, S, T, indexed by kind. Null means empty, and
     * all filled cells of one shape carry the same first byte.
     */
    private static final Cell[][][] shapes = new Cell[][][] {
        new Cell[][] { // O
            new Cell[] {null,              null,              null,              null },
            new Cell[] {null,              new Cell ((byte) 3, (byte) 6),       new Cell ((byte) 3, (byte) 6),       null },
            new Cell[] {null,              new Cell ((byte) 3, (byte) 6),       new Cell ((byte) 3, (byte) 6),       null },
            new Cell[] {null,              null,              null,              null }
        },
        new Cell[][] { // J
            new Cell[] {null,              null,              new Cell ((byte) 4, (byte) 6),       null },
            new Cell[] {null,              null,              new Cell ((byte) 4, (byte) 6),       null },
            new Cell[] {null,              new Cell ((byte) 4, (byte) 6),       new Cell ((byte) 4, (byte) 6),       null },
            new Cell[] {null,              null,              null,              null }
        },
        new Cell[][] { // L
            new Cell[] {null,              new Cell ((byte) 1, (byte) 6),       null,              null },
            new Cell[] { null,              new Cell ((byte) 1, (byte) 6),       null,              null },
            new Cell[] { null,              new Cell ((byte) 1, (byte) 6),       new Cell ((byte) 1, (byte) 6),       null },
            new Cell[] { null,              null,              null,              null }
        },
        new Cell[][] { // I
            new Cell[] {null,              null,              new Cell ((byte) 2, (byte) 6),       null },
            new Cell[] {null,              null,              new Cell ((byte) 2, (byte) 6),       null },
            new Cell[] {null,              null,              new Cell ((byte) 2, (byte) 6),       null },
            new Cell[] {null,              null,              new Cell ((byte) 2, (byte) 6),       null }
        },
        new Cell[][] { // Z
            new Cell[] {null,              null,              new Cell ((byte) 7, (byte) 6),       null },
            new Cell[] {null,              new Cell ((byte) 7, (byte) 6),       new Cell ((byte) 7, (byte) 6),       null },
            new Cell[] {null,              new Cell ((byte) 7, (byte) 6),       null,              null },
            new Cell[] {null,              null,              null,              null }
        },
        new Cell[][] { // S
            new Cell[] {null,              new Cell ((byte) 5, (byte) 6),       null,              null },
            new Cell[] {null,              new Cell ((byte) 5, (byte) 6),       new Cell ((byte) 5, (byte) 6),       null },
            new Cell[] {null,              null,              new Cell ((byte) 5, (byte) 6),       null },
            new Cell[] {null,              null,              null,              null }
        },
        new Cell[][] { // T
            new Cell[] {null,              new Cell ((byte) 6, (byte) 6),       null,              null },
            new Cell[] {null,              new Cell ((byte) 6, (byte) 6),       new Cell ((byte) 6, (byte) 6),       null },
            new Cell[] {null,              new Cell ((byte) 6, (byte) 6),       null,              null },
            new Cell[] {null,              null,              null,              null }
        }
    };

    private int kind;



    public Tetromino () {
        // Passes 0 and shapes.length - 1 as the bounds to Piece.randomInt, and the grid starts as
        // that kind's table entry.
        kind = Piece.randomInt (0, shapes.length - 1);
        grid = shapes[kind];
    }

    /**
     * Rotates a quarter turn clockwise into a new array, moving the cell at row r, column c to row
     * c, column size - 1 - r; on a 4 by 4 grid, row 0 column 2 goes to row 2 column 3. The shape
     * table itself is never written, and the grid must be square, as every shape is.
     */
    private Cell[][] rotatedGrid () {
        Cell[][] result = new Cell[grid.length][grid[0].length];
        for (int row = 0; row < result.length; row++) {
            for (int col = 0; col < result[row].length; col++) {
                result[col][result.length - row - 1] = grid[row][col];
            }
        }
        return result;
    }

    /**
     * Turns without any collision test; the rotation count wraps from 3 back to 0.
     */
    public final void rotate () {
        grid = rotatedGrid ();
        rotation += 1;
        if (rotation > 3)
            rotation = 0;
    }


	
	public final void tryRotate (  final unnamed.PlayField playField )
    {
        // Kept so col can be restored when no nudge makes the rotation fit.
        int prevCol = col;      

        // While the rotated grid collides, the piece is pushed right while col is below 1, or left
        // while col + 5 exceeds the width; otherwise it gives up. With width 10, col 7 and no fit,
        // col steps to 6 and then 5, where col + 5 is 10, so col returns to 7 and the piece stays
        // unrotated.
        while( true )
        {
            if( canRotate( playField ) )
                break;
            if (col < 1) {
                col++;
                continue;
            }
            else if (col + 5 > playField.getCells()[0].length) {
                col--;
                continue;
            }
            col = prevCol;
            return;
        }

        // Reached only after canRotate has passed at the current col, which may have been nudged.
        grid = rotatedGrid();

        rotation = rotation + 1;
        if( rotation > 3 )
            rotation = 0;
    }

    public final int getKind ( )
    {
        return kind;
    }

    public final void setKind (final int kindType) {
        kind = kindType;
        grid = shapes[kind];
    }

    /*
   * Tests whether the piece can move down one row.
   */
    public final boolean canMoveDown (final unnamed.PlayField playField) {
        // rowsBelow counts grid rows past the field bottom, and colsLeft and colsRight count grid
        // columns off the left and right edges. Those cells are skipped so indexing stays inside
        // the field.
        int rowsBelow = 0, colsRight = 0, colsLeft = 0;
        if (row + 4 < playField.getTopRow ()) {
            return true; // the piece is still entirely above the top row
        }
        // With 20 field rows and row 17, rowsBelow is 2, so only grid rows 0 and 1 are tested,
        // against field rows 18 and 19.
        if (row > playField.getCells ().length - 5)
            rowsBelow = row - (playField.getCells ().length - 5);
        if (col < 0)
            colsLeft = -col;
        // With width 10 and col 8, colsRight is 2, so grid columns 2 and 3 are skipped.
        if (col + 4 > playField.getCells ()[0].length)
            colsRight = ((col + 4) - playField.getCells ()[0].length);
        // A filled grid cell blocks only if the field cell directly below it is filled; empty grid
        // cells never block.
        for (int r = 0; r < grid.length - rowsBelow; r++)
            for (int c = colsLeft; c < grid[r].length - colsRight; c++)
                if ((playField.getCells ()[row + r + 1][col + c] != null) && (grid[r][c] != null))
                    return false;
        return true;
    }

    /*
   * Tests whether the block can move left/right
   */
    public final boolean canShift (final unnamed.PlayField playField, final int dir) {
        int sideColumn = 0;
        int rowsBelow = 0;
        if (row > playField.getCells ().length - 5)
            rowsBelow = row - (playField.getCells ().length - 5);
        // dir 0 tests a move left and any other value a move right. For a move left with col 0,
        // sideColumn is 1, so grid column 0, whose left neighbour would be column -1, is skipped.
        if (0 == dir) {
            if (col - 1 < 0)
                sideColumn = (1 - col);
            for (int c = sideColumn; c < grid[0].length; c++)
                for (int r = 0; r < grid.length - rowsBelow; r++)
                    if ((playField.getCells ()[row + r][col + c - 1] != null) && (grid[r][c] != null))
                        return false;
        } else {
            // For a move right with width 10 and col 6, sideColumn is 1, so grid columns 2 and 1
            // are tested against field columns 9 and 8; the loop stops before grid column 0.
            if (col + 4 > (playField.getCells ()[0].length - 1))
                sideColumn = (col + 4) - playField.getCells ()[0].length + 1;
            for (int c = grid[0].length - 1 - sideColumn; c > 0; c--)
                for (int r = 0; r < grid.length - rowsBelow; r++)
                    if ((playField.getCells ()[row + r][col + c + 1] != null) && (grid[r][c] != null))
                        return false;
        }
        return true;
    }

    /*
   * False equals can't rotate
   */
    public final boolean canRotate (final unnamed.PlayField playField) {
        int colsLeft = 0, colsRight = 0, rowsBelow = 0;

        // Grid rows past the last field row are skipped; the floor row itself is still tested.
        if (row + 4 > playField.getCells ().length)
            rowsBelow = ((row + 4) - playField.getCells ().length);
        // Tests the rotated grid at the current row and col; with col -1, colsLeft is 1 and
        // rotated column 0, which would sit off the field, is skipped.
        if (col < 0)
            colsLeft = -col;
        if (col + 4 > playField.getCells ()[0].length)
            colsRight = ((col + 4) - playField.getCells ()[0].length);

        Cell[][] rotatedGrid = rotatedGrid ();
        for (int c = colsLeft; c < rotatedGrid[0].length - colsRight; c++)
            for (int r = 0; r < rotatedGrid.length - rowsBelow; r++)
                if ((playField.getCells ()[row + r][col + c] != null) && (rotatedGrid[r][c] != null))
                    return false;
        return true;
    }

    /*
   * 0-4
   */
    public final int countEmptyRows () {
        // Counts the blank rows at the top of the grid and stops at the first filled cell, giving
        // 1 for O as spawned and 0 for I. A row counts only once its last column is reached with
        // no filled cell.
        int emptyRows = 0;
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                if (null != grid[r][c])
                    return emptyRows;
                if (grid[r].length - 1 == c)
                    emptyRows++;
            }
        }
        return emptyRows;
    }

    /**
     * These hooks do nothing for this piece.
     */
    public final void onSpawn (final unnamed.PlayField playField) { }
    public final void onLand (final unnamed.PlayField playField) { }
    public final void onTick (final unnamed.PlayField playField) { }

    /*
   * Always returns false.
   */
    public final boolean checkClear (final unnamed.PlayField playField) {
        return false;
    }
}
