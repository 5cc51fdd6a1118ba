/*
 * Adapts a JCE Cipher, looked up by transformation name through JSSEJCE, to SymEncryption: each
 * method forwards to the cipher and rethrows checked failures as SecurityException. init must run
 * before update or doFinal, as the Cipher requires.
 */
package cfca.sadk.tls.pure.impl;

import cfca.sadk.lib.crypto.Session;
import cfca.sadk.tls.pure.SymEncryption;
import cfca.sadk.tls.sun.security.ssl.sec.JSSEJCE;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public class JCEEncryption implements SymEncryption {

    private Cipher cipher = null;

    public JCEEncryption(String transformation, Session session) throws SecurityException {
        try {
            this.cipher = JSSEJCE.getCipher(transformation);
        } catch (Exception e) {
            // Lookup failures such as an unknown transformation end construction here, so no
            // instance exists without a cipher.
            throw new SecurityException(e);
        }
    }

    public void init(int mode, SecretKey key, IvParameterSpec iv, SecureRandom random) throws SecurityException {
        try {
            cipher.init(mode, key, iv, random);
        } catch (Exception e) {
            throw new SecurityException(e);
        }
    }

    public int getBlockSize() {
        return cipher.getBlockSize();
    }

    public int update(byte[] src, int srcOffSet, int srcLength, byte[] output, int outOffSet) throws SecurityException {
        try {
            return cipher.update(src, srcOffSet, srcLength, output, outOffSet);
        } catch (Exception e) {
            throw new SecurityException(e);
        }
    }

    public Provider getProvider() {
        return cipher.getProvider();
    }

    public int update(ByteBuffer src, ByteBuffer dst) throws SecurityException {
        try {
            // Only ShortBufferException is caught, raised when dst has too little room; other
            // runtime exceptions from the cipher, such as an uninitialised state, pass through
            // unwrapped.
            return cipher.update(src, dst);
        } catch (ShortBufferException e) {
            throw new SecurityException(e);
        }
    }

    public void doFinal() throws SecurityException {
        try {
            // Cipher.doFinal also resets the cipher to its state after init, so it can be used
            // again with the same key.
            cipher.doFinal();
        } catch (Exception e) {
            throw new SecurityException(e);
        }
    }
}
