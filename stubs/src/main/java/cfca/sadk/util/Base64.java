/* Stand-in for the toolkit's Base64 helper, by BouncyCastle's encoder (written for this project;
   decoding skips whitespace). */
package cfca.sadk.util;

public class Base64 {

    private Base64() {
    }

    public static String toBase64String(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.toBase64String(data);
    }

    public static String toBase64String(byte[] data, int offset, int length) {
        return org.bouncycastle.util.encoders.Base64.toBase64String(data, offset, length);
    }

    public static byte[] decode(String data) {
        return org.bouncycastle.util.encoders.Base64.decode(data);
    }
}
