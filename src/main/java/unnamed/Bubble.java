package unnamed;

import java.util.Random;

/**
 * One bubble of the board: its centre in board pixels, its colour (type 1..8) and the mark the
 * searches set (1 = visited, -1 = not).
 */
public final class Bubble {

	private static Random random = new Random();

	/** Number of colours random bubbles pick from, set per level by setColourCount. */
	private static int colourCount = 8;

	private int x;
	private int y;
	private byte type;
	private byte state = -1;

	public Bubble(byte type, int x, int y) {
		this.type = type;
		this.x = x;
		this.y = y;
	}

	/** A bubble of a random colour from 1 to the level's colour count. */
	public Bubble(int x, int y) {
		this((byte) (Math.abs(random.nextInt()) % colourCount + 1), x, y);
	}

	/** A bubble of a colour picked at random from the given ones. */
	public Bubble(int x, int y, int[] colours) {
		this((byte) colours[Math.abs(random.nextInt()) % colours.length], x, y);
	}

	public static void setColourCount(int count) {
		colourCount = count;
	}

	public final int getX() {
		return x;
	}

	public final void setX(int x) {
		this.x = x;
	}

	public final int getY() {
		return y;
	}

	public final void setY(int y) {
		this.y = y;
	}

	public final byte getColour() {
		return type;
	}

	public final byte getType() {
		return type;
	}

	public final void setType(byte type) {
		this.type = type;
	}

	public final byte getState() {
		return state;
	}

	public final void setState(byte state) {
		this.state = state;
	}

	/** ObjectList.sort orders by this, so sorted bubbles run from the top of the board down. */
	public final int hashCode() {
		return y;
	}
}
