package cfca.sadk.tls.sun.security.ssl.sec;

import cfca.sadk.tls.javax.net.ssl.GMSSLTransfer;
import cfca.sadk.tls.sun.security.validator.GMAlgorithmConstraints;
import cfca.sadk.tls.sun.security.validator.GMCryptoPrimitive;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.util.Set;

/**
 * The algorithm constraints of a socket or engine: those set in its GMSSLParameters, or none.
 */
public final class SSLAlgorithmConstraints implements GMAlgorithmConstraints {

	private final GMAlgorithmConstraints userConstraints;

	/**
	 * This provider has no default constraints of its own, so the flag changes nothing.
	 */
	public SSLAlgorithmConstraints(GMSSLTransfer transfer, boolean withDefaultCertPathConstraints) {
		// With no transfer, or no constraints in it, every permits call returns true.
		this.userConstraints = transfer == null ? null : transfer.getAlgorithmConstraints();
	}

	public boolean permits(Set<GMCryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
		// The user constraints are the only check here; each overload passes its arguments through
		// unchanged.
		return userConstraints == null || userConstraints.permits(primitives, algorithm, parameters);
	}

	public boolean permits(Set<GMCryptoPrimitive> primitives, Key key) {
		return userConstraints == null || userConstraints.permits(primitives, key);
	}

	public boolean permits(Set<GMCryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
		return userConstraints == null || userConstraints.permits(primitives, algorithm, key, parameters);
	}
}
