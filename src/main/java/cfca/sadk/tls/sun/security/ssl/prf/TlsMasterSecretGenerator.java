/*
 * Derives a 48-byte master secret from a premaster secret and the client and server randoms.
 * generateMasterKey first runs checkParameters, which requires a non-null RAW premaster and a
 * packed version found in the versions table. It then requires that version to equal TLS11SM. The
 * seed is client random followed by server random, and the PRF runs with the master-secret label
 * and the caller's hash settings. The premaster's leading version bytes are carried into the
 * result only for keys whose algorithm is "TlsPremasterSecret"; a DigestException surfaces as a
 * ProviderException.
 */
package cfca.sadk.tls.sun.security.ssl.prf;

import cfca.sadk.tls.i18n.JSSEMessage;
import cfca.sadk.tls.pure.CryptoException;
import cfca.sadk.tls.sun.security.ssl.ProtocolVersion;

import java.security.DigestException;
import java.security.ProviderException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class TlsMasterSecretGenerator implements TlsKeyMaterialsConstants {

    static final TlsMasterSecretGenerator INSTANCE = new TlsMasterSecretGenerator();

    /**
     * Must stay sorted ascending, because hasVersion looks values up with Arrays.binarySearch.
     */
    private static final int[] versions = { ProtocolVersion.TLS11SM.version };

    private TlsMasterSecretGenerator() {
        // empty
    }

    static boolean hasVersion(int version) {
        // binarySearch returns a negative insertion point when there is no exact match, so only
        // listed versions pass.
        return Arrays.binarySearch(versions, version) >= 0;
    }

    TlsMasterSecretKey generateMasterKey(TlsMasterSecretParameters params)
            throws CryptoException {
        int protocolVersion = checkParameters(params);

        // This is a second gate that narrows acceptance to TLS11SM, even if more entries are added
        // to versions.
        if (protocolVersion != ProtocolVersion.TLS11SM.version) {
            throw new CryptoException(
                    JSSEMessage.getMessage("cfca.sadk.tls.runfailure.sslVersionLimited"));
        }


        SecretKey premasterKey = params.getPremasterSecret();
        byte[] premaster = premasterKey.getEncoded();

        int premasterMajor;
        int premasterMinor;
        // Keys built by TlsPremasterSecretGenerator carry the version in bytes 0 and 1; any other
        // key gets -1 for both parts.
        if ("TlsPremasterSecret".equals(premasterKey.getAlgorithm())) {
            // The mask reads the byte as unsigned, so 0x81 gives 129 rather than -127.
            premasterMajor = premaster[0] & 0xFF;
            premasterMinor = premaster[1] & 0xFF;
        } else {
            premasterMajor = -1;
            premasterMinor = -1;
        }

        // 48 bytes is the fixed TLS master secret length, whatever hash the PRF uses.
        int mastkeyLength = 48;
        try {
            byte[] clientRandom = params.getClientRandom();
            byte[] serverRandom = params.getServerRandom();
            // Order matters: client random comes first and server random second, and swapping them
            // yields a different master secret.
            byte[] seed = TlsKeyMaterialsTools.concat(clientRandom,
                    serverRandom);

            byte[] master = TlsPrfGenerator.doTLS12PRF(premaster,
                    LABEL_MASTER_SECRET, seed, mastkeyLength,
                    params.getPrfHashParameters());
            return new TlsMasterSecretKey(master, premasterMajor, premasterMinor);
        } catch (DigestException e) {
            // DigestException is checked, so it is rethrown unchecked with the original as its
            // cause.
            throw new ProviderException(e);
        }
    }

    private int checkParameters(TlsMasterSecretParameters params) throws CryptoException {
        if (params == null) {
            throw new IllegalArgumentException(
                    JSSEMessage.getMessage("cfca.sadk.tls.parameters.notInitialized", "TlsMasterSecretParameters"));
        }
        if (params.getPremasterSecret() == null) {
            throw new IllegalArgumentException(
                    JSSEMessage.getMessage("cfca.sadk.tls.parameters.notInitialized",
                            "TlsMasterSecretParameters#PremasterSecret"));
        }
        if (!"RAW".equals(params.getPremasterSecret().getFormat())) {
            throw new IllegalArgumentException(
                    JSSEMessage.getMessage("cfca.sadk.tls.parameters.mustBeRAW",
                            "TlsMasterSecretParameters#PremasterSecret"));
        }

        // Packs the two parts into one int, for example major 3 and minor 3 give 0x0303 = 771.
        int protocolVersion = (params.getMajorVersion() << 8) | params.getMinorVersion();
        if (!hasVersion(protocolVersion)) {
            throw new CryptoException(
                    JSSEMessage.getMessage("cfca.sadk.tls.runfailure.sslVersionLimited"));
        }
        return protocolVersion;
    }


}
