/*
 * Stores a cell's type and state as two bytes; the constructors set them from one value, from a
 * type plus a random state, or from a state with the type fixed at 6.
 */
package unnamed;

import java.util.Random;

public final class Cell
{
	private byte type;

	private byte state;

	public Cell()
	{
		this.type = 1;
		this.state = 0;
	}

	public Cell(final byte value, final boolean isState)
	{
		this.type = 1;
		this.state = 0;
		this.state = value;
		// A value above 7 also becomes the type; otherwise the type falls back to 6.
		if (this.state > 7)
		{
			this.type = value;
		}
		else
		{
			this.type = 6;
		}
	}

	public Cell(final byte typeId)
	{
		this.type = 1;
		this.state = 0;
		this.type = typeId;
		this.state = (byte) (Math.abs(new Random().nextInt()) % 7 + 1);
	}

	public Cell(final byte state, final byte type)
	{
		this.type = 1;
		this.state = 0;
		this.type = 6;
		this.state = state;
	}

	public final byte getType()
	{
		return this.type;
	}

	public final void setType(final byte type)
	{
		this.type = type;
	}

	public final byte getState()
	{
		return this.state;
	}

	public final void setState(final byte state)
	{
		this.state = state;
	}
}
