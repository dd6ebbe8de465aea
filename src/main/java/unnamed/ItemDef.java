package unnamed;

/**
 * Plain item record. Type, width, code, label and text are fixed at construction.
 */
public final class ItemDef {

	private byte type;
	private String label;
	private int width;
	private int slot;
	private String text;
	private short code;
	/**
	 * Starts at 1. Slot and rank stay 0 until they are set.
	 */
	private int count = 1;
	private int rank;

	public ItemDef(final byte type, final int width, final short code, final String label, final String text) {
		this.type = type;
		this.width = width;
		this.label = label;
		this.text = text;
		this.code = code;
	}

	public final byte getType() {
		return this.type;
	}

	public final String getLabel() {
		return this.label;
	}

	public final int getWidth() {
		return this.width;
	}

	public final String getText() {
		return this.text;
	}

	public final int getSlot() {
		return this.slot;
	}

	public final void setSlot(final int slot) {
		this.slot = slot;
	}

	public final int getCount() {
		return this.count;
	}

	public final void setCount(final int count) {
		this.count = count;
	}

	public final short getCode() {
		return this.code;
	}

	public final int getRank() {
		return this.rank;
	}

	public final void setRank(final int rank) {
		this.rank = rank;
	}
}
