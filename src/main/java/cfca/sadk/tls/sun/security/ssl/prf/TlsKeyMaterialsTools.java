/*
 * Static helpers for building key material: fixed labels, padding, array concatenation,
 * range-checked slicing and null checks on the PRF inputs.
 */
package cfca.sadk.tls.sun.security.ssl.prf;

import cfca.sadk.tls.i18n.JSSEMessage;
import cfca.sadk.tls.util.Utilities;

class TlsKeyMaterialsTools {

    // Use static methods only
    private TlsKeyMaterialsTools() {}

    /**
     * Entry i holds i+1 copies of the letter at offset i; for example, arr[2] is three 'C' bytes
     * and arr[9] is ten bytes.
     */
    static byte[][] genConst(){
        int n = 10;
        byte[][] arr = new byte[n][];

        for(int i = 0; i< n; i++) {
            //ASCII 'A'-'J'
            byte[] b = new byte[1+i];
            Utilities.fill(b, (byte)('A' + i));
            arr[i] = b;
        }
        return arr;
    }

    /**
     * 生成大小为 c，字节为 b 的数组
     * @param b 填充字节
     * @param c 填充长度
     * @return 填充后的数组
     */
    static byte[] genPad(byte b,int c) {
        // A negative c makes the array allocation throw NegativeArraySizeException, and c = 0
        // gives an empty array.
        byte[] padding = new byte[c];
        Utilities.fill(padding, b);
        return padding;
    }

    /**
     *     将两个byte[]的信息复制到一个byte[]中
     */
    static byte[] concat(byte[] b1, byte[] b2) {
        if(b1 == null){
            throw new NullPointerException("concat failure with b1=null");
        }
        if(b2 == null){
            throw new NullPointerException("concat failure with b2=null");
        }
        // Empty inputs are allowed; the result has length n1+n2, with b1's bytes first.
        int n1 = b1.length,n2 = b2.length;
        byte[] b = new byte[n1+n2];

        System.arraycopy(b1, 0, b, 0, n1);
        System.arraycopy(b2, 0, b,n1,n2);
        return b;
    }

    // 从字节数组中，截取字节
    static byte[] copyBytes(final byte[] original, final int from, final int copyLength) {
        if (original == null) {
            throw new IllegalArgumentException("original must not be null");
        }
        if (from < 0) {
            throw new IllegalArgumentException(String.format("from(%d) < 0", from));
        }
        if (copyLength < 0) {
            throw new IllegalArgumentException(String.format("copyLength(%d) < 0", copyLength));
        }
        // The subtraction avoids the int overflow that from + copyLength could cause. For example,
        // with length 10, from 8 and copyLength 3, 2 < 3 throws; a from value past the end gives a
        // negative difference and always throws.
        if (original.length - from < copyLength) {
            String warning = String.format(
                "original data shortage: original.length(%d) - from(%d) < copyLength(%d)",
                original.length, from, copyLength
            );
            throw new IllegalArgumentException(warning);
        }

        byte[] copy = new byte[copyLength];
        System.arraycopy(original, from, copy, 0, copyLength);
        return copy;
    }

    // Check SSL/TLS parameters
    static void checkParameters(HashPRF prfHashParameters, byte[] clientRandom, byte[] serverRandom) {
        // Only null is checked here; the length of each random array is not checked.
        if (prfHashParameters == null) {
            throw new IllegalArgumentException(
                    JSSEMessage.getMessage("cfca.sadk.tls.parameters.notInitialized", "prfHashParameters")
            );
        }
        if (clientRandom == null) {
            throw new IllegalArgumentException(
                    JSSEMessage.getMessage("cfca.sadk.tls.parameters.notInitialized", "clientRandom")
            );
        }
        if (serverRandom == null) {
            throw new IllegalArgumentException(
                    JSSEMessage.getMessage("cfca.sadk.tls.parameters.notInitialized", "serverRandom")
            );
        }
    }
}
