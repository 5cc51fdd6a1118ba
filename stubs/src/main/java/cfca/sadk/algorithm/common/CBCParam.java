/* Stand-in for the toolkit's CBC parameter: the IV of a CBC mechanism (written for this project
   from its callers). */
package cfca.sadk.algorithm.common;

public class CBCParam {

    private final byte[] iv;

    public CBCParam(byte[] iv) {
        this.iv = iv == null ? null : iv.clone();
    }

    public byte[] getIv() {
        return iv == null ? null : iv.clone();
    }
}
