/* Stand-in for the toolkit's FastBase64: Base64 of bytes to bytes, by BouncyCastle's encoder
   (written for this project; decoding skips whitespace). */
package cfca.sadk.org.bouncycastle.util;

import org.bouncycastle.util.encoders.Base64;

public class FastBase64 {

    private FastBase64() {
    }

    public static byte[] encode(byte[] data) {
        return Base64.encode(data);
    }

    public static byte[] decode(byte[] data) {
        return Base64.decode(data);
    }
}
