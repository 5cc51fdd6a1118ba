/*
 * Signature contract: choose signing with initSign or checking with initVerify, feed the message
 * through update, which returns how many bytes it took, then finish with sign or verify.
 */
package cfca.sadk.tls.pure;

import java.security.PrivateKey;
import java.security.PublicKey;

public interface ISignature {

    void initSign(PrivateKey privateKey) throws CryptoException;

    void initVerify(PublicKey publicKey) throws CryptoException;

    int update(byte[] data) throws CryptoException;

    int update(byte[] data, int offset, int length) throws CryptoException;

    int update(byte data) throws CryptoException;

    byte[] sign() throws CryptoException;

    boolean verify(byte[] signData) throws CryptoException;

}
