package cfca.sadk.tls.sun.security.validator;

/**
 * Validator类型
 * 
 */
public enum TLSValidatorVariant {

    /**
     * 客户端
     */
    TLS_CLIENT("tls client"),

    /**
     * 服务器端
     */
    TLS_SERVER("tls server");

    /**
     * Label returned by getVariant, e.g. "tls server" for TLS_SERVER.
     */
    final String variant;

    /**
     * 构造方法
     * 
     * @param variant
     *        variant
     */
    TLSValidatorVariant(String variant) {
        this.variant = variant;
    }

    /**
     * 获取variant
     * 
     * @return variant
     */
    public final String getVariant() {
        return variant;
    }
}
