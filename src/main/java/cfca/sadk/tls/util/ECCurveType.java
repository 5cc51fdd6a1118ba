/*
 * Short codes naming how elliptic-curve parameters are encoded in TLS messages.
 */
package cfca.sadk.tls.util;

public class ECCurveType {
    public static final short explicit_prime = 0x01;
    public static final short explicit_char2 = 0x02;
    public static final short named_curve = 0x03;
}
