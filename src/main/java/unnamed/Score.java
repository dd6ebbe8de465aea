package unnamed;

import java.io.IOException;

public final class Score extends GameObject
{
	private int maxFloating;

	private int maxMatched;

	/**
	 * Starts with ten high-score slots.
	 */
	public Score()
	{
		super();
		this.highScores = new int[10];
	}

	/**
	 * lastScore is replaced by the save's count, while time and score add only what accrued since
	 * that save's mark. rounds counts calls; both peaks keep the maximum.
	 */
	public final void addRound(final ProgressCounter sd)
	{
		final LevelSaveData data = (LevelSaveData) sd;
		++this.rounds;
		this.lastScore = data.count;
		this.time += data.getTotalSinceMark();
		this.score += data.getCountSinceMark();
		if (this.maxFloating < data.maxFloating)
		{
			this.maxFloating = data.maxFloating;
		}
		if (this.maxMatched < data.maxMatched)
		{
			this.maxMatched = data.maxMatched;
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
				this.levels[i] = reader.readInt();
				this.mapIds[i] = reader.readInt();
				this.skinIds[i] = reader.readInt();
			}
			this.score = reader.readInt();
			this.grade = reader.readInt();
			this.time = reader.readLong();
			this.rounds = reader.readShort();
			this.highScores = new int[reader.readShort()];
			for (int i = 0; i < this.highScores.length; ++i)
			{
				this.highScores[i] = reader.readInt();
			}
			this.honorId = reader.readInt();
			this.finished = reader.readBoolean();
			this.maxMatched = reader.readInt();
			this.maxFloating = reader.readInt();
			this.stagePlays = reader.readShort();
			this.competePlays = reader.readShort();
			this.relaxPlays = reader.readShort();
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
	 * Layout: three int triples of levels, mapIds and skinIds, score, grade, long time, short
	 * rounds, short length plus that many ints, honorId, boolean finished, maxMatched, maxFloating,
	 * then shorts stagePlays, competePlays and relaxPlays.
	 */
	public final byte[] getPayload()
	{
		final DataWriter writer = new DataWriter();
		byte[] data = null;
		try
		{
			for (int i = 0; i < 3; ++i)
			{
				writer.writeInt(this.levels[i]);
				writer.writeInt(this.mapIds[i]);
				writer.writeInt(this.skinIds[i]);
			}
			writer.writeInt(this.score);
			writer.writeInt(this.grade);
			writer.writeLong(this.time);
			writer.writeShort(this.rounds);
			writer.writeShort((short) this.highScores.length);
			for (int i = 0; i < this.highScores.length; ++i)
			{
				writer.writeInt(this.highScores[i]);
			}
			writer.writeInt(this.honorId);
			writer.writeBoolean(this.finished);
			writer.writeInt(this.maxMatched);
			writer.writeInt(this.maxFloating);
			writer.writeShort(this.stagePlays);
			writer.writeShort(this.competePlays);
			writer.writeShort(this.relaxPlays);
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
			writer.writeInt(this.grade);
			writer.writeByte((byte) this.highScores.length);
			for (int i = 0; i < this.highScores.length; ++i)
			{
				writer.writeInt(this.highScores[i]);
			}
			writer.writeLong(this.time);
			writer.writeByte((byte) this.maxMatched);
			writer.writeByte((byte) this.maxFloating);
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
			writer.writeShort(this.stagePlays);
			writer.writeShort(this.competePlays);
			writer.writeShort(this.relaxPlays);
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
	 * mode picks the text, and any other mode yields an empty string. Values appear as lastScore,
	 * then grade, then the honor name for honorId; mode 0 also shows levels[0].
	 */
	public final String describe(final boolean newRecord, final int bonus,
		final byte resultCode, final short mode)
	{
		final StringBuffer content = new StringBuffer();
		switch (mode)
		{
			case 0:
			{
				// The bonus line appears only for result codes 0 and 2 with a nonzero bonus.
				if ((resultCode == 0 || resultCode == 2) && bonus != 0)
				{
					content.append(new StringBuffer().append("恭喜您，闯关成功，获得")
						.append(bonus).append("分奖励!\n").toString());
				}
				content.append(new StringBuffer().append("关数: 第")
					.append(this.levels[mode]).append("关").append("\n")
					.append("得分: ").append(this.lastScore).append("\n").append("等级:")
					.append(this.grade).append("\n").append("头衔: ")
					.append(HonorManager.getInstance().getHonorName(this.honorId))
					.toString());
				break;
			}
			case 1:
			{
				// newRecord adds the new-record line first.
				if (newRecord)
				{
					content.append("好棒哦！刷新最高记录了!\n");
				}
				content.append(new StringBuffer().append("得分: ").append(this.lastScore).append("\n")
					.append("等级:").append(this.grade).append("\n").append("头衔: ")
					.append(HonorManager.getInstance().getHonorName(this.honorId)).append("\n")
					.append("想免费拿精美奖品么？立即上传积分参与排名吧").toString());
				break;
			}
			case 2:
			{
				content.append(new StringBuffer().append("得分: ").append(this.lastScore).append("\n")
					.append("等级:").append(this.grade).append("\n").append("头衔: ")
					.append(HonorManager.getInstance().getHonorName(this.honorId))
					.toString());
				break;
			}
		}
		return content.toString();
	}

	/**
	 * Marks the save as a new record only when its count strictly beats highScores[0], which must
	 * exist. The count is offered to the table either way.
	 */
	public final void rankRound(final ProgressCounter sd)
	{
		final LevelSaveData data = (LevelSaveData) sd;
		final boolean newRecord = data.count > this.highScores[0];
		if (newRecord)
		{
			data.setNewRecord(true);
		}
		else
		{
			data.setNewRecord(false);
		}
		this.addHighScore(data.count);
	}
}
