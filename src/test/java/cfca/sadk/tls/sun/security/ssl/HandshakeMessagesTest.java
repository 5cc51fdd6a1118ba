/*
 * Tests the GMTLSv1.1 handshake messages at the byte level and the record MAC, without sockets.
 * Each message is built from the sample credentials, written through wire(), parsed back from a
 * HandshakeInStream positioned by body() or stream(), and written again to check that the bytes
 * match exactly. Key exchange, CertificateVerify and Finished results are also recomputed
 * independently with the SM2, SM3 and HMAC primitives from the bundled crypto library. Truncated
 * and malformed inputs must fail with SSLException subtypes rather than runtime errors. The static
 * credentials are loaded once in loadSampleKeys and only read by the tests.
 */
package cfca.sadk.tls.sun.security.ssl;

import static org.junit.jupiter.api.Assertions.*;

import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.org.bouncycastle.crypto.macs.HMac;
import cfca.sadk.org.bouncycastle.crypto.params.KeyParameter;
import cfca.sadk.org.bouncycastle.crypto.signers.SM2Signer;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import cfca.sadk.tls.kse.CertBean;
import cfca.sadk.tls.kse.KeystoreUtils;
import cfca.sadk.tls.pure.CryptoException;
import cfca.sadk.tls.pure.impl.SM2Encrypt;
import cfca.sadk.tls.sun.security.ssl.extension.*;
import cfca.sadk.tls.sun.security.ssl.message.*;
import cfca.sadk.tls.sun.security.ssl.message.ClientKeyExchange.CKEPKEA;
import cfca.sadk.tls.sun.security.ssl.message.ClientKeyExchange.CKESM2DH;
import cfca.sadk.tls.sun.security.ssl.message.ServerKeyExchange.SKEPKEA;
import cfca.sadk.tls.sun.security.ssl.message.ServerKeyExchange.SKESM2DHE;
import cfca.sadk.tls.sun.security.ssl.prf.HashPRF;
import cfca.sadk.tls.sun.security.ssl.prf.TlsMasterSecretParameters;
import cfca.sadk.tls.sun.security.ssl.prf.TlsPremasterSecretParameters;
import cfca.sadk.tls.sun.security.ssl.sec.*;

import java.io.*;
import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.*;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** GMTLSv1.1 handshake messages on the wire and the record MAC. */
class HandshakeMessagesTest {

    /**
     * Shared by every test and helper for random cookies, session IDs, premasters, ephemeral keys
     * and filler bytes.
     */
    private static final SecureRandom RND = new SecureRandom();
    private static final ProtocolVersion GM = ProtocolVersion.TLS11SM;
    /**
     * Filled once by loadSampleKeys before any test runs; each array holds the signing credentials
     * at index 0 and the encryption credentials at index 1, and the tests pick keys and
     * certificates from it by that index.
     */
    private static SSLCredentials[] server, client; // [signer, cipher]

    @BeforeAll
    static void loadSampleKeys() throws Exception {
        // Only the first key manager built from each configuration is used, and both sides ask for
        // their SM2_SM2 aliases.
        X509ExtendedKeyManager km = (X509ExtendedKeyManager) KeystoreUtils.INSTANCE.buildKeyManager(new CertBean("config/tls-device.cfg"))[0];
        server = SSLCredentials.getTLSCredentials(km, "SM2", km.getServerAliases("SM2_SM2", null));
        km = (X509ExtendedKeyManager) KeystoreUtils.INSTANCE.buildKeyManager(new CertBean("config/client.cfg"))[0];
        client = SSLCredentials.getTLSCredentials(km, "SM2", km.getClientAliases("SM2_SM2", null));
    }

    @Test
    void clientHelloRoundTripsWithKnownAndUnknownExtensions() throws Exception {
        RandomCookie random = new RandomCookie(RND);
        SessionId sessionId = new SessionId(RND);
        CipherSuiteList suites = new CipherSuiteList(List.of(CipherSuite.ECC_SM4_SM3, CipherSuite.ECDHE_SM4_SM3, CipherSuite.C_SCSV));
        byte[] plain = wire(new ClientHello(random, GM, sessionId, suites));
        // The expected size is a 4-byte header, 2 for the version, 32 for the random, 33 for the
        // session ID (a length byte plus 32 bytes), 2 for the suite list length, 6 for three
        // 2-byte suites and 2 for the compression list (a length byte plus one method), with
        // nothing after that.
        assertEquals(4 + 2 + 32 + 33 + 2 + 6 + 2, plain.length, "no extension block when there is none");
        // The length passed is the body length, 4 less than the wire length, so the parser knows
        // where the optional extension block would end.
        ClientHello parsed = new ClientHello(body(plain, 1), plain.length - 4);
        assertEquals(suites.collection(), parsed.getCipherSuites().collection());
        assertEquals(0, parsed.extensions.length());
        assertArrayEquals(plain, wire(parsed));

        ClientHello withExt = new ClientHello(random, GM, sessionId, suites);
        withExt.extensions.add(new SupportedEllipticCurvesExtension(new int[] { 64 }));
        withExt.extensions.add(new RenegotiationInfoExtension(new byte[0], new byte[0]));
        // Adding extensions leaves the fixed fields unchanged and appends a 2-byte block length of
        // 0x0d (13): 8 bytes for elliptic_curves (type 000a, length 4, list length 2, one curve
        // 0x0040) plus 5 for an empty renegotiation_info (type ff01, length 1, data length 0).
        assertArrayEquals(cat(bodyOf(plain), hex("000d" + "000a000400020040" + "ff01000100")), bodyOf(wire(withExt)));

        // an unknown extension (0x1234: 01 02 03) between the two known ones is kept as read
        byte[] crafted = message(1, cat(bodyOf(plain), hex("0014" + "000a000400020040" + "12340003010203" + "ff01000100")));
        ClientHello received = new ClientHello(body(crafted, 1), crafted.length - 4);
        assertArrayEquals(new int[] { 64 },
                ((SupportedEllipticCurvesExtension) received.extensions.get(ExtensionType.EXT_ELLIPTIC_CURVES)).curveIds());
        assertTrue(((RenegotiationInfoExtension) received.extensions.get(ExtensionType.EXT_RENEGOTIATION_INFO)).isEmpty());
        // Rewriting the parsed message reproduces the crafted bytes, so the unknown extension is
        // kept with its position and its content.
        assertArrayEquals(crafted, wire(received));
    }

    @Test
    void serverHelloAndServerHelloDoneRoundTrip() throws Exception {
        ServerHello hello = new ServerHello(GM, new RandomCookie(RND), new SessionId(RND), CipherSuite.ECDHE_SM4_SM3, 0);
        byte[] w = wire(hello);
        // The ServerHello body is 70 bytes: 2 for the version, 32 for the random, 33 for the
        // session ID with its length byte, 2 for the suite and 1 for compression, and there is no
        // extension block.
        assertEquals(4 + 70, w.length);
        ServerHello parsed = new ServerHello(body(w, 2), 70);
        assertEquals(hello.getSessionId(), parsed.getSessionId());
        assertSame(CipherSuite.ECDHE_SM4_SM3, parsed.getCipherSuite());
        assertArrayEquals(w, wire(parsed));

        byte[] done = wire(new ServerHelloDone());
        // ServerHelloDone is type 14 (0x0e) with a zero 24-bit length and no body.
        assertArrayEquals(hex("0e000000"), done);
        assertArrayEquals(done, wire(new ServerHelloDone(body(done, 14))));
    }

    @Test
    void certificateAndCertificateRequestRoundTrip() throws Exception {
        // The Certificate message carries the signing chain followed by the encryption chain in a
        // single list.
        X509Certificate[] chain = SSLCredentials.concat(server[0].certificates, server[1].certificates);
        byte[] w = wire(new CertificateMsg(chain));
        CertificateMsg parsed = new CertificateMsg(body(w, 11));
        assertArrayEquals(chain, parsed.chain(), "signing chain then encryption chain");
        assertArrayEquals(w, wire(parsed));

        X509Certificate[] cas = { server[0].getCertificate(), client[0].getCertificate() };
        // The CertificateRequest lists the subjects of the two given certificates as authorities,
        // and the parsed message must return them in the same order.
        byte[] r = wire(new CertificateRequest(cas, KeyExchangeAlgorithm.K_ECDHE_SM2DSA, null, GM));
        CertificateRequest request = new CertificateRequest(body(r, 13), GM);
        assertArrayEquals(new X500Principal[] { cas[0].getSubjectX500Principal(), cas[1].getSubjectX500Principal() },
                request.getAuthorities());
        assertArrayEquals(r, wire(request));
    }

    @Test
    void pkeaClientKeyExchangeCarriesThePremasterToTheEncryptionKey() throws Exception {
        CKEPKEA sent = new CKEPKEA(GM, RND, server[1].publicKey);
        byte[] premaster = sent.preMasterKey.getEncoded();
        // The premaster is 48 bytes and starts with the version bytes 1, 1, which are taken from
        // GM.
        assertEquals(48, premaster.length);
        assertArrayEquals(new byte[] { 1, 1 }, Arrays.copyOf(premaster, 2));
        byte[] w = wire(sent);
        // The receiver decrypts with the server's encryption private key, matching the encryption
        // public key used by the sender.
        CKEPKEA received = new CKEPKEA(GM, GM, RND, body(w, 16), w.length - 4, server[1].privateKey);
        assertArrayEquals(premaster, received.preMasterKey.getEncoded());
        assertArrayEquals(w, wire(received));
    }

    @Test
    void unusablePkeaPremasterIsReplacedByARandomOneWithTheRequestedVersion() throws Exception {
        byte[] otherVersion = randomBytes(48);
        otherVersion[0] = 3;
        otherVersion[1] = 3;
        byte[] valid = new TlsPremasterSecretParameters(1, 1).generatePremasterkey(RND).getEncoded();
        // Each case encrypts a premaster that the server cannot use: one with the wrong version,
        // one of 47 bytes, and one encrypted to the signing key, which the encryption private key
        // cannot decrypt.
        Object[][] cases = { // premaster, encrypted to
                { "version 3.3", otherVersion, server[1] },
                { "47 bytes", Arrays.copyOf(valid, 47), server[1] },
                { "does not decrypt", valid, server[0] } };
        for (Object[] c : cases) {
            byte[] sent = (byte[]) c[1];
            byte[] encrypted = SM2Encrypt.INSTANCE.encrypt(((SSLCredentials) c[2]).publicKey, sent);
            // The message body is a 2-byte big-endian length followed by the SM2 ciphertext, built
            // by hand so that any plaintext can be sent.
            byte[] w = message(16, cat(new byte[] { (byte) (encrypted.length >> 8), (byte) encrypted.length }, encrypted));
            // The constructor must not throw here; it has to return a usable premaster anyway.
            byte[] premaster = new CKEPKEA(GM, GM, RND, body(w, 16), w.length - 4, server[1].privateKey).preMasterKey.getEncoded();
            assertEquals(48, premaster.length, (String) c[0]);
            assertArrayEquals(new byte[] { 1, 1 }, Arrays.copyOf(premaster, 2), (String) c[0]);
            // Bytes 2 to 46 of the result differ from what was sent, which shows that a fresh
            // random value replaced the bad input instead of a patched copy of it.
            assertFalse(Arrays.equals(Arrays.copyOfRange(sent, 2, 47), Arrays.copyOfRange(premaster, 2, 47)), (String) c[0]);
        }
    }

    @Test
    void ecdheClientKeyExchangeRoundTripsAndRejectsAPointOffTheCurve() throws Exception {
        // Two separate ephemeral key pairs: the client's public point is sent and the server's
        // pair parses it.
        ECDHCrypt serverEphemeral = ephemeral(), clientEphemeral = ephemeral();
        byte[] w = wire(new CKESM2DH(clientEphemeral.getPublicKey()));
        // Bytes 4 to 8 are the curve type 3, the curve ID 0x0040, the point length 0x41 (65) and
        // the 0x04 prefix of an uncompressed point.
        assertArrayEquals(hex("030040" + "41" + "04"), Arrays.copyOfRange(w, 4, 9), "named_curve SM2, then a 65-byte point");
        CKESM2DH parsed = new CKESM2DH(serverEphemeral, body(w, 16));
        assertEquals(clientEphemeral.getPublicKey().getQ(), parsed.getPublicKey().getQ());
        assertArrayEquals(w, wire(parsed));

        byte[] offCurve = w.clone();
        // Flipping the lowest bit of the last byte changes the y coordinate so the point no longer
        // lies on the curve, and the parser must refuse it with a handshake exception.
        offCurve[offCurve.length - 1] ^= 1;
        assertThrows(SSLHandshakeException.class, () -> new CKESM2DH(serverEphemeral, body(offCurve, 16)));
    }

    @Test
    void pkeaServerKeyExchangeVerifiesOnlyWithTheSigningKeyAndTheSignedCertificate() throws Exception {
        RandomCookie cr = new RandomCookie(RND), sr = new RandomCookie(RND);
        X509Certificate encCert = server[1].getCertificate();
        // The server signs with its signing credentials over both randoms and the encryption
        // certificate it will use.
        byte[] w = wire(new SKEPKEA("SM2", server[0], cr, sr, encCert));
        SKEPKEA parsed = new SKEPKEA("SM2", body(w, 12));
        assertArrayEquals(w, wire(parsed));
        SSLCredentials peerSigner = new SSLCredentials(server[0].certificates);
        assertTrue(parsed.verify(peerSigner, cr, sr, encCert));
        // A valid signature must fail with the client's signing key and must also fail when a
        // different certificate is checked in place of the encryption certificate.
        assertFalse(parsed.verify(new SSLCredentials(client[0].certificates), cr, sr, encCert), "other key");
        assertFalse(parsed.verify(peerSigner, cr, sr, server[0].getCertificate()), "other certificate");

        // independently: SM3withSM2 over client_random || server_random || length(3) || encryption certificate
        byte[] enc = encCert.getEncoded();
        // The encryption certificate is prefixed with its length as a 3-byte big-endian value, the
        // same layout as one entry of a Certificate message.
        byte[] signed = cat(cr.random, sr.random, new byte[] { (byte) (enc.length >> 16), (byte) (enc.length >> 8), (byte) enc.length }, enc);
        // The signature starts at offset 6 of the wire bytes, after the 4-byte handshake header
        // and its own 2-byte length.
        assertTrue(sm2Verifies(server[0].publicKey, signed, Arrays.copyOfRange(w, 6, w.length)));
    }

    @Test
    void ecdheServerKeyExchangeVerifiesOnlyWithTheSigningKeyAndTheSignedPoint() throws Exception {
        RandomCookie cr = new RandomCookie(RND), sr = new RandomCookie(RND);
        ECDHCrypt ephemeral = ephemeral();
        // The message is signed with the server's signing private key and parsed with the matching
        // public key; the parsing constructor checks the signature and throws if it does not
        // verify.
        byte[] w = wire(new SKESM2DHE(ephemeral, server[0].privateKey, cr, sr, RND, null, GM));
        assertArrayEquals(hex("030040" + "41" + "04"), Arrays.copyOfRange(w, 4, 9));
        SKESM2DHE parsed = new SKESM2DHE(body(w, 12), server[0].publicKey, cr, sr, null, GM);
        assertEquals(ephemeral.getPublicKey().getQ(), parsed.getEphemeralPublicKey().getQ());
        assertArrayEquals(w, wire(parsed));

        assertThrows(SSLKeyException.class, () -> new SKESM2DHE(body(w, 12), client[0].publicKey, cr, sr, null, GM));
        // another server's ephemeral point under this message's signature
        byte[] forged = w.clone();
        // The curve parameters and point (3 + 1 + 65 = 69 bytes at offset 4) are copied from a
        // message built with a new ephemeral key, while the original signature is kept, so
        // verification must fail.
        System.arraycopy(wire(new SKESM2DHE(ephemeral(), server[0].privateKey, cr, sr, RND, null, GM)), 4, forged, 4, 3 + 1 + 65);
        assertThrows(SSLKeyException.class, () -> new SKESM2DHE(body(forged, 12), server[0].publicKey, cr, sr, null, GM));
    }

    @Test
    void certificateVerifyIsAnSm2SignatureOfTheHandshakeHash() throws Exception {
        // 300 random bytes stand in for the concatenated handshake messages; hashOf turns them
        // into a HandshakeHash set to SM3.
        byte[] messages = randomBytes(300);
        byte[] w = wire(new CertificateVerify(GM, hashOf(messages), client[0].privateKey, null));
        CertificateVerify parsed = new CertificateVerify(GM, hashOf(messages), body(w, 15), null);
        assertArrayEquals(w, wire(parsed));
        assertTrue(parsed.verify(client[0].publicKey, null));
        assertFalse(parsed.verify(server[0].publicKey, null), "other key");
        // One extra zero byte on the message stream changes the SM3 digest, so the same signature
        // no longer verifies.
        assertFalse(new CertificateVerify(GM, hashOf(cat(messages, new byte[1])), body(w, 15), null)
                .verify(client[0].publicKey, null), "other handshake messages");
        // independently: signature<0..2^16-1>, SM3withSM2 (default ID) over SM3(messages)
        assertTrue(sm2Verifies(client[0].publicKey, sm3(messages), Arrays.copyOfRange(w, 6, w.length)));
    }

    @Test
    void finishedVerifiesOnlyWithTheSameMasterSecretHashAndSender() throws Exception {
        RandomCookie cr = new RandomCookie(RND), sr = new RandomCookie(RND);
        // Each call to masterSecret starts from a new random premaster, so a second call with the
        // same randoms gives a different master secret.
        SecretKey master = masterSecret(cr, sr);
        byte[] messages = randomBytes(500);
        byte[] w = wire(new Finished(GM, hashOf(messages), Finished.CLIENT, master, CipherSuite.ECC_SM4_SM3));
        // The Finished body is exactly the 12 verify_data bytes.
        assertEquals(4 + 12, w.length);
        Finished parsed = new Finished(GM, body(w, 20), CipherSuite.ECC_SM4_SM3);
        assertArrayEquals(w, wire(parsed));
        HandshakeHash hash = hashOf(messages);
        assertTrue(parsed.verify(hash, Finished.CLIENT, master));
        assertFalse(parsed.verify(hash, Finished.SERVER, master), "other sender");
        assertFalse(parsed.verify(hash, Finished.CLIENT, masterSecret(cr, sr)), "other master secret");
        assertFalse(parsed.verify(hashOf(cat(messages, new byte[1])), Finished.CLIENT, master), "other messages");

        // independently: P_SM3(master, "client finished" || SM3(messages)), first 12 bytes
        byte[] seed = cat("client finished".getBytes("US-ASCII"), sm3(messages));
        byte[] a1 = hmacSm3(master.getEncoded(), seed);
        // This is the first P_SM3 block: A(1) = HMAC(master, seed) and the output is HMAC(master,
        // A(1) || seed), of which the first 12 bytes must equal the parsed verify data.
        assertArrayEquals(Arrays.copyOf(hmacSm3(master.getEncoded(), cat(a1, seed)), 12), parsed.getVerifyData());
    }

    @Test
    void truncatedMessagesFailWithAnSslException() throws Exception {
        RandomCookie cr = new RandomCookie(RND), sr = new RandomCookie(RND);
        ECDHCrypt ephemeral = ephemeral();
        ClientHello hello = new ClientHello(cr, GM, new SessionId(RND), new CipherSuiteList(List.of(CipherSuite.ECC_SM4_SM3)));
        hello.extensions.add(new SupportedEllipticCurvesExtension(new int[] { 64 }));
        hello.extensions.add(new RenegotiationInfoExtension(new byte[0], new byte[0]));
        // Byte-array keys compare by identity, which is enough because the map is only iterated;
        // insertion order keeps failures in handshake order.
        Map<byte[], Parser> messages = new LinkedHashMap<>();
        messages.put(wire(hello), (in, len) -> new ClientHello(in, len));
        messages.put(wire(new ServerHello(GM, sr, new SessionId(RND), CipherSuite.ECC_SM4_SM3, 0)), (in, len) -> new ServerHello(in, len));
        messages.put(wire(new CertificateMsg(server[0].certificates)), (in, len) -> new CertificateMsg(in));
        messages.put(wire(new CertificateRequest(server[0].certificates, null, null, GM)), (in, len) -> new CertificateRequest(in, GM));
        messages.put(wire(new SKESM2DHE(ephemeral, server[0].privateKey, cr, sr, RND, null, GM)),
                (in, len) -> new SKESM2DHE(in, server[0].publicKey, cr, sr, null, GM));
        messages.put(wire(new CKEPKEA(GM, RND, server[1].publicKey)), (in, len) -> new CKEPKEA(GM, GM, RND, in, len, server[1].privateKey));
        // Any ephemeral pair can parse the point, because only the sent public point is read from
        // the stream.
        messages.put(wire(new CKESM2DH(ephemeral().getPublicKey())), (in, len) -> new CKESM2DH(ephemeral, in));
        messages.put(wire(new Finished(GM, hashOf(new byte[1]), Finished.SERVER, masterSecret(cr, sr), CipherSuite.ECC_SM4_SM3)),
                (in, len) -> new Finished(GM, in, CipherSuite.ECC_SM4_SM3));
        for (Map.Entry<byte[], Parser> m : messages.entrySet()) {
            byte[] body = bodyOf(m.getKey());
            // Every prefix of the body from 0 up to one byte short is tried, while the parser is
            // always told the full length, so it runs into the end of the input somewhere inside a
            // field.
            for (int cut = 0; cut < body.length; cut++) {
                HandshakeInStream in = stream(Arrays.copyOf(body, cut));
                String what = "type " + m.getKey()[0] + " cut to " + cut + " of " + body.length;
                // Any Throwable is caught first so that a runtime exception such as an index error
                // appears in the failure message of the instance check.
                Throwable t = assertThrows(Throwable.class, () -> m.getValue().parse(in, body.length), what);
                assertInstanceOf(SSLException.class, t, what + ": " + t);
            }
        }
    }

    /**
     * A length byte read at the end of the input is refused as an SSLException.
     */
    @Test
    void truncatedExplicitCurveParametersFailWithAnSslException() {
        // The two byte strings are whole messages that stop right after a curve type and some
        // fields of explicit curve parameters; both key exchange parsers must treat that as an
        // SSLException.
        ECDHCrypt ephemeral = ephemeral();
        RandomCookie cr = new RandomCookie(RND), sr = new RandomCookie(RND);
        for (String cut : new String[] { "01", "0200ff01" }) { // explicit prime / binary curve, cut short
            Throwable cke = assertThrows(Throwable.class, () -> new CKESM2DH(ephemeral, stream(hex(cut))));
            assertInstanceOf(SSLException.class, cke, "ClientKeyExchange " + cut + ": " + cke);
            Throwable ske = assertThrows(Throwable.class, () -> new SKESM2DHE(stream(hex(cut)), server[0].publicKey, cr, sr, null, GM));
            assertInstanceOf(SSLException.class, ske, "ServerKeyExchange " + cut + ": " + ske);
        }
    }

    @Test
    void malformedFieldsAreProtocolErrors() throws Exception {
        // The session ID is empty so the fixed part of the body is of known size, and each test
        // tail is appended as an extension block.
        byte[] fixed = bodyOf(wire(new ClientHello(new RandomCookie(RND), GM, new SessionId(new byte[0]),
                new CipherSuiteList(List.of(CipherSuite.ECC_SM4_SM3)))));
        String[] badHelloTails = {
                "0009" + "000a000500020040ff",   // elliptic_curves of odd length
                "000a" + "000a0006000200400000", // curve list shorter than its extension
                "0006" + "ff0100020000",         // renegotiation_info longer than its data
                "0005" + "123400020102",         // extensions longer than their block
        };
        for (String tail : badHelloTails) {
            byte[] body = cat(fixed, hex(tail));
            // The body length passed matches the bytes given, so each failure comes from an inner
            // length that disagrees with its container, not from the end of the input.
            assertThrows(SSLProtocolException.class, () -> new ClientHello(stream(body), body.length), tail);
        }
        // The session ID length byte is 0x21 (33), one more than allowed, and 33 bytes follow,
        // then a two-byte suite list and one compression method, so the rest of the message is
        // well formed.
        byte[] longSessionId = cat(hex("0101"), new byte[32], hex("21"), new byte[33], hex("0002e0130100"));
        assertThrows(SSLProtocolException.class, () -> new ClientHello(stream(longSessionId), longSessionId.length));

        byte[] oneCert = bodyOf(wire(new CertificateMsg(server[0].certificates)));
        // The new list length is the body length minus the 3-byte list length and one more byte,
        // so the list ends one byte before its single certificate does.
        int shorter = oneCert.length - 3 - 1; // the list ends inside its certificate
        System.arraycopy(new byte[] { (byte) (shorter >> 16), (byte) (shorter >> 8), (byte) shorter }, 0, oneCert, 0, 3);
        assertThrows(SSLProtocolException.class, () -> new CertificateMsg(stream(oneCert)), "list length");

        // A certificate type list of length 1, then a names block of 5 holding one 3-byte name:
        // the lengths agree, so construction succeeds and the bad name only fails when
        // getAuthorities decodes it.
        assertThrows(SSLProtocolException.class, new CertificateRequest(stream(hex("0140" + "0005" + "0003010203")), GM)::getAuthorities);
        // Here the names block says 4 while its entry needs 5 bytes, so the constructor itself
        // throws.
        assertThrows(SSLProtocolException.class, () -> new CertificateRequest(stream(hex("0140" + "0004" + "0003010203")), GM));
    }

    @Test
    void recordMacIsHmacSm3OverSequenceTypeVersionLengthAndData() throws Exception {
        byte[] key = randomBytes(32);
        // The MAC secret is 32 random bytes, and the same bytes are kept in key for the reference
        // computation.
        ConnectionKeys keys = new ConnectionKeys(new SecretKeySpec(key, "HmacSM3"), null, null);
        MAC mac = MAC.newMac(MacAlg.SM3, GM, keys);
        assertNull(keys.macSecret, "newMac clears the MAC secret");

        byte[] first = randomBytes(40);
        // The first record uses sequence number 0 and bytes 5 to 34 of the buffer; the second uses
        // sequence number 1, which shows that each compute call advances the sequence.
        assertArrayEquals(recordMac(key, 0, 23, Arrays.copyOfRange(first, 5, 35)), mac.compute((byte) 23, first, 5, 30, false));
        byte[] second = randomBytes(300);
        assertArrayEquals(recordMac(key, 1, 22, second), mac.compute((byte) 22, ByteBuffer.wrap(second), false));

        ConnectionKeys refused = new ConnectionKeys(new SecretKeySpec(key, "HmacSM3"), null, null);
        // Asking for the NULL MAC while a MAC secret is supplied is refused with a
        // CryptoException.
        assertThrows(CryptoException.class, () -> MAC.newMac(MacAlg.NULL, GM, refused));
        assertNull(refused.macSecret, "cleared even when no MAC is made");
    }

    // ---------------------------------------------------------------- helpers

    private interface Parser {
        /**
         * Lets the truncation test pair each written message with the constructor that parses it,
         * taking the body length declared in the header.
         */
        void parse(HandshakeInStream in, int messageLength) throws Exception;
    }

    /** type(1) length(3) body as written to a HandshakeOutStream and flushed. */
    private static byte[] wire(HandshakeMessage m) throws IOException {
        // sendRecord is overridden to collect the bytes instead of sending them, and flush is
        // needed because the output stream buffers until then.
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        HandshakeOutStream out = new HandshakeOutStream(new HandshakeHash(false), null) {
            @Override
            void sendRecord(byte[] b, int off, int len) {
                captured.write(b, off, len);
            }
        };
        m.write(out);
        out.flush();
        return captured.toByteArray();
    }

    /** A stream at the body of a written message, its header checked. */
    private static HandshakeInStream body(byte[] wire, int type) throws IOException {
        // Reads and checks the 1-byte type and the 3-byte length, which must equal the wire length
        // minus the 4 header bytes, leaving the stream at the first body byte.
        HandshakeInStream in = stream(wire);
        assertEquals(type, in.getInt8());
        assertEquals(wire.length - 4, in.getInt24());
        return in;
    }

    private static HandshakeInStream stream(byte[] bytes) {
        // All the bytes are delivered as a single incoming record, so a parser reading past the
        // end hits the end of this record.
        HandshakeInStream in = new HandshakeInStream(new HandshakeHash(false));
        in.incomingRecord(bytes, 0, bytes.length);
        return in;
    }

    private static byte[] bodyOf(byte[] wire) { return Arrays.copyOfRange(wire, 4, wire.length); }

    private static byte[] message(int type, byte[] body) {
        // Builds a type byte and a 3-byte big-endian body length ahead of the body, the layout
        // that body() checks.
        return cat(new byte[] { (byte) type, (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length }, body);
    }

    private static HandshakeHash hashOf(byte[] messages) {
        HandshakeHash hash = new HandshakeHash(false);
        hash.update(messages, 0, messages.length);
        // The finished algorithm is set to SM3 after the data is added, so later Finished and
        // CertificateVerify use SM3 over exactly these bytes.
        hash.setFinishedAlg("SM3");
        return hash;
    }

    private static ECDHCrypt ephemeral() { return new ECDHCrypt(true, (String) null, RND); }

    private static SecretKey masterSecret(RandomCookie cr, RandomCookie sr) throws Exception {
        // A new random premaster with version 1.1 is made on every call, then turned into a master
        // secret with the SM3 PRF and both randoms.
        SecretKey premaster = new TlsPremasterSecretParameters(1, 1).generatePremasterkey(RND);
        return new TlsMasterSecretParameters(premaster, 1, 1, cr.random, sr.random, HashPRF.SM3).generateMasterKey();
    }

    private static byte[] recordMac(byte[] key, long seq, int type, byte[] data) {
        // The 13-byte header is the 8-byte sequence number, the content type, version bytes 1 and
        // 1, and a 2-byte data length, and it comes before the data in the HMAC input.
        byte[] header = ByteBuffer.allocate(13).putLong(seq).put((byte) type).put((byte) 1).put((byte) 1).putShort((short) data.length).array();
        return hmacSm3(key, cat(header, data));
    }

    private static byte[] hmacSm3(byte[] key, byte[] data) {
        HMac hmac = new HMac(new SM3Digest());
        hmac.init(new KeyParameter(key));
        hmac.update(data, 0, data.length);
        // SM3 produces 32 bytes, so the HMAC output and the digest below both fill a 32-byte
        // array.
        byte[] out = new byte[32];
        hmac.doFinal(out, 0);
        return out;
    }

    private static byte[] sm3(byte[] data) {
        byte[] out = new byte[32];
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        digest.doFinal(out, 0);
        return out;
    }

    private static boolean sm2Verifies(PublicKey key, byte[] message, byte[] derSignature) throws Exception {
        SM2Signer signer = new SM2Signer(); // default ID 1234567812345678
        // The signature is checked without any handshake state, so it confirms the format apart
        // from the message classes.
        signer.init(false, ECUtil.generatePublicKeyParameter(key));
        signer.update(message, 0, message.length);
        return signer.verifySignature(derSignature);
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RND.nextBytes(b);
        return b;
    }

    /**
     * Parses an even-length hex string into bytes; the tests use it to write expected and
     * malformed encodings.
     */
    private static byte[] hex(String s) { return HexFormat.of().parseHex(s); }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            // Joins the parts in argument order; an empty part adds nothing.
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
