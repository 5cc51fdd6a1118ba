/*
 * Lists the TLS alert descriptions together with their one-byte wire codes, and maps a received
 * byte back to its constant.
 */
package cfca.sadk.tls.sun.security.ssl;

/**
 * Alert descriptions, each with its value on the wire.
 */
public enum AlertDescription {

    alert_close_notify(0),
    alert_unexpected_message(10),
    alert_bad_record_mac(20),
    alert_decryption_failed(21),
    alert_record_overflow(22),
    alert_decompression_failure(30),
    alert_handshake_failure(40),
    alert_no_certificate(41),
    alert_bad_certificate(42),
    alert_unsupported_certificate(43),
    alert_certificate_revoked(44),
    alert_certificate_expired(45),
    alert_certificate_unknown(46),
    alert_illegal_parameter(47),
    alert_unknown_ca(48),
    alert_access_denied(49),
    alert_decode_error(50),
    alert_decrypt_error(51),
    alert_export_restriction(60),
    alert_protocol_version(70),
    alert_insufficient_security(71),
    alert_internal_error(80),
    alert_user_canceled(90),
    alert_no_renegotiation(100),
    alert_unsupported_extension(110);

    /**
     * The int is narrowed to a byte. Every code listed is below 128, so each one stays positive;
     * alert_unsupported_extension, for example, is 110.
     */
    public final byte value;

    private AlertDescription(int value) {
        this.value = (byte) value;
    }

    /**
     * The description with this wire value, or null for an unknown one.
     */
    public static AlertDescription valueOf(byte value) {
        // A linear search over all the constants. The list is short and alerts are rare, so no
        // lookup table is kept.
        for (AlertDescription description : values()) {
            if (description.value == value) {
                return description;
            }
        }
        // Unlike Enum.valueOf(String), an unknown code gives null rather than an exception.
        // Callers must handle the null, and alertDescription prints it as "<UNKNOWN ALERT>".
        return null;
    }
}
