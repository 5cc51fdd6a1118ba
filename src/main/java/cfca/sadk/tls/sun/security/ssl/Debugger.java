package cfca.sadk.tls.sun.security.ssl;

import cfca.org.slf4j.Logger;
import cfca.sadk.tls.sun.security.ssl.message.HandshakeMessage;
import cfca.sadk.tls.sun.security.util.GMSSLConstants;
import cfca.sadk.tls.util.Hex;
import cfca.sadk.tls.util.Loggings;

/**
 * Handshake debug output on the debug.ssl.handshaker logger.
 */
public final class Debugger {

    public static final Logger handshaker = Loggings.handshaker;

    private Debugger() {
    }

    /**
     * Logs a handshake message: its whole text with debugHandshakerFull, otherwise its name.
     */
    public static void debug(HandshakeMessage message) {
        // A null message logs nothing. Checking the level first also avoids building the message
        // text when debug output is off.
        if (handshaker.isDebugEnabled() && message != null) {
            if (GMSSLConstants.debugHandshakerFull) {
                handshaker.debug("{}", message);
            } else {
                handshaker.debug("*** {}", message.getClass().getSimpleName());
            }
        }
    }

    /**
     * Text of a value for logs: bytes as a hex dump, anything else (a certificate, a string) as
     * its own text.
     */
    public static String dump(Object value) {
        if (value instanceof byte[]) {
            return Hex.dump("  ", (byte[]) value).toString();
        }
        // String.valueOf gives the text "null" for a null value instead of throwing.
        return String.valueOf(value);
    }
}
