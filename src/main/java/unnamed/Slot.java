package unnamed;

/**
 * This class represents a slot.
 */
public final class Slot {
	private Object value;
	private int width;
	private int height;

	/**
	 * The int value argument is not stored. A new slot is always empty until setValue is called.
	 */
	public Slot(int width, int height, int value) {
		this.width = width;
		this.height = height;
		this.value = null;
	}

	/**
	 * determine whether it contains a value.
	 */
	public final boolean hasValue() {
		if (value == null) {
			return false;
		}
		return true;
	}

	/**
	 * Get the height of the slot.
	 */
	public final int getHeight() {
		return height;
	}

	/**
	 * Get the value.
	 */
	public final Object getValue() {
		return value;
	}

	/**
	 * Sets the value.
	 */
	public final void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Get the width of the slot.
	 */
	public final int getWidth() {
		return width;
	}
}
