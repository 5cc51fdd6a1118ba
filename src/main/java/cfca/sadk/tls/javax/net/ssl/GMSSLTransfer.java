package cfca.sadk.tls.javax.net.ssl;

import cfca.sadk.tls.sun.security.validator.GMAlgorithmConstraints;

import javax.net.ssl.SSLSession;

/**
 * Implemented by GMSSLEngine, so callers can read and apply GMSSLParameters and algorithm
 * constraints without knowing the concrete engine.
 */
public interface GMSSLTransfer
{
    /**
     * HandshakeSession involved in the context.
     */
    SSLSession getHandshakeSession();
    
    /**
     * retrieve the GMSSLParameters which presents the SSLEngine has
     * 
     * @return GMSSLParameters which presents the engine has
     */
    GMSSLParameters getCFCASSLParameters();
    
    /**
     * apply the given parameters to the GMSSLEngine
     * 
     * @param cfcaSSLParameters,  the parameters to be applied
     */
    void setCFCASSLParameters(GMSSLParameters cfcaSSLParameters);
    
    /**
     * @return AlgorithmConstraints help to control the use of cryptographic algorithms
     */
    GMAlgorithmConstraints getAlgorithmConstraints();
     
}
