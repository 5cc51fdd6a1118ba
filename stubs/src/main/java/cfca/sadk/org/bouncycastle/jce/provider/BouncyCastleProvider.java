/* Stand-in for the toolkit's BouncyCastle provider: every service of the real (relocated)
   BouncyCastle provider plus KeyFactory "SM2" (BouncyCastle's EC key factory) and KeyAgreement "SM2"
   (SM2 key exchange). The real class is final, so its services are copied in rather than inherited
   (written for this project). */
package cfca.sadk.org.bouncycastle.jce.provider;

import java.util.Map;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2KeyAgreementSpi;

/**
 * Unlike BouncyCastle's provider, it does not implement ConfigurableProvider.
 */
public class BouncyCastleProvider extends java.security.Provider {

    private static final long serialVersionUID = 1L;

    public BouncyCastleProvider() {
        super("BC", "1.78.1", "BouncyCastle Security Provider v1.78.1 with SM2 KeyFactory and KeyAgreement");
        java.security.Provider bc = new org.bouncycastle.jce.provider.BouncyCastleProvider();
        for (Map.Entry<Object, Object> entry : bc.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (!key.startsWith("Provider.")) {
                put(key, entry.getValue());
            }
        }
        put("KeyFactory.SM2", org.bouncycastle.jcajce.provider.asymmetric.ec.KeyFactorySpi.EC.class.getName());
        put("KeyAgreement.SM2", SM2KeyAgreementSpi.class.getName());
    }
}
