/*
 * Lazily creates a single Version instance and provides a fixed banner naming the product and its
 * build. version() uses double-checked locking on the volatile field. The first caller, holding
 * the class lock, asks the shared random source for 8 bytes, logs the banner, and only then
 * publishes the instance. Later callers return the instance without locking.
 */
package cfca.sadk.tls.util;

import cfca.sadk.system.SecureRandoms;

public final class Version {

    private static final String COMPANY_NAME = "Example Trust Services";
    private static final String PRODUCT_NAME = "GMTLS Standard";
    public static final String VERSION = "v3.4.3.1-20221219";

    /**
     * 单例.
     */
    private static volatile Version version;

    public static Version version() {

        if (Version.version != null) {
            return Version.version;
        }

        synchronized (Version.class) {

            // The second check under the lock means two threads that both pass the first check
            // create and log only one instance.
            if (Version.version != null) {
                return Version.version;
            }

            // initialized
            SecureRandoms.getInstance().genBytes(8);

            // version.
            Version verinfo = new Version();

            // The banner is logged before the field is assigned, so it appears once per loading of
            // this class.
            Loggings.ENVIRONMENT.info(verinfo.build());

            Version.version = verinfo;

            return Version.version;
        }
    }

    /**
     * Prints the banner to standard error, which creates the singleton and logs as a side effect.
     */
    public static void main(String[] args) {
        System.err.println(Version.version().build());
    }

    /**
     * Builds a new multi-line string on every call from the constants alone; it does not depend on
     * instance state.
     */
    public final String build() {
        StringBuilder builder = new StringBuilder(128);
        builder.append("\n");
        builder.append("\n ===================DeviceTLS version info===================");
        builder.append("\n 应用厂商: " + COMPANY_NAME);
        builder.append("\n 应用名称: " + PRODUCT_NAME);
        builder.append("\n 应用版本: " + VERSION);
        builder.append("\n ===================DeviceTLS version info===================");

        return builder.toString();
    }

}
