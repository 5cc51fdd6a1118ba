/*
 * Implements the JSSE TrustManagerFactory SPI. Each engineInit builds one X509TrustManager through
 * the subclass's getInstance and marks the factory initialized, and engineGetTrustManagers hands
 * that manager back in a one-element array. GMPKIXFactory is the concrete variant, producing a
 * GMX509TrustManager from either a keystore or PKIX builder parameters.
 */
package cfca.sadk.tls.sun.security.ssl.manager;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathParameters;
import java.security.cert.PKIXBuilderParameters;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

public abstract class GMX509TrustManagerFactory extends TrustManagerFactorySpi {
  private X509TrustManager trustManager = null;

  /**
   * Set only after getInstance returns, so a failed init leaves the previous manager and state in
   * place.
   */
  private boolean isInitialized = false;

  GMX509TrustManagerFactory() {}

  protected void engineInit(KeyStore keystore) throws KeyStoreException {
    if (keystore == null)
      throw new KeyStoreException("missing trust store"); 
    // A later init replaces the manager; arrays already returned keep the old one.
    this.trustManager = getInstance(keystore);
    this.isInitialized = true;
  }

  abstract X509TrustManager getInstance(KeyStore keystore) throws KeyStoreException;

  abstract X509TrustManager getInstance(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException;

  protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
    // No null check here; GMPKIXFactory.getInstance rejects a null spec itself.
    this.trustManager = getInstance(spec);
    this.isInitialized = true;
  }

  protected TrustManager[] engineGetTrustManagers() {
    if (!this.isInitialized)
      throw new IllegalStateException("TrustManagerFactoryImpl is not initialized"); 
    // A new array on each call, holding the same manager instance until the next init.
    return new TrustManager[] { this.trustManager };
  }

  public static final class GMPKIXFactory extends GMX509TrustManagerFactory {
    X509TrustManager getInstance(KeyStore keystore) throws KeyStoreException {
      return new GMX509TrustManager(keystore);
    }

    /**
     * Accepts only CertPathTrustManagerParameters that wrap PKIXBuilderParameters, and raises a
     * distinct InvalidAlgorithmParameterException for each other case.
     */
    X509TrustManager getInstance(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
      if (spec == null)
        throw new InvalidAlgorithmParameterException("Parameters must be not null"); 
      if (!(spec instanceof CertPathTrustManagerParameters))
        throw new InvalidAlgorithmParameterException("Parameters must be CertPathTrustManagerParameters"); 
      CertPathParameters params = ((CertPathTrustManagerParameters)spec).getParameters();
      if (params == null)
        throw new InvalidAlgorithmParameterException("Encapsulated parameters must be not null"); 
      if (!(params instanceof PKIXBuilderParameters))
        throw new InvalidAlgorithmParameterException("Encapsulated parameters must be PKIXBuilderParameters"); 
      return new GMX509TrustManager((PKIXBuilderParameters)params);
    }
  }
}
