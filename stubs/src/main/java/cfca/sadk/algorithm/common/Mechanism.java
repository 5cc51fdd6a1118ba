/* Stand-in for the toolkit's mechanism: names an algorithm ("SM2", "sm3WithSM2Encryption", SM4_CBC)
   and carries its parameter (written for this project from its callers). */
package cfca.sadk.algorithm.common;

public class Mechanism {

    public static final String SM4_CBC = "SM4/CBC/PKCS7Padding";

    private final String mechanismType;
    private final Object param;

    public Mechanism(String mechanismType) {
        this(mechanismType, null);
    }

    public Mechanism(String mechanismType, Object param) {
        this.mechanismType = mechanismType;
        this.param = param;
    }

    public String getMechanismType() {
        return mechanismType;
    }

    public Object getParam() {
        return param;
    }
}
