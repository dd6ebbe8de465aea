package unnamed;

import java.io.IOException;

public final class TempInfo extends ProgressCounter
{
	private Logger tag;

	private byte maxCombo;

	private byte maxMatch;

	public TempInfo()
	{
		this.tag = Logger.forTag("GameTempInfo_DDP");
	}

	public TempInfo(final byte[] data)
	{
		this();
		this.setPayload(data);
	}

	public final byte getMaxCombo()
	{
		return this.maxCombo;
	}

	/**
	 * maxCombo only ever rises; a lower or equal value is ignored.
	 */
	public final void setMaxCombo(final byte value)
	{
		if (value > this.maxCombo)
		{
			this.maxCombo = value;
		}
	}

	public final byte getMaxMatch()
	{
		return this.maxMatch;
	}

	/**
	 * Same keep-the-maximum rule as setMaxCombo.
	 */
	public final void setMaxMatch(final byte value)
	{
		if (value > this.maxMatch)
		{
			this.maxMatch = value;
		}
	}

	/**
	 * Order must match getPayload: int count, long total, byte maxCombo, byte maxMatch. mark() runs only
	 * after all four are read; on an IOException the fields already read keep their new values.
	 */
	public final void setPayload(final byte[] data)
	{
		final DataReader reader = new DataReader(data);
		try
		{
			this.count = reader.readInt();
			this.total = reader.readLong();
			this.maxCombo = reader.readByte();
			this.maxMatch = reader.readByte();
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
			writer.writeByte(this.maxCombo);
			writer.writeByte(this.maxMatch);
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
