package unnamed;

import java.io.IOException;

public final class TempInfo extends ProgressCounter
{
	private Logger tag;

	private byte level;

	private byte score;

	public TempInfo()
	{
		this.tag = Logger.forTag("GameTempInfo_DDP");
	}

	public TempInfo(final byte[] data)
	{
		this();
		this.setPayload(data);
	}

	public final byte getLevel()
	{
		return this.level;
	}

	/**
	 * Level only ever rises; a lower or equal value is ignored.
	 */
	public final void setLevel(final byte value)
	{
		if (value > this.level)
		{
			this.level = value;
		}
	}

	public final byte getScore()
	{
		return this.score;
	}

	/**
	 * Same keep-the-maximum rule as setLevel.
	 */
	public final void setScore(final byte value)
	{
		if (value > this.score)
		{
			this.score = value;
		}
	}

	/**
	 * Order must match getPayload: int count, long total, byte level, byte score. mark() runs only
	 * after all four are read; on an IOException the fields already read keep their new values.
	 */
	public final void setPayload(final byte[] data)
	{
		final DataReader reader = new DataReader(data);
		try
		{
			this.count = reader.readInt();
			this.total = reader.readLong();
			this.level = reader.readByte();
			this.score = reader.readByte();
			this.mark();
		}
		catch (IOException ex)
		{
		}
		finally
		{
			reader.close();
		}
	}

	/**
	 * Returns null if writing fails.
	 */
	public final byte[] getPayload()
	{
		byte[] data = null;
		final DataWriter writer = new DataWriter();
		try
		{
			writer.writeInt(this.count);
			writer.writeLong(this.total);
			writer.writeByte(this.level);
			writer.writeByte(this.score);
			data = writer.toByteArray();
		}
		catch (IOException ex)
		{
		}
		finally
		{
			writer.close();
		}
		return data;
	}
}
