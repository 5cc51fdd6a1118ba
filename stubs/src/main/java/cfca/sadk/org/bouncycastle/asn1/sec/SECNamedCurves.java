/* Stand-in for the toolkit's SECNamedCurves: "sm2" names the SM2 curve (sm2p256v1, OID
   1.2.156.10197.1.301); every other name or OID is handed on to BouncyCastle's SECNamedCurves
   (written for this project). */
package cfca.sadk.org.bouncycastle.asn1.sec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ECParameters;

public class SECNamedCurves {

    private static final String SM2 = "sm2";

    public static X9ECParameters getByName(String name) {
        if (SM2.equalsIgnoreCase(name)) {
            return GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1);
        }
        return org.bouncycastle.asn1.sec.SECNamedCurves.getByName(name);
    }

    public static X9ECParameters getByOID(ASN1ObjectIdentifier oid) {
        if (GMObjectIdentifiers.sm2p256v1.equals(oid)) {
            return GMNamedCurves.getByOID(oid);
        }
        return org.bouncycastle.asn1.sec.SECNamedCurves.getByOID(oid);
    }

    public static ASN1ObjectIdentifier getOID(String name) {
        if (SM2.equalsIgnoreCase(name)) {
            return GMObjectIdentifiers.sm2p256v1;
        }
        return org.bouncycastle.asn1.sec.SECNamedCurves.getOID(name);
    }

    public static String getName(ASN1ObjectIdentifier oid) {
        if (GMObjectIdentifiers.sm2p256v1.equals(oid)) {
            return SM2;
        }
        return org.bouncycastle.asn1.sec.SECNamedCurves.getName(oid);
    }
}
