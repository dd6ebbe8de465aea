/*
 * Holds one item's values: the five constructor arguments are only read back through getters,
 * while levelCount, unlockedCount and dataLength can be changed later through their setters.
 */
package unnamed;

/**
 * Plain item record. Type, id, category, label and path are fixed at construction.
 */
public final class ItemDef {

	private byte type;
	private String label;
	private int id;
	private int levelCount;
	private String path;
	private short category;
	/**
	 * Starts at 1. levelCount and dataLength stay 0 until they are set.
	 */
	private int unlockedCount = 1;
	private int dataLength;

	/**
	 * Arguments come in the order type, id, category, label, path, which is not the field
	 * declaration order, so positional callers must follow this signature.
	 */
	public ItemDef(final byte type, final int id, final short category, final String label, final String path) {
		this.type = type;
		this.id = id;
		this.label = label;
		this.path = path;
		this.category = category;
	}

	public final byte getType() {
		return this.type;
	}

	public final String getLabel() {
		return this.label;
	}

	public final int getId() {
		return this.id;
	}

	public final String getPath() {
		return this.path;
	}

	public final int getLevelCount() {
		return this.levelCount;
	}

	public final void setLevelCount(final int levelCount) {
		this.levelCount = levelCount;
	}

	public final int getUnlockedCount() {
		return this.unlockedCount;
	}

	public final void setUnlockedCount(final int unlockedCount) {
		this.unlockedCount = unlockedCount;
	}

	public final short getCategory() {
		return this.category;
	}

	public final int getDataLength() {
		return this.dataLength;
	}

	public final void setDataLength(final int dataLength) {
		this.dataLength = dataLength;
	}
}
