/*
 * Exercises the TLS layer's SM2 operations against sample key files: the CryptoFactory session,
 * signing and verifying with SM2Signature, encrypting a 48-byte premaster with SM2Encrypt, and key
 * agreement with ECDHCrypt. Certificates are read from the SM2 files and parsed again through
 * JSSEJCE's certificate factory from their DER bytes. Private keys come from the same files. The
 * factory test switches the device type and restores it in a finally block, so the singleton is
 * left on the configured type whatever the assertions do.
 */
package cfca.sadk.tls.sun.security.ssl.sec;

import static org.junit.jupiter.api.Assertions.*;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.org.bouncycastle.jce.interfaces.ECPrivateKey;
import cfca.sadk.org.bouncycastle.jce.interfaces.ECPublicKey;
import cfca.sadk.tls.pure.CryptoException;
import cfca.sadk.tls.pure.impl.SM2Encrypt;
import cfca.sadk.tls.pure.impl.SM2Signature;
import cfca.sadk.tls.util.DeviceConf;
import cfca.sadk.util.CertUtil;
import cfca.sadk.util.KeyUtil;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

/** The crypto session, SM2 signature, SM2 encryption and SM2 key exchange. */
class CryptoTest {

    /**
     * Parses the certificate's DER through JSSEJCE, so the code under test gets an X509Certificate
     * from that factory.
     */
    static X509Certificate cert(String sm2File) throws Exception {
        byte[] der = CertUtil.getCertFromSM2(sm2File).getEncoded();
        return (X509Certificate) JSSEJCE.getCertificateFactory().generateCertificate(new ByteArrayInputStream(der));
    }

    static PrivateKey key(String sm2File) throws Exception {
        return KeyUtil.getPrivateKeyFromSM2(sm2File, "sample123");
    }

    @Test
    void cryptoFactoryOpensTheConfiguredDeviceAndRefusesOthers() throws Exception {
        // The factory is a process-wide singleton, and the configured device type is expected to
        // be JSOFT_LIB.
        CryptoFactory factory = CryptoFactory.singleton();
        assertEquals("JSOFT_LIB", DeviceConf.getDevicetype());
        Session session = factory.session();
        // Generating a 256-bit SM2 key pair shows the session is open and usable.
        assertNotNull(session.generateKeyPair(new Mechanism("SM2"), 256).getPrivate());
        try {
            // An unknown device type is refused, the message names it, and the same session object
            // stays in place.
            PKIException e = assertThrows(PKIException.class, () -> factory.setDeviceType("OTHER"));
            assertTrue(e.getMessage().contains("OTHER"), e.getMessage());
            assertSame(session, factory.session(), "a refused device type must keep the open session");
        } finally {
            // Restores the configured type even if an assertion above failed.
            factory.setDeviceType("JSOFT_LIB");
        }
    }

    @Test
    void sm2SignatureSignsAndVerifiesThroughTheSession() throws Exception {
        byte[] data = "server key exchange parameters".getBytes();
        SM2Signature signer = new SM2Signature();
        signer.initSign(key("config/sample/server-sign.sm2"));
        signer.update(data);
        byte[] signature = signer.sign();

        SM2Signature verifier = new SM2Signature();
        verifier.initVerify(cert("config/sample/server-sign.sm2").getPublicKey());
        // Data fed before a second initVerify must be thrown away, or verifying the real data
        // would fail.
        verifier.update("left over from an earlier use".getBytes());
        verifier.initVerify(cert("config/sample/server-sign.sm2").getPublicKey()); // starts afresh
        verifier.update(data);
        assertTrue(verifier.verify(signature));

        byte[] changed = data.clone();
        // Flipping one bit of byte 3 is enough to make verification fail.
        changed[3] ^= 1;
        verifier.initVerify(cert("config/sample/server-sign.sm2").getPublicKey());
        verifier.update(changed);
        assertFalse(verifier.verify(signature));

    }

    @Test
    void sm2EncryptEncryptsAndDecrypts() throws Exception {
        byte[] premaster = new byte[48];
        new SecureRandom().nextBytes(premaster);
        byte[] encrypted = SM2Encrypt.INSTANCE.encrypt(cert("config/sample/server-enc.sm2").getPublicKey(), premaster);

        // The output is a DER SM2Cipher whose ciphertext part has the same 48-byte length as the
        // plaintext.
        ASN1SM2Cipher der = ASN1SM2Cipher.getInstance(encrypted); // DER SM2Cipher on the wire
        assertEquals(48, der.getCipherText().getOctets().length);
        assertArrayEquals(premaster, SM2Encrypt.INSTANCE.decrypt(key("config/sample/server-enc.sm2"), encrypted));

        // Decrypting with another file's private key throws CryptoException, and so does
        // encrypting to an RSA public key.
        assertThrows(CryptoException.class, () -> SM2Encrypt.INSTANCE.decrypt(key("config/sample/client-enc.sm2"), encrypted));
        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        assertThrows(CryptoException.class, () -> SM2Encrypt.INSTANCE.encrypt(rsa.getPublic(), premaster));
    }

    @Test
    void ecdhSidesAgreeOnTheSamePremaster() throws Exception {
        SecureRandom random = new SecureRandom();
        X509Certificate serverCert = cert("config/sample/server-enc.sm2");
        X509Certificate clientCert = cert("config/sample/client-enc.sm2");
        SSLCredentials server = new SSLCredentials(key("config/sample/server-enc.sm2"), new X509Certificate[] {serverCert});
        // Both ephemerals use the same flag, no name and one shared random source.
        ECDHCrypt serverEphemeral = new ECDHCrypt(true, (String) null, random);
        ECDHCrypt clientEphemeral = new ECDHCrypt(true, (String) null, random);

        // The server passes its credentials, the client's static public key and the client's
        // ephemeral public key. The client passes its own private and public static keys, the
        // server's static public key and the server's ephemeral public key.
        SecretKey atServer = serverEphemeral.getSM2AgreedSecret(server, (ECPublicKey) clientCert.getPublicKey(),
                clientEphemeral.getPublicKey());
        SecretKey atClient = clientEphemeral.getSM2AgreedSecret((ECPrivateKey) key("config/sample/client-enc.sm2"),
                (ECPublicKey) clientCert.getPublicKey(), (ECPublicKey) serverCert.getPublicKey(),
                serverEphemeral.getPublicKey());

        // The agreed secret is returned as a 48-byte TlsPremasterSecret key, and both sides get
        // the same bytes.
        assertEquals(48, atServer.getEncoded().length);
        assertEquals("TlsPremasterSecret", atServer.getAlgorithm());
        assertArrayEquals(atServer.getEncoded(), atClient.getEncoded());

        // a client that pairs the ephemeral key with another server static key gets another secret
        SecretKey wrongServer = clientEphemeral.getSM2AgreedSecret((ECPrivateKey) key("config/sample/client-enc.sm2"),
                (ECPublicKey) clientCert.getPublicKey(), (ECPublicKey) cert("config/sample/server-sign.sm2").getPublicKey(),
                serverEphemeral.getPublicKey());
        // Only the server static key differs from the agreeing call, and the result is different.
        assertFalse(java.util.Arrays.equals(atServer.getEncoded(), wrongServer.getEncoded()));
    }
}
