/*
 * Text helpers that accept null: emptiness and blankness checks, plus UTF-8, Base64 and hex
 * conversions. The conversions return null for null input and otherwise delegate to the bundled
 * encoder classes.
 */
package cfca.sadk.tls.util;

import cfca.sadk.org.bouncycastle.util.FastBase64;
import cfca.sadk.util.Base64;

import java.io.IOException;

public class Strings {

    /**
     * True for null or zero length. Whitespace counts as content here, unlike in isBlank.
     */
    public static boolean isEmpty(final CharSequence s) {

        boolean isEmpty = true;

        if (s == null) {
            return isEmpty;
        }

        isEmpty = s.length() == 0;

        return isEmpty;
    }

    /**
     * True for null, for empty text, or when every char is whitespace according to
     * Character.isWhitespace: " \t\n" is blank, but " a " is not.
     */
    public static boolean isBlank(final CharSequence s) {

        boolean isBlank = true;

        if (s == null) {
            return isBlank;
        }

        for (int i = 0; i < s.length(); i++) {

            // 索引到非空白字符.
            if (!Character.isWhitespace(s.charAt(i))) {
                isBlank = false;
                break;
            }
        }

        return isBlank;
    }

    public static String fromUTF8ByteArray(final byte[] bytes) {
        return bytes == null ? null : cfca.sadk.org.bouncycastle.util.Strings.fromUTF8ByteArray(bytes);
    }

    public static byte[] toUTF8ByteArray(final String string) {
        return string == null ? null : cfca.sadk.org.bouncycastle.util.Strings.toUTF8ByteArray(string);
    }

    public static String encodeBase64(final byte[] bytes) {
        return bytes == null ? null
                : cfca.sadk.org.bouncycastle.util.Strings.fromByteArray(FastBase64.encode(bytes));
    }

    /**
     * Any exception from the encoder, such as one caused by a bad offset or length, is rethrown as
     * IllegalArgumentException with the cause kept.
     */
    public static String encodeBase64(final byte[] bytes, final int offset, final int length) {
        try {
            return bytes == null ? null : Base64.toBase64String(bytes, offset, length);
        } catch (Exception e) {
            throw new IllegalArgumentException("encodeBase64 failed", e);
        }
    }

    /**
     * Null stays null; invalid input surfaces as whatever the decoder throws.
     */
    public static byte[] decodeBase64(final String string) throws IOException {
        return string == null ? null
                : FastBase64.decode(cfca.sadk.org.bouncycastle.util.Strings.toByteArray(string));
    }

    public static String encodeHex(final byte[] bytes) {
        return bytes == null ? null
                : cfca.sadk.org.bouncycastle.util.Strings
                .fromByteArray(cfca.sadk.org.bouncycastle.util.encoders.Hex.encode(bytes));
    }

    /**
     * Encoder exceptions are wrapped in IllegalArgumentException, as in the ranged encodeBase64.
     */
    public static String encodeHex(final byte[] bytes, final int offset, final int length) {
        try {
            return bytes == null ? null
                    : cfca.sadk.org.bouncycastle.util.encoders.Hex.toHexString(bytes, offset, length);
        } catch (Exception e) {
            throw new IllegalArgumentException("encodeBase64 failed", e);
        }
    }

    public static byte[] decodeHex(final String string) throws IOException {
        return string == null ? null
                : cfca.sadk.org.bouncycastle.util.encoders.Hex.decode(cfca.sadk.org.bouncycastle.util.Strings.toByteArray(string));
    }

}
