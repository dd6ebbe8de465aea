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
	 * Default accepts any elapsed time and any region; subclasses override to restrict.
	 */
	public boolean acceptsTime(final long elapsed)
	{
		return true;
	}

	public boolean acceptsPath(final int[] region)
	{
		return true;
	}
}
