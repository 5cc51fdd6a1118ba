/*
 * Turns protocol names into a deduplicated list of versions sorted in ascending order. It also
 * keeps the names in the same order, plus the highest version. Unknown names throw
 * IllegalArgumentException while the list is built, so every instance holds only known versions.
 */
package cfca.sadk.tls.sun.security.ssl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An immutable, sorted list of enabled protocol versions.
 */
final class ProtocolList {

    private final List<ProtocolVersion> protocols;

    private final String[] protocolNames;

    // the highest version, NONE when the list is empty
    final ProtocolVersion max;

    ProtocolList(String[] names) {
        if (names == null) {
            throw new IllegalArgumentException("Protocols may not be null");
        }
        List<ProtocolVersion> versions = new ArrayList<ProtocolVersion>(names.length);
        for (String name : names) {
            ProtocolVersion version = ProtocolVersion.valueOf(name);
            // Duplicates are found by version number, so a repeated name adds one entry.
            if (!versions.contains(version)) {
                versions.add(version);
            }
        }
        // The ascending order lets selectProtocolVersion stop at the first version that is too
        // high and makes the last entry the maximum.
        Collections.sort(versions);
        this.protocols = Collections.unmodifiableList(versions);
        this.protocolNames = new String[versions.size()];
        for (int i = 0; i < protocolNames.length; i++) {
            protocolNames[i] = versions.get(i).name;
        }
        this.max = versions.isEmpty() ? ProtocolVersion.NONE : versions.get(versions.size() - 1);
    }

    boolean contains(ProtocolVersion protocolVersion) {
        return protocols.contains(protocolVersion);
    }

    Collection<ProtocolVersion> collection() {
        return protocols;
    }

    /**
     * The highest enabled version not above the requested one, or null when there is none.
     */
    ProtocolVersion selectProtocolVersion(ProtocolVersion protocolVersion) {
        // For example, with [SSLv2Hello 0x0002, GMTLSv1.1 0x0101], a request for 0x0101 gives
        // GMTLSv1.1, one for 0x0100 gives SSLv2Hello and one for 0x0001 gives null.
        ProtocolVersion selected = null;
        for (ProtocolVersion v : protocols) {
            if (v.version > protocolVersion.version) {
                break;
            }
            selected = v;
        }
        return selected;
    }

    String[] toStringArray() {
        // A copy is returned, so callers cannot change the stored names.
        return protocolNames.clone();
    }

    @Override
    public String toString() {
        return protocols.toString();
    }
}
