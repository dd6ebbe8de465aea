/*
 * Converts between an int and a four-byte big-endian array, high byte first, so encodeInt's output
 * decodes back to the same value.
 */
package unnamed;

public final class IntBytes {

    public static int decodeInt(byte[] src) {
        // A null array or any length but four yields 0, the same as an encoded zero.
        if (src == null || src.length != 4) {
            return 0 ;
        }
        return (src[0] & 0xFF) << 24 | (src[1] & 0xFF) << 16 | (src[2] & 0xFF) << 8 | (src[3] & 0xFF) ;
    }

    public static byte[] encodeInt(int value) {
        byte[] dest = new byte[4] ;
        dest[0] = (byte) (value >> 24) ;
        dest[1] = (byte) (value >> 16 & 0xFF) ;
        dest[2] = (byte) (value >> 8 & 0xFF) ;
        dest[3] = (byte) value ;
        return dest ;
    }

}
