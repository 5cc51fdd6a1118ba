/*
 * Defines the base type for TLS certificate chain validation. The static factories always return a
 * TLSPKIXValidator. The instance validate method first runs the subclass's engineValidate, then
 * checks the end-entity certificate's key usage against the chosen variant. The static
 * validate(X509Cert) is a separate check that compares a certificate's validity period with the
 * current system time.
 */
package cfca.sadk.tls.sun.security.validator;

import cfca.sadk.x509.certificate.X509Cert;

import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

/**
 * Validator实现
 * 
 */
public abstract class TLSValidator {

    /**
     * Dotted OID strings for certificate extensions, kept as package-visible constants so
     * subclasses and checkers in this package can look extensions up by OID.
     */
    static final String OID_BASIC_CONSTRAINTS = "2.5.29.19";

    static final String OID_NETSCAPE_CERT_TYPE = "2.16.840.1.113730.1.1";

    static final String OID_KEY_USAGE = "2.5.29.15";

    static final String OID_EXTENDED_KEY_USAGE = "2.5.29.37";

    static final String OID_EKU_ANY_USAGE = "2.5.29.37.0";

    // Empty chains
    static final X509Certificate[] CHAIN0 = new X509Certificate[0];

    /**
     * Built once in the constructor from the variant, so the end-entity rules always match the
     * client or server role this validator was created for.
     */
    final TLSKeyUsageChecker endEntityChecker;

    final TLSValidatorVariant variant;

    /**
     * 构造方法
     * 
     * @param variant
     *        TLSValidatorVariant对象
     */
    TLSValidator(TLSValidatorVariant variant) {
        this.variant = variant;
        // The checker depends on variant, so variant is assigned first and passed in.
        this.endEntityChecker = TLSKeyUsageChecker.getInstance(variant);
    }

    /**
     * 获取TLSValidator实例
     * 
     * @param variant
     *        TLSValidatorVariant对象
     * @param trustedCerts
     *        信任证书列表
     * @return TLSValidator实例
     */
    public static TLSValidator getInstance(TLSValidatorVariant variant, Collection<X509Certificate> trustedCerts) {
        return new TLSPKIXValidator(variant, trustedCerts);
    }

    /**
     * 获取TLSValidator实例
     * 
     * @param variant
     *        TLSValidatorVariant变量
     * @param params
     *        PKIXBuilderParameters对象
     * @return TLSValidator实例
     */
    public static TLSValidator getInstance(TLSValidatorVariant variant, PKIXBuilderParameters params) {
        return new TLSPKIXValidator(variant, params);
    }

    /**
     * 验证证书链
     * 
     * @param chain
     *        X509Certificate数组
     * @param otherCerts
     *        X509Certificate列表
     * @return X509Certificate数组
     * @throws CertificateException
     *         证书异常
     */
    public final X509Certificate[] validate(final X509Certificate[] chain, final Collection<X509Certificate> otherCerts,
            final GMAlgorithmConstraints constraints, Object parameter) throws CertificateException {
        // The subclass builds and verifies the chain; the key-usage check below only inspects the
        // array it returns.
        final X509Certificate[] validated = engineValidate(chain, otherCerts, constraints);

        // The key-usage check runs only when the result has at least two certificates. A null
        // result, an empty result such as CHAIN0, or a single self-trusted certificate returns
        // without checking key usage.
        if (validated != null && validated.length > 1) {
            endEntityChecker.check(validated[0], parameter);
        }
        return validated;
    }

    /**
     * 验证证书链
     * 
     * @param chain
     *        证书链
     * @param otherCerts
     *        其他证书列表
     * @return 输入证书链
     * @throws CertificateException
     *         证书异常
     */
    abstract X509Certificate[] engineValidate(final X509Certificate[] chain, final Collection<X509Certificate> otherCerts,
            final GMAlgorithmConstraints constraints) throws CertificateException;

    /**
     * 获取受信任的证书列表
     * 
     * @return 信任证书列表
     */
    public abstract Collection<X509Certificate> getTrustedCertificates();

    /**
     * 验证证书有效期
     * 
     * @param serverCert
     *        X509Cert对象
     */
    public static void validate(X509Cert serverCert) {
        // A null certificate returns silently without throwing.
        if (serverCert != null) {
            // 检查证书是否尚未生效或已过期
            Date servTime = null;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
            Date d = new Date();
            // before() is strict, so a certificate whose notBefore equals the current time is
            // accepted.
            if (d.before(serverCert.getNotBefore())) {
                servTime = d;
                String sMsg = String.format("NotYetValid SN=%s,NotBefore=%s,servTime=%s",
                        serverCert.getStringSerialNumber(), sdf.format(serverCert.getNotBefore()), sdf.format(servTime));
                throw new GMCertificateNotYetValidException(sMsg);
            }
            // after() is also strict, so the certificate stays valid up to and including the
            // notAfter instant; both exception messages carry the serial number so the failing
            // certificate can be identified.
            if (d.after(serverCert.getNotAfter())) {
                servTime = d;
                String sMsg = String.format("Expired SN=%s,NotAfter=%s,servTime=%s", serverCert.getStringSerialNumber(),
                        sdf.format(serverCert.getNotAfter()), sdf.format(servTime));
                throw new GMCertificateExpiredException(sMsg);
            }
        }
    }
}
