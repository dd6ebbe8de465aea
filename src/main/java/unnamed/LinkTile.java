package unnamed;

/**
 * Holds a position, a state byte and a mode byte. Position and state start at 0.
 */
public final class LinkTile {
    private int positionX;
    private int positionY;
    private byte state;
    private byte mode;
    
    public LinkTile() {
        // default mode
        this.mode = 3;
    }

    public final int getPositionX() {
		return positionX;
	}

	public final int getPositionY() {
		return positionY;
	}

	public final byte getState() {
		return state;
	}

	public final void setState(byte state) {
		this.state = state;
	}

	public final byte getMode() {
		return mode;
	}

	/** The argument is ignored; the mode is always reset to 0. */
	public final void setMode(byte mode) {
		this.mode = 0;
	}

	public final void setPosition(int x, int y) {
		this.positionX = x;
		this.positionY = y;
	}
}
