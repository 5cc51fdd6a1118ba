/*
 * Public-key encryption and private-key decryption of byte arrays, with failures reported as
 * CryptoException.
 */
package cfca.sadk.tls.pure;

import java.security.PrivateKey;
import java.security.PublicKey;

public interface IAsymEncrypt {

	public byte[] encrypt(PublicKey encryptionKey, byte[] data) throws CryptoException;

	public byte[] decrypt(PrivateKey decryptionKey, byte[] data) throws CryptoException;

}
