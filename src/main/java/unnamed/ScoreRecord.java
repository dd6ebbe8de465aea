/*
 * Holds a player's score data: level, map and skin per mode, total score, grade, time, rounds, a
 * high-score list, an honour id and play counts for three modes. setPayload and getPayload read
 * and write the full record in one fixed field order, and the two must change together. serialize
 * writes a shorter form that uses the honour ids active in category 2 instead of honorId. addRound
 * and rankRound take in a finished round from a TempInfoRecord, and describe builds the result
 * text from lastScore, grade and honorId.
 */
package unnamed;

import java.io.IOException;

public final class ScoreRecord extends GameObject {
	/**
	 * Each call counts one step in rounds. It adds the totals since the record's mark to time and
	 * score.
	 */
	public final void addRound(ProgressCounter progress) {
		// progress must be a TempInfoRecord, or the cast throws ClassCastException.
		TempInfoRecord record = (TempInfoRecord) progress;
		++this.rounds;
		// lastScore holds the latest round's count, which describe shows as the score.
		this.lastScore = record.count;
		this.time += record.getTotalSinceMark();
		this.score += record.getCountSinceMark();
	}

	public final void setPayload(byte[] data) {
		// Reads the same order getPayload writes. An IOException is swallowed, so fields read
		// before it keep their new values and the rest keep their old ones.
		DataReader dis = new DataReader(data);
		try {
			int i;
			for (i = 0; i < 3; ++i) {
				this.levels[i] = dis.readInt();
				this.mapIds[i] = dis.readInt();
				this.skinIds[i] = dis.readInt();
			}

			this.score = dis.readInt();
			this.grade = dis.readInt();
			this.time = dis.readLong();
			this.rounds = dis.readShort();

			// The high-score array is rebuilt from a short count in the data, not reused.
			this.highScores = new int[dis.readShort()];

			for (i = 0; i < this.highScores.length; ++i) {
				this.highScores[i] = dis.readInt();
			}

			this.honorId = dis.readInt();
			this.finished = dis.readBoolean();
			this.stagePlays = dis.readShort();
			this.competePlays = dis.readShort();
			this.relaxPlays = dis.readShort();
		} catch (IOException ex) {
			;
		} finally {
			dis.close();
		}

	}

	public final byte[] getPayload() {
		DataWriter dos = new DataWriter();
		// Stays null when writing fails.
		byte[] result = null;

		try {
			int i;
			for (i = 0; i < 3; ++i) {
				dos.writeInt(this.levels[i]);
				dos.writeInt(this.mapIds[i]);
				dos.writeInt(this.skinIds[i]);
			}

			dos.writeInt(this.score);
			dos.writeInt(this.grade);
			dos.writeLong(this.time);
			dos.writeShort(this.rounds);
			dos.writeShort((short) this.highScores.length);

			for (i = 0; i < this.highScores.length; ++i) {
				dos.writeInt(this.highScores[i]);
			}

			dos.writeInt(this.honorId);
			dos.writeBoolean(this.finished);
			dos.writeShort(this.stagePlays);
			dos.writeShort(this.competePlays);
			dos.writeShort(this.relaxPlays);
			result = dos.toByteArray();
		} catch (IOException ex) {
			;
		} finally {
			dos.close();
		}

		return result;
	}

	/**
	 * Unlike getPayload, this writes no levels, maps, skins or rounds, and the high-score count is
	 * written as one byte. Time follows the scores, and a list of active honour ids replaces
	 * honorId.
	 */
	public final byte[] serialize() {
		DataWriter dos = new DataWriter();
		byte[] result = null;

		try {
			dos.writeInt(this.score);
			dos.writeInt(this.grade);
			dos.writeByte((byte) this.highScores.length);

			for (int idx = 0; idx < this.highScores.length; ++idx) {
				dos.writeInt(this.highScores[idx]);
			}

			dos.writeLong(this.time);
			int[] honorIds;
			// A null id list is written as a count of 0 with no entries.
			if ((honorIds = HonorManager.getInstance().getActiveIds((byte) 2)) == null) {
				dos.writeShort((short) 0);
			} else {
				dos.writeShort((short) honorIds.length);

				for (int i = 0; i < honorIds.length; ++i) {
					dos.writeInt(honorIds[i]);
				}
			}

			dos.writeShort(this.stagePlays);
			dos.writeShort(this.competePlays);
			dos.writeShort(this.relaxPlays);
			result = dos.toByteArray();
		} catch (IOException ex) {
			;
		} finally {
			dos.close();
		}

		return result;
	}

	/**
	 * mode chooses the text: 0 is the level summary, 1 is the new-record prompt and 2 is the plain
	 * summary. Any other mode returns an empty string. The bonus line appears only for result code
	 * 0 or 2 with a nonzero bonus.
	 */
	public final String describe(boolean newRecord, int bonus, byte resultCode,
			short mode) {
		StringBuffer buffer = new StringBuffer();
		switch (mode) {
		case 0:
			if ((resultCode == 0 || resultCode == 2) && bonus != 0) {
				buffer.append(new StringBuffer()
						.append("恭喜您，闯关成功，获得").append(bonus).append("分奖励!\n")
						.toString());
			}

			// mode is 0 in this branch, so the level shown is levels[0].
			buffer.append(new StringBuffer().append("关数: 第").append(levels[mode])
					.append("关").append("\n").append("得分: ").append(lastScore)
					.append("\n").append("等级:").append(grade).append("\n")
					.append("头衔: ").append(HonorManager.getInstance().getHonorName(honorId))
					.toString());
			break;
		case 1:
			if (newRecord) {
				buffer.append("好棒哦！刷新最高记录了!\n");
			}

			buffer.append(new StringBuffer().append("得分: ").append(lastScore)
					.append("\n").append("等级:").append(grade).append("\n")
					.append("头衔: ").append(HonorManager.getInstance().getHonorName(honorId)).append("\n")
					.append("想免费拿精美奖品么？立即上传积分参与排名吧").toString());
			break;
		case 2:
			buffer.append(new StringBuffer().append("得分: ").append(lastScore)
					.append("\n").append("等级:").append(grade).append("\n")
					.append("头衔: ").append(HonorManager.getInstance().getHonorName(honorId))
					.toString());
		}

		return buffer.toString();
	}

	/**
	 * This compares against highScores[0] as the current best, so an empty list makes it throw. A
	 * tie does not count as a new record. The count is then passed to addHighScore.
	 */
	public final void rankRound(ProgressCounter progress) {
		TempInfoRecord record = (TempInfoRecord) progress;
		// Flag the record when it beats the current top score
		if (record.count > this.highScores[0]) {
			record.setNewRecord(true);
		} else {
			record.setNewRecord(false);
		}

		this.addHighScore(record.count);
	}
}
