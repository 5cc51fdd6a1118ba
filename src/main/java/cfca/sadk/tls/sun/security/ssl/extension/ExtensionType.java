/*
 * Names hello extension types by their id; only two types have constants.
 */
package cfca.sadk.tls.sun.security.ssl.extension;

/**
 * Hello extension types, known by id; any other id gets a type named after it.
 */
public final class ExtensionType {

    public static final ExtensionType EXT_ELLIPTIC_CURVES = new ExtensionType(10, "elliptic_curves");

    public static final ExtensionType EXT_RENEGOTIATION_INFO = new ExtensionType(0xff01, "renegotiation_info");

    public final int id;

    public final String name;

    private ExtensionType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Ids 10 and 0xff01 return the shared constants, which lets HelloExtensions compare them with
     * ==. Any other id gets a new object on each call, so id 35 yields "type_35", and two such
     * objects are not ==.
     */
    static ExtensionType get(int id) {
        if (id == EXT_ELLIPTIC_CURVES.id) {
            return EXT_ELLIPTIC_CURVES;
        } else if (id == EXT_RENEGOTIATION_INFO.id) {
            return EXT_RENEGOTIATION_INFO;
        }
        return new ExtensionType(id, "type_" + id);
    }

    @Override
    public String toString() {
        return name;
    }
}
