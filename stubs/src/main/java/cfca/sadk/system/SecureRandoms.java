/* Stand-in for the toolkit's random source: random bytes from java.security.SecureRandom (written
   for this project). */
package cfca.sadk.system;

import java.security.SecureRandom;

public class SecureRandoms {

    private static final SecureRandoms INSTANCE = new SecureRandoms();

    private final SecureRandom random = new SecureRandom();

    private SecureRandoms() {
    }

    public static SecureRandoms getInstance() {
        return INSTANCE;
    }

    public byte[] genBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
