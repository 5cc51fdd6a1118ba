/*
 * A mutable holder for one socket's or engine's TLS settings, used to move them between objects.
 * Array properties are copied on the way in and on the way out, so a caller that edits an array
 * afterwards does not change the stored settings. The two client-authentication flags are kept
 * mutually exclusive: each setter clears the other flag. Any property left unset reads back as
 * null or false.
 */
package cfca.sadk.tls.javax.net.ssl;

import cfca.sadk.tls.sun.security.validator.GMAlgorithmConstraints;

/**
 * The settings of a GMTLS socket or engine: cipher suites, protocols, client authentication,
 * endpoint identification and algorithm constraints.
 */
public class GMSSLParameters
{
    private String[]                cipherSuites;
    
    private String[]                protocols;
    
    /**
     * At most one of wantClientAuth and needClientAuth is true. setWantClientAuth(true) followed
     * by setNeedClientAuth(false) leaves both of them false.
     */
    private boolean                 wantClientAuth;
    
    private boolean                 needClientAuth;
    
    /**
     * Null until it is set; nothing in this class checks the name.
     */
    private String                  identificationAlgorithm;
    
    private GMAlgorithmConstraints  algorithmConstraints;
    
    public GMSSLParameters()
    {
        super();
    }
    
    /**
     * Null passes through as null. Otherwise this makes a shallow copy, which is enough because
     * strings are immutable.
     */
    private static String[] clone(String[] s)
    {
        return (s == null) ? null : s.clone();
    }
    
    public String[] getCipherSuites()
    {
        return clone(cipherSuites);
    }
    
    public void setCipherSuites(String[] cipherSuites)
    {
        this.cipherSuites = clone(cipherSuites);
    }
    
    public String[] getProtocols()
    {
        return clone(protocols);
    }
    
    public void setProtocols(String[] protocols)
    {
        this.protocols = clone(protocols);
    }
    
    public boolean getWantClientAuth()
    {
        return wantClientAuth;
    }
    
    /**
     * requesting client authentication clears the requirement of it
     */
    public void setWantClientAuth(boolean wantClientAuth)
    {
        this.wantClientAuth = wantClientAuth;
        this.needClientAuth = false;
    }
    
    public boolean getNeedClientAuth()
    {
        return needClientAuth;
    }
    
    /**
     * requiring client authentication clears the request of it
     */
    public void setNeedClientAuth(boolean needClientAuth)
    {
        this.needClientAuth = needClientAuth;
        this.wantClientAuth = false;
    }
    
    public String getEndpointIdentificationAlgorithm()
    {
        return identificationAlgorithm;
    }
    
    public void setEndpointIdentificationAlgorithm(String algorithm)
    {
        this.identificationAlgorithm = algorithm;
    }
    
    public GMAlgorithmConstraints getAlgorithmConstraints()
    {
        return algorithmConstraints;
    }
    
    public void setAlgorithmConstraints(GMAlgorithmConstraints constraints)
    {
        this.algorithmConstraints = constraints;
    }
}
