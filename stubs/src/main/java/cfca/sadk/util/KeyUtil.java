/* Stand-in for the toolkit's key helper: the SM2 private key of a .sm2 file, decrypted with
   SM4-CBC under a key and IV taken from SM3(password) (written for this project). */
package cfca.sadk.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import org.bouncycastle.util.BigIntegers;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;

public class KeyUtil {

    private static final ASN1ObjectIdentifier SM4 = new ASN1ObjectIdentifier("1.2.156.10197.1.104");

    private KeyUtil() {
    }

    /**
     * Decrypts the key of a .sm2 file (see CertUtil.getCertFromSM2) and checks it against the
     * file's certificate: a wrong password throws PKIException.
     */
    public static PrivateKey getPrivateKeyFromSM2(String path, String password) throws PKIException {
        if (password == null) {
            throw new PKIException("password is null");
        }
        byte[] encrypted;
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII);
            ASN1Sequence sm2 = ASN1Sequence.getInstance(Base64.decode(text));
            ASN1Sequence keyPart = ASN1Sequence.getInstance(sm2.getObjectAt(1));
            if (!SM4.equals(keyPart.getObjectAt(1))) {
                throw new PKIException("SM2 file key not under SM4: " + keyPart.getObjectAt(1));
            }
            encrypted = ASN1OctetString.getInstance(keyPart.getObjectAt(2)).getOctets();
        } catch (IOException | RuntimeException e) {
            throw new PKIException("cannot read SM2 file " + path, e);
        }

        byte[] hash = new byte[32];
        SM3Digest sm3 = new SM3Digest();
        byte[] pass = password.getBytes(StandardCharsets.UTF_8);
        sm3.update(pass, 0, pass.length);
        sm3.doFinal(hash, 0);
        Mechanism sm4 = new Mechanism(Mechanism.SM4_CBC, new CBCParam(Arrays.copyOfRange(hash, 16, 32)));
        byte[] plain;
        try {
            plain = BCSoftLib.INSTANCE().decrypt(sm4, new SecretKeySpec(hash, 0, 16, "SM4"), encrypted);
        } catch (PKIException e) {
            throw new PKIException("wrong password for " + path, e);
        }

        BigInteger d = new BigInteger(1, plain);
        SM2PublicKey certKey = (SM2PublicKey) CertUtil.getCertFromSM2(path).getPublicKey();
        SM2PrivateKey key;
        try {
            key = new SM2PrivateKey(BigIntegers.asUnsignedByteArray(32, d));
        } catch (RuntimeException e) {
            throw new PKIException("wrong password for " + path, e);
        }
        ECPoint q = new FixedPointCombMultiplier().multiply(SM2Params.sm2ParameterSpec.getG(), d);
        if (!q.equals(certKey.getQ())) {
            throw new PKIException("wrong password for " + path + " (key does not match the certificate)");
        }
        return key;
    }
}
