/*
 * Holds one SM2 key pair and combines it with a peer's keys to make a TLS premaster secret. The
 * pair either comes from certificate credentials or is generated freshly through the CryptoFactory
 * session. Both getSM2AgreedSecret variants run an MQV-style SM2 key agreement: the local static
 * private key is paired with this object's key pair, the peer's static and ephemeral public keys
 * are supplied, and the server's static point is given before the client's. Every failure is
 * rethrown as a RuntimeException.
 */
package cfca.sadk.tls.sun.security.ssl.sec;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2DHAlgorithmParameter;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.org.bouncycastle.jce.interfaces.ECPrivateKey;
import cfca.sadk.org.bouncycastle.jce.interfaces.ECPublicKey;
import cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;
import cfca.sadk.org.bouncycastle.jce.spec.MQVPrivateKeySpec;
import cfca.sadk.org.bouncycastle.jce.spec.MQVPublicKeySpec;
import cfca.sadk.tls.sun.security.ssl.Debugger;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class ECDHCrypt {

	static final Mechanism SM2 = new Mechanism("SM2");
	private PrivateKey privateKey;
	private ECPublicKey publicKey;

	// uses the key pair of the given credentials
	ECDHCrypt(SSLCredentials cipher) {
		if (cipher == null) {
			throw new RuntimeException("no cipher TLSCredentials");
		}
		privateKey = cipher.privateKey;
		// The public key comes from the certificate, so it must be an EC key or this cast throws
		// ClassCastException.
		publicKey = (ECPublicKey) cipher.getCertificate().getPublicKey();
	}

	public ECDHCrypt(boolean smFlag, String curveOid, SecureRandom random) {
		// When smFlag is true, curveOid is never looked up and SM2 parameters are used.
		this(smFlag, smFlag ? SM2Params.sm2ParameterSpec : ECNamedCurve.getECParameterSpec(curveOid), random);
	}

	// generates an ephemeral SM2 key pair; only SM2 is supported
	public ECDHCrypt(boolean smFlag, ECParameterSpec params, SecureRandom random) {
		try {
			KeyPair keypair = null;
			if (!smFlag) {
				// A request that is not SM2 is refused. The catch below turns this refusal into
				// the same RuntimeException that a generation failure produces.
				throw new SecurityException("ecc not support");
			} 
			Session session = CryptoFactory.singleton().session();
            // The 256-bit key pair is generated through the shared CryptoFactory session, not
            // through a provider KeyPairGenerator.
            keypair = session.generateKeyPair(SM2, 256);
			privateKey = keypair.getPrivate();
			publicKey = (ECPublicKey) keypair.getPublic();
		} catch (Exception e) {
			if (Debugger.handshaker.isDebugEnabled()) {
				Debugger.handshaker.debug("Could not generate ECDH keypair", e);
			}
			throw new RuntimeException("Could not generate ECDH keypair", e);
		}
	}

	public ECPublicKey getPublicKey() {
		return publicKey;
	}


	/**
	 * This is the client side. dAClient and PAClient are the client's static pair, PBServer is the
	 * server's static key, RBServer is the server's ephemeral key, and this object holds the
	 * client's ephemeral pair.
	 */
	public SecretKey getSM2AgreedSecret(ECPrivateKey dAClient, ECPublicKey PAClient, ECPublicKey PBServer, ECPublicKey RBServer) {
		try {
			// The static private key comes first, followed by this object's ephemeral private and
			// public keys.
			MQVPrivateKeySpec mqvPrivKey = new MQVPrivateKeySpec(dAClient, this.privateKey, this.publicKey);
			MQVPublicKeySpec mqvPubKey = new MQVPublicKeySpec(PBServer, RBServer);
			// The server's static point goes first and the client's second, the same order the
			// server-side variant uses, so both ends compute the same value.
			SM2DHAlgorithmParameter zParams = new SM2DHAlgorithmParameter(PBServer.getQ(), PAClient.getQ());
			KeyAgreement ka = JSSEJCE.getAgreement("SM2");
			ka.init(mqvPrivKey, zParams);
			ka.doPhase(mqvPubKey, true);
			// derive the 48-byte premaster secret
			byte[] premasterSecret = new byte[48];
			// The agreement writes its output into the 48-byte buffer starting at offset 0.
			ka.generateSecret(premasterSecret, 0);
			// The key is labelled as a TLS premaster secret.
			return new SecretKeySpec(premasterSecret, "TlsPremasterSecret");
		} catch (Exception e) {
			if (Debugger.handshaker.isDebugEnabled()) {
				Debugger.handshaker.debug("Could not generate secret", e);
			}
			throw new RuntimeException("Could not generate secret", e);
		}
	}

	/**
	 * This is the server side. The credentials give the server's static pair, PAClient and
	 * RAClient are the client's static and ephemeral keys, and this object holds the server's
	 * ephemeral pair.
	 */
	public SecretKey getSM2AgreedSecret(SSLCredentials credentials, ECPublicKey PAClient, ECPublicKey RAClient) {
		// Both credential keys must be EC keys, or these casts throw before the try block is
		// entered.
		ECPrivateKey dBServer = (ECPrivateKey) credentials.privateKey;
		ECPublicKey PBServer = (ECPublicKey) credentials.publicKey;
		try {
			MQVPrivateKeySpec mqvPrivKey = new MQVPrivateKeySpec(dBServer, this.privateKey, this.publicKey);
			MQVPublicKeySpec mqvPubKey = new MQVPublicKeySpec(PAClient, RAClient);
			SM2DHAlgorithmParameter zParams = new SM2DHAlgorithmParameter(PBServer.getQ(), PAClient.getQ());
			KeyAgreement ka = JSSEJCE.getAgreement("SM2");
			ka.init(mqvPrivKey, zParams);
			ka.doPhase(mqvPubKey, true);
			// derive the 48-byte premaster secret
			byte[] premasterSecret = new byte[48];
			ka.generateSecret(premasterSecret, 0);
			return new SecretKeySpec(premasterSecret, "TlsPremasterSecret");
		} catch (Exception e) {
			if (Debugger.handshaker.isDebugEnabled()) {
				Debugger.handshaker.debug("Could not generate secret", e);
			}
			throw new RuntimeException("Could not generate secret", e);
		}
	}

}
