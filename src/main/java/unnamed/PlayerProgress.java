/*
 * Keeps a player's progress, mostly in fields inherited from GameObject, and converts it to and
 * from bytes. getPayload and setPayload share one field order, so either restores the other's
 * output. serialize writes a shorter record in a different order and adds the active honor ids
 * from HonorManager. addRound and rankRound fold a finished round's TempInfo into the totals and
 * high scores, and describe renders the stored values as result text.
 */
package unnamed;

import java.io.IOException;

public final class PlayerProgress extends GameObject {
	private byte maxCombo;
	private byte maxMatch;

	/**
	 * Keeps the highest maxCombo and maxMatch ever seen. Score and time accumulate, while
	 * lastScore is overwritten.
	 */
	public final void addRound(ProgressCounter counter) {
		// The cast throws ClassCastException for any ProgressCounter that is not a TempInfo;
		// rankRound depends on the same cast.
		TempInfo tempInfo = (TempInfo) counter;
		super.rounds++;
		super.lastScore = tempInfo.count;
		super.time += tempInfo.getTotalSinceMark();
		super.score += tempInfo.getCountSinceMark();
		if (this.maxCombo < tempInfo.getMaxCombo()) {
			this.maxCombo = tempInfo.getMaxCombo();
		}
		if (this.maxMatch < tempInfo.getMaxMatch()) {
			this.maxMatch = tempInfo.getMaxMatch();
		}
	}

	public final void setPayload(byte[] payload) {
		// Fields are read in exactly the order getPayload writes them, so changing either sequence
		// breaks the other.
		DataReader reader = new DataReader(payload);
		try {
			int i;
			for (i = 0; i < 3; ++i) {
				super.levels[i] = reader.readInt();
				super.mapIds[i] = reader.readInt();
				super.skinIds[i] = reader.readInt();
			}
			super.score = reader.readInt();
			super.grade = reader.readInt();
			super.time = reader.readLong();
			super.rounds = reader.readShort();
			// The array is rebuilt at the stored length before its entries are read, so the old
			// high scores are gone even if a later read fails.
			super.highScores = new int[reader.readShort()];
			for (i = 0; i < super.highScores.length; ++i) {
				super.highScores[i] = reader.readInt();
			}
			super.honorId = reader.readInt();
			super.finished = reader.readBoolean();
			this.maxCombo = reader.readByte();
			this.maxMatch = reader.readByte();
			super.stagePlays = reader.readShort();
			super.competePlays = reader.readShort();
			super.relaxPlays = reader.readShort();
		} catch (IOException ex) {
			// On a read failure, the fields read so far keep their new values and the rest keep
			// their old ones; the finally block still closes the reader.
			return;
		} finally {
			reader.close();
		}
	}

	public final byte[] getPayload() {
		// Returned only if a write throws; otherwise the bytes are taken before the finally block
		// closes the writer.
		byte[] result = null;
		DataWriter dataWriter = new DataWriter();
		try {
			for (int i = 0; i < 3; i++) {
				dataWriter.writeInt(super.levels[i]);
				dataWriter.writeInt(super.mapIds[i]);
				dataWriter.writeInt(super.skinIds[i]);
			}
			dataWriter.writeInt(super.score);
			dataWriter.writeInt(super.grade);
			dataWriter.writeLong(super.time);
			dataWriter.writeShort(super.rounds);
			dataWriter.writeShort(((short) super.highScores.length));
			for (int i = 0; i < super.highScores.length; i++) {
				dataWriter.writeInt(super.highScores[i]);
			}
			dataWriter.writeInt(super.honorId);
			dataWriter.writeBoolean(super.finished);
			dataWriter.writeByte(this.maxCombo);
			dataWriter.writeByte(this.maxMatch);
			dataWriter.writeShort(super.stagePlays);
			dataWriter.writeShort(super.competePlays);
			dataWriter.writeShort(super.relaxPlays);
			return dataWriter.toByteArray();
		} catch (IOException ex) {
		} finally {
			dataWriter.close();
		}
		return result;
	}

	public final byte[] serialize() {
		byte[] result = null;
		DataWriter dataWriter = new DataWriter();
		try {
			dataWriter.writeInt(super.score);
			dataWriter.writeInt(super.grade);
			// Unlike getPayload, this layout stores the high-score count in one byte and puts time
			// after the scores.
			dataWriter.writeByte(((byte) super.highScores.length));
			for (int i = 0; i < super.highScores.length; i++) {
				dataWriter.writeInt(super.highScores[i]);
			}
			dataWriter.writeLong(super.time);
			dataWriter.writeByte(this.maxCombo);
			dataWriter.writeByte(this.maxMatch);
			// A null honor list is written as a count of zero, so the count field is present in
			// every record.
			int[] activeIds = HonorManager.getInstance().getActiveIds((byte) 1);
			if (activeIds == null) {
				dataWriter.writeShort(((short) 0));
			} else {
				dataWriter.writeShort(((short) activeIds.length));
				for (int i = 0; i < activeIds.length; i++) {
					dataWriter.writeInt(activeIds[i]);
				}
			}
			dataWriter.writeShort(super.stagePlays);
			dataWriter.writeShort(super.competePlays);
			dataWriter.writeShort(super.relaxPlays);
			return dataWriter.toByteArray();
		} catch (IOException ex) {
		} finally {
			dataWriter.close();
		}
		return result;
	}

	/**
	 * mode selects the message. Case 0 reads levels[0]. The bonus line appears only for result
	 * code 0 or 2 with a nonzero bonus.
	 */
	public final String describe(boolean newRecord, int bonus, byte resultCode, short mode) {
		StringBuffer buffer = null;
		buffer = new StringBuffer();
		switch (mode) {
		case 0: {
			if ((resultCode == 0 || resultCode == 2) && bonus != 0) {
				buffer.append(new StringBuffer().append("恭喜您，闯关成功，获得").append(bonus).append("分奖励!\n").toString());
			}
			buffer.append(new StringBuffer().append("关数: 第").append(super.levels[mode]).append("关").append("\n").append("得分: ")
					.append(super.lastScore).append("\n").append("等级:").append(super.grade).append("\n").append("头衔: ")
					.append(HonorManager.getInstance().getHonorName(super.honorId)).toString());
			break;
		}
		case 1: {
			if (newRecord) {
				buffer.append("好棒哦！刷新最高记录了!\n");
			}
			buffer.append(new StringBuffer().append("得分: ").append(super.lastScore).append("\n").append("等级:")
					.append(super.grade).append("\n").append("头衔: ")
					.append(HonorManager.getInstance().getHonorName(super.honorId)).append("\n").append("想免费拿精美奖品么？立即上传积分参与排名吧")
					.toString());
			break;
		}
		case 2: {
			buffer.append(new StringBuffer().append("得分: ").append(super.lastScore).append("\n").append("等级:")
					.append(super.grade).append("\n").append("头衔: ")
					.append(HonorManager.getInstance().getHonorName(super.honorId)).toString());
			break;
		}
		}
		return buffer.toString();
	}

	public final void rankRound(ProgressCounter counter) {
		TempInfo tempInfo = (TempInfo) counter;
		// highScores must be non-empty here.
		if (tempInfo.count > super.highScores[0]) {
			counter.setNewRecord(true);
		} else {
			counter.setNewRecord(false);
		}
		this.addHighScore(tempInfo.count);
	}
}
