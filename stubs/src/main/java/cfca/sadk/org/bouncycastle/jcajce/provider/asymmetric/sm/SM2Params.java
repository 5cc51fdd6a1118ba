/* Stand-in for the toolkit's SM2 curve parameters: sm2p256v1 (OID 1.2.156.10197.1.301) taken from
   BouncyCastle (written for this project). */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECParameterSpec;

public class SM2Params {

    public static final ECParameterSpec sm2ParameterSpec;

    static {
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        sm2ParameterSpec = new ECNamedCurveParameterSpec("sm2p256v1", x9.getCurve(), x9.getG(), x9.getN(),
                x9.getH(), x9.getSeed());
    }

    private SM2Params() {
    }
}
