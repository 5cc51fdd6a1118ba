/*
 * Turns certificate and key material into JSSE objects for the GM TLS provider: trust managers,
 * key managers and a ready SSLContext. Trust certificates are read from a .cer/.der or .p7b file
 * into an in-memory BKS keystore. Two SM2 key pairs, signer and cipher, are loaded from files,
 * validated and stored in a second in-memory BKS keystore under a random password. Both keystores
 * use the BouncyCastle provider, while the factories and the context come from JSSEProvider. The
 * overloads funnel from CertBean to paths to parsed objects, ending at the X509Cert-array and
 * private-key overloads.
 */
package cfca.sadk.tls.kse;

import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;
import cfca.sadk.system.SecureRandoms;
import cfca.sadk.tls.sun.security.ssl.JSSEProvider;
import cfca.sadk.tls.sun.security.ssl.sec.JSSEJCE;
import cfca.sadk.tls.sun.security.validator.GMCertificateException;
import cfca.sadk.tls.sun.security.validator.TLSValidator;
import cfca.sadk.tls.util.Args;
import cfca.sadk.tls.util.Loggings;
import cfca.sadk.util.Base64;
import cfca.sadk.util.CertUtil;
import cfca.sadk.util.KeyUtil;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * helper for CFCA TLS/SSL JSSE
 */
public class KeystoreUtils
{
    /**
     * singleton
     */
    public final static KeystoreUtils INSTANCE = new KeystoreUtils();

    /**
     * Supplies the "BKS" keystore type and the "SM2" KeyFactory used below.
     */
    private final Provider provider = new BouncyCastleProvider();
    /**
     * Supplies the "GMTLSv1.1" SSLContext and the "GMTX509" trust and key manager factories.
     */
    private final Provider jsse = JSSEProvider.INSTANCE;

    // FOR SINGLETON
    private KeystoreUtils()
    {

    }

    /**
     * Re-parses DER bytes into a java.security.cert.Certificate, the type KeyStore entries need,
     * rather than X509Cert.
     */
    private Certificate certFrom(byte[] encoding) throws Exception
    {
        final CertificateFactory fact = JSSEJCE.getCertificateFactory();
        return fact.generateCertificate(new ByteArrayInputStream(encoding));
    }

    /**
     * Returns the Base64 text of a 32-byte SM3 digest, so each result is 44 characters. A null
     * input digests zero bytes instead of failing. The result depends only on the encoding, which
     * makes it usable as an alias.
     */
    private String hashImprint(byte[] encoding)
    {
        final byte[] imprint = new byte[32];
        final SM3Digest digest = new SM3Digest();

        if (encoding != null)
            digest.update(encoding, 0, encoding.length);

        digest.doFinal(imprint, 0);

        return Base64.toBase64String(imprint);
    }

    /**
     * build <tt>SSLContext</tt> with CertBean
     */
    public SSLContext buildSSLContext(CertBean certBean) throws Exception
    {
        // Trust managers are built first, so a missing or unsupported trust file throws before any
        // key file is read. If the bean has no signer path, kms is null and init gets no key
        // managers from this class.
        final TrustManager[] tms = buildTrustManager(certBean);
        final KeyManager[] kms = buildKeyManager(certBean);

        final SSLContext context = SSLContext.getInstance("GMTLSv1.1", jsse);
        // Each call uses a new SecureRandom, and the context is returned already initialised.
        context.init(kms, tms, new SecureRandom());

        return context;
    }

    public SSLContext buildSSLContext(String certBeanFile) throws Exception
    {
        return buildSSLContext(new CertBean(certBeanFile));
    }

    public TrustManager[] buildTrustManager(CertBean certBean) throws Exception
    {
        final TrustManagerFactory tmFactory = buildTrustManagerFactory(certBean);
        return tmFactory == null ? null : tmFactory.getTrustManagers();
    }

    public TrustManager[] buildTrustManager(String certsFilePath) throws Exception
    {
        final TrustManagerFactory tmFactory = buildTrustManagerFactory(certsFilePath);
        return tmFactory == null ? null : tmFactory.getTrustManagers();
    }

    public TrustManager[] buildTrustManager(X509Cert[] cacerts) throws Exception
    {
        final TrustManagerFactory tmFactory = buildTrustManagerFactory(cacerts);
        return tmFactory == null ? null : tmFactory.getTrustManagers();
    }

    public TrustManagerFactory buildTrustManagerFactory(CertBean certBean) throws Exception
    {
        if (certBean == null)
            throw new Exception("certBean=null");

        return buildTrustManagerFactory(certBean.getTrustsFilePath());
    }

    public TrustManagerFactory buildTrustManagerFactory(String certsFilePath) throws Exception
    {
        // Args.notEmpty checks the path before use. The path must then name an existing regular
        // file, so a directory fails the isFile test.
        final File file = new File(Args.notEmpty(certsFilePath, "certsFilePath"));

        if (file.exists() == false)
            throw new Exception("file not found certsFilePath=" + certsFilePath);

        if (file.isFile() == false)
            throw new Exception("not file certsFilePath=" + certsFilePath);

        // The format is chosen by the lower-cased file name. "CA.CER" is read as one DER
        // certificate and "chain.P7B" as a PKCS#7 bundle; any other suffix, such as .pem, throws.
        final String postfix = file.getName().toLowerCase();
        X509Cert[] cacerts = null;

        if (postfix.endsWith(".cer") || postfix.endsWith(".der"))
            cacerts = new X509Cert[]
            {
                new X509Cert(certsFilePath)
            };
        else if (postfix.endsWith(".p7b"))
            cacerts = CertUtil.parseP7B(certsFilePath);
        else
            throw new Exception("do not support certsFilePath=" + certsFilePath);

        return buildTrustManagerFactory(cacerts);
    }

    public TrustManagerFactory buildTrustManagerFactory(X509Cert[] cacerts) throws Exception
    {
        // An empty array throws. An array whose entries are all null passes and yields a factory
        // over an empty keystore.
        if (cacerts == null || cacerts.length == 0)
            throw new Exception("cacerts==null/length==0");

        final KeyStore keystore = KeyStore.getInstance("BKS", provider);
        // load(null, null) creates an empty keystore in memory; nothing is read from or written to
        // disk.
        keystore.load(null, null);

        byte[] encoding = null;
        String alias = null;

        for (int i = 0; i < cacerts.length; i++)
        {
            if (cacerts[i] != null)
            {
                encoding = cacerts[i].getEncoded();
                // The alias is the SM3 imprint of the encoding. The same certificate listed twice
                // gets the same alias, so the second setCertificateEntry replaces the first and
                // only one entry remains.
                alias = hashImprint(encoding);

                keystore.setCertificateEntry(alias, certFrom(encoding));
            }
        }

        final TrustManagerFactory tmFactory = TrustManagerFactory.getInstance("GMTX509", jsse);
        tmFactory.init(keystore);

        return tmFactory;
    }
    
    
    public KeyManager[] buildKeyManager(CertBean certBean) throws Exception
    {
        final KeyManagerFactory kmFactory = buildKeyManagerFactory(certBean);
        return kmFactory == null ? null : kmFactory.getKeyManagers();
    }
    
    public KeyManager[] buildKeyManager(String scerPath, String scerPass, String ecerPath, String ecerPass) throws Exception
    {
        final KeyManagerFactory kmFactory = buildKeyManagerFactory(scerPath, scerPass, ecerPath, ecerPass);
        return kmFactory == null ? null : kmFactory.getKeyManagers();
    }
    
    
    public KeyManager[] buildKeyManager(PrivateKey sm2Skey, X509Cert sm2Scer, PrivateKey sm2Ekey,
                X509Cert sm2Ecer) throws Exception
    {
        final KeyManagerFactory kmFactory = buildKeyManagerFactory(sm2Skey, sm2Scer, sm2Ekey, sm2Ecer);
        return kmFactory == null ? null : kmFactory.getKeyManagers();
    }
    
    

    
    /**
     * build SM2 based JSSE KeyManagerFactory
     */
    public KeyManagerFactory buildKeyManagerFactory(CertBean certBean) throws Exception
    {
        if (certBean == null)
            throw new Exception("certBean=null");
        
        return buildKeyManagerFactory(certBean.getSigSM2FilePath(), certBean.getSigSM2FilePass(),
                        certBean.getEncSM2FilePath(), certBean.getEncSM2FilePass());
    }
    
    /**
     * build SM2 based JSSE KeyManagerFactory
     *
     * @return KeyManagerFactory, or null if scerPath is null
     */
    public KeyManagerFactory buildKeyManagerFactory(String scerPath, String scerPass, String ecerPath, String ecerPass) throws Exception
    {
        // A null signer path means no key material: the method returns null, and the callers pass
        // null key managers on. Once the signer path is given, the signer password and both cipher
        // values are required.
        if (scerPath != null)
        {
            if (scerPass == null)
                throw new Exception("scerPass==null");

            if (ecerPath == null || ecerPass == null)
                throw new Exception("ecerPath==null/ecerPass==null");
            
            // signer certification
            final PrivateKey sm2Skey = KeyUtil.getPrivateKeyFromSM2(scerPath, 
                            PasswordTool.restored(scerPass, "scerPass"));
            
            // cipher certification
            final PrivateKey sm2Ekey = KeyUtil.getPrivateKeyFromSM2(ecerPath, 
                            PasswordTool.restored(ecerPass, "ecerPass"));
            
            // Key and certificate are read from the same path, so each file must hold both. Both
            // private keys are read before either certificate is checked, so a wrong password
            // fails before validation.
            final X509Cert sm2Scer = CertUtil.getCertFromSM2(scerPath);
            
            try
            {
                // A certificate that fails TLSValidator is logged and the same exception is
                // rethrown; if the signer check fails, the cipher file is never validated.
                TLSValidator.validate(sm2Scer);
            }
            catch (GMCertificateException ex)
            {
                Loggings.ERROR.error("signer cert check failed", ex);
                throw ex;
            }
            
            final X509Cert sm2Ecer = CertUtil.getCertFromSM2(ecerPath);
            
            try
            {
                TLSValidator.validate(sm2Ecer);
            }
            catch (GMCertificateException ex)
            {
                Loggings.ERROR.error("cipher cert check failed", ex);
                throw ex;
            }
            
            return buildKeyManagerFactory(sm2Skey, sm2Scer, sm2Ekey, sm2Ecer);
        }

        return null;
    }
    
    /**
     * build SM2 based JSSE KeyManagerFactory
     */
    public KeyManagerFactory buildKeyManagerFactory(PrivateKey sm2Skey, 
            X509Cert sm2Scer, PrivateKey sm2Ekey, X509Cert sm2Ecer) throws Exception
    {
        // All four arguments are required, and these checks run before any key work, so nothing is
        // half built.
        if (sm2Skey == null || sm2Scer == null)
            throw new Exception("sm2Skey==null/sm2Scer==null");

        if (sm2Ekey == null || sm2Ecer == null)
            throw new Exception("sm2Ekey==null/sm2Ecer==null");
        
        // random password protecting the in-memory keystore entries
        final char[] password = Base64.toBase64String(
                SecureRandoms.getInstance().genBytes(12)).toCharArray();

        // re-encode signer and cipher keys with the BC provider
        final KeyFactory keyFactory = KeyFactory.getInstance("SM2", provider);
        // Each key is decoded again from its PKCS#8 encoding with the BouncyCastle SM2 KeyFactory,
        // so the BKS keystore holds keys of its own provider whatever provider made the inputs.
        final PrivateKey sKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(sm2Skey.getEncoded()));
        final PrivateKey eKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(sm2Ekey.getEncoded()));

        final byte[] scoding = sm2Scer.getEncoding();
        final byte[] ecoding = sm2Ecer.getEncoding();

        // Aliases join serial number, SM3 imprint and a role suffix, so the signer and cipher
        // entries stay distinct even if both certificates share a serial number.
        final String sigAlias = String.format("GMSSLSN%s-%s@signer", 
                sm2Scer.getStringSerialNumber(), hashImprint(scoding));
        
        final String encAlias = String.format("GMSSLSN%s-%s@cipher", 
                sm2Ecer.getStringSerialNumber(), hashImprint(ecoding));

        // Each entry gets a one-certificate chain, with no issuer certificates attached.
        final Certificate[] schain = new Certificate[]
        { 
                certFrom(scoding) 
        };
        final Certificate[] echain = new Certificate[]
        { 
                certFrom(ecoding) 
        };

        final KeyStore keystore = KeyStore.getInstance("BKS", provider);
        keystore.load(null, null);
        // Both entries share one password: 12 random bytes in Base64, 16 characters, held only for
        // this call. The same array must go to init below so the key manager can recover the keys.
        keystore.setKeyEntry(sigAlias, sKey, password, schain);
        keystore.setKeyEntry(encAlias, eKey, password, echain);
        
        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("GMTX509", jsse);
        keyManagerFactory.init(keystore, password);

        return keyManagerFactory;
    }

}
