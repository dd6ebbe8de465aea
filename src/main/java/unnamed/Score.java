package unnamed;

import java.io.IOException;

public final class Score extends GameObject
{
	private int peakLevel;

	private int peakCount;

	/**
	 * Starts with ten high-score slots.
	 */
	public Score()
	{
		super();
		this.highScores = new int[10];
	}

	/**
	 * level is replaced by the save's count, while time and score add only what accrued since that
	 * save's mark. state counts calls; both peaks keep the maximum.
	 */
	public final void read(final ProgressCounter sd)
	{
		final LevelSaveData data = (LevelSaveData) sd;
		++this.state;
		this.level = data.count;
		this.time += data.getTotalSinceMark();
		this.score += data.getCountSinceMark();
		if (this.peakLevel < data.rating)
		{
			this.peakLevel = data.rating;
		}
		if (this.peakCount < data.stage)
		{
			this.peakCount = data.stage;
		}
	}

	/**
	 * Must read in exactly the order getPayload writes. The high-score array is resized to the
	 * stored length. An IOException leaves earlier fields updated and later ones unchanged.
	 */
	public final void setPayload(final byte[] data)
	{
		final DataReader reader = new DataReader(data);
		try
		{
			for (int i = 0; i < 3; ++i)
			{
				this.stats[i] = reader.readInt();
				this.bases[i] = reader.readInt();
				this.bonuses[i] = reader.readInt();
			}
			this.score = reader.readInt();
			this.count = reader.readInt();
			this.time = reader.readLong();
			this.state = reader.readShort();
			this.highScores = new int[reader.readShort()];
			for (int i = 0; i < this.highScores.length; ++i)
			{
				this.highScores[i] = reader.readInt();
			}
			this.lastIndex = reader.readInt();
			this.finished = reader.readBoolean();
			this.peakCount = reader.readInt();
			this.peakLevel = reader.readInt();
			this.lives = reader.readShort();
			this.speed = reader.readShort();
			this.extra = reader.readShort();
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
	 * Layout: three int triples of stats, bases and bonuses, score, count, long time, short state,
	 * short length plus that many ints, lastIndex, boolean finished, peakCount, peakLevel, then
	 * shorts lives, speed and extra.
	 */
	public final byte[] getPayload()
	{
		final DataWriter writer = new DataWriter();
		byte[] data = null;
		try
		{
			for (int i = 0; i < 3; ++i)
			{
				writer.writeInt(this.stats[i]);
				writer.writeInt(this.bases[i]);
				writer.writeInt(this.bonuses[i]);
			}
			writer.writeInt(this.score);
			writer.writeInt(this.count);
			writer.writeLong(this.time);
			writer.writeShort(this.state);
			writer.writeShort((short) this.highScores.length);
			for (int i = 0; i < this.highScores.length; ++i)
			{
				writer.writeInt(this.highScores[i]);
			}
			writer.writeInt(this.lastIndex);
			writer.writeBoolean(this.finished);
			writer.writeInt(this.peakCount);
			writer.writeInt(this.peakLevel);
			writer.writeShort(this.lives);
			writer.writeShort(this.speed);
			writer.writeShort(this.extra);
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

	/**
	 * A separate, shorter layout that setPayload cannot read. The list length and both peaks go
	 * out as single bytes, so values above 127 wrap, e.g. 200 becomes -56.
	 */
	public final byte[] serialize()
	{
		final DataWriter writer = new DataWriter();
		byte[] data = null;
		try
		{
			writer.writeInt(this.score);
			writer.writeInt(this.count);
			writer.writeByte((byte) this.highScores.length);
			for (int i = 0; i < this.highScores.length; ++i)
			{
				writer.writeInt(this.highScores[i]);
			}
			writer.writeLong(this.time);
			writer.writeByte((byte) this.peakCount);
			writer.writeByte((byte) this.peakLevel);
			// Active honor ids of kind 3 go out as a short count plus ints; null writes a count of
			// 0.
			final int[] activeIds = HonorManager.getInstance().getActiveIds((byte) 3);
			if (activeIds == null)
			{
				writer.writeShort((short) 0);
			}
			else
			{
				writer.writeShort((short) activeIds.length);
				for (int i = 0; i < activeIds.length; ++i)
				{
					writer.writeInt(activeIds[i]);
				}
			}
			writer.writeShort(this.lives);
			writer.writeShort(this.speed);
			writer.writeShort(this.extra);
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

	/**
	 * section picks the text, and any other section yields an empty string. Values appear as
	 * level, then count, then the honor name for lastIndex; section 0 also shows stats[0].
	 */
	public final String describe(final boolean hiding, final int reward,
		final byte mode, final short section)
	{
		final StringBuffer content = new StringBuffer();
		switch (section)
		{
			case 0:
			{
				// The reward line appears only for modes 0 and 2 with a nonzero reward.
				if ((mode == 0 || mode == 2) && reward != 0)
				{
					content.append(new StringBuffer().append("恭喜您，闯关成功，获得")
						.append(reward).append("分奖励!\n").toString());
				}
				content.append(new StringBuffer().append("关数: 第")
					.append(this.stats[section]).append("关").append("\n")
					.append("得分: ").append(this.level).append("\n").append("等级:")
					.append(this.count).append("\n").append("头衔: ")
					.append(HonorManager.getInstance().getHonorName(this.lastIndex))
					.toString());
				break;
			}
			case 1:
			{
				// hiding adds the new-record line first.
				if (hiding)
				{
					content.append("好棒哦！刷新最高记录了!\n");
				}
				content.append(new StringBuffer().append("得分: ").append(this.level).append("\n")
					.append("等级:").append(this.count).append("\n").append("头衔: ")
					.append(HonorManager.getInstance().getHonorName(this.lastIndex)).append("\n")
					.append("想免费拿精美奖品么？立即上传积分参与排名吧").toString());
				break;
			}
			case 2:
			{
				content.append(new StringBuffer().append("得分: ").append(this.level).append("\n")
					.append("等级:").append(this.count).append("\n").append("头衔: ")
					.append(HonorManager.getInstance().getHonorName(this.lastIndex))
					.toString());
				break;
			}
		}
		return content.toString();
	}

	/**
	 * Marks the save active only when its count strictly beats highScores[0], which must exist.
	 * The count is offered to the table either way.
	 */
	public final void write(final ProgressCounter sd)
	{
		final LevelSaveData data = (LevelSaveData) sd;
		final boolean hiding = data.count > this.highScores[0];
		if (hiding)
		{
			data.setActive(true);
		}
		else
		{
			data.setActive(false);
		}
		this.addHighScore(data.count);
	}
}
