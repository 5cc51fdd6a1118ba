/*
 * Static helpers that write a byte, a big-endian short or int, or a raw byte array into a caller's
 * buffer at an offset. Each returns how many bytes it wrote, so the caller moves its own offset
 * forward by that value.
 */
package cfca.sadk.tls.util;

public final class DataHelper {

    private DataHelper() {
    }

    public static final int write(final byte value, final byte[] dest, int offset) {
        dest[offset++] = value;
        return 1;
    }

    /**
     * The most significant byte goes first: (short) 0x1234 puts 0x12 at offset and 0x34 at offset
     * + 1. The offset increments change only the local copy.
     */
    public static final int write(final short value, final byte[] dest, int offset) {
        dest[offset++] = (byte) (value >> 8);
        dest[offset++] = (byte) value;
        return 2;
    }

    public static final int write(final int value, final byte[] dest, int offset) {
        dest[offset++] = (byte) (value >> 24);
        dest[offset++] = (byte) (value >> 16);
        dest[offset++] = (byte) (value >> 8);
        dest[offset++] = (byte) value;
        return 4;
    }

    /**
     * A null array writes nothing and returns 0. The caller must size dest, because arraycopy
     * throws when value does not fit.
     */
    public static final int write(final byte[] value, final byte[] dest, int offset) {
        int length = 0;
        if (value != null) {
            System.arraycopy(value, 0, dest, offset, value.length);
            length = value.length;
        }
        return length;
    }

}
