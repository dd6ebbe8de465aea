package unnamed;

public final class Item
{
	public final int id;

	private String label;

	public boolean visible;

	private ObjectList rules;

	public byte kind;

	private int cost;

	public Item(final int id, final byte kind, final String label, final int cost)
	{
		super();
		this.id = id;
		this.label = label;
		this.kind = kind;
		this.cost = cost;
		// Rules start non-null here; addRule also rebuilds the list if it is null before adding.
		this.rules = new ObjectList(1, 1);
	}

	public final void addRule(final Rule rule)
	{
		if (this.rules == null)
		{
			this.rules = new ObjectList(1, 1);
		}
		this.rules.add(rule);
	}

	/**
	 * Returns the internal list, so changes through it alter this item's rules.
	 */
	public final ObjectList getRules()
	{
		return this.rules;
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
