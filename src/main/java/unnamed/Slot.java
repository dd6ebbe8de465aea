package unnamed;

/**
 * This class represents a slot.
 */
public final class Slot {
	private Object value;
	private int row;
	private int column;

	/**
	 * The int value argument is not stored. A new slot is always empty until setValue is called.
	 */
	public Slot(int row, int column, int value) {
		this.row = row;
		this.column = column;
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
	 * Get the column of the slot.
	 */
	public final int getColumn() {
		return column;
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
	 * Get the row of the slot.
	 */
	public final int getRow() {
		return row;
	}
}
