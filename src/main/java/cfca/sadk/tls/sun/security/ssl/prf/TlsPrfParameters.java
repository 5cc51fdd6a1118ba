/*
 * Validated inputs for one PRF run: secret, label, seed, output length and hash settings. The
 * constructor rejects a null label, null seed, null hash settings or a non-positive length, in
 * that order, so only the first failure is reported. It throws CryptoException, which must be
 * unchecked since no throws clause is declared. The seed is copied in and on each read.
 * generateKey passes this object to the PRF generator singleton and wraps every exception it
 * raises in a ProviderException.
 */
package cfca.sadk.tls.sun.security.ssl.prf;

import cfca.sadk.tls.i18n.JSSEMessage;
import cfca.sadk.tls.pure.CryptoException;

import java.security.ProviderException;

import javax.crypto.SecretKey;

public final class TlsPrfParameters {
    private final SecretKey secret;
    private final String label;
    private final byte[] seed;
    private final int outputLength;
    private final HashPRF hashPRF;

    public TlsPrfParameters(SecretKey secret, String label, byte[] seed, int outputLength, HashPRF hashPRF) {
        if (label == null) {
            throw new CryptoException(JSSEMessage.getMessage("cfca.sadk.tls.parameters.notAllowNULL", "label"));
        } else if (seed == null) {
            throw new CryptoException(JSSEMessage.getMessage("cfca.sadk.tls.parameters.notAllowNULL", "seed"));
        } else if (hashPRF == null) {
            throw new CryptoException(JSSEMessage.getMessage("cfca.sadk.tls.parameters.notAllowNULL", "prfHashParameters"));
        } else if (outputLength <= 0) {
            throw new CryptoException(JSSEMessage.getMessage("cfca.sadk.tls.parameters.mustBePositive", "outputLength"));
        } else {
            // The secret is not checked here and may be null.
            this.secret = secret;
            this.label = label;
            this.seed = seed.clone();
            this.outputLength = outputLength;
            this.hashPRF = hashPRF;
        }
    }

    public SecretKey getSecret() {
        return this.secret;
    }

    public String getLabel() {
        return this.label;
    }

    public byte[] getSeed() {
        return this.seed.clone();
    }

    public int getOutputLength() {
        return this.outputLength;
    }

    public String getPRFHashAlg() {
        return this.hashPRF.prfHashAlg;
    }

    public int getPRFHashLength() {
        return this.hashPRF.prfHashLength;
    }

    public int getPRFBlockSize() {
        return this.hashPRF.prfBlockSize;
    }

    public HashPRF hashPRF() {
        return this.hashPRF;
    }

    public final SecretKey generateKey() {
        try {
            return TlsPrfGenerator.INSTANCE.generateKey(this);
        } catch (Exception e) {
            throw new ProviderException(JSSEMessage.getMessage("cfca.sadk.tls.runfailure.generateKey"), e);
        }
    }
}
