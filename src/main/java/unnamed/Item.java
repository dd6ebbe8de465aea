package unnamed;

public final class Item
{
	public final int index;

	private String label;

	public boolean visible;

	private ObjectList slots;

	public byte kind;

	private int cost;

	public Item(final int index, final byte kind, final String label, final int cost)
	{
		super();
		this.index = index;
		this.label = label;
		this.kind = kind;
		this.cost = cost;
		// Slots start non-null here; addEffect also rebuilds the list if it is null before adding.
		this.slots = new ObjectList(1, 1);
	}

	public final void addEffect(final Rule rule)
	{
		if (this.slots == null)
		{
			this.slots = new ObjectList(1, 1);
		}
		this.slots.add(rule);
	}

	/**
	 * Returns the internal list, so changes through it alter this item's effects.
	 */
	public final ObjectList getSlots()
	{
		return this.slots;
	}

	public final String getLabel()
	{
		return this.label;
	}

	public final int getCost()
	{
		return this.cost;
	}
}
