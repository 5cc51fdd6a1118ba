package cfca.sadk.tls.javax.net.ssl;

import cfca.sadk.tls.sun.security.validator.GMAlgorithmConstraints;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;

/**
 * Base engine that keeps the peer host and port. It maps its enabled suites, protocols and
 * client-auth mode to and from GMSSLParameters.
 */
public abstract class GMSSLEngine extends SSLEngine implements GMSSLTransfer
{
    private String  peerHost= null;
    
    /**
     * -1 means no port was given, as with the no-argument constructor.
     */
    private int     peerPort= -1;
    
    /**
     * Constructs an instance with all attributes in the default states
     */
    protected GMSSLEngine()
    {
        super();
    }
    
    /**
     * Constructor with the peer host and port
     */
    protected GMSSLEngine(String host, int port)
    {
        super();
        
        this.peerHost = host;
        
        this.peerPort = port;
    }

    /**
     * retrieve the configured peer host
     */
    @Override
    public String getPeerHost()
    {
        return peerHost;
    }
    
    @Override
    public int getPeerPort()
    {
        return peerPort;
    }
    
    /**
     * @throws UnsupportedOperationException, as usual, implemented by Sub-type
     */
    @Override
    public SSLSession getHandshakeSession()
    {
        throw new UnsupportedOperationException();
    }
    
    
    // Implement GMSSLTransfer interface
    
    @Override
    public GMSSLParameters getCFCASSLParameters()
    {
        // A new object is built on every call. The engine only takes values back through
        // setCFCASSLParameters. Need is checked before want because SSLEngine treats the two flags
        // as exclusive.
        final GMSSLParameters cfcaSSLParameters = new GMSSLParameters();
        
        // copy the Cipher Suite List
        cfcaSSLParameters.setCipherSuites(getEnabledCipherSuites());
        
        // copy the Protocol List
        cfcaSSLParameters.setProtocols(getEnabledProtocols());
        
        // copy client auth mode
        if (getNeedClientAuth())
            cfcaSSLParameters.setNeedClientAuth(true);
        else if (getWantClientAuth())
            cfcaSSLParameters.setWantClientAuth(true);
        
        return cfcaSSLParameters;
    }
    
    @Override
    public void setCFCASSLParameters(GMSSLParameters cfcaSSLParameters)
    {
        // A null argument is ignored. Null suite or protocol lists leave the engine's current
        // lists in place. With neither need nor want set, setWantClientAuth(false) also clears any
        // need flag.
        if (cfcaSSLParameters != null)
        {
            // apply Cipher Suite List
            String[] cipherSuites = cfcaSSLParameters.getCipherSuites();
            if (cipherSuites != null)
                setEnabledCipherSuites(cipherSuites);
            
            // apply Protocol(s)
            String[] protocols = cfcaSSLParameters.getProtocols();
            if (protocols != null)
                setEnabledProtocols(protocols);
            
            // apply client auth mode
            if (cfcaSSLParameters.getNeedClientAuth())
                setNeedClientAuth(true);
            else if (cfcaSSLParameters.getWantClientAuth())
                setWantClientAuth(true);
            else
                setWantClientAuth(false);
        }
    }
    
    
    @Override
    public GMAlgorithmConstraints getAlgorithmConstraints()
    {
        // Read from a freshly built parameters object, not from any field of this engine.
        return getCFCASSLParameters().getAlgorithmConstraints();
    }
}
