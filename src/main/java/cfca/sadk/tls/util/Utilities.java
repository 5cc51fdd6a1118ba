package cfca.sadk.tls.util;

import java.util.Arrays;

/**
 * Small array helpers shared by the handshake and key derivation code.
 */
public final class Utilities {

    private Utilities() {
    }

    /**
     * Two nulls are equal; a null and an empty array are not.
     */
    public static boolean equals(final byte[] a, final byte[] b) {
        return Arrays.equals(a, b);
    }

    public static byte[] copyOfRange(final byte[] original, final int from, final int to) {
        // A to beyond original.length pads the copy with zeros. A from greater than to throws
        // IllegalArgumentException.
        return Arrays.copyOfRange(original, from, to);
    }

    public static void fill(final byte[] array, final byte value) {
        // Throws NullPointerException on a null array.
        Arrays.fill(array, value);
    }
}
