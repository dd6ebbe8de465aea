package unnamed;

public final class TextBuilder
{
	private StringBuffer buffer;

	static
	{
		final StringBuffer stringBuffer = new StringBuffer();
	}

	private TextBuilder(final String s)
	{
		if (this.buffer == null)
		{
			this.buffer = new StringBuffer();
		}
		this.buffer.append(s);
	}

	/**
	 * Each call makes a new builder whose buffer starts with s.
	 */
	public static TextBuilder of(final String s)
	{
		return new TextBuilder(s);
	}
}
