/*
 * Formats bytes as text for debugging. dump builds a multi-line hex dump with addresses and an
 * ASCII column, while hexify(byte[]) gives a compact lowercase hex string. The ByteBuffer and
 * whole-array dump overloads check their input and delegate to the range overload. That overload
 * uses the private hexify(long, int) for upper-case digits and deleteLastLineSeparator to drop the
 * final newline. Null or empty input yields an empty result.
 */
package cfca.sadk.tls.util;

import java.nio.ByteBuffer;

/**
 * A class for assist, typically for debugging.
 */
public final class Hex {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static final char[] HEXCHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
            'F' };

    private static final char[] hexchars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
            'f' };

    /**
     * 删除末尾换行符
     */
    private static final void deleteLastLineSeparator(StringBuilder buff) {
        int start;
        if (buff == null) {
            return;
        }
        // Removes the separator once, and only if the buffer ends with it. A buffer shorter than
        // the separator is left as it is.
        start = buff.length() - LINE_SEPARATOR.length();
        if (start < 0) {
            return;
        }
        if (LINE_SEPARATOR.equals(buff.substring(start))) {
            buff.delete(start, buff.length());
        }
    }

    /**
     * Emits the low len hex digits of l, most significant first. A negative byte widened to long
     * therefore still gives two digits: hexify((byte) -1, 2) yields "FF".
     */
    private static final StringBuilder hexify(long l, final int len) {
        StringBuilder builder = new StringBuilder("");
        for (int i = len - 1; i >= 0; i--) {
            builder.append(HEXCHARS[(int) ((l >> i * 4) & 0xF)]);
        }
        return builder;
    }

    public static final StringBuilder dump(String linePrefix, ByteBuffer data) {

        if (data == null) {
            return new StringBuilder("");
        }

        // Reads from the backing array starting at the buffer's position without moving that
        // position. A buffer without an accessible array makes array() throw.
        return dump(linePrefix, data.array(), data.arrayOffset() + data.position(), data.remaining());
    }

    public static final StringBuilder dump(String linePrefix, byte[] data) {

        if (data == null) {
            return new StringBuilder("");
        }

        return dump(linePrefix, data, 0, data.length);
    }

    public static final StringBuilder dump(String linePrefix, byte[] data, int offset, int len) {
        char[] ascii;
        char ch;
        byte b;

        if (data == null) {
            return new StringBuilder("");
        }

        // Nothing is printed for a non-positive length or an offset past the array. A negative
        // offset is clamped to 0, and an end past the array is cut to the array length.
        if (len <= 0 || offset >= data.length) {
            return new StringBuilder("");
        }

        if (offset < 0) {
            offset = 0;
        }

        int end = offset + len;
        if (end > data.length) {
            end = data.length;
        }

        int charsPerLine = linePrefix == null ? 80 : 80 + linePrefix.length();
        // The capacity is only a size hint, computed from the whole array at one line per 16
        // bytes.
        int capacity = ((data.length + 0xf) / 0x10) * charsPerLine;
        ascii = new char[16];
        StringBuilder out = new StringBuilder(capacity);

        for (int i = offset; i < end;) {
            out.append(linePrefix); // prefix

            // The address column is the absolute array index, not the distance from offset: offset
            // 20 prints 00000014.
            out.append(hexify(i, 8)).append(":  ");

            for (int j = 0; j < 16; j++, i++) {

                // Past the range end the remaining columns are padded so the ASCII column still
                // appears.
                if (i < end) {
                    b = data[i];

                    // An extra space after the eighth byte splits each row into two groups of
                    // eight.
                    if (j == 7) {

                        out.append(hexify(b, 2)).append("  ");

                    } else {
                        out.append(hexify(b, 2)).append(" ");
                    }

                    // Bytes below space, or at or above 127 (which includes every negative byte),
                    // show as '.'.
                    ch = (b < ' ' || b >= 127) ? '.' : (char) b;

                    ascii[j] = ch;

                } else {
                    // Past end, the columns are padded with blanks, so a short last row keeps the
                    // ASCII column aligned.
                    out.append(j == 7 ? "    " : "   ");
                    ascii[j] = ' ';
                }
            }

            out.append(' ').append(ascii).append(LINE_SEPARATOR);
        }

        deleteLastLineSeparator(out);

        return out;
    }

    public static final String hexify(byte bytes[]) {

        if (bytes == null) {
            return "";
        }
        return hexify(bytes, 0, bytes.length);
    }

    public static final String hexify(byte bytes[], final int offset, final int length) {

        // Returns an empty string when offset is past the array. Output stops at length bytes or
        // at the array end, whichever comes first: {0x0F, (byte) 0xA0} gives "0fa0".
        if (bytes == null || (bytes != null && bytes.length < offset)) {
            return "";
        }

        StringBuilder builder = new StringBuilder(bytes.length * 2);
        int i = offset;
        int j = 0;
        int k = 0;
        while (i < bytes.length && j < length) {
            // Masking with 0xff keeps both nibble indexes of a negative byte within 0 to 15.
            k = bytes[i] & 0xff;
            builder.append(hexchars[k >>> 4]);
            builder.append(hexchars[k & 0xf]);
            j++;
            i++;
        }

        return builder.toString();
    }
}
