package cfca.sadk.tls.util;

/**
 * Basis types of an explicit characteristic-2 curve in ECParameters.
 */
public class ECBasisType {
    public static final short ec_basis_trinomial = 1;
    public static final short ec_basis_pentanomial = 2;

    /**
     * Any other value, 0 included, is invalid.
     */
    public static boolean isValid(short ecBasisType) {
        return ecBasisType == ec_basis_trinomial || ecBasisType == ec_basis_pentanomial;
    }
}
