package unnamed;

/**
 * A log tag: the name of the part that logs. It only keeps the name.
 */
public final class Logger
{
	private StringBuffer tag;

	private Logger(final String s)
	{
		if (this.tag == null)
		{
			this.tag = new StringBuffer();
		}
		this.tag.append(s);
	}

	/**
	 * Each call makes a new logger for the tag s.
	 */
	public static Logger forTag(final String s)
	{
		return new Logger(s);
	}
}
