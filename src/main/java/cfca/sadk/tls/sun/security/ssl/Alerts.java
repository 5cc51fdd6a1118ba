/*
 * Helpers for TLS alerts: the warning and fatal level bytes, a readable name for each description,
 * and the JSSE exception type that represents a given alert. The exception type tells the caller
 * whether the handshake failed or the traffic was malformed, and the cause is attached when one is
 * given.
 */
package cfca.sadk.tls.sun.security.ssl;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

/**
 * Alert levels, alert names and the exception that stands for each alert.
 */
final class Alerts {

    /**
     * The level byte sent with each alert, ahead of its description byte.
     */
    static final byte alert_warning = 1;
    static final byte alert_fatal = 2;

    private Alerts() {
    }

    /**
     * The name of the description without its "alert_" prefix, e.g. "handshake_failure".
     */
    static String alertDescription(AlertDescription description) {
        // Strips the constant's prefix, so alert_bad_record_mac becomes "bad_record_mac". A null
        // description, for example an unknown wire code, becomes a placeholder instead of
        // throwing.
        return description == null ? "<UNKNOWN ALERT>" : description.name().substring("alert_".length());
    }

    static SSLException getSSLException(AlertDescription description, String reason) {
        return getSSLException(description, null, reason);
    }

    /**
     * Certificate and negotiation failures map to SSLHandshakeException, malformed traffic to
     * SSLProtocolException, anything else to SSLException.
     */
    static SSLException getSSLException(AlertDescription description, Throwable cause, String reason) {
        // A missing reason falls back to the cause's toString, or to an empty string when there is
        // no cause, so the exception always has a message.
        if (reason == null) {
            reason = cause != null ? cause.toString() : "";
        }
        SSLException e;
        // A null description is handled as internal_error, which lands in the default branch and
        // gives a plain SSLException. As an example, alert_decode_error gives an
        // SSLProtocolException.
        switch (description == null ? AlertDescription.alert_internal_error : description) {
            case alert_handshake_failure:
            case alert_no_certificate:
            case alert_bad_certificate:
            case alert_unsupported_certificate:
            case alert_certificate_revoked:
            case alert_certificate_expired:
            case alert_certificate_unknown:
            case alert_unknown_ca:
            case alert_access_denied:
            case alert_decrypt_error:
            case alert_export_restriction:
            case alert_insufficient_security:
            case alert_protocol_version:
                e = new SSLHandshakeException(reason);
                break;
            case alert_unexpected_message:
            case alert_bad_record_mac:
            case alert_decryption_failed:
            case alert_record_overflow:
            case alert_decompression_failure:
            case alert_illegal_parameter:
            case alert_decode_error:
            case alert_unsupported_extension:
                e = new SSLProtocolException(reason);
                break;
            default:
                e = new SSLException(reason);
                break;
        }
        // The cause is attached with initCause because the SSLException subclasses are built from
        // the message alone.
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }
}
