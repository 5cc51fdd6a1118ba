/*
 * Tests KeystoreUtils.INSTANCE on the sample files. Trust managers built from a CertBean, a .cer,
 * a .p7b or X509Cert objects must trust only the sample CA and accept its chains. They must refuse
 * another CA's chain, expired or wrong-usage certificates and unknown auth types. Key managers
 * built from a CertBean, raw keys or a BKS keystore must yield a signer and a cipher credential
 * whose keys really work. The helpers turn SADK X509Cert objects into JCA certificates and unwrap
 * the single manager each builder returns.
 */
package cfca.sadk.tls.kse;

import static org.junit.jupiter.api.Assertions.*;

import cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;
import cfca.sadk.tls.pure.impl.SM2Encrypt;
import cfca.sadk.tls.pure.impl.SM2Signature;
import cfca.sadk.tls.sun.security.ssl.JSSEProvider;
import cfca.sadk.tls.sun.security.ssl.manager.GMX509ExtendedTrustManager;
import cfca.sadk.tls.sun.security.ssl.sec.JSSEJCE;
import cfca.sadk.tls.sun.security.ssl.sec.SSLCredentials;
import cfca.sadk.tls.sun.security.validator.GMCertificateExpiredException;
import cfca.sadk.util.CertUtil;
import cfca.sadk.util.KeyUtil;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Comparator;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;

import org.junit.jupiter.api.Test;

/**
 * Trust and key managers built from SM2 files. A GMX509TrustManager caches the chains it accepted,
 * so every refusal here goes to a manager that has not accepted that chain.
 */
class KeystoreUtilsTest {

    /**
     * Every builder call in these tests goes through this one instance.
     */
    private static final KeystoreUtils KSU = KeystoreUtils.INSTANCE;
    /**
     * SAMPLE holds the shipped sample CA, client and server files; RES holds test-only ones such
     * as another CA and an expired client.
     */
    private static final String SAMPLE = "config/sample/";
    private static final String RES = "src/test/resources/";

    /**
     * Reads the certificate stored in an SM2 key file and converts it to a JCA X509Certificate.
     */
    static X509Certificate cert(String sm2File) throws Exception {
        return x509(CertUtil.getCertFromSM2(sm2File));
    }

    /**
     * Re-parses the DER encoding with the library's CertificateFactory; Certificate.equals
     * compares encodings, so certificates from any source compare correctly.
     */
    static X509Certificate x509(X509Cert cert) throws Exception {
        return (X509Certificate) JSSEJCE.getCertificateFactory()
                .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
    }

    /**
     * Every builder here must return exactly one manager, of the extended GM type;
     * assertInstanceOf both checks and casts it.
     */
    static GMX509ExtendedTrustManager trustManager(TrustManager[] tms) {
        assertEquals(1, tms.length);
        return assertInstanceOf(GMX509ExtendedTrustManager.class, tms[0]);
    }

    static X509ExtendedKeyManager keyManager(KeyManager[] kms) {
        assertEquals(1, kms.length);
        return assertInstanceOf(X509ExtendedKeyManager.class, kms[0]);
    }

    /**
     * getAcceptedIssuers must list the sample CA and nothing else.
     */
    static void assertOnlyIssuerIsSampleCa(GMX509ExtendedTrustManager tm) throws Exception {
        X509Certificate[] issuers = tm.getAcceptedIssuers();
        assertEquals(1, issuers.length);
        assertEquals(x509(new X509Cert(SAMPLE + "ca.cer")), issuers[0]);
    }

    /** Signer in slot 0 (OU=Sign) and cipher in slot 1 (OU=Enc), each key matching its certificate. */
    static void assertSignerAndCipher(X509ExtendedKeyManager km, String[] aliases) throws Exception {
        // Each alias must carry an @signer or @cipher tag and have a private key and a
        // one-certificate chain.
        assertEquals(2, aliases.length);
        for (String alias : aliases) {
            assertTrue(alias.endsWith("@signer") || alias.endsWith("@cipher"), alias);
            assertNotNull(km.getPrivateKey(alias));
            assertEquals(1, km.getCertificateChain(alias).length);
        }
        // The slots are told apart by the OU in each subject name, not by the alias text.
        SSLCredentials[] credentials = SSLCredentials.getTLSCredentials(km, "SM2", aliases);
        assertTrue(credentials[0].getCertificate().getSubjectX500Principal().getName().contains("OU=Sign"));
        assertTrue(credentials[1].getCertificate().getSubjectX500Principal().getName().contains("OU=Enc"));

        // A sign-then-verify round trip over three bytes proves that slot 0's private and public
        // keys belong together.
        SM2Signature signature = new SM2Signature();
        signature.initSign(credentials[0].privateKey);
        signature.update(new byte[] {1, 2, 3});
        byte[] signed = signature.sign();
        signature.initVerify(credentials[0].publicKey);
        signature.update(new byte[] {1, 2, 3});
        assertTrue(signature.verify(signed));
        // An encrypt-then-decrypt round trip proves the same for the cipher pair in slot 1.
        byte[] secret = {4, 5, 6};
        assertArrayEquals(secret, SM2Encrypt.INSTANCE.decrypt(credentials[1].privateKey,
                SM2Encrypt.INSTANCE.encrypt(credentials[1].publicKey, secret)));
    }

    @Test
    void trustManagerFromCertBeanAcceptsTheSampleChains() throws Exception {
        // The device configuration's manager accepts one-certificate sample chains on both sides.
        // The auth type is EC for the client check and the key exchange name for the server check.
        GMX509ExtendedTrustManager tm = trustManager(KSU.buildTrustManager(new CertBean("config/tls-device.cfg")));
        assertOnlyIssuerIsSampleCa(tm);
        tm.checkClientTrusted(new X509Certificate[] {cert(SAMPLE + "client-sign.sm2")}, "EC");
        tm.checkServerTrusted(new X509Certificate[] {cert(SAMPLE + "server-sign.sm2")}, "SM2PKEA_SM2DSA");
    }

    @Test
    void trustManagersFromCerP7bAndCertsTrustTheSampleCaOnly() throws Exception {
        // The same CA in three forms: a DER file, a PKCS#7 bundle and an in-memory X509Cert array.
        TrustManager[][] built = {
                KSU.buildTrustManager(SAMPLE + "ca.cer"),
                KSU.buildTrustManager(SAMPLE + "ca.p7b"),
                KSU.buildTrustManager(new X509Cert[] {new X509Cert(SAMPLE + "ca.cer")})};
        // A leaf of a different CA that its own CA's manager accepts, so any refusal below comes
        // from trust alone.
        X509Certificate[] otherCa = {cert(RES + "other-server-sign.sm2")};
        // accepted by a manager of its own CA first: the others still refuse it
        trustManager(KSU.buildTrustManager(RES + "other-ca.cer")).checkServerTrusted(otherCa, "SM2PKEA_SM2DSA");
        for (TrustManager[] tms : built) {
            GMX509ExtendedTrustManager tm = trustManager(tms);
            assertOnlyIssuerIsSampleCa(tm);
            CertificateException e = assertThrows(CertificateException.class,
                    () -> tm.checkServerTrusted(otherCa, "SM2PKEA_SM2DSA"));
            // The refusal must be the missing-trust-anchor one, not some other failure.
            assertTrue(e.getMessage().contains("No trusted certificate found"), e.getMessage());
        }
    }

    @Test
    void trustManagerRefusesOtherCaExpiredAndNonSigningCertificates() throws Exception {
        GMX509ExtendedTrustManager tm = trustManager(KSU.buildTrustManager(SAMPLE + "ca.cer"));
        X509Certificate[] otherCa = {cert(RES + "other-server-sign.sm2")};
        X509Certificate[] expired = {cert(RES + "expired-client-sign.sm2")};
        X509Certificate[] encOnly = {cert(SAMPLE + "client-enc.sm2")};

        // A chain from another CA is refused on the client side too; only the exception type is
        // checked.
        assertThrows(CertificateException.class, () -> tm.checkClientTrusted(otherCa, "EC"));
        // Expiry is reported on both sides, with a message containing Expired.
        assertTrue(assertThrows(CertificateException.class, () -> tm.checkClientTrusted(expired, "EC"))
                .getMessage().contains("Expired"));
        assertTrue(assertThrows(CertificateException.class, () -> tm.checkServerTrusted(expired, "SM2PKEA_SM2DSA"))
                .getMessage().contains("Expired"));
        // The client's encryption certificate is refused as a client certificate, with a message
        // about digital signatures.
        assertTrue(assertThrows(CertificateException.class, () -> tm.checkClientTrusted(encOnly, "EC"))
                .getMessage().contains("digital signatures"));
        X509Certificate[] serverSign = {cert(SAMPLE + "server-sign.sm2")};
        // RSA is refused as an auth type even for a server certificate that this CA's managers
        // accept with SM2PKEA_SM2DSA.
        assertTrue(assertThrows(CertificateException.class, () -> tm.checkServerTrusted(serverSign, "RSA"))
                .getMessage().contains("Unknown authType"));

        // a CA certificate (key usage keyCertSign and cRLSign, not critical) as a server's
        X509Cert caCert = new X509Cert(RES + "same-name-ca.cer");
        // Trusting the CA certificate itself removes the trust-anchor failure, so the key-usage
        // check is what refuses it.
        GMX509ExtendedTrustManager caTrusted = trustManager(KSU.buildTrustManager(new X509Cert[] {caCert}));
        X509Certificate[] caAsServer = {x509(caCert)};
        assertTrue(assertThrows(CertificateException.class, () -> caTrusted.checkServerTrusted(caAsServer, "SM2PKEA_SM2DSA"))
                .getMessage().contains("key encipherment"));
    }

    @Test
    void trustManagerRefusesUnknownSuffixAndMissingFile() {
        // A .cfg path is not accepted as a certificate file here; the exact message names the
        // path.
        Exception suffix = assertThrows(Exception.class, () -> KSU.buildTrustManager("config/client.cfg"));
        assertEquals("do not support certsFilePath=config/client.cfg", suffix.getMessage());
        // A supported suffix with no file behind it gives the file-not-found message instead.
        Exception missing = assertThrows(Exception.class, () -> KSU.buildTrustManager(SAMPLE + "missing.cer"));
        assertEquals("file not found certsFilePath=" + SAMPLE + "missing.cer", missing.getMessage());
    }

    @Test
    void keyManagerFromCertBeanGivesServerSignerAndCipher() throws Exception {
        // Server aliases for the SM2_SM2 key type must be exactly one signer and one cipher.
        X509ExtendedKeyManager km = keyManager(KSU.buildKeyManager(new CertBean("config/tls-device.cfg")));
        assertSignerAndCipher(km, km.getServerAliases("SM2_SM2", null));

        // from the keys themselves: the same certificates
        X509ExtendedKeyManager fromKeys = keyManager(KSU.buildKeyManager(
                KeyUtil.getPrivateKeyFromSM2(SAMPLE + "server-sign.sm2", "sample123"),
                CertUtil.getCertFromSM2(SAMPLE + "server-sign.sm2"),
                KeyUtil.getPrivateKeyFromSM2(SAMPLE + "server-enc.sm2", "sample123"),
                CertUtil.getCertFromSM2(SAMPLE + "server-enc.sm2")));
        // Keys and certificates passed in directly must give the same certificates, in the same
        // slots, as the files they came from.
        SSLCredentials[] credentials = SSLCredentials.getTLSCredentials(fromKeys, "SM2",
                fromKeys.getServerAliases("SM2_SM2", null));
        assertEquals(cert(SAMPLE + "server-sign.sm2"), credentials[0].getCertificate());
        assertEquals(cert(SAMPLE + "server-enc.sm2"), credentials[1].getCertificate());
    }

    @Test
    void keyManagerFromClientConfigGivesClientAliasesForItsCa() throws Exception {
        // The client configuration offers its aliases when the sample CA is among the issuers the
        // peer names.
        X509ExtendedKeyManager km = keyManager(KSU.buildKeyManager(new CertBean("config/client.cfg")));
        Principal sampleCa = x509(new X509Cert(SAMPLE + "ca.cer")).getSubjectX500Principal();
        assertSignerAndCipher(km, km.getClientAliases("SM2_SM2", new Principal[] {sampleCa}));

        Principal otherCa = x509(new X509Cert(RES + "other-ca.cer")).getSubjectX500Principal();
        // With only another CA named, no alias fits, and the result is null rather than an empty
        // array.
        assertNull(km.getClientAliases("SM2_SM2", new Principal[] {otherCa}));
    }

    @Test
    void keyManagerPassesOverAnExpiredEntryAndTwoTaggedAliasesEndTheScanBeforeAnUntaggedOne() throws Exception {
        // An in-memory Bouncy Castle BKS keystore receives four entries: an expired signer, a
        // current signer and cipher pair, and an untagged copy of the signer.
        Provider bc = new BouncyCastleProvider();
        KeyFactory keys = KeyFactory.getInstance("SM2", bc);
        KeyStore keystore = KeyStore.getInstance("BKS", bc);
        keystore.load(null, null);
        char[] password = "entries".toCharArray();
        String[][] entries = {{"old@signer", RES + "expired-client-sign.sm2"}, {"new@signer", SAMPLE + "client-sign.sm2"},
                {"new@cipher", SAMPLE + "client-enc.sm2"}, {"untagged", SAMPLE + "client-sign.sm2"}};
        for (String[] entry : entries) {
            // Each key is rebuilt through the SM2 KeyFactory from its PKCS#8 encoding, then stored
            // with a one-certificate chain under the shared password.
            PrivateKey key = KeyUtil.getPrivateKeyFromSM2(entry[1], "sample123");
            keystore.setKeyEntry(entry[0], keys.generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded())), password,
                    new Certificate[] {cert(entry[1])});
        }
        // GMTX509 is the key manager algorithm looked up in the library's own JSSE provider.
        KeyManagerFactory factory = KeyManagerFactory.getInstance("GMTX509", JSSEProvider.INSTANCE);
        factory.init(keystore, password);
        X509ExtendedKeyManager km = keyManager(factory.getKeyManagers());

        String[] aliases = km.getClientAliases("SM2_SM2", null);
        assertEquals(3, aliases.length);
        // The comparator maps aliases containing @ to false and the others to true, and false
        // sorts first. The object sort is stable, so tagged aliases keep their order ahead of any
        // untagged one.
        Arrays.sort(aliases, Comparator.comparing(alias -> !alias.contains("@")));
        SSLCredentials[] credentials = SSLCredentials.getTLSCredentials(km, "SM2", aliases);
        // Slots 0 and 1 must hold the current client signer and cipher certificates, not the
        // expired one.
        assertEquals(cert(SAMPLE + "client-sign.sm2"), credentials[0].getCertificate());
        assertEquals(cert(SAMPLE + "client-enc.sm2"), credentials[1].getCertificate());
    }

    @Test
    void keyManagerRefusesExpiredCertificateWrongPasswordAndBuildsNothingWithoutFiles() throws Exception {
        // An expired signing certificate is refused while the key manager is built, with the
        // library's own expiry exception.
        assertThrows(GMCertificateExpiredException.class, () -> KSU.buildKeyManager(
                RES + "expired-client-sign.sm2", "sample123", SAMPLE + "client-enc.sm2", "sample123"));
        // A wrong password for the signing file fails; only that some exception is thrown is
        // checked.
        assertThrows(Exception.class, () -> KSU.buildKeyManager(
                SAMPLE + "client-sign.sm2", "wrong-password", SAMPLE + "client-enc.sm2", "sample123"));
        assertNull(KSU.buildKeyManager(new CertBean()), "a trust-only CertBean has no key manager");
    }
}
