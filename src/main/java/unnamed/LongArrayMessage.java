/*
 * Encodes a long array as a 2-byte count followed by each value in 8 bytes, so three values take
 * 26 bytes; setPayload reads the same layout back.
 */
package unnamed;

import java.io.IOException;

public final class LongArrayMessage extends Payload {

    public long[] values;

    public LongArrayMessage(long[] values) {
        if (values == null) throw new NullPointerException();
        this.values = values;
    }

    public LongArrayMessage(byte[] raw) {
        setPayload(raw);
    }

    public final void setPayload(byte[] raw) {
        DataReader stream = new DataReader(raw);
        try {
            short length = stream.readShort();
            // A negative count or failed read ends decoding quietly. values is left as before if
            // the count was bad, or holds zeros after the last value read.
            if (length < 0) throw new IOException();
            this.values = new long[length];
            for (int idx = 0; idx < length; idx++) this.values[idx] = stream.readLong();
        } catch (IOException ex) { }
        finally { stream.close(); }
    }

    public final byte[] getPayload() {
        DataWriter stream = new DataWriter();
        try {
            stream.writeShort((short)values.length);

            for (int idx = 0; idx < values.length; idx++) stream.writeLong(values[idx]);

            return stream.toByteArray();

        } catch (IOException ex) { return null; }
        finally { stream.close(); }
    }
}
