package unnamed;

/**
 * A tile of the link board: its row and column, its type (the colour, 1 up) and a mode byte that
 * is 3 while the tile is on the board and 0 once it is matched. Position and type start at 0.
 */
public final class LinkTile {
    private int row;
    private int column;
    private byte type;
    private byte mode;
    
    public LinkTile() {
        // default mode
        this.mode = 3;
    }

    public final int getRow() {
		return row;
	}

	public final int getColumn() {
		return column;
	}

	public final byte getType() {
		return type;
	}

	public final void setType(byte type) {
		this.type = type;
	}

	public final byte getMode() {
		return mode;
	}

	/** The argument is ignored; the mode is always reset to 0. */
	public final void setMode(byte mode) {
		this.mode = 0;
	}

	public final void setPosition(int row, int column) {
		this.row = row;
		this.column = column;
	}
}
