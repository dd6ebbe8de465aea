/*
 * Packs keyHash, recordId and hasValue, in that order, through DataOutputStream as two big-endian
 * ints and one boolean byte, nine bytes in all, or returns null if a write throws.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StateRecord {
	int keyHash;
	int recordId;
	boolean hasValue;

	public final byte[] toBytes() {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteStream);

		byte[] bytes = null;
		try {
			dataOutputStream.writeInt(keyHash);
			dataOutputStream.writeInt(recordId);
			dataOutputStream.writeBoolean(hasValue);
			bytes = byteStream.toByteArray();
		} catch (IOException ex) {
		}
		return bytes;
	}
}
