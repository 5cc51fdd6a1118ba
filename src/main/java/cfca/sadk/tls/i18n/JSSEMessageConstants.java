package cfca.sadk.tls.i18n;

/**
 * Resource bundle keys used by JSSEMessage. Each value must exist in the JSSEMessage bundle.
 * Otherwise the formatting overloads return the missing-key text, and the one-argument getMessage
 * throws. The parameters named in each description fill the MessageFormat placeholders {0}, {1} in
 * the order given, so a bundle pattern must expect that many arguments.
 */
public interface JSSEMessageConstants
{
    /**
     * given key missing from message bundle, the first parameter is the missing key
     */
    String messageBundle_missing                    = "cfca.sadk.tls.resources.missing";
    
    /**
     * parameter missing, first parameter is the parameter name
     */
    String parameters_missing                       = "cfca.sadk.tls.parameters.missing";
    
    /**
     * the parameter must be initialized, and the 1st parameter is the parameter name
     */
    String parameters_notInitialized                = "cfca.sadk.tls.parameters.notInitialized";
    
    /**
     * the parameter not valid, the 1st parameter is the parameter name
     */
    String parameters_notValid                      = "cfca.sadk.tls.parameters.notValid";
    
    /**
     * parameter not allow NULL, the first parameter is the parameter name, the 2nd is the value
     */
    String parameters_notAllowNULL                  = "cfca.sadk.tls.parameters.notAllowNULL";
   
    /**
     * parameter must be a positive number, the first parameter is the parameter name
     */
    String parameters_mustBePositive                = "cfca.sadk.tls.parameters.mustBePositive";
    
    /**
     * parameter must be a non negative number, the first parameter is the parameter name
     */
    String parameters_mustNotNegative               = "cfca.sadk.tls.parameters.mustNotNegative";
    
    /**
     * parameter must be an RAW PrivateKey, the first parameter is the parameter name
     */
    String parameters_mustBeRAW                     = "cfca.sadk.tls.parameters.mustBeRAW";
        
    /**
     * parameter must be a MasterSecret, and the first parameter is the parameter name
     */
    String parameters_mustBeMasterSecret            = "cfca.sadk.tls.parameters.mustBeMasterSecret";
    
    
    /**
     * parameter must be a major version of TLS protocol, the first parameter is the parameter value
     */
    String parameters_majorVersion                  = "cfca.sadk.tls.parameters.majorVersion";
    
    /**
     * parameter must be a minor version of TLS protocol, the first parameter is the parameter value
     */
    String parameters_minorVersion                  = "cfca.sadk.tls.parameters.minorVersion";
    
    /**
     * encoded premaster secret length not exactly as expected
     */
    String parameters_premasterSecretEncodedNotExactly = "cfca.sadk.tls.parameters.premasterSecretEncodedNotExactly";
    
    /**
     * unable to generate key, the first parameter is the exception details
     */
    String runfailure_generateKey                   = "cfca.sadk.tls.runfailure.generateKey";
    
    /**
     * unexpected block size, the first parameter is the real block size
     */
    String runfailure_unexpectedBlockSize           = "cfca.sadk.tls.runfailure.unexpectedBlockSize";
    
    /**
     * operation limited to certain SSL versions
     */
    String runfailure_SSLVersionLimited             = "cfca.sadk.tls.runfailure.sslVersionLimited";
    
    /**
     * operation not allowed after negotiating, first parameter is the operation name
     */
    String runfailure_mustNotNegotiating            = "cfca.sadk.tls.runfailure.mustNotNegotiating";
    
}
