/*
 * Major and minor protocol version numbers, checked at construction to fit in 0..255. Both
 * parameter classes store versions through this type, so each part fits in one byte when written
 * into a premaster secret or packed into an int by the master secret generator.
 */
package cfca.sadk.tls.sun.security.ssl.prf;

import cfca.sadk.tls.i18n.JSSEMessage;

final class TlsProtocolVersion {
    final int majorVersion;
    final int minorVersion;

    TlsProtocolVersion(int majorVersion, int minorVersion) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        // Must run after both assignments because the check reads the fields; an out-of-range
        // value throws IllegalArgumentException, so no instance holds one.
        checkVersions();

    }

    /**
     * Returns this, but the constructor ignores the result.
     */
    private final TlsProtocolVersion checkVersions() {
        if (this.majorVersion < 0) {
            throw new IllegalArgumentException(JSSEMessage.getMessage("cfca.sadk.tls.parameters.majorVersion", this.majorVersion));
        } else if (this.majorVersion > 255) {
            throw new IllegalArgumentException(JSSEMessage.getMessage("cfca.sadk.tls.parameters.majorVersion", this.majorVersion));
        } else if (this.minorVersion < 0) {
            throw new IllegalArgumentException(JSSEMessage.getMessage("cfca.sadk.tls.parameters.minorVersion", this.minorVersion));
        } else if (this.minorVersion > 255) {
            throw new IllegalArgumentException(JSSEMessage.getMessage("cfca.sadk.tls.parameters.minorVersion", this.minorVersion));
        } else {
            return this;
        }
    }

    public String toString() {
        return String.format("TlsProtocolVersion [majorVersion=%s, minorVersion=%s]", this.majorVersion, this.minorVersion);
    }

    public boolean isGreaterThanTLSv11() {
        // Compares each part on its own, so 3.2 and 3.3 give true, while 3.1 gives false, and so
        // does 4.0 because its minor 0 is below 2.
        return this.majorVersion >= 3 && this.minorVersion >= 2;
    }
}
