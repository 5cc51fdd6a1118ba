/*
 * Supports GM TLS certificate handling in three ways: it hands chain validation to a TLSValidator,
 * optionally matches a host name against a certificate, and collects trusted certificates from a
 * KeyStore. Host name matching is controlled by one static flag shared by the whole process. The
 * flag starts from DeviceConf and can be changed through the setter, so a change affects every
 * later check in every thread. The session-based checkIdentity reaches the host name check through
 * checkClientIdentity, and the host name check tests the flag again itself.
 */
package cfca.sadk.tls.sun.security.util;

import cfca.sadk.tls.sun.security.ssl.Debugger;
import cfca.sadk.tls.sun.security.validator.GMAlgorithmConstraints;
import cfca.sadk.tls.sun.security.validator.TLSValidator;
import cfca.sadk.tls.util.DeviceConf;
import cfca.sadk.tls.util.Loggings;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLSession;

import sun.security.util.HostnameChecker;

public final class GMSSLHelper {
	public final static String noAlternativeName = "No subject alternative names present";

	private GMSSLHelper() {
	}

	/**
	 * should check url match cert identity.
	 */
	private static boolean checkUrlMatchCertIdentity = DeviceConf.isCheckidentity();

	public static void setCheckUrlMatchCertIdentity(boolean checkUrlMatchCertIdentity) {
		Loggings.ENVIRONMENT.info("checkUrlMatchCertIdentity: {}", checkUrlMatchCertIdentity);
		GMSSLHelper.checkUrlMatchCertIdentity = checkUrlMatchCertIdentity;
	}

	public static boolean isCheckUrlMatchCertIdentity() {
		return checkUrlMatchCertIdentity;
	}

	/**
	 * Passes the chain to the validator with a null collection of additional certificates and
	 * returns the chain the validator produces.
	 */
	public final static X509Certificate[] validate(final TLSValidator validator, final X509Certificate[] chain,
			final GMAlgorithmConstraints constraints, final String authType, final boolean isClient)
			throws CertificateException {
		Collection<X509Certificate> additionals = null;
		return validator.validate(chain, additionals, constraints, authType);
	}

	public static final void checkIdentity(SSLSession session, X509Certificate cert, String protocol, boolean isClient)
			throws CertificateException {
		// Runs only when a session exists, the flag is on and isClient is false. The peer host may
		// be null, and the test below then skips the match.
		if (session != null && checkUrlMatchCertIdentity && !isClient) {
			String peerHost = session.getPeerHost();
			checkClientIdentity(cert, protocol, peerHost);
		}
	}

	/**
	 * 客户端在验证服务器合法性时，URL的host需要跟证书信息匹配.
	 * 
	 * @param cert
	 * @param protocol
	 * @param peerHost
	 * @throws CertificateException
	 */
	private static final void checkClientIdentity(X509Certificate cert, String protocol, String peerHost)
			throws CertificateException {
		checkIdentity(cert, protocol, peerHost);
	}

	public final static void checkIdentity(X509Certificate cert, String protocol, String hostname)
			throws CertificateException {
		if (checkUrlMatchCertIdentity) {
			Debugger.handshaker.debug("checkIdentity->hostname={}", hostname);
			String host = hostname;
			byte checkType = 0;
			// A null certificate, or a null or empty host or protocol, skips the match without
			// failing.
			boolean check = host != null && host.length() != 0 && cert != null && protocol != null
					&& protocol.length() != 0;
			if (check) {
				// strip the brackets of an IPv6 literal
				if (host.length() > 2 && host.charAt(0) == '[' && host.charAt(host.length() - 1) == ']') {
					host = host.substring(1, host.length() - 1);
				}

				// HTTPS and TCP use the TLS matching rules, and LDAP and LDAPS use the LDAP rules,
				// compared case-insensitively. Any other protocol throws. HostnameChecker.match
				// throws CertificateException when the host does not match.
				if (protocol.equalsIgnoreCase("HTTPS") || protocol.equalsIgnoreCase("TCP")) {
					checkType = HostnameChecker.TYPE_TLS;
				} else if (!protocol.equalsIgnoreCase("LDAP") && !protocol.equalsIgnoreCase("LDAPS")) {
					throw new CertificateException("Unknown identification algorithm: " + protocol);
				} else {
					checkType = HostnameChecker.TYPE_LDAP;
				}

				HostnameChecker.getInstance(checkType).match(host, cert);
			}
		}
	}

	/**
	 * A certificate entry adds its certificate, and a key entry adds only the first certificate of
	 * its chain. Entries that are not X.509 are skipped, and the set drops duplicates. A
	 * KeyStoreException stops the loop and returns whatever was gathered so far. A null keystore
	 * gives an immutable empty set.
	 */
	public static final Set<X509Certificate> getTrustedCerts(KeyStore keystore) {
		Set<X509Certificate> trustedCerts = null;
		try {
			if (keystore != null) {
				trustedCerts = new HashSet<>();

				Enumeration<String> e = keystore.aliases();
				while (e.hasMoreElements()) {
					String alias = e.nextElement();
					if (keystore.isCertificateEntry(alias)) {
						Certificate cert = keystore.getCertificate(alias);
						if (cert instanceof X509Certificate) {
							trustedCerts.add((X509Certificate) cert);
						}
					} else if (keystore.isKeyEntry(alias)) {
						Certificate[] certs = keystore.getCertificateChain(alias);
						if ((certs != null) && (certs.length > 0) && (certs[0] instanceof X509Certificate)) {
							trustedCerts.add((X509Certificate) certs[0]);
						}
					}
				}
			}
		} catch (KeyStoreException e) {
		}

		if (trustedCerts == null) {

			trustedCerts = Collections.emptySet();
		}

		return trustedCerts;
	}
}
