package unnamed;

public class Rule
{
	public final byte kind;

	public Rule(final byte kind)
	{
		super();
		this.kind = kind;
	}

	/**
	 * Default accepts any elapsed time and any set of ids; subclasses override to restrict.
	 */
	public boolean acceptsTime(final long elapsed)
	{
		return true;
	}

	public boolean acceptsIds(final int[] ids)
	{
		return true;
	}
}
