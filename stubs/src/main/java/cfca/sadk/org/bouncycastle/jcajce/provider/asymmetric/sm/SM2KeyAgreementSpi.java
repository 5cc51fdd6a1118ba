/* Stand-in for the toolkit's "SM2" KeyAgreement: the SM2 key exchange of GM/T 0003.3 with default
   user IDs on both sides, done by BouncyCastle's SM2KeyExchange (written for this project; the
   provider stand-in registers it). */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.interfaces.MQVPrivateKey;
import org.bouncycastle.jce.interfaces.MQVPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;

public class SM2KeyAgreementSpi extends KeyAgreementSpi {

    private static final byte[] DEFAULT_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);

    private final ECDomainParameters domain;

    private SM2KeyExchange exchange;
    private ParametersWithID peer;

    public SM2KeyAgreementSpi() {
        ECParameterSpec spec = SM2Params.sm2ParameterSpec;
        domain = new ECDomainParameters(spec.getCurve(), spec.getG(), spec.getN(), spec.getH());
    }

    protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
        throw new InvalidKeyException("SM2 key agreement needs an SM2DHAlgorithmParameter");
    }

    /** key: MQVPrivateKeySpec(static private, ephemeral private, ephemeral public). */
    protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!(key instanceof MQVPrivateKey)) {
            throw new InvalidKeyException("SM2 key agreement needs an MQVPrivateKeySpec");
        }
        if (!(params instanceof SM2DHAlgorithmParameter)) {
            throw new InvalidAlgorithmParameterException("SM2 key agreement needs an SM2DHAlgorithmParameter");
        }
        MQVPrivateKey keys = (MQVPrivateKey) key;
        ECPrivateKeyParameters staticKey = privateParameters(keys.getStaticPrivateKey());
        ECPrivateKeyParameters ephemeralKey = privateParameters(keys.getEphemeralPrivateKey());

        ECPoint first = ((SM2DHAlgorithmParameter) params).getFirstPoint();
        if (first == null) {
            throw new InvalidAlgorithmParameterException("first point missing");
        }
        ECPoint own = new FixedPointCombMultiplier().multiply(domain.getG(), staticKey.getD());
        boolean initiator = own.equals(domain.getCurve().importPoint(first));

        exchange = new SM2KeyExchange();
        exchange.init(new ParametersWithID(
                new SM2KeyExchangePrivateParameters(initiator, staticKey, ephemeralKey), DEFAULT_ID));
        peer = null;
    }

    /** key: MQVPublicKeySpec(peer static public, peer ephemeral public). */
    protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
        if (exchange == null) {
            throw new IllegalStateException("SM2 key agreement not initialised");
        }
        if (!lastPhase) {
            throw new IllegalStateException("SM2 key agreement has only one phase");
        }
        if (!(key instanceof MQVPublicKey)) {
            throw new InvalidKeyException("SM2 key agreement needs an MQVPublicKeySpec");
        }
        MQVPublicKey keys = (MQVPublicKey) key;
        peer = new ParametersWithID(new SM2KeyExchangePublicParameters(
                publicParameters(keys.getStaticKey()), publicParameters(keys.getEphemeralKey())), DEFAULT_ID);
        return null;
    }

    /** Fills sharedSecret from offset to its end with the agreed key. */
    protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
        if (peer == null) {
            throw new IllegalStateException("SM2 key agreement: doPhase not done");
        }
        int length = sharedSecret.length - offset;
        if (length <= 0) {
            throw new ShortBufferException("no room for the agreed key");
        }
        byte[] k = exchange.calculateKey(length * 8, peer);
        System.arraycopy(k, 0, sharedSecret, offset, length);
        peer = null;
        return length;
    }

    protected byte[] engineGenerateSecret() {
        throw new IllegalStateException("SM2 key agreement: use generateSecret(byte[], int) to give the key length");
    }

    protected SecretKey engineGenerateSecret(String algorithm) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException("SM2 key agreement: use generateSecret(byte[], int) to give the key length");
    }

    private ECPrivateKeyParameters privateParameters(PrivateKey key) throws InvalidKeyException {
        try {
            if (key instanceof ECPrivateKey) {
                return new ECPrivateKeyParameters(((ECPrivateKey) key).getD(), domain);
            }
            if (key instanceof java.security.interfaces.ECPrivateKey) {
                return new ECPrivateKeyParameters(((java.security.interfaces.ECPrivateKey) key).getS(), domain);
            }
        } catch (RuntimeException e) {
            throw new InvalidKeyException("bad SM2 private key", e);
        }
        throw new InvalidKeyException("not an SM2 private key: " + (key == null ? null : key.getClass().getName()));
    }

    private ECPublicKeyParameters publicParameters(PublicKey key) throws InvalidKeyException {
        try {
            if (key instanceof ECPublicKey) {
                ECPoint q = domain.getCurve().importPoint(((ECPublicKey) key).getQ());
                return new ECPublicKeyParameters(q, domain);
            }
            if (key instanceof java.security.interfaces.ECPublicKey) {
                java.security.spec.ECPoint w = ((java.security.interfaces.ECPublicKey) key).getW();
                ECPoint q = domain.getCurve().createPoint(w.getAffineX(), w.getAffineY());
                return new ECPublicKeyParameters(q, domain);
            }
        } catch (RuntimeException e) {
            throw new InvalidKeyException("bad SM2 public key", e);
        }
        throw new InvalidKeyException("not an SM2 public key: " + (key == null ? null : key.getClass().getName()));
    }
}
