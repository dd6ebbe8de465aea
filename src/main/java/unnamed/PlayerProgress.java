package unnamed;

import java.io.IOException;

public final class PlayerProgress extends GameObject {
	private byte maxStarA;
	private byte maxStarB;

	/**
	 * Keeps the highest maxStarA and maxStarB ever seen. Score and exp accumulate, while lastScore
	 * is overwritten.
	 */
	public final void read(ProgressCounter counter) {
		TempInfo tempInfo = (TempInfo) counter;
		super.playCount++;
		super.lastScore = tempInfo.count;
		super.exp += tempInfo.getExp();
		super.totalScore += tempInfo.getPoints();
		if (this.maxStarA < tempInfo.getLevel()) {
			this.maxStarA = tempInfo.getLevel();
		}
		if (this.maxStarB < tempInfo.getScore()) {
			this.maxStarB = tempInfo.getScore();
		}
	}

	/**
	 * Field order must match getPayload exactly. On IOException the fields already read stay
	 * updated and the rest keep their old values.
	 */
	public final void setPayload(byte[] payload) {
		DataReader reader = new DataReader(payload);
		try {
			int i;
			for (i = 0; i < 3; ++i) {
				super.stageA[i] = reader.readInt();
				super.stageB[i] = reader.readInt();
				super.stageC[i] = reader.readInt();
			}
			super.totalScore = reader.readInt();
			super.level2 = reader.readInt();
			super.exp = reader.readLong();
			super.playCount = reader.readShort();
			// The item count is stored as a short.
			super.itemIds = new int[reader.readShort()];
			for (i = 0; i < super.itemIds.length; ++i) {
				super.itemIds[i] = reader.readInt();
			}
			super.titleId = reader.readInt();
			super.rankPoints = reader.readBoolean();
			this.maxStarA = reader.readByte();
			this.maxStarB = reader.readByte();
			super.bestA = reader.readShort();
			super.bestB = reader.readShort();
			super.bestC = reader.readShort();
		} catch (IOException ex) {
			return;
		} finally {
			reader.close();
		}
	}

	/**
	 * Returns null if writing fails.
	 */
	public final byte[] getPayload() {
		byte[] result = null;
		DataWriter dataWriter = new DataWriter();
		try {
			for (int i = 0; i < 3; i++) {
				dataWriter.writeInt(super.stageA[i]);
				dataWriter.writeInt(super.stageB[i]);
				dataWriter.writeInt(super.stageC[i]);
			}
			dataWriter.writeInt(super.totalScore);
			dataWriter.writeInt(super.level2);
			dataWriter.writeLong(super.exp);
			dataWriter.writeShort(super.playCount);
			dataWriter.writeShort(((short) super.itemIds.length));
			for (int i = 0; i < super.itemIds.length; i++) {
				dataWriter.writeInt(super.itemIds[i]);
			}
			dataWriter.writeInt(super.titleId);
			dataWriter.writeBoolean(super.rankPoints);
			dataWriter.writeByte(this.maxStarA);
			dataWriter.writeByte(this.maxStarB);
			dataWriter.writeShort(super.bestA);
			dataWriter.writeShort(super.bestB);
			dataWriter.writeShort(super.bestC);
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
			dataWriter.writeInt(super.totalScore);
			dataWriter.writeInt(super.level2);
			// The item count is cast to a byte here, so counts above 127 are written wrapped.
			dataWriter.writeByte(((byte) super.itemIds.length));
			for (int i = 0; i < super.itemIds.length; i++) {
				dataWriter.writeInt(super.itemIds[i]);
			}
			dataWriter.writeLong(super.exp);
			dataWriter.writeByte(this.maxStarA);
			dataWriter.writeByte(this.maxStarB);
			int[] activeIds = HonorManager.getInstance().getActiveIds((byte) 1);
			// Null active ids are written as a zero count.
			if (activeIds == null) {
				dataWriter.writeShort(((short) 0));
			} else {
				dataWriter.writeShort(((short) activeIds.length));
				for (int i = 0; i < activeIds.length; i++) {
					dataWriter.writeInt(activeIds[i]);
				}
			}
			dataWriter.writeShort(super.bestA);
			dataWriter.writeShort(super.bestB);
			dataWriter.writeShort(super.bestC);
			return dataWriter.toByteArray();
		} catch (IOException ex) {
		} finally {
			dataWriter.close();
		}
		return result;
	}

	/**
	 * type selects the message. Case 0 reads stageA[0]. The bonus line appears only in mode 0 or 2
	 * with a nonzero bonus.
	 */
	public final String describe(boolean flag, int bonus, byte mode, short type) {
		StringBuffer buffer = null;
		buffer = new StringBuffer();
		switch (type) {
		case 0: {
			if ((mode == 0 || mode == 2) && bonus != 0) {
				buffer.append(new StringBuffer().append("恭喜您，闯关成功，获得").append(bonus).append("分奖励!\n").toString());
			}
			buffer.append(new StringBuffer().append("关数: 第").append(super.stageA[type]).append("关").append("\n").append("得分: ")
					.append(super.lastScore).append("\n").append("等级:").append(super.level2).append("\n").append("头衔: ")
					.append(HonorManager.getInstance().getHonorName(super.titleId)).toString());
			break;
		}
		case 1: {
			if (flag) {
				buffer.append("好棒哦！刷新最高记录了!\n");
			}
			buffer.append(new StringBuffer().append("得分: ").append(super.lastScore).append("\n").append("等级:")
					.append(super.level2).append("\n").append("头衔: ")
					.append(HonorManager.getInstance().getHonorName(super.titleId)).append("\n").append("想免费拿精美奖品么？立即上传积分参与排名吧")
					.toString());
			break;
		}
		case 2: {
			buffer.append(new StringBuffer().append("得分: ").append(super.lastScore).append("\n").append("等级:")
					.append(super.level2).append("\n").append("头衔: ")
					.append(HonorManager.getInstance().getHonorName(super.titleId)).toString());
			break;
		}
		}
		return buffer.toString();
	}

	public final void write(ProgressCounter counter) {
		TempInfo tempInfo = (TempInfo) counter;
		// itemIds must be non-empty here.
		if (tempInfo.count > super.itemIds[0]) {
			counter.setActive(true);
		} else {
			counter.setActive(false);
		}
		this.read(tempInfo);
	}
}
