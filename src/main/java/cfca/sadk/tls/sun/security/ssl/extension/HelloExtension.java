package cfca.sadk.tls.sun.security.ssl.extension;

import cfca.sadk.tls.sun.security.ssl.HandshakeOutStream;

import java.io.IOException;

/**
 * One extension of a hello message: type(2) length(2) then its data.
 */
public abstract class HelloExtension {

    final ExtensionType type;

    HelloExtension(ExtensionType type) {
        this.type = type;
    }

    /**
     * The encoded length, the 4-byte header included.
     */
    abstract int length();

    /**
     * Must write exactly length() bytes, because the block length comes from summing length().
     */
    abstract void send(HandshakeOutStream s) throws IOException;

    @Override
    public abstract String toString();
}
