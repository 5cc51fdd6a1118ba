/* Stand-in for the toolkit's device registry: the software devices JSOFT_LIB and JNISOFT_LIB both
   open the BouncyCastle session; other device types are refused (written for this project). */
package cfca.sadk.lib.crypto;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;

public class JCrypto {

    private static final String JSOFT_LIB = "JSOFT_LIB";
    private static final String JNISOFT_LIB = "JNISOFT_LIB";

    private static final JCrypto INSTANCE = new JCrypto();

    private JCrypto() {
    }

    public static JCrypto getInstance() {
        return INSTANCE;
    }

    /** param is not used by the software devices. */
    public void initialize(String deviceType, Object param) throws PKIException {
        check(deviceType);
    }

    public Session openSession(String deviceType) throws PKIException {
        check(deviceType);
        return BCSoftLib.INSTANCE();
    }

    private static void check(String deviceType) throws PKIException {
        if (!JSOFT_LIB.equals(deviceType) && !JNISOFT_LIB.equals(deviceType)) {
            throw new PKIException("device type not supported: " + deviceType);
        }
    }
}
