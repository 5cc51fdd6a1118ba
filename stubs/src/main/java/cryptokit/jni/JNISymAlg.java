/* Stand-in for the toolkit's native symmetric cipher: SM4-CBC without padding, the chaining going on
   from one process call to the next, done with BouncyCastle's SM4Engine (written for this project). */
package cryptokit.jni;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CBCModeCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class JNISymAlg {

    /** SM4 in CBC mode (the number OpenSSL gives it). */
    public static final int NID_ChinaSM4_CBC = 1134;

    private CBCModeCipher cipher;
    private boolean encrypting;

    public void encryptInit(int nid, byte[] key, byte[] iv) {
        init(true, nid, key, iv);
    }

    public void decryptInit(int nid, byte[] key, byte[] iv) {
        init(false, nid, key, iv);
    }

    /** len must be a multiple of 16; returns the bytes written (len). */
    public int encryptProcess(byte[] in, int off, int len, byte[] out, int outOff) {
        return process(true, in, off, len, out, outOff);
    }

    public int decryptProcess(byte[] in, int off, int len, byte[] out, int outOff) {
        return process(false, in, off, len, out, outOff);
    }

    private void init(boolean forEncryption, int nid, byte[] key, byte[] iv) {
        if (nid != NID_ChinaSM4_CBC) {
            throw new IllegalArgumentException("algorithm not supported: " + nid);
        }
        if (key == null || key.length != 16 || iv == null || iv.length != 16) {
            throw new IllegalArgumentException("SM4-CBC needs a 16-byte key and a 16-byte IV");
        }
        CBCModeCipher c = CBCBlockCipher.newInstance(new SM4Engine());
        c.init(forEncryption, new ParametersWithIV(new KeyParameter(key), iv));
        cipher = c;
        encrypting = forEncryption;
    }

    private int process(boolean forEncryption, byte[] in, int off, int len, byte[] out, int outOff) {
        if (cipher == null || encrypting != forEncryption) {
            throw new IllegalStateException("not initialised for " + (forEncryption ? "encryption" : "decryption"));
        }
        if (len % 16 != 0) {
            throw new IllegalArgumentException("length must be a multiple of 16: " + len);
        }
        for (int i = 0; i < len; i += 16) {
            cipher.processBlock(in, off + i, out, outOff + i);
        }
        return len;
    }
}
