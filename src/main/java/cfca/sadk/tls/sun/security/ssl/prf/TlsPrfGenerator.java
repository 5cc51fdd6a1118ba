package cfca.sadk.tls.sun.security.ssl.prf;

import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.org.bouncycastle.crypto.macs.HMac;
import cfca.sadk.org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.StandardCharsets;
import java.security.DigestException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The TLS 1.2 PRF, P_hash over HMAC with the PRF hash (SM3).
 */
public final class TlsPrfGenerator {

    public static final TlsPrfGenerator INSTANCE = new TlsPrfGenerator();

    private static final byte[] EMPTY = new byte[0];

    private TlsPrfGenerator() {
        // empty
    }

    /**
     * A null secret is taken as an empty one.
     */
    public SecretKey generateKey(TlsPrfParameters params) throws DigestException {
        SecretKey secret = params.getSecret();
        byte[] secretBytes = secret == null ? EMPTY : secret.getEncoded();
        // PRF labels are ASCII text.
        byte[] labelBytes = params.getLabel().getBytes(StandardCharsets.US_ASCII);
        byte[] prf = doTLS12PRF(secretBytes, labelBytes, params.getSeed(), params.getOutputLength(), params.hashPRF());
        return new SecretKeySpec(prf, "TlsPrf");
    }

    /**
     * PRF(secret, label, seed) = P_hash(secret, label || seed), cut to outputLength bytes, where
     * A(0) = label || seed, A(i) = HMAC(secret, A(i-1)) and each output block is
     * HMAC(secret, A(i) || label || seed).
     */
    static byte[] doTLS12PRF(byte[] secret, byte[] labelBytes, byte[] seed, int outputLength, HashPRF hashPRF)
            throws DigestException {
        // Only SM3 is handled. Any other hash fails here instead of yielding output.
        if (hashPRF != HashPRF.SM3) {
            throw new DigestException("Unsupported PRF hash: " + hashPRF);
        }
        HMac hmac = new HMac(new SM3Digest());
        hmac.init(new KeyParameter(secret == null ? EMPTY : secret));

        byte[] labelAndSeed = TlsKeyMaterialsTools.concat(labelBytes, seed);
        byte[] output = new byte[outputLength];
        byte[] a = labelAndSeed;
        byte[] block = new byte[hmac.getMacSize()];
        int offset = 0;
        // Each round yields one 32-byte SM3 HMAC block. The 12 bytes of Finished data take one
        // round cut to 12, and 48 bytes take two rounds, 32 + 16.
        while (offset < outputLength) {
            // A(i) = HMAC(secret, A(i-1))
            hmac.update(a, 0, a.length);
            a = new byte[hmac.getMacSize()];
            // HMac.doFinal resets the MAC, so the next update starts a fresh HMAC under the same
            // key.
            hmac.doFinal(a, 0);

            hmac.update(a, 0, a.length);
            hmac.update(labelAndSeed, 0, labelAndSeed.length);
            hmac.doFinal(block, 0);

            // block is reused across rounds, and only its first n bytes are copied.
            int n = Math.min(block.length, outputLength - offset);
            System.arraycopy(block, 0, output, offset, n);
            offset += n;
        }
        return output;
    }
}
