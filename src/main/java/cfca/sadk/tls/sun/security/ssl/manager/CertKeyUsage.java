/*
 * Wraps the boolean array that X509Certificate.getKeyUsage returns and answers whether individual
 * key usage bits are set. KeyUsage maps each named usage to its bit index. A null or empty array
 * leaves the wrapper disabled, so every bit query answers false, and a short array answers false
 * for bits past its end instead of throwing. The static check method adds a length test before
 * constructing the wrapper.
 */
package cfca.sadk.tls.sun.security.ssl.manager;

import java.security.cert.CertPathValidatorException;

/**
 * 证书扩展项探测
 * 
 *
 */
public class CertKeyUsage {

    /** keyUsage扩展 */
    private final boolean[] values;

    /** 是否启用keyUsage */
    private final boolean enabled;

    /**
     * 证书扩展项探测
     * 
     * @param values
     *            keyUsage扩展值
     */
    public CertKeyUsage(boolean[] values) {
        // The array is stored by reference, so later changes made by the caller to the same array
        // show through in every query.
        this.values = values;
        enabled = values != null && values.length != 0;
    }

    /**
     * 证书扩展项探测
     * 
     * @param values
     *            keyUsage扩展值
     * 
     * @return CertKeyUsage实例对象
     * 
     * @throws CertPathValidatorException
     *             异常
     */
    public static CertKeyUsage check(boolean[] values) throws CertPathValidatorException {
        // Arrays shorter than nine entries are rejected, one entry per KeyUsage constant covering
        // indices 0 to 8, so a length of 3 or 0 throws. A null array passes and yields a disabled
        // instance.
        if (values != null && values.length < 9) {
            throw new CertPathValidatorException("incorrect KeyUsage extension", null, null, -1);
        }
        return new CertKeyUsage(values);
    }

    /**
     * 启用状态
     * 
     * @return true-启用
     */
    public boolean enabled() {
        return enabled;
    }

    /**
     * 用于数字签名
     * 
     * @return 用于数字签名的keyUsage
     */
    public boolean enabledSigning() {
        // True when any of bits 0, 1, 5 or 6 is set, so a CA certificate with only keyCertSign
        // counts as signing.
        return enabled(KeyUsage.digitalSignature) || enabled(KeyUsage.nonRepudiation)
                || enabled(KeyUsage.keyCertSign) || enabled(KeyUsage.cRLSign);
    }

    /**
     * digitalSignature
     * 
     * @return 提供了用于验证数字签名的公钥，而不是非抵赖性（nonRepudiation位）
     */
    public boolean digitalSignature() {
        return enabled(KeyUsage.digitalSignature);
    }

    /** keyEncipherment */
    public boolean keyEncipherment() {
        return enabled(KeyUsage.keyEncipherment);
    }

    /** dataEncipherment */
    public boolean dataEncipherment() {
        return enabled(KeyUsage.dataEncipherment);
    }

    /** keyAgreement */
    public boolean keyAgreement() {
        return enabled(KeyUsage.keyAgreement);
    }

    /**
     * KeyUsage位
     * 
     * @param keyUsage
     *            keyUsage位
     * 
     * @return 启用状态
     */
    private boolean enabled(KeyUsage keyUsage) {
        int bitsIndex = keyUsage.bitsIndex;
        // The enabled flag guards against a null array, and the length test guards against short
        // arrays: a two-entry array asked for bit 4 returns false.
        return enabled && values.length > bitsIndex && values[bitsIndex];
    }

    /**
     * X.509 KeyUsage 定义
     * 
     *
     */
    public enum KeyUsage {

        /** 能够验证公钥，用于不是否认、密钥交换或密钥证书/CRL签名的上下文 */
        digitalSignature(0),

        /** 能够验证公钥，用于支持非{@link #digitalSignature}的签名上下文 */
        nonRepudiation(1),

        /** 能够通过加密私钥分配密钥。只用于密钥 */
        keyEncipherment(2),

        /** 能够直接加密高级数据 */
        dataEncipherment(3),

        /** 能够用于协议密钥协议 */
        keyAgreement(4),

        /** 验证公钥，用于验证公钥证书上的签名 */
        keyCertSign(5),

        /** 验证公钥，用于验证CRL的签名 */
        cRLSign(6),

        /**
         * 与{@link #keyAgreement}一起使用时，公钥用于仅封装加密数据
         */
        encipherOnly(7),

        /**
         * 与keyAgreement一起使用时，公钥用于仅解密加密数据
         */
        decipherOnly(8);

        /** bits位 */
        final int bitsIndex;

        /**
         * KeyUsage
         * 
         * @param bit
         *            keyUsage位索引
         */
        KeyUsage(int bit) {
            bitsIndex = bit;
        }

        /**
         * 获取keyUsage
         * 
         * @param keyUsage
         *            keyUsage
         * 
         * @return 是否启用
         */
        final boolean getEnabled(boolean[] keyUsage) {
            // Uses the same bounds logic as the private enabled method but needs no wrapper; a
            // null or empty array returns false for every constant.
            boolean enable = false;
            if (keyUsage != null && bitsIndex < keyUsage.length) {
                enable = keyUsage[bitsIndex];
            }
            return enable;
        }
    }
}
