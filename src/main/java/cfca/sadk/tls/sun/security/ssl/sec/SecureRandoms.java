/*
 * Hands out one SecureRandom, created when the class loads, to every caller of newSecure.
 */
package cfca.sadk.tls.sun.security.ssl.sec;

import java.security.SecureRandom;

public final class SecureRandoms
{
	final static SecureRandom secureRandom = new SecureRandom();
	
	private SecureRandoms() {}
	
	public final static SecureRandom newSecure()
	{
		return secureRandom;
	}
}
