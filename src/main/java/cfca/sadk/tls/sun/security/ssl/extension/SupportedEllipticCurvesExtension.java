/*
 * Reads and writes the elliptic_curves extension as a 2-byte list length followed by 2-byte curve
 * ids. It also answers which curve is usable for the rest of the provider, and that is the SM2 id
 * of ECNamedCurve and nothing else.
 */
package cfca.sadk.tls.sun.security.ssl.extension;

import cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;
import cfca.sadk.tls.sun.security.ssl.HandshakeInStream;
import cfca.sadk.tls.sun.security.ssl.HandshakeOutStream;
import cfca.sadk.tls.sun.security.ssl.sec.ECNamedCurve;

import java.io.IOException;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

/**
 * elliptic_curves: the named curves the client accepts. SM2 (64) is the only curve supported here.
 */
public final class SupportedEllipticCurvesExtension extends HelloExtension {

    // OID of the SM2 curve, sm2p256v1
    private static final String SM2_CURVE_OID = "1.2.156.10197.1.301";

    private final int[] curveIds;

    public SupportedEllipticCurvesExtension(int[] curveIds) {
        super(ExtensionType.EXT_ELLIPTIC_CURVES);
        this.curveIds = curveIds.clone();
    }

    SupportedEllipticCurvesExtension(HandshakeInStream s, int len) throws IOException {
        super(ExtensionType.EXT_ELLIPTIC_CURVES);
        int k = s.getInt16();
        // k is the list length in bytes; it must be even and equal to len minus its own 2 bytes,
        // so one curve gives k = 2 and len = 4. Received ids are kept as sent, whether supported
        // or not.
        if ((len & 1) != 0 || (k & 1) != 0 || k + 2 != len) {
            throw new SSLProtocolException("Invalid " + type + " extension");
        }
        curveIds = new int[k >> 1];
        for (int i = 0; i < curveIds.length; i++) {
            curveIds[i] = s.getInt16();
        }
    }

    public int[] curveIds() {
        return curveIds.clone();
    }

    public static boolean isSupported(int curveId) {
        return curveId == ECNamedCurve.sm2;
    }

    public static int firstCurveId() {
        return ECNamedCurve.sm2;
    }

    /**
     * The OID of a supported curve id, null for any other.
     */
    public static String getCurveOid(int curveId) {
        return isSupported(curveId) ? SM2_CURVE_OID : null;
    }

    /**
     * The curve id of the given parameters, -1 when they are not a supported curve.
     */
    public static int getCurveIndex(ECParameterSpec params) {
        // Returns the curve id itself, not a position in any list.
        return ECNamedCurve.isSM2NamedCurve(params) ? ECNamedCurve.sm2 : -1;
    }

    @Override
    int length() {
        // Type, extension length and list length take 2 bytes each, then 2 per id; one id encodes
        // as 8 bytes.
        return 6 + (curveIds.length << 1);
    }

    @Override
    void send(HandshakeOutStream s) throws IOException {
        s.putInt16(type.id);
        int k = curveIds.length << 1;
        s.putInt16(k + 2);
        s.putInt16(k);
        for (int curveId : curveIds) {
            s.putInt16(curveId);
        }
    }

    @Override
    public String toString() {
        return "Extension " + type + ", curve ids: " + Arrays.toString(curveIds);
    }
}
