package unnamed;

public final class PlayRecord
{
	private long[] values;
	private byte[] data;
	private int index;
	private int limit;
	private ItemDef level;

	/**
	 * Only values and data are kept from the constructor.
	 */
	public PlayRecord(long[] values, byte[] data, String label)
	{
		this.values = values;
		this.data = data;
	}

	public final void setRecord(int index, ItemDef level, int limit)
	{
		this.index = index;
		this.level = level;
		this.limit = limit;
	}

	public final long[] getValues()
	{
		return this.values;
	}

	public final byte[] getData()
	{
		return this.data;
	}

	public final void clear()
	{
		this.values = null;
		this.data = null;
	}

	public final int getIndex()
	{
		return this.index;
	}

	/**
	 * Needs setRecord to have been called first, because level starts out null.
	 */
	public final int getLevelId()
	{
		return this.level.getId();
	}

	public final int getLimit()
	{
		return this.limit;
	}

	public final ItemDef getLevel()
	{
		return this.level;
	}
}
