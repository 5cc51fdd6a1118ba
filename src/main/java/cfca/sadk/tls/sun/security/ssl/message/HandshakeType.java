/*
 * Byte codes for each TLS handshake message type, following the standard TLS numbering; each
 * message class returns one of these from messageType(), and that value identifies which message a
 * handshake carries.
 */
package cfca.sadk.tls.sun.security.ssl.message;

public interface HandshakeType {
    // Note: the HelloRequest has a zero length
    static final byte ht_hello_request         = 0x00;

    static final byte ht_client_hello          = 0x01;
    static final byte ht_server_hello          = 0x02;
    static final byte ht_certificate           = 0x0b;
    static final byte ht_server_key_exchange   = 0x0c;
    static final byte ht_certificate_request   = 0x0d;
    static final byte ht_server_hello_done     = 0x0e;
    static final byte ht_certificate_verify    = 0x0f;
    static final byte ht_client_key_exchange   = 0x10;
    static final byte ht_finished              = 0x14;
}
