/* Stand-in for the toolkit's crypto session: SM2 key pairs, SM2 and SM4-CBC encryption, SM2
   signatures over a given hash e = SM3(Z || M) (written for this project from its callers). */
package cfca.sadk.lib.crypto;

import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;

public interface Session {

    /** "SM2", 256: an SM2PublicKey / SM2PrivateKey pair. */
    KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException;

    /** "SM2" with an SM2PublicKey (DER SM2 cipher out), or SM4_CBC with a CBCParam (PKCS#7 padding). */
    byte[] encrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException;

    /** "SM2" with an SM2PrivateKey (DER SM2 cipher in), or SM4_CBC with a CBCParam (PKCS#7 padding). */
    byte[] decrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException;

    /** Signs e as given with an SM2PrivateKey; returns r||s, 64 bytes. */
    byte[] signByHash(Mechanism mechanism, PrivateKey privateKey, byte[] hash) throws PKIException;

    /** Verifies r||s (64 bytes) over e as given with an SM2PublicKey. */
    boolean verifyByHash(Mechanism mechanism, PublicKey publicKey, byte[] hash, byte[] signature) throws PKIException;
}
