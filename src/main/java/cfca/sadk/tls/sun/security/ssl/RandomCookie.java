package cfca.sadk.tls.sun.security.ssl;

import cfca.sadk.tls.util.Hex;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * The 32-byte hello random: the time in seconds in the first four bytes, then 28 random bytes.
 */
public final class RandomCookie {

    public final byte[] random;

    RandomCookie(SecureRandom generator) {
        // The time goes in big-endian over the first four random bytes, keeping only its low 32
        // bits, so 28 random bytes remain.
        long seconds = System.currentTimeMillis() / 1000;
        random = new byte[32];
        generator.nextBytes(random);
        random[0] = (byte) (seconds >> 24);
        random[1] = (byte) (seconds >> 16);
        random[2] = (byte) (seconds >> 8);
        random[3] = (byte) seconds;
    }

    public RandomCookie(HandshakeInStream in) throws IOException {
        random = new byte[32];
        in.readFully(random);
    }

    @Override
    public String toString() {
        return Hex.hexify(random);
    }
}
