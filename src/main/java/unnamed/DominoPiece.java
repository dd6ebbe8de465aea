/*
 * A two-cell piece with a vertical shape at rotation 0 and a horizontal shape at rotation 1, both
 * held in a shared table that rotate cycles through. The checks compare the piece's occupied cells
 * with the play field's cells, offset by the piece's row and col. The caller asks canMoveDown,
 * canShift or canRotate before moving. On landing, the vertical form clears its column and the
 * horizontal form removes its row.
 */
package unnamed;

/**
 * 两格方块.
 */

public final class DominoPiece extends Piece {

    /**
     * Index 0 is the vertical shape and index 1 the horizontal one; each fills two cells of a
     * two-by-two grid, and the null slots are skipped by the collision checks.
     */
    private static Cell[][][] SHAPES = new Cell[][][] {
                                       // #_
                                       // #_
         {{new Cell((byte) 5), null}, {new Cell((byte) 5), null}},

                                             // ##
                                             // __
        {{new Cell((byte) 5), new Cell((byte) 5)}, {null, null}}

    };

    public DominoPiece() {
        rotation = 0;
        grid = SHAPES[rotation];

        col = 5;
    }

    // 旋转更新矩阵与方向
    public void rotate() {
        // getNextShape reads rotation before it is incremented, so the grid must be taken first;
        // with the steps swapped, grid and rotation would disagree.
        grid = getNextShape();
        rotation++;

        if (rotation > 1) {
            rotation = 0;
        }
    }

    private Cell[][] getNextShape() {
        // Returns the following shape without touching rotation, wrapping 1 back to 0, so
        // canRotate can test it ahead of time.
        int next = rotation + 1;
        if (next > 1) {
            next = 0;
        }

        return SHAPES[next];
    }

    // 检查指定情况下的移动条件
    public boolean canMoveDown(PlayField field) {
        // 到底了?
        for (int row = 0; row < grid.length; row++) {
            for (int column = 0; column < grid[row].length; column++) {
                // Looks one field row below each occupied cell; a vertical piece at row 3 checks
                // rows 4 and 5.
                if (field.getCells()[this.row + row + 1][this.col + column]
                    != null &&
                    grid[row][column] != null) {
                    return false;
                }
            }
        }

        return true;
    }

    // direction 为 0 时向左
    public boolean canShift(PlayField field, int direction) {

        int increments = 1;
        // Any direction other than 0 means right; with col 5 and direction 0 the cells checked are
        // in column 4.
        if (0 == direction) {
            increments = -1;
        }


        for (int row = 0; row < grid.length; row++) {
            for (int column = 0; column < grid[row].length; column++) {
                if (field.getCells()[this.row + row][this.col + column +
                    increments] != null &&
                    grid[row][column] != null) {
                    return false;
                }
            }
        }

        return true;
    }

    // 检查指定情况下能否旋转
    public boolean canRotate(PlayField field) {
        Cell[][] next = getNextShape();

        // Tests the next shape at the current row and col, so turning from vertical to horizontal
        // checks (row, col) and (row, col+1).
        for (int column = 0; column < next[0].length; column++) {
            for (int row = 0; row < next.length; row++) {

                if (field.getCells()[this.row + row][this.col + column]
                    != null &&
                    next[row][column] != null) {
                    return false;
                }
            }
        }

        return true;
    }

    // 竖向时作用于所在列, 横向时作用于所在行
    public void landOn(PlayField field) {
        if (0 == rotation) {
            field.clearColumn(col);
            field.updateTopRow();
        } else {
            field.removeRow(row);
        }
    }

    // 是否可定型
    public boolean isFixed(PlayField field) {
        // Always false, whatever the field holds.
        return false;
    }

    public void onLand(PlayField field) {
    }

    // 消除时要做什么?
    public void onClear(PlayField field) {
    }

    // 定义自身类型
    public int getType() {
        return 0;
    }
}
