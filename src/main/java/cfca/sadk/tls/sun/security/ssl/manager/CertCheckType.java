/*
 * Classifies an X.509 certificate for a client or server role by testing its extended key usage,
 * its key usage bits and its validity period, and maps the first failure to a CertCheckResult.
 * check runs checkExtensions first and calls checkValidity only when that returns OK. NONE skips
 * every test and reports OK. Key usage bits are read through CertKeyUsage, and the allowed
 * extended key usage OIDs live in each constant's validEku set.
 */
package cfca.sadk.tls.sun.security.ssl.manager;

import cfca.sadk.tls.pure.impl.SM2Helper;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 证书检查类型
 * 
 *
 */
enum CertCheckType {

    /** 不检查 */
    NONE(new String[0]),

    /** 客户端 */
    CLIENT(new String[] { "2.5.29.37.0", "1.3.6.1.5.5.7.3.2" }),

    /** 服务端 */
    SERVER(new String[] { "2.5.29.37.0", "1.3.6.1.5.5.7.3.1", "2.16.840.1.113730.4.1",
            "1.3.6.1.4.1.311.10.3.3" });

    /** 允许的扩展Key (证书扩展项的oid) */
    final Set<String> validEku;

    /**
     * Duplicate entries collapse in the set. NONE gets an empty set, but check returns before NONE
     * ever reaches checkExtensions.
     */
    CertCheckType(String[] validEku) {
        this.validEku = new HashSet<>(Arrays.asList(validEku));
    }

    /**
     * 检查证书
     * 
     * @param cert
     *            x509证书
     * @param date
     *            检查日期
     * 
     * @return 检查结果
     */
    final CertCheckResult check(X509Certificate cert, Date date) {
        // The null test runs before the NONE shortcut, so a null cert or date throws
        // IllegalArgumentException even for NONE.
        if (cert != null && date != null) {
            CertCheckResult checkResult = CertCheckResult.OK;

            if (this == NONE) {
                return checkResult;
            }

            // Because extensions are checked first, a certificate that both mismatches and has
            // expired reports EXTENSION_MISMATCH, not EXPIRED.
            checkResult = checkExtensions(cert);
            if (checkResult != CertCheckResult.OK) {
                return checkResult;
            }

            checkResult = checkValidity(cert, date);

            return checkResult;
        } else {
            throw new IllegalArgumentException("parameters cert and date must not null");
        }
    }

    /**
     * 检查证书扩展
     * 1、keyUsage
     * 2、extendedKeyUsage与[validEku]存在common元素判定为true
     * 
     * @param cert
     *            x509证书
     * 
     * @return 检查结果
     */
    private final CertCheckResult checkExtensions(X509Certificate cert) {
        try {
            List<String> certEku = cert.getExtendedKeyUsage();
            // A certificate with no extended key usage extension gets a null list and passes. One
            // whose list shares no OID with validEku fails: SERVER given a certificate listing
            // only "1.3.6.1.5.5.7.3.2" finds the sets disjoint.
            if (certEku != null && Collections.disjoint(validEku, certEku)) {
                return CertCheckResult.EXTENSION_MISMATCH;
            }

            // An absent or empty key usage array leaves enabled() false, which skips the SM2 rule
            // entirely.
            CertKeyUsage keyUsage = new CertKeyUsage(cert.getKeyUsage());
            if (keyUsage.enabled()) {
                String algorithm = cert.getPublicKey().getAlgorithm();
                boolean enabledSignBit = keyUsage.digitalSignature();
                // SM2证书未设置数字签名位时：客户端不匹配，服务端需有密钥加密位
                if (SM2Helper.isSM2Type(algorithm)
                        && !enabledSignBit
                        && (this == CLIENT || !keyUsage.keyEncipherment())) {
                    // For an SM2 key with the digitalSignature bit unset, CLIENT always fails.
                    // SERVER fails only when keyEncipherment is also unset, so an SM2 server
                    // certificate with just keyEncipherment passes.
                    return CertCheckResult.EXTENSION_MISMATCH;
                }
            }
        } catch (CertificateException e) {
            // getExtendedKeyUsage throws a CertificateException subtype when the extension cannot
            // be parsed, and that case is reported as a mismatch rather than propagated.
            return CertCheckResult.EXTENSION_MISMATCH;
        }

        return CertCheckResult.OK;
    }

    /**
     * 检查证书有效期
     * 
     * @param cert
     *            x509证书
     * @param date
     *            日期
     * 
     * @return 检查结果
     */
    private final CertCheckResult checkValidity(X509Certificate cert, Date date) {
        CertCheckResult checkResult = CertCheckResult.OK;
        try {
            // Only the two validity exceptions are mapped; a date inside the notBefore to notAfter
            // range leaves the result OK.
            cert.checkValidity(date);
        } catch (CertificateExpiredException e) {
            checkResult = CertCheckResult.EXPIRED;
        } catch (CertificateNotYetValidException e) {
            checkResult = CertCheckResult.NOTYETVALID;
        }
        return checkResult;
    }

}
