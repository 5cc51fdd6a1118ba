/*
 * Lets a trust manager skip full validation for a leaf it has already accepted in the same
 * direction. Lookups key on the leaf's hex serial number followed by its subject. A hit counts
 * only when the cached leaf equals the presented one. Only that leaf's validity dates are
 * rechecked, with a tolerance of GMSSLConstants.certValidateDeviationSeconds.
 */
package cfca.sadk.tls.sun.security.ssl.manager;

import cfca.sadk.tls.sun.security.util.GMSSLConstants;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Cache of the chains one trust manager validated, kept separately for the client and server
 * directions and keyed by the leaf's serial number and subject.
 */
class LRUTrustCerts {
  private final Map<String, X509Certificate[]> clientCacheMap;
  
  private final Map<String, X509Certificate[]> serverCacheMap;
  
  LRUTrustCerts() {
    // Both maps receive the same configured size.
    int cacheSize = GMSSLConstants.cacheSizeOfCerts;
    // Synchronized wrappers, because handshake threads share their trust manager's instance.
    this.clientCacheMap = Collections.synchronizedMap(new LRULinkedHashMap<String, X509Certificate[]>(cacheSize));
    this.serverCacheMap = Collections.synchronizedMap(new LRULinkedHashMap<String, X509Certificate[]>(cacheSize));
  }
  
  public X509Certificate[] findTrustedChain(X509Certificate[] chain, boolean isClient) throws CertificateException {
    X509Certificate[] trustedChain = null;
    if (chain != null && chain.length != 0) {
      String key = buildSNWithDN(chain[0]);
      trustedChain = isClient ? this.clientCacheMap.get(key) : this.serverCacheMap.get(key);
      // serial number and subject alone do not prove it is the same certificate
      if (trustedChain != null && !trustedChain[0].equals(chain[0]))
        trustedChain = null; 
      // A cached hit can still throw here if the leaf has expired or is not yet valid; the other
      // chain members are not rechecked.
      if (trustedChain != null)
        checkCertDate(trustedChain[0]); 
    } 
    return trustedChain;
  }
  
  /**
   * Map.put returns the chain previously stored under the key, or null; a null or empty chain is
   * returned unchanged and not stored.
   */
  public X509Certificate[] putTrustedChain(X509Certificate[] chain, boolean isClient) {
    X509Certificate[] trustedChain = chain;
    if (chain != null && chain.length != 0) {
      String key = buildSNWithDN(chain[0]);
      trustedChain = isClient ? this.clientCacheMap.put(key, chain) : this.serverCacheMap.put(key, chain);
    } 
    return trustedChain;
  }
  
  /**
   * For example, serial 255 gives "ff" followed by the subject's string form, with no separator
   * between them.
   */
  private String buildSNWithDN(X509Certificate cert) {
    return (new StringBuilder(128))
      
      .append(cert.getSerialNumber().toString(16))
      .append(cert.getSubjectX500Principal())
      .toString();
  }
  
  /**
   * Seconds to milliseconds; for example, 300 seconds gives 300000 ms.
   */
  private static final long DEVIATION_MS_TIME = 1000L * GMSSLConstants.certValidateDeviationSeconds;
  
  private static void checkCertDate(X509Certificate cert) throws CertificateException {
    Date current = new Date();
    Date notBefore = cert.getNotBefore();
    // A date outside the tolerance window throws, while a date just past it but inside the window
    // is accepted.
    if (notBefore.after(current) && 
      !check(current, notBefore)) {
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
      throw new CertificateNotYetValidException(dateFormat.format(notBefore));
    } 
    Date notAfter = cert.getNotAfter();
    if (current.after(notAfter) && 
      !check(current, notAfter)) {
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
      throw new CertificateExpiredException(dateFormat.format(notAfter));
    } 
  }
  
  /**
   * Strict comparison: with 300000 ms of tolerance, a leaf that expired 299 s ago passes, and one
   * that expired exactly 300 s ago is rejected.
   */
  private static boolean check(Date date, Date certDate) {
    return (Math.abs(date.getTime() - certDate.getTime()) < DEVIATION_MS_TIME);
  }
}
