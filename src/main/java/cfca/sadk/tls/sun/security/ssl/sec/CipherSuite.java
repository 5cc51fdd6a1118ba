/*
 * Registers the known suites at class load in two insertion-ordered maps, keyed by id and by name,
 * and resolves wire ids and configured names against them. Each suite bundles a key exchange, a
 * bulk cipher and a MAC, and every suite gets SM3 as its PRF hash and TLS11SM as its lowest
 * version. valueOf(int) never fails: an unregistered id yields a fresh, non-allowed suite.
 * allowedCipherSuites lists the allowed entries in registration order.
 */
package cfca.sadk.tls.sun.security.ssl.sec;

import cfca.sadk.tls.sun.security.ssl.HandshakeInStream;
import cfca.sadk.tls.sun.security.ssl.ProtocolVersion;
import cfca.sadk.tls.sun.security.ssl.prf.HashPRF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cipher suites of GMTLSv1.1. Known suites are singletons, so they compare by identity; an id
 * that is not known becomes an unknown suite that is never negotiable.
 */
public final class CipherSuite {

    /**
     * Both maps must be declared above the constants. Static initializers run in text order, and
     * add() would otherwise meet null maps.
     */
    private static final Map<Integer, CipherSuite> idMap = new LinkedHashMap<Integer, CipherSuite>();

    private static final Map<String, CipherSuite> nameMap = new LinkedHashMap<String, CipherSuite>();

    public static final CipherSuite C_NULL = add("SSL_NULL_WITH_NULL_NULL", 0x0000, false,
            KeyExchangeAlgorithm.K_NULL, CipherBulk.B_NULL, MacAlg.NULL);

    // signalling cipher suite value of secure renegotiation
    public static final CipherSuite C_SCSV = add("TLS_EMPTY_RENEGOTIATION_INFO_SCSV", 0x00FF, false,
            KeyExchangeAlgorithm.K_SCSV, CipherBulk.B_NULL, MacAlg.NULL);

    public static final CipherSuite ECC_SM4_SM3 = add("ECC_SM4_SM3", 0xE013, true,
            KeyExchangeAlgorithm.K_SM2PKEA_SM2DSA, CipherBulk.B_SM4_128, MacAlg.SM3);

    /**
     * This is registered after ECC_SM4_SM3, so allowedCipherSuites lists ECC_SM4_SM3 first.
     */
    public static final CipherSuite ECDHE_SM4_SM3 = add("ECDHE_SM4_SM3", 0xE011, true,
            KeyExchangeAlgorithm.K_ECDHE_SM2DSA, CipherBulk.B_SM4_128, MacAlg.SM3);

    public final String name;

    public final int id;

    public final KeyExchangeAlgorithm keyExchange;

    public final CipherBulk cipher;

    public final MacAlg macAlg;

    public final HashPRF prfAlg;

    public final boolean allowed;

    // the lowest protocol version that has this suite, and the first one that no longer has it
    public final int supported;

    public final int obsoleted;

    private CipherSuite(String name, int id, boolean allowed, KeyExchangeAlgorithm keyExchange,
            CipherBulk cipher, MacAlg macAlg) {
        this.name = name;
        this.id = id;
        this.allowed = allowed;
        this.keyExchange = keyExchange;
        this.cipher = cipher;
        this.macAlg = macAlg;
        this.prfAlg = HashPRF.SM3;
        // Every suite, including C_NULL and unknown ones, gets the same version range. No 16-bit
        // version value exceeds 0xFFFF.
        this.supported = ProtocolVersion.TLS11SM.version;
        this.obsoleted = 0xFFFF;
    }

    private static CipherSuite add(String name, int id, boolean allowed, KeyExchangeAlgorithm keyExchange,
            CipherBulk cipher, MacAlg macAlg) {
        CipherSuite suite = new CipherSuite(name, id, allowed, keyExchange, cipher, macAlg);
        idMap.put(id, suite);
        nameMap.put(name, suite);
        return suite;
    }

    public static CipherSuite valueOf(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Name must not be null");
        }
        CipherSuite suite = nameMap.get(name);
        if (suite == null) {
            throw new IllegalArgumentException("Unsupported CipherSuite: " + name);
        }
        return suite;
    }

    public static CipherSuite valueOf(int id) {
        // Masking keeps only the low 16 bits, so -1 and 0xFFFF look up the same entry.
        CipherSuite suite = idMap.get(id & 0xFFFF);
        if (suite == null) {
            String name = String.format("UNKNOWN_0x%04X", id & 0xFFFF);
            // A new unregistered object is made on each call. Since equals compares ids, two such
            // objects for one id are still equal.
            suite = new CipherSuite(name, id & 0xFFFF, false, KeyExchangeAlgorithm.K_NULL, CipherBulk.B_NULL, MacAlg.NULL);
        }
        return suite;
    }

    public static CipherSuite decodedFrom(HandshakeInStream in) throws IOException {
        return valueOf(in.getInt16());
    }

    /**
     * The suites that may be enabled, in the default order of preference.
     */
    public static Collection<CipherSuite> allowedCipherSuites() {
        List<CipherSuite> suites = new ArrayList<CipherSuite>();
        for (CipherSuite suite : idMap.values()) {
            if (suite.allowed) {
                suites.add(suite);
            }
        }
        // A read-only copy is returned, so callers cannot change the registry through it.
        return Collections.unmodifiableList(suites);
    }

    public boolean isNegotiable() {
        // All three must hold. Unknown suites and C_NULL fail at once because allowed is false.
        return allowed && keyExchange.isAvailable() && cipher.allowed;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends on the id alone, matching hashCode, which returns the id.
        return obj instanceof CipherSuite && ((CipherSuite) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
