/*
 * Routes JCA/JCE lookups to one shared Bouncy Castle provider instance, except for SM2 ciphers and
 * cert stores, which resolve through the installed providers.
 */
package cfca.sadk.tls.sun.security.ssl.sec;

import cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;

public final class JSSEJCE
{
	public final static Provider SADK = new BouncyCastleProvider();
	
	private JSSEJCE() {}
	
	/**
	 * SM2 transformations are looked up among the installed providers; every other transformation
	 * is taken from SADK.
	 */
	public static Cipher getCipher(String transformation) 
			throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		if (transformation.startsWith("SM2"))
			return Cipher.getInstance(transformation);
		return Cipher.getInstance(transformation,SADK);
	}
	
	public static KeyAgreement getAgreement(String algorithm) throws NoSuchAlgorithmException
	{
		return KeyAgreement.getInstance(algorithm, SADK);
	}
	
	public static CertificateFactory getCertificateFactory() 
		throws CertificateException
	{
		return CertificateFactory.getInstance("X.509", SADK);
	}
	
	/**
	 * Always asks for a "Collection" store from the installed providers; the algorithm argument is
	 * not used.
	 */
	public static CertStore getCertStore(String algorithm, CollectionCertStoreParameters parameters)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
		return CertStore.getInstance("Collection", parameters);
	}
}
