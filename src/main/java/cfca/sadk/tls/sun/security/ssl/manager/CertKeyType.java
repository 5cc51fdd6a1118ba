/*
 * Splits a key type string at its first underscore into the end-entity key algorithm and an
 * optional signing key algorithm, then matches a certificate chain against both parts. The leaf's
 * public key must match the first part. The second part is compared with the issuer's public key
 * when the chain has two or more certificates, or searched for in the leaf's signature algorithm
 * name otherwise. SM2 names are compared through SM2Helper as well as by plain equality.
 */
package cfca.sadk.tls.sun.security.ssl.manager;

import cfca.sadk.algorithm.common.GMObjectIdentifiers;
import cfca.sadk.tls.pure.impl.SM2Helper;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Locale;

/**
 * 证书类型
 * 
 *
 */
final class CertKeyType {

    /** 密钥算法 */
    final String keyAlgorithm;

    /** 签名算法 */
    final String sigKeyAlgorithm;

    /**
     * 证书类型
     * 
     * @param algorithm
     *            算法
     */
    CertKeyType(String algorithm) {
        if (algorithm == null) {
            throw new IllegalArgumentException("parameters algorithm must not null");
        }

        // For example "EC_RSA" gives keyAlgorithm "EC" and sigKeyAlgorithm "RSA", while "RSA"
        // gives a null signing part, which makes matches test only the leaf key.
        int k = algorithm.indexOf("_");
        if (k == -1) {
            keyAlgorithm = algorithm;
            sigKeyAlgorithm = null;
        } else {
            keyAlgorithm = algorithm.substring(0, k);
            sigKeyAlgorithm = algorithm.substring(++k);
        }
    }

    /**
     * 证书链是否匹配算法
     * 
     * @param chain
     *            证书链
     * 
     * @return 算法匹配结果
     */
    final boolean matches(Certificate[] chain) {
        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException("null or zero-length certificate chain");
        }

        // Only chain[0] and, when present, chain[1] are examined; certificates further up the
        // chain are ignored.
        String algorithm = chain[0].getPublicKey().getAlgorithm();
        if (!keyAlgorithm.equals(algorithm)) {
            if (!SM2Helper.isSM2Type(keyAlgorithm, algorithm)) {
                return false;
            }
        }

        if (sigKeyAlgorithm == null) {
            return true;
        }
        if (chain.length > 1) {
            algorithm = chain[1].getPublicKey().getAlgorithm();
            if (!sigKeyAlgorithm.equals(algorithm)) {
                if (!SM2Helper.isSM2Type(keyAlgorithm, algorithm)) {
                    return false;
                }
            }

        } else {
            // 单证书时按签名算法名判断，SM2签名OID统一命名为SM3WITHSM2
            X509Certificate cert = (X509Certificate) chain[0];

            String sigAlgName = null;
            if (GMObjectIdentifiers.sm3WithSM2Encryption.getId().equals(cert.getSigAlgOID())) {
                sigAlgName = "SM3WITHSM2";
            } else {
                // For example, the signature name "SHA256withRSA" uppercases to "SHA256WITHRSA",
                // which contains the pattern "WITHRSA" when sigKeyAlgorithm is "RSA".
                sigAlgName = cert.getSigAlgName().toUpperCase(Locale.ENGLISH);
            }
            String pattern = "WITH" + sigKeyAlgorithm.toUpperCase(Locale.ENGLISH);
            return sigAlgName.contains(pattern);
        }

        return true;
    }

}
