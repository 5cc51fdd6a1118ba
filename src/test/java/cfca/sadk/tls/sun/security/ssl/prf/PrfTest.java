/*
 * Checks GMTLSv1.1 key derivation by recomputing each derived value with the SM3 PRF helper and
 * comparing the bytes. A premaster secret feeds the master secret, and the master secret feeds the
 * key block that TlsKeyMaterialParameters splits into MAC keys, cipher keys and IVs. The PRF
 * itself is checked against a P_hash built directly from the provider's HMAC-SM3. The remaining
 * tests pin the exact exception type and message that each parameter class throws for bad
 * versions, nulls, negative lengths and export sizes.
 */
package cfca.sadk.tls.sun.security.ssl.prf;

import static org.junit.jupiter.api.Assertions.*;

import cfca.sadk.tls.pure.CryptoException;
import cfca.sadk.tls.sun.security.ssl.sec.JSSEJCE;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** Key derivation of GMTLSv1.1: premaster, master secret, key block and the SM3 PRF. */
class PrfTest {

    /**
     * One PRF hash for every helper, so values computed by the test and by the classes under test
     * use the same function.
     */
    private static final HashPRF SM3 = HashPRF.SM3;
    /**
     * Client and server randoms start at different values, so swapping their order gives a
     * different seed.
     */
    private final byte[] clientRandom = filled(32, 0x11);
    private final byte[] serverRandom = filled(32, 0x22);

    /**
     * Counts up from start and wraps through the byte cast, so filled(3, 0xFE) gives FE FF 00.
     */
    private static byte[] filled(int n, int start) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (start + i);
        return b;
    }

    /**
     * copyOf pads a with zeros to the combined length, then b is written over that tail; [1,2] and
     * [3] give [1,2,3].
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Raw output of the PRF as bytes, exactly length long, so it can be sliced and compared with
     * keys from the other parameter classes.
     */
    private static byte[] prf(SecretKey secret, String label, byte[] seed, int length) {
        return new TlsPrfParameters(secret, label, seed, length, SM3).generateKey().getEncoded();
    }

    /**
     * Master secret for protocol version 1.1, the only version the derivation accepts.
     */
    private SecretKey master(SecretKey premaster, byte[] cr, byte[] sr) throws Exception {
        return new TlsMasterSecretParameters(premaster, 1, 1, cr, sr, SM3).generateMasterKey();
    }

    private SecretKey premaster() {
        return new TlsPremasterSecretParameters(1, 1).generatePremasterkey();
    }

    /**
     * A new premaster is 48 bytes that start with the version bytes and continue with random
     * bytes; given bytes are used unchanged.
     */
    @Test
    void premasterIsRandomWithVersionOrTheGivenBytes() {
        SecretKey random = new TlsPremasterSecretParameters(1, 1).generatePremasterkey();
        byte[] encoded = random.getEncoded();
        assertEquals(48, encoded.length);
        assertEquals("TlsPremasterSecret", random.getAlgorithm());
        assertArrayEquals(new byte[] {1, 1}, Arrays.copyOf(encoded, 2));
        // Two fresh premasters differ, which shows the bytes after the version are random.
        assertFalse(Arrays.equals(encoded, new TlsPremasterSecretParameters(1, 1).generatePremasterkey().getEncoded()));

        byte[] given = filled(48, 7);
        // The given bytes start 7, 8 rather than 1, 1, so the constructor does not write the
        // version over supplied bytes.
        assertArrayEquals(given, new TlsPremasterSecretParameters(1, 1, given).generatePremasterkey().getEncoded());
    }

    @Test
    void masterSecretIsPrfOfPremasterWithPremasterVersion() throws Exception {
        SecretKey premaster = premaster();
        SecretKey master = master(premaster, clientRandom, serverRandom);

        // PRF(premaster, "master secret", client_random || server_random)[48]
        assertArrayEquals(prf(premaster, "master secret", concat(clientRandom, serverRandom), 48), master.getEncoded());
        // Derivation is deterministic: the same inputs give the same master secret.
        assertArrayEquals(master.getEncoded(), master(premaster, clientRandom, serverRandom).getEncoded());
        // The seed is client random then server random, so swapping them changes the result.
        assertFalse(Arrays.equals(master.getEncoded(), master(premaster, serverRandom, clientRandom).getEncoded()));
    }

    @Test
    void keyMaterialFollowsTheKeyBlockLayout() throws Exception {
        // Arguments after the cipher name are cipher key length 16, export key length 0, IV length
        // 16 and MAC key length 32, matching the slices below.
        SecretKey master = master(premaster(), clientRandom, serverRandom);
        TlsKeyMaterials keys = new TlsKeyMaterialParameters(master, 1, 1, clientRandom, serverRandom, "SM4",
                16, 0, 16, 32, SM3).generateWorkKeys();

        // key block = PRF(master, "key expansion", server_random || client_random)
        byte[] block = prf(master, "key expansion", concat(serverRandom, clientRandom), 128);
        // 2×32 MAC + 2×16 key + 2×16 IV = 128 bytes, taken in order: client MAC 0–32, server MAC
        // 32–64, client key 64–80, server key 80–96, client IV 96–112, server IV 112–128.
        assertArrayEquals(Arrays.copyOfRange(block, 0, 32), keys.clientMacKey.getEncoded());
        assertArrayEquals(Arrays.copyOfRange(block, 32, 64), keys.serverMacKey.getEncoded());
        assertArrayEquals(Arrays.copyOfRange(block, 64, 80), keys.clientCipherKey.getEncoded());
        assertArrayEquals(Arrays.copyOfRange(block, 80, 96), keys.serverCipherKey.getEncoded());
        assertArrayEquals(Arrays.copyOfRange(block, 96, 112), keys.clientIv.getIV());
        assertArrayEquals(Arrays.copyOfRange(block, 112, 128), keys.serverIv.getIV());
        // The cipher keys carry the algorithm name passed to the parameters.
        assertEquals("SM4", keys.clientCipherKey.getAlgorithm());
    }

    /** Known answer: P_SM3 of RFC 5246 computed here with the provider's HMAC-SM3, two blocks. */
    @Test
    void prfIsTls12PHashOverHmacSm3() throws Exception {
        SecretKey secret = new SecretKeySpec(filled(48, 3), "TlsMasterSecret");
        byte[] seed = filled(32, 9);
        // An SM3 block is 32 bytes, so 40 bytes takes two blocks and the second is cut to 8.
        byte[] out = prf(secret, "client finished", seed, 40);
        assertEquals(40, out.length);
        // A request shorter than one block is also cut to the exact length.
        assertEquals(12, prf(secret, "client finished", seed, 12).length);

        // Builds P_hash independently: A(1) = HMAC(label‖seed), A(i) = HMAC(A(i−1)), and each
        // output block is HMAC(A(i)‖label‖seed).
        Mac hmac = Mac.getInstance("HMACSM3", JSSEJCE.SADK);
        hmac.init(new SecretKeySpec(secret.getEncoded(), "HMACSM3"));
        byte[] labelSeed = concat("client finished".getBytes(StandardCharsets.US_ASCII), seed);
        byte[] expected = new byte[0];
        byte[] a = labelSeed;
        // Runs twice for 40 bytes: after one pass there are 32 bytes, after two there are 64.
        while (expected.length < 40) {
            a = hmac.doFinal(a);
            expected = concat(expected, hmac.doFinal(concat(a, labelSeed)));
        }
        assertArrayEquals(Arrays.copyOf(expected, 40), out);
    }

    @Test
    void masterSecretRefusesWhatItsCodeRefuses() {
        SecretKey premaster = premaster();
        // Version 3.3 passes the constructor and is refused only by generateMasterKey, with a
        // CryptoException.
        CryptoException version = assertThrows(CryptoException.class, () ->
                new TlsMasterSecretParameters(premaster, 3, 3, clientRandom, serverRandom, SM3).generateMasterKey());
        assertEquals("The operation is limited to the GMTLSv1.1 protocol", version.getMessage());

        // Versions outside 0–255 fail in the constructor itself: 256 for major, −1 for minor.
        IllegalArgumentException major = assertThrows(IllegalArgumentException.class, () ->
                new TlsMasterSecretParameters(premaster, 256, 1, clientRandom, serverRandom, SM3));
        assertEquals("Invalid major version of the protocol: 256", major.getMessage());
        IllegalArgumentException minor = assertThrows(IllegalArgumentException.class, () ->
                new TlsMasterSecretParameters(premaster, 1, -1, clientRandom, serverRandom, SM3));
        assertEquals("Invalid minor version of the protocol: -1", minor.getMessage());
        // Null premaster and null randoms also fail in the constructor, and each message names the
        // missing parameter.
        IllegalArgumentException noPremaster = assertThrows(IllegalArgumentException.class, () ->
                new TlsMasterSecretParameters(null, 1, 1, clientRandom, serverRandom, SM3));
        assertEquals("Parameter premasterSecret is not initialized", noPremaster.getMessage());
        IllegalArgumentException noRandom = assertThrows(IllegalArgumentException.class, () ->
                new TlsMasterSecretParameters(premaster, 1, 1, clientRandom, null, SM3));
        assertEquals("Parameter serverRandom is not initialized", noRandom.getMessage());
    }

    @Test
    void keyMaterialRefusesWhatItsCodeRefuses() throws Exception {
        SecretKey master = master(premaster(), clientRandom, serverRandom);
        // The key's algorithm decides this case: the same bytes under "TlsPrf" instead of
        // "TlsMasterSecret" are refused.
        IllegalArgumentException notMaster = assertThrows(IllegalArgumentException.class, () ->
                new TlsKeyMaterialParameters(new SecretKeySpec(master.getEncoded(), "TlsPrf"), 1, 1,
                        clientRandom, serverRandom, "SM4", 16, 0, 16, 32, SM3));
        assertEquals("Parameter masterSecret must be a TlsMasterSecret key", notMaster.getMessage());

        IllegalArgumentException negative = assertThrows(IllegalArgumentException.class, () ->
                new TlsKeyMaterialParameters(master, 1, 1, clientRandom, serverRandom, "SM4", 16, 0, -1, 32, SM3));
        assertEquals("Parameter ivLength must not be a negative number", negative.getMessage());

        // For key material, the version is checked in generateWorkKeys and reported as
        // InvalidAlgorithmParameterException, not the CryptoException used by the master secret.
        InvalidAlgorithmParameterException version = assertThrows(InvalidAlgorithmParameterException.class, () ->
                new TlsKeyMaterialParameters(master, 3, 3, clientRandom, serverRandom, "SM4", 16, 0, 16, 32, SM3)
                        .generateWorkKeys());
        assertEquals("The operation is limited to the GMTLSv1.1 protocol", version.getMessage());

        // A non-zero export key length (5 here) is refused when keys are generated.
        RuntimeException export = assertThrows(RuntimeException.class, () ->
                new TlsKeyMaterialParameters(master, 1, 1, clientRandom, serverRandom, "SM4", 16, 5, 16, 32, SM3)
                        .generateWorkKeys());
        assertEquals("Export cipher suites must not be negotiated", export.getMessage());
    }

    @Test
    void prfAndPremasterRefuseWhatTheirCodeRefuses() {
        // Each case below throws from a constructor, so no PRF output is computed.
        SecretKey secret = new SecretKeySpec(new byte[48], "TlsMasterSecret");
        assertEquals("Parameter label must not be null", assertThrows(CryptoException.class,
                () -> new TlsPrfParameters(secret, null, new byte[1], 12, SM3)).getMessage());
        assertEquals("Parameter seed must not be null", assertThrows(CryptoException.class,
                () -> new TlsPrfParameters(secret, "l", null, 12, SM3)).getMessage());
        // The output length must be at least 1, so zero is refused.
        assertEquals("Parameter outputLength must be a positive number", assertThrows(CryptoException.class,
                () -> new TlsPrfParameters(secret, "l", new byte[1], 0, SM3)).getMessage());
        // The supplied premaster must be exactly 48 bytes, so 47 is refused.
        assertEquals("The encoded premaster secret must be exactly 48 bytes", assertThrows(
                IllegalArgumentException.class, () -> new TlsPremasterSecretParameters(1, 1, new byte[47])).getMessage());
        // The premaster constructor checks the major version range the same way the master secret
        // does.
        assertEquals("Invalid major version of the protocol: -1", assertThrows(
                IllegalArgumentException.class, () -> new TlsPremasterSecretParameters(-1, 1)).getMessage());
    }
}
