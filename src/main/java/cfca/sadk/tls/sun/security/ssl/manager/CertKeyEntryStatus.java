package cfca.sadk.tls.sun.security.ssl.manager;

import java.security.cert.Certificate;

/**
 * A key entry found by the key manager with the result of checking its certificate. Entries
 * sort by check result, OK first, then by the position of the key type they matched.
 */
final class CertKeyEntryStatus implements Comparable<CertKeyEntryStatus> {

    final int builderIndex;

    final int keyIndex;

    final String alias;

    final Certificate[] chain;

    final CertCheckResult checkResult;

    CertKeyEntryStatus(int builderIndex, int keyIndex, String alias, Certificate[] chain, CertCheckResult checkResult) {
        this.builderIndex = builderIndex;
        this.keyIndex = keyIndex;
        this.alias = alias;
        this.chain = chain;
        this.checkResult = checkResult;
    }

    @Override
    public int compareTo(CertKeyEntryStatus other) {
        // builderIndex and alias are not compared. Entries equal in result and key type compare as
        // 0, and a stable sort keeps them in the order found.
        int result = this.checkResult.compareTo(other.checkResult);
        if (result == 0) {
            result = Integer.compare(this.keyIndex, other.keyIndex);
        }
        return result;
    }

    @Override
    public String toString() {
        return alias + " (builder " + builderIndex + ", key type " + keyIndex + "): " + checkResult;
    }
}
