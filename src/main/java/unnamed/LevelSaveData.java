package unnamed;

import java.io.IOException;

/** Holds persisted information for a level's save state. */
public final class LevelSaveData extends ProgressCounter {

	public byte maxMatched = 0;

	public byte maxFloating = 0;

	public int multiplier = 3;

	/** Restores state from the provided payload. */
	public final void setPayload(byte[] payload) {
		DataReader dis = new DataReader(payload);
		try {
			count = dis.readInt();
			total = dis.readLong();
			maxMatched = dis.readByte();
			maxFloating = dis.readByte();
			// Runs only after a full read. A short payload leaves some fields updated and mark()
			// uncalled.
			mark();
		} catch (IOException _ex) {
		} finally {
			dis.close();
		}
	}

	/** Serialises current state to a byte array. */
	public final byte[] getPayload() {
		DataWriter out = new DataWriter();
		byte[] bytes = null;

		try {
			out.writeInt(count);
			out.writeLong(total);
			out.writeByte(maxMatched);
			out.writeByte(maxFloating);
			bytes = out.toByteArray();
		} catch (IOException _ex2) {
		} finally {
			out.close();
		}
		return bytes;
	}
}
