package cfca.sadk.tls.javax.net.ssl;

import javax.net.ssl.SSLSession;

/**
 * Adds signature-algorithm queries to SSLSession. Either list is null when no algorithm can be
 * used for that side.
 */
public abstract class GMSSLSession implements SSLSession
{   
    /**
     * Returns the supported signature algorithms for local authentication.
     *
     * @return the supported signature algorithms for local authentication,
     *      or {@code null} if no may be used for local authentication
     */
    public abstract String[] getLocalSupportedSignatureAlgorithms();

    /**
     * Returns the supported signature algorithms for peer authentication.
     *
     * @return the supported signature algorithms for peer authentication,
     *      or {@code null} if no may be used for peer authentication
     */
    public abstract String[] getPeerSupportedSignatureAlgorithms();
}
