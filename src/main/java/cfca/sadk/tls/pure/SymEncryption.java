/*
 * Symmetric cipher contract: init sets mode, key and IV, update transforms data from arrays or
 * ByteBuffers into an output, and doFinal ends the operation; failures surface as the unchecked
 * SecurityException.
 */
package cfca.sadk.tls.pure;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public interface SymEncryption {

	public void init(int opmode, SecretKey key, IvParameterSpec iv, SecureRandom random) throws SecurityException;

	public int getBlockSize();

	public int update(byte[] src, int srcOffSet, int srcLength, byte[] output, int outOffSet) throws SecurityException;

	public Provider getProvider();

	public int update(ByteBuffer src, ByteBuffer dst) throws SecurityException;

    public void doFinal() throws SecurityException;
}
