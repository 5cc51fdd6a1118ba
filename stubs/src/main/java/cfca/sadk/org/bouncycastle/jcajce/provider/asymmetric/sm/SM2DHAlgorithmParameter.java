/* Stand-in for the toolkit's SM2 key-exchange parameter: two static public points; the side whose
   own static public key is the first point acts as the initiator (written for this project). */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.math.ec.ECPoint;

public class SM2DHAlgorithmParameter implements AlgorithmParameterSpec {

    private final ECPoint firstPoint;
    private final ECPoint secondPoint;

    public SM2DHAlgorithmParameter(ECPoint firstPoint, ECPoint secondPoint) {
        this.firstPoint = firstPoint;
        this.secondPoint = secondPoint;
    }

    public ECPoint getFirstPoint() {
        return firstPoint;
    }

    public ECPoint getSecondPoint() {
        return secondPoint;
    }
}
