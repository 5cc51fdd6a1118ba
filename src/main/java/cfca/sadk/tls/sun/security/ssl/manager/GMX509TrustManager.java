/*
 * Decides whether a peer's X.509 chain is trusted, through the JSSE X509TrustManager methods and
 * overloads that take a Socket or GMSSLEngine. Every entry point ends in one private checkTrusted.
 * When a live handshake is reachable, it checks the leaf against the peer identity and builds
 * algorithm constraints. It then looks the chain up in this manager's cache, and only on a miss
 * runs a TLSValidator and caches the result. The client and server validators are each created
 * once, from either the keystore's trusted certificates or the supplied PKIX parameters.
 */
package cfca.sadk.tls.sun.security.ssl.manager;

import cfca.sadk.tls.javax.net.ssl.GMSSLEngine;
import cfca.sadk.tls.javax.net.ssl.GMSSLSocket;
import cfca.sadk.tls.javax.net.ssl.GMSSLTransfer;
import cfca.sadk.tls.sun.security.ssl.Debugger;
import cfca.sadk.tls.sun.security.ssl.sec.SSLAlgorithmConstraints;
import cfca.sadk.tls.sun.security.util.GMSSLHelper;
import cfca.sadk.tls.sun.security.validator.GMAlgorithmConstraints;
import cfca.sadk.tls.sun.security.validator.TLSValidator;
import cfca.sadk.tls.sun.security.validator.TLSValidatorVariant;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

final class GMX509TrustManager extends GMX509ExtendedTrustManager implements X509TrustManager {
  private final Collection<X509Certificate> trustedCerts;
  private final PKIXBuilderParameters pkixParams;
  /**
   * Built on first use by the double-checked getter below; volatile so a thread that reads a
   * non-null value also sees a fully constructed validator.
   */
  private volatile TLSValidator clientValidator;
  /**
   * Set eagerly by the PKIX constructor, lazily by the keystore one.
   */
  private volatile TLSValidator serverValidator;
  /** Chains this manager validated; another manager's trusted chains never reach it. */
  private final LRUTrustCerts trustedChains = new LRUTrustCerts();
  
  /**
   * Keystore path: pkixParams stays null, so getValidator later builds both validators from
   * trustedCerts.
   */
  GMX509TrustManager(KeyStore keystore) throws KeyStoreException {
    this.pkixParams = null;
    
    this.trustedCerts = GMSSLHelper.getTrustedCerts(keystore);
    showTrustedCerts();
  }
  
  /**
   * PKIX path: the server validator is built here and its trusted certificates become
   * trustedCerts, so getAcceptedIssuers reflects the parameters; the client validator is still
   * built lazily.
   */
  GMX509TrustManager(PKIXBuilderParameters params) {
    this.pkixParams = params;
    
    TLSValidator validator = getValidator(TLSValidatorVariant.TLS_SERVER);
    this.trustedCerts = validator.getTrustedCertificates();
    this.serverValidator = validator;
    showTrustedCerts();
  }
  
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    checkTrusted(chain, authType, (Socket)null, true);
  }
  
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    checkTrusted(chain, authType, (Socket)null, false);
  }
  
  public X509Certificate[] getAcceptedIssuers() {
    return this.trustedCerts.toArray(new X509Certificate[0]);
  }
  
  public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
    checkTrusted(chain, authType, socket, true);
  }
  
  public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
    checkTrusted(chain, authType, socket, false);
  }
  
  public void checkClientTrusted(X509Certificate[] chain, String authType, GMSSLEngine engine) throws CertificateException {
    checkTrusted(chain, authType, engine, true);
  }
  
  public void checkServerTrusted(X509Certificate[] chain, String authType, GMSSLEngine engine) throws CertificateException {
    checkTrusted(chain, authType, engine, false);
  }
  
  private final void checkTrusted(X509Certificate[] chain, String authType, Socket socket, boolean isClient) throws CertificateException {
    GMSSLTransfer transfer = null;
    // Only a connected GMSSLSocket can supply a handshake session; any other or unconnected socket
    // gives a null transfer, which skips the identity check and algorithm constraints.
    if (socket != null && socket.isConnected() && socket instanceof GMSSLSocket)
      transfer = (GMSSLSocket)socket; 
    checkTrusted(chain, authType, transfer, isClient);
  }
  
  private final void checkTrusted(X509Certificate[] chain, String authType, GMSSLTransfer transfer, boolean isClient) throws CertificateException {
    GMAlgorithmConstraints constraints = null;
    if (transfer != null) {
      SSLSession session = transfer.getHandshakeSession();
      // An identity check needs the handshake in progress, so without a session the chain is
      // refused rather than checked without identity.
      if (session == null)
        throw new CertificateException("No handshake session"); 
      String identityAlg = transfer.getCFCASSLParameters().getEndpointIdentificationAlgorithm();
      // A null or empty endpoint identification algorithm falls back to "TCP".
      if (identityAlg != null && identityAlg.length() != 0) {
        GMSSLHelper.checkIdentity(session, chain[0], identityAlg, isClient);
      } else {
        GMSSLHelper.checkIdentity(session, chain[0], "TCP", isClient);
      } 
      // With a null transfer, constraints stay null when passed to validate.
      constraints = new SSLAlgorithmConstraints(transfer, false);
    } 
    // The identity check above runs before this lookup, so a cached chain must still match the
    // current peer.
    X509Certificate[] trustedChain = this.trustedChains.findTrustedChain(chain, isClient);
    if (trustedChain == null) {
      // The argument checks run only on a cache miss; findTrustedChain returns null for a null or
      // empty chain, so such a chain always reaches them.
      TLSValidator validator = checkTrustedInit(chain, authType, isClient);
      trustedChain = GMSSLHelper.validate(validator, chain, constraints, authType, isClient);
      // If validate throws, nothing is cached and the exception reaches the caller.
      this.trustedChains.putTrustedChain(trustedChain, isClient);
      if (Debugger.handshaker.isDebugEnabled()) {
        StringBuilder builder = new StringBuilder(2048);
        builder.append("\nFound trusted certificate:");
        if (trustedChain == null || trustedChain.length < 1) {
          builder.append("NONE");
        } else {
          // Only the last element is logged, the end of the validated chain opposite the leaf at
          // index 0.
          builder.append(trustedChain[trustedChain.length - 1]);
        } 
        Debugger.handshaker.debug(builder.toString());
      } 
    } else {
      Debugger.handshaker.debug("Found trusted certificate form cache");
    } 
  }
  
  private final TLSValidator checkTrustedInit(X509Certificate[] chain, String authType, boolean isClient) {
    if (chain == null || chain.length == 0)
      throw new IllegalArgumentException("null or zero-length certificate chain"); 
    if (authType == null || authType.length() == 0)
      throw new IllegalArgumentException("null or zero-length authentication type"); 
    TLSValidator validator = null;
    if (isClient) {
      validator = getSingletonClientValidator();
    } else {
      validator = getSingletonServerValidator();
    } 
    return validator;
  }
  
  /**
   * Double-checked locking: the unlocked read serves the common case, and the re-read under the
   * lock keeps two threads from both building a client validator.
   */
  private final TLSValidator getSingletonClientValidator() {
    TLSValidator validator = this.clientValidator;
    if (validator == null)
      synchronized (this) {
        validator = this.clientValidator;
        if (validator == null) {
          validator = getValidator(TLSValidatorVariant.TLS_CLIENT);
          this.clientValidator = validator;
        } 
      }  
    return validator;
  }
  
  /**
   * Same pattern for the server validator, which the PKIX constructor may already have set.
   */
  private final TLSValidator getSingletonServerValidator() {
    TLSValidator validator = this.serverValidator;
    if (validator == null)
      synchronized (this) {
        validator = this.serverValidator;
        if (validator == null) {
          validator = getValidator(TLSValidatorVariant.TLS_SERVER);
          this.serverValidator = validator;
        } 
      }  
    return validator;
  }
  
  private void showTrustedCerts() {
    if (Debugger.handshaker.isDebugEnabled()) {
      StringBuilder builder = new StringBuilder();
      if (this.trustedCerts == null) {
        builder.append("\nnone trusted cert:");
      } else {
        for (X509Certificate cert : this.trustedCerts) {
          builder.append("\nadding as trusted cert:");
          builder.append("\n  Subject: " + cert.getSubjectX500Principal());
          builder.append("\n  Issuer:  " + cert.getIssuerX500Principal());
          builder.append("\n  Algorithm: " + cert.getPublicKey().getAlgorithm() + "; Serial number: 0x" + cert.getSerialNumber().toString(16));
          builder.append("\n  Valid from " + cert.getNotBefore() + " until " + cert.getNotAfter());
          builder.append('\n');
        } 
      } 
      Debugger.handshaker.debug(builder.toString());
    } 
  }
  
  private TLSValidator getValidator(TLSValidatorVariant variant) {
    TLSValidator validator;
    // pkixParams takes precedence; trustedCerts is used only by managers built from a keystore.
    if (this.pkixParams == null) {
      validator = TLSValidator.getInstance(variant, this.trustedCerts);
    } else {
      validator = TLSValidator.getInstance(variant, this.pkixParams);
    } 
    return validator;
  }
}
