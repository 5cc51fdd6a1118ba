/*
 * A base socket type that converts between its live JSSE settings and a GMSSLParameters snapshot.
 * Reading builds a fresh parameters object each time from the enabled suites, enabled protocols
 * and client-auth mode. Applying a snapshot writes those same fields back, and it leaves any
 * setting alone when the snapshot's array for it is null. getHandshakeSession is refused here and
 * left to subtypes.
 */
package cfca.sadk.tls.javax.net.ssl;

import cfca.sadk.tls.sun.security.validator.GMAlgorithmConstraints;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * The SSLSocket twin of GMSSLEngine
 */
public abstract class GMSSLSocket extends SSLSocket implements GMSSLTransfer
{
    /**
     * Constructs an unconnected socket
     */
    protected GMSSLSocket()
    {
        super();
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
        // Only the suites, the protocols and the client-auth mode are copied, so endpoint
        // identification and algorithm constraints stay unset in the result. Need is checked first
        // because the two flags cannot both be set on the snapshot.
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
        // A null argument changes nothing on the socket.
        if (cfcaSSLParameters != null)
        {
            // apply Cipher Suite List
            String[] cipherSuites = cfcaSSLParameters.getCipherSuites();
            // A null array in the snapshot keeps the socket's current suites or protocols, while
            // an empty array is passed on as it is.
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
        // The answer comes through getCFCASSLParameters, so a subtype that overrides that method
        // also decides what is returned here.
        return getCFCASSLParameters().getAlgorithmConstraints();
    }
}
