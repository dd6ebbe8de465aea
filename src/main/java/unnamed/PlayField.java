/*
 * Keeps the landed cells of a falling-block board and finds and removes completed rows. applyPiece
 * writes a piece into cells and marks its rows occupied. checkRowsAround or rescanFromTop then
 * call isRowFull, which marks completed rows as state 2, and clearFullRows removes exactly those
 * rows, shifting cells and rowState down together. highestRow caches the topmost non-empty row,
 * bounds the shifting in removeRow and drives isDangerous.
 */
package unnamed;

/**
 * The grid has height+5 rows and width+2 columns. Columns 0 and width+1 are type-11 walls, the last
 * row is a type-11 floor, and rows 0..3 sit above the visible area. Visible cell (r,c) is stored
 * at cells[r+4][c+1]. rowState holds 0 for empty, 1 for occupied, 2 for full, and 3 for the floor.
 */
public final class PlayField {
    
    private Cell[][] cells;
    private byte[] rowState = null;
    
    /**
     * Smallest index of a row with any interior cell; a smaller index is higher on the board.
     */
    private int highestRow;

    /**
     * cellData is row-major with height*width entries. Positive values and -1 become cells, and
     * other values leave the cell empty. With height 20 and width 10, the grid is 25x12, and
     * cellData[13] lands in cells[5][4].
     */
    public PlayField(byte[] cellData, long height, long width) {
        this.highestRow = 0;
        this.cells    = new Cell[(int)height + 5][(int)width + 2];
        
        for (int r = 0; r < (int)height + 5; r++) {
            this.cells[r][0] = new Cell((byte)11);
            this.cells[r][(int)width + 1] = new Cell((byte)11);
        }

        for (int c = 0; c < (int)width + 2; c++)
            this.cells[(int)height + 4][c] = new Cell((byte)11);
        
        this.rowState = new byte[(int)height + 5];

        for (int r = 0; r < this.rowState.length - 1; r++)
            this.rowState[r] = 0;
        
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) {
                int idx = (int)(r * width + c);
                if (cellData[idx] > 0) {
                    this.cells[r + 4][c + 1] = new Cell(cellData[idx], false);
                    this.rowState[r + 4] = 1;
                } else if (cellData[idx] == -1) {
                    this.cells[r + 4][c + 1] = new Cell(cellData[idx]);
                    this.rowState[r + 4] = 1;
                }
            }
        }
            
        // The floor row gets state 3, so scans for state 2 never match it.
        this.rowState[this.rowState.length - 1] = 3;
        
        // The floor is filled, so on an empty board the top row is the floor row.
        this.updateTopRow();
    }

    /**
     * Only interior columns are checked; a null or type-11 cell means not full. A row that passes
     * every column is marked 2 and returns true, and the floor fails at its first interior cell. A
     * row that is not full keeps its old state.
     */
    public final boolean isRowFull(int row) {
        if (row < 0 || row > cells.length - 1) return false;

        for (int col = 1; col < this.cells[row].length - 1; col++) {
            if (null == this.cells[row][col]) return false;
            if (11 != this.cells[row][col].getType()) {
                if (col == cells[row].length - 2) {
                    rowState[row] = 2;
                    return true;
                }
            } else return false;
        }
        return false;
    }
    
    public final void checkRowsAround(Piece piece) {
        int emptyRows = 0;

        // A ColumnPiece checks only its own row. A Tetromino checks each of its block rows,
        // trimmed so none reaches the floor: with 25 rows, a four-row piece at row 21 gives
        // emptyRows 1 and checks rows 21 to 23.
        if (piece instanceof ColumnPiece) {
            isRowFull(piece.getRow());
        } else if (piece instanceof Tetromino) {
            if (piece.getRow() + 3 > cells.length - 2) {
                emptyRows = piece.getRow() + 5 - cells.length;
            }
            for (int r = 0; r < piece.getBlocks().length - emptyRows; r++) {
                isRowFull(r + piece.getRow());
            }
        }
    }
    
    public final boolean hasFullRow() {
        for (int i = 0; i < rowState.length; i++)
            if (rowState[i] == 2) return true;
        return false;
    }
    
    public final void applyPiece(Piece piece) {
        int emptyRows = 0;
        if (piece instanceof ColumnPiece) {
            // A ColumnPiece is the single cell at block [0][0].
            cells[piece.getRow()][piece.getColumn()] = piece.getBlocks()[0][0];
            
            rowState[piece.getRow()] = 1;
            
            if (highestRow > piece.getRow()) {
                highestRow = piece.getRow();
            }
        } else if (piece instanceof Tetromino) {
            // Block rows that would reach the floor are skipped: with 25 rows, a four-row piece at
            // row 22 gives emptyRows 2, so only rows 22 and 23 are written. Null block cells leave
            // the board cell untouched.
            if (piece.getRow() > cells.length - 5) {
                emptyRows = piece.getRow() - (cells.length - 5);
            }
            
            for (int r = 0; r < piece.getBlocks().length - emptyRows; r++) {
                for (int c = 0; c < piece.getBlocks()[r].length; c++)
                    if (piece.getBlocks()[r][c] != null) {
                        cells[piece.getRow() + r][piece.getColumn() + c] =
                                piece.getBlocks()[r][c];
                    }
            }
            
            for (int r = 0; r < piece.getBlocks().length - emptyRows; r++) {
                rowState[piece.getRow() + r] = 1;
            }
            
            // The piece's countEmptyRows value is added to its row. highestRow only ever moves up
            // here.
            int topmost = piece.getRow() + ((Tetromino) piece).countEmptyRows();
            
            if (highestRow > topmost) {
                highestRow = topmost;
            }
        }
    }
    
    /**
     * Rows are scanned from the top. Each removal changes only rows at or above r, which were
     * already checked, so a full row further down keeps state 2 and is still found. Returns the
     * number removed.
     */
    public final int clearFullRows() {
        int rows = 0;
        for (int r = 0; r < rowState.length - 1; r++) {
            if (2 == rowState[r]) {
                removeRow(r);
                rows++;
            }
        }
        return rows;
    }
    
    /**
     * Each interior column shifts down by one from rowIndex up to highestRow, so the removed row
     * takes the cells above it. A type-9 cell in the removed row is not shifted: it becomes type
     * 10 and its column stays as it was.
     */
    public final boolean removeRow(int rowIndex) {
        int row;
        boolean specialKept = false;
        
        // Negative rows and the floor row are refused.
        if (rowIndex < 0 || rowIndex >= cells.length - 1) return false;
        
        for (int col = 1; col < this.cells[0].length - 1; col++)
            for (int r = rowIndex; r >= highestRow; r--) {
                if (r == rowIndex && null != cells[r][col] && 9 == this.cells[r][col].getType()) {
                    cells[r][col].setType((byte)10);
                    break;
                }
                // Row 0 has no row above it to take, so it becomes empty.
                this.cells[r][col] = r > 0 ? this.cells[r - 1][col] : null;
            }

        // Skipped when highestRow points at the floor. Otherwise each column whose cell at
        // rowIndex is not type 10 has its cell at highestRow cleared. A type-10 cell there becomes
        // type and state 8 and makes the method return true.
        if (highestRow < cells.length - 1)
            for (int col = 1; col < cells[highestRow].length - 1; col++) {
                if (null != this.cells[rowIndex][col]) {
                    if (10 != cells[rowIndex][col].getType()) {
                        this.cells[highestRow][col] = null;
                    } else {
                        this.cells[rowIndex][col].setType((byte)8);
                        this.cells[rowIndex][col].setState((byte)8);
                        specialKept = true;
                    }
                }
            }
        
        // The top row is recomputed from the shifted cells; the row-state shift that follows does
        // not depend on it.
        this.updateTopRow();
        
        // shift the row states down along with the rows
        for (row = rowIndex; row > 0; row--) {
            this.rowState[row] = this.rowState[row - 1];
        }
        // The top row has nothing above it, so it becomes empty.
        this.rowState[0] = 0;
        
        return specialKept;
    }
    
    public final void rescanFromTop() {
        // Rechecks every row from the top row down to just above the floor, marking full ones as
        // 2.
        for (int r = highestRow; r < cells.length - 1; r++) isRowFull(r);
    }
    
    public final void clearColumn(int colIndex) {

        // Clears one column in every row above the floor. Type-9 cells stay in place but turn into
        // type and state 8.
        for (int r = 0; r < cells.length - 1; r++) {
            if (null != cells[r][colIndex]) {
                if (9 == cells[r][colIndex].getType()) {
                    cells[r][colIndex].setType((byte)8);
                    cells[r][colIndex].setState((byte)8);
                } else {
                    cells[r][colIndex] = null;
                }
            }
        }
    }
    
    /**
     * Scans down from startRow and returns the row just above the first occupied cell, so an
     * occupied startRow gives startRow-1. Because the floor is filled, an empty interior column
     * gives height+3.
     */
    public final int dropRow(int startRow, int col) {
        for (int r = startRow; r < cells.length; r++)
            if ((cells[r][col]) != null) return r - 1;
        return cells.length - 1;
    }
    
    public final void updateTopRow() {
        for (int r = 0; r < this.cells.length; r++) {
            if (!isRowEmpty(r)) {
                this.highestRow = r;
                return;
            }
        }
        this.highestRow = cells.length - 1;
    }
    
    /**
     * Walls in the outer columns are ignored.
     */
    public final boolean isRowEmpty(int row) {
        for (int col = 1; col < cells[row].length - 1; col++)
            if (cells[row][col] != null) return false;
        return true;
    }
    
    public final Cell[][] getCells() {return this.cells; }
    
    public final int getFirstEmptyRow(int col) {
        // Scans up from the bottom and returns the lowest empty row in the column. The floor is
        // filled, so an interior column gives at most height+3; 0 means rows 1 and below are all
        // filled.
        for (int r = cells.length - 1; r > 0; r--)
            if (null == cells[r][col]) return r;
        return 0;
    }
    
    public final int getTopRow() { return this.highestRow; }
    
    public final void setTopRow(int value) { this.highestRow = value; }
    
    /**
     * The first pass counts state-2 rows to size the array; the second fills it in ascending row
     * order.
     */
    public final int[] getFullRowIndices() {
        int count = 0;
        for (int i = 0; i < rowState.length; i++)
            if (rowState[i] == 2) { count++; }
        int[] fullRows = new int[count];
        int idx = 0;
        for (int i = 0; i < rowState.length; i++)
            if (rowState[i] == 2) fullRows[idx++] = i;

        return fullRows;
    }
    
    public final boolean isDangerous() {
        // True once the top row reaches rows 0 to 2, which lie above the visible area.
        if (highestRow < 3) return true;
        return false;
    }
    
    /**
     * Exports only the visible area, row-major with width entries per row, using each cell's state
     * and 0 for empty.
     */
    public final byte[] snapshot() {
        try {
            int height = cells.length - 5;
            int width = cells[0].length - 2;
            byte[] snapshot = new byte[height * width];
            
            for (int row = 0; row < height; row++)
                for (int col = 0; col < width; col++)
                    if (cells[row + 4][col + 1] != null) {
                        snapshot[row * width + col] = cells[row + 4][col + 1].getState();
                    } else {
                        snapshot[row * width + col] = 0;
                    }
            return snapshot;
        } catch (Exception ex) { }
        return null;
    }
    
    /**
     * After this, any method that touches cells or rowState throws NullPointerException.
     */
    public final void release() { this.cells = null; this.rowState = null; }
}
