/*
 * Parses, holds and writes the extension block of a hello message. decodedFrom picks a class for
 * each extension by its type and appends it, and add appends one to be sent. length and send
 * encode the list with its 2-byte block length in front.
 */
package cfca.sadk.tls.sun.security.ssl.extension;

import cfca.sadk.tls.sun.security.ssl.HandshakeInStream;
import cfca.sadk.tls.sun.security.ssl.HandshakeOutStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/**
 * The extensions block of a hello message: a 2-byte length then the extensions. An empty block has
 * length 0 and writes nothing.
 */
public final class HelloExtensions {

    private final List<HelloExtension> list = new ArrayList<HelloExtension>();

    public HelloExtensions() {
    }

    /**
     * Each extension takes 4 header bytes plus its data, so len drops by extlen + 4 per round. A
     * block of 10 holding one 6-byte extension ends at 0, while an extension claiming 8 drives len
     * to -2 and fails below. Each extension class must read exactly extlen bytes for the stream to
     * stay aligned.
     */
    public void decodedFrom(HandshakeInStream s) throws IOException {
        int len = s.getInt16();
        while (len > 0) {
            int type = s.getInt16();
            int extlen = s.getInt16();
            ExtensionType extType = ExtensionType.get(type);
            HelloExtension ext;
            if (extType == ExtensionType.EXT_ELLIPTIC_CURVES) {
                ext = new SupportedEllipticCurvesExtension(s, extlen);
            } else if (extType == ExtensionType.EXT_RENEGOTIATION_INFO) {
                ext = new RenegotiationInfoExtension(s, extlen);
            } else {
                ext = new UnknownExtension(s, extlen, extType);
            }
            list.add(ext);
            len -= extlen + 4;
        }
        if (len != 0) {
            throw new SSLProtocolException("Error parsing extensions: extra data");
        }
    }

    public void add(HelloExtension ext) {
        list.add(ext);
    }

    /**
     * Matches on id, not on identity, and returns the first match or null.
     */
    public HelloExtension get(ExtensionType type) {
        for (HelloExtension ext : list) {
            if (ext.type.id == type.id) {
                return ext;
            }
        }
        return null;
    }

    /**
     * One empty renegotiation_info gives 2 + 5 = 7; send then writes 5 before the extension.
     */
    public int length() {
        if (list.isEmpty()) {
            return 0;
        }
        int length = 2;
        for (HelloExtension ext : list) {
            length += ext.length();
        }
        return length;
    }

    public void send(HandshakeOutStream s) throws IOException {
        int length = length();
        if (length == 0) {
            return;
        }
        s.putInt16(length - 2);
        for (HelloExtension ext : list) {
            ext.send(s);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (HelloExtension ext : list) {
            builder.append('\n').append(ext);
        }
        return builder.toString();
    }
}
