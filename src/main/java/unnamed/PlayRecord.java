/*
 * Holds a play record: a values array and a byte array given at construction, plus an index, a map
 * definition and a limit attached later by setRecord. The label argument is not stored.
 */
package unnamed;

public final class PlayRecord
{
	private long[] values;
	private byte[] data;
	private int index;
	private int limit;
	private ItemDef mapDef;

	public PlayRecord(long[] values, byte[] data, String label)
	{
		// The arrays are kept by reference, so the caller and the record share them.
		this.values = values;
		this.data = data;
	}

	public final void setRecord(int index, ItemDef mapDef, int limit)
	{
		this.index = index;
		this.mapDef = mapDef;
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

	/**
	 * Only the two arrays are dropped; index, limit and mapDef keep their values.
	 */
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
	 * Needs setRecord to have been called first, because mapDef starts out null.
	 */
	public final int getMapId()
	{
		return this.mapDef.getId();
	}

	public final int getLimit()
	{
		return this.limit;
	}

	public final ItemDef getMapDef()
	{
		return this.mapDef;
	}
}
