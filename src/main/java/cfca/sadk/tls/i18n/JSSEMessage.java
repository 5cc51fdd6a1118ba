package cfca.sadk.tls.i18n;

import cfca.sadk.tls.sun.security.ssl.Debugger;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Looks up messages in the "JSSEMessage" bundle. The bundle is chosen once, at class load, from
 * the JVM default locale.
 */
public final class JSSEMessage
{
    /**
     * Basename of the resource bundle for message translation.
     */
    private final static String basename = "JSSEMessage";
    
    /**
     * Current locale.
     */
    private final static Locale currentLocale = Locale.getDefault();
    
    /**
     * Resource bundle for message translation.
     * <br/>
     * The default locale of the running JVM instance purposely affects the ResourceBundle object of
     * this class for the whole life of the package scope.
     * <br/>
     * the default value of ResourceBundle is based on the default locale of the VM at the time
     * the ResourceBundle was inited, subsequent calls to Locale.setDefault will have no effect on it.
     */
    private final static ResourceBundle bundle = ResourceBundle.getBundle(basename, currentLocale);
    
    /**
     * retrieve the message by key
     */
    public final static String getMessage(String key)
    {
        // Unlike the formatting overloads, a missing key here is not caught, so ResourceBundle's
        // MissingResourceException reaches the caller.
        return bundle.getString(key);
    }
    
    /**
     * retrieve the message by key, and format it with given arguments
     */
    public final static String getMessage(String key, Object argument)
    {
        return getMessage(key, new Object[]{argument});
    }
    
    /**
     * retrieve the message by key and format it with given arguments
     */
    public final static String getMessage(String key, Object[] arguments)
    {
        // Any failure, such as a missing key or a bad pattern, is logged at debug level and
        // becomes a fallback text. Callers never get an exception from this overload.
        try
        {
            final MessageFormat format = new MessageFormat(bundle.getString(key));
            
            return format.format(arguments);
        }
        catch (Exception ex)
        {
            if (Debugger.handshaker.isDebugEnabled())
                Debugger.handshaker.debug("get message from {} failure by key={}: {}"
                        , basename, key, ex.getMessage());
            
            return getUnknownMessage(key);
        }
    }
    
    /**
     * Formats the bundle's missing-key template with the key. If that template is absent too, it
     * returns plain "Unknown key: " plus the key.
     */
    private final static String getUnknownMessage(String key)
    {
        try
        {
            return new MessageFormat(bundle.getString(JSSEMessageConstants.messageBundle_missing))
                    .format(new Object[]{key});
        }
        catch (Exception ex)
        {
            if (Debugger.handshaker.isDebugEnabled())
                Debugger.handshaker.debug("get message from {} failure by key={}: {}"
                    , basename, key, ex.getMessage());
            
            return "Unknown key: "+key;
        }
    }
    
}
