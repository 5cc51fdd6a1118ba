/*
 * Wraps a certificate chain and an optional private key for the TLS layer, taking the public key
 * from the first certificate and collecting the issuer of every certificate. Two static builders
 * split the peer or key-manager material into a pair: index 0 holds signing credentials and index
 * 1 holds encryption credentials.
 */
package cfca.sadk.tls.sun.security.ssl.sec;

import cfca.sadk.org.bouncycastle.jce.interfaces.ECPublicKey;
import cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

public final class SSLCredentials
{
	public final PrivateKey privateKey;
	public final PublicKey publicKey;
	public final X509Certificate[] certificates;
	public final Set<X500Principal> issuerX500Principals;
	
	public SSLCredentials(List<X509Certificate> certificates)
	{
		this(null,certificates.toArray(new X509Certificate[0]));
	}
	
	public SSLCredentials(X509Certificate[] certificates)
	{
		this(null,certificates);
	}
	
	/**
	 * With a null or empty array, publicKey is null and the issuer set is empty; the getters below
	 * then return null.
	 */
	public SSLCredentials(PrivateKey privateKey,X509Certificate[] certificates)
	{
		this.privateKey = privateKey;
		this.certificates = certificates;
		
		this.issuerX500Principals = new HashSet<X500Principal>();
		
		if (certificates != null && certificates.length > 0)
		{
			this.publicKey = certificates[0].getPublicKey();
			
			for (int i = 0; i < certificates.length; ++i)
				this.issuerX500Principals.add(certificates[i].getIssuerX500Principal());
		}
		else
			this.publicKey = null;
	}
	
	public final Principal getPrincipal()
	{
		if (this.certificates == null || this.certificates.length == 0)
			return null;
		else
			return this.certificates[0].getSubjectX500Principal();
	}
	
	public final byte[] getEncoded() throws CertificateEncodingException
	{
		if (this.certificates == null || this.certificates.length == 0)
			return null;
		else
			return this.certificates[0].getEncoded();
	}
	
	public final String getSigAlgName()
	{
		if (this.certificates == null || this.certificates.length == 0)
			return null;
		else
			return this.certificates[0].getSigAlgName();
	}
	
	public final boolean hasCertificates()
	{
		return this.certificates != null && this.certificates.length > 0;
	}
	
	public final X509Certificate getCertificate()
	{
		if (this.certificates == null || this.certificates.length == 0)
			return null;
		else
			return this.certificates[0];
	}
	
	/**
	 * Splits the peer list into two chains, each a run in which every certificate's subject equals
	 * the previous certificate's issuer. For [A,B,C,D] where B follows A, C does not follow B and
	 * D follows C, slot 0 gets {A,B} and slot 1 gets {C,D}. If the whole list is one chain, slot 1
	 * stays null. Certificates after a second break are dropped.
	 */
	public static SSLCredentials[] buildDoubleCredentials(X509Certificate[] peers)
	{
		if (peers == null || peers.length == 0)
			throw new IllegalArgumentException("null or zero peer certificates");
		
		SSLCredentials[] credentials = new SSLCredentials[2];
		
		int i = 0; int index = 0;
		
		X509Certificate[] signers = new X509Certificate[peers.length];
		
		signers[index++] = peers[i++];
		
		for (; i < peers.length; i++)
		{
			if (! peers[i].getSubjectDN().equals(peers[i-1].getIssuerDN()))
				break;
			signers[index++] = peers[i];
		}
		
		X509Certificate[] certs = new X509Certificate[index];
		System.arraycopy(signers, 0, certs, 0, certs.length);
		
		credentials[0] = new SSLCredentials(null,certs);
		
		if (i < peers.length)
		{
			X509Certificate[] ciphers = new X509Certificate[peers.length];
			
			index = 0;
			
			ciphers[index++] = peers[i++];
			
			for (; i < peers.length; i++)
			{
				if (! peers[i].getSubjectDN().equals(peers[i-1].getIssuerDN()))
					break;
				
				ciphers[index++] = peers[i];
			}
			
			certs = new X509Certificate[index];
			
			System.arraycopy(ciphers, 0, certs, 0, certs.length);
			
			credentials[1] = new SSLCredentials(null,certs);
		}
		
		return credentials;
	}
	
	final static X509Certificate[] NOCERTS = new X509Certificate[0];
	
	/**
	 * Both arrays are joined with the signers first. When only one is non-null it is cloned, and
	 * when both are null the shared empty NOCERTS is returned.
	 */
	public final static X509Certificate[] concat(X509Certificate[] signers,X509Certificate[] ciphers)
	{
		X509Certificate[] certs = null;
		
		if (signers != null && ciphers != null)
		{
			certs = new X509Certificate[signers.length + ciphers.length];
			
			int index = 0;
			
			System.arraycopy(signers, 0, certs, index, signers.length);
			
			index += signers.length;
			
			System.arraycopy(ciphers, 0, certs, index, ciphers.length);
		}
		else if (signers != null)
		{
			certs = signers.clone();
		}
		else if (ciphers != null)
		{
			certs = ciphers.clone();
		}
		else
		{
			certs = NOCERTS;
		}
		
		return certs;
	}
	
	
	/**
	 * A missing private key or empty chain for any alias makes the whole call return null. Key
	 * algorithms starting with "EC" count as "SM2", and only aliases whose private and public key
	 * types both equal keyAlgorithm are used. SM2 keys must also be on the SM2 curve.
	 */
	public final static SSLCredentials[] getTLSCredentials(X509ExtendedKeyManager km, String keyAlgorithm, String[] alias)
	{
		SSLCredentials[] credentials = new SSLCredentials[2];
		
		if (alias == null) return null;
		
		int count = 0;
		
		PrivateKey tempPrivateKey = null;
		X509Certificate[] certificates = null;
		String name = null;

        SSLCredentials[] others = new SSLCredentials[2];
        
		for (int i = 0; i < alias.length; ++i)
		{
			tempPrivateKey = km.getPrivateKey(alias[i]);

            if (tempPrivateKey == null) {
                return null;
            }
			
			certificates = km.getCertificateChain(alias[i]);

            if (certificates == null || certificates.length == 0) return null;
			
			PublicKey publicKey = certificates[0].getPublicKey();
			String prikType = tempPrivateKey.getAlgorithm();
			String pubkType = publicKey.getAlgorithm();

			if (prikType.startsWith("EC")) prikType = "SM2";

			if (pubkType.startsWith("EC")) pubkType = "SM2";

			if (prikType.equals(keyAlgorithm) && pubkType.equals(keyAlgorithm))
			{
				if (keyAlgorithm.equals("SM2") && (publicKey instanceof ECPublicKey))
				{
					ECPublicKey ecPublicKey = (ECPublicKey)publicKey;

					ECParameterSpec params = ecPublicKey.getParameters();
					
					if (!ECNamedCurve.isSM2NamedCurve(params)) // skip keys not on the SM2 curve
						continue;
				}
				
				// Tags are matched without regard to case, and a later alias with the same tag
				// replaces an earlier one.
				name = alias[i].toLowerCase();

				if (name.endsWith("@cipher"))
				{
					credentials[1] = new SSLCredentials(tempPrivateKey,certificates);

					++count;
				}
				else if (name.endsWith("@signer"))
				{
					credentials[0] = new SSLCredentials(tempPrivateKey,certificates);

					++count;
				}
				else
				{
					// count includes tagged aliases, so an untagged alias after two tagged ones
					// ends the scan.
					if (count >= 2) break;

					// Untagged aliases fill others by count. After "k@signer" sets count to 1, an
					// untagged "x" lands in others[1] and can fill the cipher slot.
					others[count++] = new SSLCredentials(tempPrivateKey,certificates);

					if (count >= 2) break;
				}
			}
		}

        for (int j = 0; j < credentials.length; j++) {
            if (credentials[j] == null && others[j] != null) {
                credentials[j] = others[j];
            }
        }

        // When only one role was found, the same credentials serve both roles; null is returned
        // only when neither was found.
        if (credentials[0] == null) {
            credentials[0] = credentials[1];
        }

        if (credentials[1] == null) {
            credentials[1] = credentials[0];
        }
		
		if (credentials[1] == null)
			return null;

		return credentials;
	}
}
