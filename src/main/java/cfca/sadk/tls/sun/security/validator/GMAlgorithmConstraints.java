/*
 * Declares three permits checks. Each decides, for a set of GM crypto primitives, whether a key,
 * an algorithm name with parameters, or both may be used.
 */
package cfca.sadk.tls.sun.security.validator;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.util.Set;

public interface GMAlgorithmConstraints {
	public boolean permits(Set<GMCryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters);

	public boolean permits(Set<GMCryptoPrimitive> primitives, Key key);

	public boolean permits(Set<GMCryptoPrimitive> primitives, String algorithm, Key key,
			AlgorithmParameters parameters);
}
