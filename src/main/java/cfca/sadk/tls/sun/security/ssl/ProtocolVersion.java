package cfca.sadk.tls.sun.security.ssl;

import java.io.IOException;

/**
 * A protocol version as sent on the wire, major in the high byte and minor in the low byte.
 * GMTLSv1.1 (0x0101) is the only version this provider speaks.
 */
public final class ProtocolVersion implements Comparable<ProtocolVersion> {

    // no version negotiated yet
    public static final ProtocolVersion NONE = new ProtocolVersion(-1, "NONE");

    // the name of a ClientHello in SSLv2 format, never negotiated here
    public static final ProtocolVersion SSL20Hello = new ProtocolVersion(0x0002, "SSLv2Hello");

    public static final ProtocolVersion TLS11SM = new ProtocolVersion(0x0101, "GMTLSv1.1");

    public final int version;

    public final byte major;

    public final byte minor;

    public final String name;

    private ProtocolVersion(int version, String name) {
        this.version = version;
        this.name = name;
        // >>> and the cast keep bits 8 to 15 as major. 0x0101 gives major 1, minor 1; NONE (-1)
        // gives 0xFF, 0xFF.
        this.major = (byte) (version >>> 8);
        this.minor = (byte) version;
    }

    /**
     * Known versions return their constant, so they may be compared by identity; any other pair
     * gives a new object named after its bytes.
     */
    public static ProtocolVersion valueOf(int major, int minor) {
        // Masking accepts signed bytes: a major of -1 is taken as 255.
        int v = ((major & 0xFF) << 8) | (minor & 0xFF);
        if (v == TLS11SM.version) {
            return TLS11SM;
        } else if (v == SSL20Hello.version) {
            return SSL20Hello;
        }
        // Unknown versions get a fresh object each time, so they must be compared with equals,
        // which compares the number.
        return new ProtocolVersion(v, "Unknown-" + (major & 0xFF) + "." + (minor & 0xFF));
    }

    public static ProtocolVersion valueOf(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Protocol cannot be null");
        } else if (name.equals(TLS11SM.name)) {
            return TLS11SM;
        } else if (name.equals(SSL20Hello.name)) {
            return SSL20Hello;
        }
        // Only the two known names are accepted. Any other name throws, even if it is a
        // well-formed version name.
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    public static ProtocolVersion decodedFrom(HandshakeInStream in) throws IOException {
        int major = in.getInt8();
        int minor = in.getInt8();
        return valueOf(major, minor);
    }

    @Override
    public int compareTo(ProtocolVersion other) {
        // NONE's version -1 sorts below every version that came off the wire.
        return Integer.compare(version, other.version);
    }

    @Override
    public boolean equals(Object other) {
        // Equality is by number alone, so an unknown version equals another object made from the
        // same two bytes.
        return other instanceof ProtocolVersion && ((ProtocolVersion) other).version == version;
    }

    @Override
    public int hashCode() {
        return version;
    }

    @Override
    public String toString() {
        return name;
    }
}
