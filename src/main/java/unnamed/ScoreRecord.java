package unnamed;

import java.io.IOException;

public final class ScoreRecord extends GameObject {
	/**
	 * Each call counts one step in state. It adds the totals since the record's mark to time and
	 * score.
	 */
	public final void read(ProgressCounter progress) {
		TempInfoRecord record = (TempInfoRecord) progress;
		++this.state;
		this.level = record.count;
		this.time += record.getTotalSinceMark();
		this.score += record.getCountSinceMark();
	}

	/**
	 * The byte layout must match getPayload field for field. An IOException keeps the fields
	 * already read and leaves the rest as they were.
	 */
	public final void setPayload(byte[] data) {
		DataReader dis = new DataReader(data);
		try {
			int i;
			for (i = 0; i < 3; ++i) {
				this.stats[i] = dis.readInt();
				this.bases[i] = dis.readInt();
				this.bonuses[i] = dis.readInt();
			}

			this.score = dis.readInt();
			this.count = dis.readInt();
			this.time = dis.readLong();
			this.state = dis.readShort();

			// The array length is read as a short, matching the short that getPayload writes.
			this.highScores = new int[dis.readShort()];

			for (i = 0; i < this.highScores.length; ++i) {
				this.highScores[i] = dis.readInt();
			}

			this.lastIndex = dis.readInt();
			this.finished = dis.readBoolean();
			this.lives = dis.readShort();
			this.speed = dis.readShort();
			this.extra = dis.readShort();
		} catch (IOException ex) {
			;
		} finally {
			dis.close();
		}

	}

	public final byte[] getPayload() {
		DataWriter dos = new DataWriter();
		byte[] result = null;

		try {
			int i;
			for (i = 0; i < 3; ++i) {
				dos.writeInt(this.stats[i]);
				dos.writeInt(this.bases[i]);
				dos.writeInt(this.bonuses[i]);
			}

			dos.writeInt(this.score);
			dos.writeInt(this.count);
			dos.writeLong(this.time);
			dos.writeShort(this.state);
			// The length is written as a short, so more than 32767 entries would not read back.
			dos.writeShort((short) this.highScores.length);

			for (i = 0; i < this.highScores.length; ++i) {
				dos.writeInt(this.highScores[i]);
			}

			dos.writeInt(this.lastIndex);
			dos.writeBoolean(this.finished);
			dos.writeShort(this.lives);
			dos.writeShort(this.speed);
			dos.writeShort(this.extra);
			result = dos.toByteArray();
		} catch (IOException ex) {
			;
		} finally {
			dos.close();
		}

		return result;
	}

	/**
	 * This is a separate layout from getPayload. The score count is a single byte, and the honor
	 * ids are added with a short count, which is 0 when there are none.
	 */
	public final byte[] serialize() {
		DataWriter dos = new DataWriter();
		byte[] result = null;

		try {
			dos.writeInt(this.score);
			dos.writeInt(this.count);
			dos.writeByte((byte) this.highScores.length);

			for (int idx = 0; idx < this.highScores.length; ++idx) {
				dos.writeInt(this.highScores[idx]);
			}

			dos.writeLong(this.time);
			int[] honorIds;
			if ((honorIds = HonorManager.getInstance().getActiveIds((byte) 2)) == null) {
				dos.writeShort((short) 0);
			} else {
				dos.writeShort((short) honorIds.length);

				for (int i = 0; i < honorIds.length; ++i) {
					dos.writeInt(honorIds[i]);
				}
			}

			dos.writeShort(this.lives);
			dos.writeShort(this.speed);
			dos.writeShort(this.extra);
			result = dos.toByteArray();
		} catch (IOException ex) {
			;
		} finally {
			dos.close();
		}

		return result;
	}

	/**
	 * flag chooses the text: 0 is the level summary, 1 is the new-record prompt and 2 is the plain
	 * summary. Any other flag returns an empty string. The bonus line appears only for category 0
	 * or 2 with a nonzero delta.
	 */
	public final String describe(boolean bool, int delta, byte category,
			short flag) {
		StringBuffer buffer = new StringBuffer();
		switch (flag) {
		case 0:
			if ((category == 0 || category == 2) && delta != 0) {
				buffer.append(new StringBuffer()
						.append("恭喜您，闯关成功，获得").append(delta).append("分奖励!\n")
						.toString());
			}

			buffer.append(new StringBuffer().append("关数: 第").append(stats[flag])
					.append("关").append("\n").append("得分: ").append(level)
					.append("\n").append("等级:").append(count).append("\n")
					.append("头衔: ").append(HonorManager.getInstance().getHonorName(lastIndex))
					.toString());
			break;
		case 1:
			if (bool) {
				buffer.append("好棒哦！刷新最高记录了!\n");
			}

			buffer.append(new StringBuffer().append("得分: ").append(level)
					.append("\n").append("等级:").append(count).append("\n")
					.append("头衔: ").append(HonorManager.getInstance().getHonorName(lastIndex)).append("\n")
					.append("想免费拿精美奖品么？立即上传积分参与排名吧").toString());
			break;
		case 2:
			buffer.append(new StringBuffer().append("得分: ").append(level)
					.append("\n").append("等级:").append(count).append("\n")
					.append("头衔: ").append(HonorManager.getInstance().getHonorName(lastIndex))
					.toString());
		}

		return buffer.toString();
	}

	public final void write(ProgressCounter progress) {
		TempInfoRecord record = (TempInfoRecord) progress;
		// Flag the record when it beats the current top score
		if (record.count > this.highScores[0]) {
			record.setActive(true);
		} else {
			record.setActive(false);
		}

		// This comes after the comparison, so the check uses the top score before this one is
		// added. An empty highScores throws at the comparison.
		this.addHighScore(record.count);
	}
}
