package cfca.sadk.tls.sun.security.validator;

import cfca.sadk.tls.sun.security.ssl.Debugger;
import cfca.sadk.tls.sun.security.ssl.manager.CertKeyUsage;
import cfca.sadk.tls.util.Loggings;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Checks KeyUsage, ExtendedKeyUsage and critical extensions of end-entity certs for TLS server or
 * client use.
 */
final class TLSKeyUsageChecker {
	// Object identifiers

	/**
	 * EKU OID for TLS Server Authentication.
	 */
	private static final String OID_EKU_TLS_SERVER = "1.3.6.1.5.5.7.3.1";

	/**
	 * EKU OID for TLS Client Authentication.
	 */
	private static final String OID_EKU_TLS_CLIENT = "1.3.6.1.5.5.7.3.2";

	/**
	 * EKU OID that permits anyExtendedKeyUsage.
	 */
	private static final String OID_EKU_ANY_USAGE = "2.5.29.37.0";

	/**
	 * Netscape EKU OID for SGC (server gated cryptography). This is treated as
	 * a TLS Server Authentication.
	 */
	private static final String OID_EKU_NS_SGC = "2.16.840.1.113730.4.1";

	/**
	 * Microsoft EKU OID for SGC (server gated cryptography). This is treated as
	 * a TLS Server Authentication.
	 */
	private static final String OID_EKU_MS_SGC = "1.3.6.1.4.1.311.10.3.3";

	/**
	 * OID for the Subject Alternative Name extension.
	 */
	private static final String OID_SUBJECT_ALT_NAME = "2.5.29.17";

	/*
	 * KeyUsage bits.
	 */
	private static final CertKeyUsage.KeyUsage KU_SIGNATURE = CertKeyUsage.KeyUsage.digitalSignature;
	private static final CertKeyUsage.KeyUsage KU_KEY_ENCIPHERMENT = CertKeyUsage.KeyUsage.keyEncipherment;
	private static final CertKeyUsage.KeyUsage KU_KEY_AGREEMENT = CertKeyUsage.KeyUsage.keyAgreement;

	/*
	 * Allowed key usage patterns for TLS server certs based upon the negotiated
	 * cipher suite.
	 */
	private static final Collection<String> KU_SERVER_SIGNATURE = Arrays.asList("SM2PKEA_SM2DSA");
	/**
	 * Same suite as KU_SERVER_SIGNATURE, so for SM2PKEA_SM2DSA the encryption branch is always
	 * taken, and it also accepts the signature bit.
	 */
	private static final Collection<String> KU_SERVER_ENCRYPTION = Arrays.asList("SM2PKEA_SM2DSA");
	private static final Collection<String> KU_SERVER_KEY_AGREEMENT = Arrays.asList("ECDHE_SM2DSA");

	/**
	 * The variant this KeyChecker is configured for.
	 */
	private final TLSValidatorVariant variant;

	/**
	 * Instances are stateless apart from variant, so getInstance makes a new one each time.
	 */
	private TLSKeyUsageChecker(TLSValidatorVariant variant) {
		this.variant = variant;
	}

	static TLSKeyUsageChecker getInstance(TLSValidatorVariant variant) {
		return new TLSKeyUsageChecker(variant);
	}

	/**
	 * Checks the specified certificate's extensions and KeyUsage, if any.
	 *
	 * @param cert
	 *            the certificate to check
	 * @param authType
	 *            CipherSuite,SM2PKEA_SM2DSA,ECDHE_SM2DSA
	 * 
	 * @throws CertificateException
	 *             if the certificate is not valid for TLS authentication of
	 *             this type.
	 */
	final void check(X509Certificate cert, Object authType) throws CertificateException {
		// Any non-String parameter is rejected, including null.
		if (authType instanceof String) {
			if (Loggings.INFO.isInfoEnabled()) {
				StringBuilder buffer = new StringBuilder();
				buffer.append("check<<<<<<Running");
				buffer.append("\n cert: ");
				buffer.append(Debugger.dump(cert));
				buffer.append("\n parameter: ");
				buffer.append(Debugger.dump(authType));
				Loggings.INFO.info(buffer.toString());
			}
			// A null cert passes without any check.
			if (cert == null) {
				return;
			}

			if (variant == null) {
				throw new CertificateException("Unknown variant: " + variant);
			}

			switch (variant) {
			case TLS_SERVER:
				checkTLSServer(cert, (String) authType);
				break;
			case TLS_CLIENT:
				checkTLSClient(cert);
				break;
			default:
				throw new CertificateException("Unknown variant: " + variant);
			}
		} else {
			throw new CertificateException("parameter required String type! ");
		}
	}

	private final void checkTLSClient(X509Certificate cert) throws CertificateException {
		if (Loggings.INFO.isInfoEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("checkTLSClient<<<<<<Running");
			buffer.append("\n cert: ");
			buffer.append(Debugger.dump(cert));
			Loggings.INFO.info(buffer.toString());
		}
		try {
			// check KeyUsage
			if (checkKeyUsage(cert, KU_SIGNATURE) == false) {
				throw new TLSValidatorException("KeyUsage does not allow digital signatures",
						TLSValidatorException.T_EE_EXTENSIONS, cert);
			}

			// check ExtendedKeyUsage
			if (checkExtendedKeyUsage(cert, OID_EKU_TLS_CLIENT) == false) {
				throw new TLSValidatorException("Extended key usage does not permit use for TLS client authentication",
						TLSValidatorException.T_EE_EXTENSIONS, cert);
			}

			// check unsupported critical extensions
			Set<String> exts = getCriticalExtensions(cert);
			// Removes the KeyUsage, ExtendedKeyUsage and Netscape cert type OIDs, which the steps
			// above handle, so only unrecognised critical extensions remain.
			exts.remove(TLSValidator.OID_KEY_USAGE);
			exts.remove(TLSValidator.OID_EXTENDED_KEY_USAGE);
			exts.remove(TLSValidator.OID_NETSCAPE_CERT_TYPE);
			checkRemainingExtensions(exts);
		} catch (TLSValidatorException e) {
			if (Loggings.INFO.isInfoEnabled()) {
				StringBuilder buffer = new StringBuilder();
				buffer.append("checkTLSClient<<<<<<Failure");
				buffer.append("\n cert: ");
				buffer.append(Debugger.dump(cert));
				Loggings.INFO.info(buffer.toString());
			}
			throw e;
		} catch (CertificateException e) {
			if (Loggings.INFO.isInfoEnabled()) {
				StringBuilder buffer = new StringBuilder();
				buffer.append("checkTLSClient<<<<<<Failure");
				buffer.append("\n cert: ");
				buffer.append(Debugger.dump(cert));
				Loggings.INFO.info(buffer.toString());
			}
			throw e;
		}
	}

	/**
	 * Check whether the certificate can be used for TLS server authentication
	 * with the specified parameter. For ECDHE_SM2DSA the KeyUsage is checked
	 * only when the certificate has critical extensions; the ExtendedKeyUsage
	 * is checked if present.
	 *
	 * @param cert
	 *            the certificate to check
	 * @param authType
	 *            CipherSuite,SM2PKEA_SM2DSA,ECDHE_SM2DSA
	 * 
	 * @throws CertificateException
	 *             if the certificate is not valid for TLS authentication of
	 *             this type.
	 */
	private final void checkTLSServer(X509Certificate cert, String authType) throws CertificateException {
		if (Loggings.INFO.isInfoEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("checkTLSServer<<<<<<Running");
			buffer.append("\n cert: ");
			buffer.append(Debugger.dump(cert));
			buffer.append("\n parameter: ");
			buffer.append(Debugger.dump(authType));
			Loggings.INFO.info(buffer.toString());
		}
		// For ECDHE_SM2DSA, whose keyAgreement a signing certificate lacks, KeyUsage is checked only
		// if the cert has at least one critical extension; the ExtendedKeyUsage check always runs.
		try {
			// check KeyUsage
			Set<String> exts = getCriticalExtensions(cert);
			if (0 != exts.size() || !KU_SERVER_KEY_AGREEMENT.contains(authType)) {
				if (KU_SERVER_ENCRYPTION.contains(authType)) {
					// Passes if keyEncipherment is set, or, for suites also listed as signature
					// suites, if digitalSignature is set.
					if (checkKeyUsage(cert, KU_KEY_ENCIPHERMENT) == false
							&& !(KU_SERVER_SIGNATURE.contains(authType) && checkKeyUsage(cert, KU_SIGNATURE))) {
						throw new TLSValidatorException("KeyUsage does not allow key encipherment",
								TLSValidatorException.T_EE_EXTENSIONS, cert);
					}
				} else if (KU_SERVER_SIGNATURE.contains(authType)) {
					if (checkKeyUsage(cert, KU_SIGNATURE) == false) {
						throw new TLSValidatorException("KeyUsage does not allow digital signatures",
								TLSValidatorException.T_EE_EXTENSIONS, cert);
					}
				} else if (KU_SERVER_KEY_AGREEMENT.contains(authType)) {
					if (checkKeyUsage(cert, KU_KEY_AGREEMENT) == false) {
						throw new TLSValidatorException("KeyUsage does not allow key agreement",
								TLSValidatorException.T_EE_EXTENSIONS, cert);
					}
				} else {
					throw new CertificateException("Unknown authType: " + authType);
				}
			}

			// check ExtendedKeyUsage
			if (checkExtendedKeyUsage(cert, OID_EKU_TLS_SERVER) == false
					&& checkExtendedKeyUsage(cert, OID_EKU_MS_SGC) == false
					&& checkExtendedKeyUsage(cert, OID_EKU_NS_SGC) == false) {
				throw new TLSValidatorException("Extended key usage does not permit use for TLS server authentication",
						TLSValidatorException.T_EE_EXTENSIONS, cert);
			}

			// check unsupported critical extensions
			exts.remove(TLSValidator.OID_KEY_USAGE);
			// Same removals as in checkTLSClient before looking for unsupported extensions.
			exts.remove(TLSValidator.OID_EXTENDED_KEY_USAGE);
			exts.remove(TLSValidator.OID_NETSCAPE_CERT_TYPE);
			checkRemainingExtensions(exts);
		} catch (TLSValidatorException e) {
			if (Loggings.INFO.isInfoEnabled()) {
				StringBuilder buffer = new StringBuilder();
				buffer.append("checkTLSServer<<<<<<Failure");
				buffer.append("\n cert: ");
				buffer.append(Debugger.dump(cert));
				Loggings.INFO.info(buffer.toString(), e);
			}
			throw e;
		} catch (CertificateException e) {
			if (Loggings.INFO.isInfoEnabled()) {
				StringBuilder buffer = new StringBuilder();
				buffer.append("checkTLSServer<<<<<<Failure");
				buffer.append("\n cert: ");
				buffer.append(Debugger.dump(cert));
				Loggings.INFO.info(buffer.toString(), e);
			}
			throw e;
		}
	}

	/**
	 * Get the OIDs of the certificate's critical extensions, or an empty set
	 * if there are none.
	 */
	private final Set<String> getCriticalExtensions(X509Certificate cert) {
		if (Loggings.INFO.isInfoEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("getCriticalExtensions<<<<<<Running");
			buffer.append("\n cert: ");
			buffer.append(Debugger.dump(cert));
			Loggings.INFO.info(buffer.toString());
		}
		Set<String> exts = null;
		if (cert != null) {
			// Mutated later by remove, so this relies on the returned set being modifiable when it
			// is not empty.
			exts = cert.getCriticalExtensionOIDs();
		}

		if (exts == null) {

			// Empty immutable set; remove on it finds nothing and so does not throw.
			exts = Collections.emptySet();
		}

		return exts;
	}

	/**
	 * Check the key usage bit. A certificate without a KeyUsage extension
	 * permits every usage.
	 */
	private final boolean checkKeyUsage(X509Certificate cert, CertKeyUsage.KeyUsage kUsage) throws CertificateException {
		if (cert == null) {
			return true;
		}
		boolean[] keyUsage = cert.getKeyUsage();
		if (keyUsage == null) {
			return true;
		}
		// Bit positions follow the X.509 KeyUsage order: digitalSignature 0, keyEncipherment 2,
		// keyAgreement 4.
		int bit;
		if (kUsage == CertKeyUsage.KeyUsage.digitalSignature) {
			bit = 0;
		} else if (kUsage == CertKeyUsage.KeyUsage.keyEncipherment) {
			bit = 2;
		} else if (kUsage == CertKeyUsage.KeyUsage.keyAgreement) {
			bit = 4;
		} else {
			return false;
		}
		// A KeyUsage array too short to hold the bit counts as the usage not being granted.
		return (keyUsage.length > bit) && keyUsage[bit];
	}

	/**
	 * Check the extended key usage.
	 */
	private final boolean checkExtendedKeyUsage(X509Certificate cert, String expectedEKU) throws CertificateException {
		if (Loggings.INFO.isInfoEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("checkExtendedKeyUsage<<<<<<Running");
			buffer.append("\n cert: ");
			buffer.append(Debugger.dump(cert));
			buffer.append("\n expectedEKU: ");
			buffer.append(Debugger.dump(expectedEKU));
			Loggings.INFO.info(buffer.toString());
		}
		if (cert == null || expectedEKU == null) {
			return true;
		}

		List<String> eku = cert.getExtendedKeyUsage();
		// A missing or empty EKU extension allows every purpose.
		if (eku == null || eku.size() == 0) {
			return true;
		}

		// anyExtendedKeyUsage satisfies any expected purpose.
		return eku.contains(expectedEKU) || eku.contains(OID_EKU_ANY_USAGE);
	}

	/**
	 * Check if the certificate contains any unsupported critical extensions. If
	 * so, throw an exception.
	 */
	private final void checkRemainingExtensions(Set<String> exts) throws CertificateException {
		if (exts == null) {
			return;
		}
		// Subject alternative name and basic constraints are treated as handled, so being critical
		// does not cause a rejection.
		exts.remove(OID_SUBJECT_ALT_NAME);
		exts.remove(TLSValidator.OID_BASIC_CONSTRAINTS);

		if (!exts.isEmpty()) {
			throw new CertificateException("Certificate contains unsupported  critical extensions: " + exts);
		}
	}
}
