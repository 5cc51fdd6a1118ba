package cfca.sadk.tls.sun.security.ssl.manager;

/**
 * 证书检查结果
 * 
 * @see CertCheckType
 */
enum CertCheckResult {

    /** 有效 */
    OK,

    /** 不敏感-不影响链成功与否 */
    INSENSITIVE,

    /** 过期 */
    EXPIRED,

    /** 未到有效期 */
    NOTYETVALID,

    /** 扩展不匹配 */
    EXTENSION_MISMATCH;
}
