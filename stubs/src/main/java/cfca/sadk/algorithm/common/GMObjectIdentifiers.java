/* Stand-in for the toolkit's GM object identifiers: the one the callers use (written for this
   project; the value is the GM/T 0006 OID). */
package cfca.sadk.algorithm.common;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class GMObjectIdentifiers {

    /** SM3 with SM2 signature, 1.2.156.10197.1.501 */
    public static final ASN1ObjectIdentifier sm3WithSM2Encryption = new ASN1ObjectIdentifier("1.2.156.10197.1.501");

    private GMObjectIdentifiers() {
    }
}
