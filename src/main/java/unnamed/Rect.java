/*
 * Holds a rectangle's position and size as four final ints, set once by the constructor and only
 * read back through getters.
 */
package unnamed;

/**
 * A rectangle: position and size.
 */
public final class Rect
{
	private final int x, y, width, height;

	/**
	 * Values are stored as given, with no check, so zero or negative sizes are kept unchanged.
	 */
	public Rect(final int x, final int y, final int width, final int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final int getX() {
		return this.x;
	}

	public final int getY() {
		return this.y;
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}
}
