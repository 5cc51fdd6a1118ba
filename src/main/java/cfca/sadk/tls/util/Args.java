/*
 * Static checks that throw IllegalArgumentException naming the argument when it is null, or, for
 * strings, empty. Otherwise they hand the same value back unchanged.
 */
package cfca.sadk.tls.util;

/**
 * Argument checks that return the checked value, so they can be used inline.
 */
public final class Args {

    private Args() {
    }

    public static <T> T notNull(final T argument, final String name) {
        if (argument == null) {
            throw new IllegalArgumentException(name + " may not be null");
        }
        return argument;
    }

    public static String notEmpty(final String argument, final String name) {
        if (argument == null) {
            throw new IllegalArgumentException(name + " may not be null");
        }
        // Reached only after the null test; a string of spaces is not empty and passes.
        if (argument.isEmpty()) {
            throw new IllegalArgumentException(name + " may not be empty");
        }
        return argument;
    }
}
