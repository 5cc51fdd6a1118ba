/*
 * Holds the file paths and passwords needed to set up a GM TLS context: one trust-certificate
 * file, plus a signer and a cipher SM2 file, each with its password. Values come from explicit
 * arguments, a Properties object or a properties file read through loadProperties. They can be
 * changed later through chaining setters, and KeystoreUtils reads them back through the getters.
 */
package cfca.sadk.tls.kse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * JavaBean
 */
public final class CertBean
{
    // trust certificates
    private String  trustsFilePath  = null;
    
    // signer certificate
    private String  sigSM2FilePath  = null;
    
    /**
     * KeystoreUtils passes this through PasswordTool.restored, so it may be plain text or a value
     * produced by PasswordTool.encrypt.
     */
    private String  sigSM2FilePass  = null;
    
    // cipher certificate
    private String  encSM2FilePath  = null;
    
    private String  encSM2FilePass  = null;
    
    /**
     * <tt>void constructor</tt>
     */
    public CertBean()
    {
        super();
    }
    
    /**
     * <tt>constructor</tt>, loads the properties file at the given path
     */
    public CertBean(String configPath) throws IOException
    {
        // A null path yields an empty Properties, so every field stays null; a missing or
        // unreadable file throws IOException before any field is set.
        this(loadProperties(configPath));
    }
    
    /**
     * <tt>constructor</tt>
     */
    public CertBean(String trustsFilePath, String sigSM2FilePath, String sigSM2FilePass, 
            String encSM2FilePath, String encSM2FilePass)
    {
        super();
        
        this.trustsFilePath       = trustsFilePath;
        this.sigSM2FilePath       = sigSM2FilePath;
        this.sigSM2FilePass       = sigSM2FilePass;
        this.encSM2FilePath       = encSM2FilePath;
        this.encSM2FilePass       = encSM2FilePass;
    }
    
    /**
     * <tt>constructor</tt>
     */
    public CertBean(Properties properties)
    {
        super();
        
        // A null Properties leaves all five fields null, the same as the no-argument constructor.
        if (properties != null)
        {
            // Each field reads its own "gmssl." key with a null default, so an absent key leaves
            // that field null. For example, a file with only gmssl.trustsFilePath gives trust
            // managers, but KeystoreUtils then builds no key managers because the signer path is
            // null.
            this.trustsFilePath = properties.getProperty("gmssl.trustsFilePath", null);
            
            this.sigSM2FilePath = properties.getProperty("gmssl.sigSM2FilePath", null);
            this.sigSM2FilePass = properties.getProperty("gmssl.sigSM2FilePass", null);
            
            this.encSM2FilePath = properties.getProperty("gmssl.encSM2FilePath", null);
            this.encSM2FilePass = properties.getProperty("gmssl.encSM2FilePass", null);
        }
    }
    
    
	/**
	 * Reads the file in Properties format; the finally block closes the stream whether or not load
	 * succeeds, and any IOException from opening, reading or closing reaches the caller.
	 */
	private static Properties loadProperties(String configPath) throws IOException
	{
	    final Properties properties = new Properties();
	    
	    if (configPath != null)
	    {
	        FileInputStream in = null;
	        
	        try
	        {
	            in = new FileInputStream(new File(configPath));
	            
	            properties.load(in);
	        }
	        finally
	        {
	            if (in != null)
	                in.close();
	        }
	    }
	    
	    return properties;
	}
    
    
    
    
    public String getTrustsFilePath()
    {
        return trustsFilePath;
    }

    /**
     * Setters return this so calls chain, e.g. new
     * CertBean().setTrustsFilePath(a).setSigSM2FilePath(b).
     */
    public CertBean setTrustsFilePath(String trustsFilePath)
    {
        this.trustsFilePath = trustsFilePath;
        return this;
    }

    
    public String getSigSM2FilePath()
    {
        return sigSM2FilePath;
    }

    public CertBean setSigSM2FilePath(String sigSM2FilePath)
    {
        this.sigSM2FilePath = sigSM2FilePath;
        return this;
    }

    
    public String getSigSM2FilePass()
    {
        return sigSM2FilePass;
    }

    public CertBean setSigSM2FilePass(String sigSM2FilePass)
    {
        this.sigSM2FilePass = sigSM2FilePass;
        return this;
    }

    
    public String getEncSM2FilePath()
    {
        return encSM2FilePath;
    }

    public CertBean setEncSM2FilePath(String encSM2FilePath)
    {
        this.encSM2FilePath = encSM2FilePath;
        return this;
    }

    
    public String getEncSM2FilePass()
    {
        return encSM2FilePass;
    }

    public CertBean setEncSM2FilePass(String encSM2FilePass)
    {
        this.encSM2FilePass = encSM2FilePass;
        return this;
    }




    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder(256);
        
        builder.append("CertBean [trustsFilePath=");
        builder.append(this.trustsFilePath);
        
        builder.append(", sigSM2FilePath=");
        builder.append(this.sigSM2FilePath);
        
        // Both passwords print as a fixed mask whatever their value, including null, so the text
        // never shows them.
        builder.append(", sigSM2FilePass=");
        builder.append("********");
        
        builder.append(", encSM2FilePath=");
        builder.append(this.encSM2FilePath);
        
        builder.append(", encSM2FilePass=");
        builder.append("********");
        
        builder.append("]");
        
        return builder.toString();
    }
    
    
    
}
