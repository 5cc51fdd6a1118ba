/*
 * Picks TLS key entries from one or more KeyStore builders and hands back the private key and
 * certificate chain for a chosen alias. To choose, it scans each builder's key entries and filters
 * them by key type, issuer, algorithm constraints and the leaf certificate's validity. The
 * surviving entries are sorted and returned as composite aliases of the form
 * counter.builderIndex.keyStoreAlias. A lookup by alias first tries a synchronized map of soft
 * references, then splits the composite alias back into a builder index and a keystore alias and
 * loads the entry. Callers must therefore pass aliases issued by the choose or get methods; an
 * alias with fewer than two dots resolves to null.
 */
package cfca.sadk.tls.sun.security.ssl.manager;

import cfca.sadk.tls.javax.net.ssl.GMSSLEngine;
import cfca.sadk.tls.javax.net.ssl.GMSSLSocket;
import cfca.sadk.tls.javax.net.ssl.GMSSLTransfer;
import cfca.sadk.tls.sun.security.ssl.Debugger;
import cfca.sadk.tls.sun.security.ssl.sec.SSLAlgorithmConstraints;
import cfca.sadk.tls.sun.security.util.GMSSLConstants;
import cfca.sadk.tls.sun.security.validator.GMAlgorithmChecker;
import cfca.sadk.tls.sun.security.validator.GMAlgorithmConstraints;
import cfca.sadk.tls.sun.security.validator.GMCertificateException;
import cfca.sadk.tls.sun.security.validator.GMCertificateExpiredException;
import cfca.sadk.tls.sun.security.validator.GMCertificateNotYetValidException;
import cfca.sadk.tls.util.Loggings;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

final class GMX509KeyManager extends X509ExtendedKeyManager implements X509KeyManager{

    /**
     * Each issued alias carries a position in this list, so the list order must not change while
     * those aliases are in use, or they would resolve against a different keystore.
     */
    private final List<KeyStore.Builder> builders;

    /**
     * Supplies the leading number of every issued alias, so the same keystore entry gets a new
     * alias on each selection, e.g. "7.0.srv@signer" and then "8.0.srv@signer".
     */
    private final AtomicLong uidCounter;

    /**
     * Keyed by the full composite alias, so each issued alias is cached separately. Soft
     * references let the collector clear entries under memory pressure, which forces a reload from
     * the builders.
     */
    private final Map<String, Reference<KeyStore.PrivateKeyEntry>> entryCacheMap;

    GMX509KeyManager(KeyStore.Builder builder) {
        // The single builder always sits at index 0, so every alias issued here has 0 as its
        // middle part.
        this(Collections.singletonList(builder));
    }

    GMX509KeyManager(List<KeyStore.Builder> builders) {
        // The caller's list is stored without copying.
        this.builders = builders;
        uidCounter = new AtomicLong();
        int cacheSize = GMSSLConstants.cacheSizeOfPrivateKeys;
        // Capacity comes from the shared constant. The synchronized wrapper puts every get and put
        // from concurrent handshakes under one lock.
        entryCacheMap = Collections.synchronizedMap(
                new LRULinkedHashMap<String, Reference<KeyStore.PrivateKeyEntry>>(cacheSize));
    }

    public final X509Certificate[] getCertificateChain(String alias) {
        // A null entry, meaning a null alias, an alias that cannot be split or one that names no
        // private key entry, gives a null chain.
        KeyStore.PrivateKeyEntry entry = getEntry(alias);
        X509Certificate[] chain = null;
        if (entry != null) {
            chain = (X509Certificate[]) entry.getCertificateChain();
        }

        return chain;
    }

    public final PrivateKey getPrivateKey(String alias) {
        // Uses the same cache-then-builders lookup as getCertificateChain, so both calls for one
        // alias usually hit the cache after the first.
        KeyStore.PrivateKeyEntry entry = getEntry(alias);
        PrivateKey privateKey = null;
        if (entry != null) {
            privateKey = entry.getPrivateKey();
        }

        return privateKey;
    }

    public final String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        // A client may offer several key types; each candidate records the position of the first
        // type its chain matches.
        GMAlgorithmConstraints constraints = getAlgorithmConstraints(socket);
        return chooseBestAlias(keyTypes, issuers, CertCheckType.CLIENT, constraints);
    }

    public final String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
        GMAlgorithmConstraints constraints = getAlgorithmConstraints(engine);
        return chooseBestAlias(keyTypes, issuers, CertCheckType.CLIENT, constraints);
    }

    public final String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        GMAlgorithmConstraints constraints = getAlgorithmConstraints(socket);
        // The single server key type is wrapped in an array so clients and servers share one
        // selection path.
        return chooseBestAlias(new String[]{keyType}, issuers, CertCheckType.SERVER, constraints);
    }

    public final String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        GMAlgorithmConstraints constraints = getAlgorithmConstraints(engine);
        return chooseBestAlias(new String[]{keyType}, issuers, CertCheckType.SERVER, constraints);
    }

    public final String[] getClientAliases(String keyType, Principal[] issuers) {
        // Passes null constraints, so the algorithm check is skipped, and asks for every match,
        // sorted, instead of one best alias.
        return findAliases(new String[]{keyType}, issuers, CertCheckType.CLIENT, null);
    }

    public final String[] getServerAliases(String keyType, Principal[] issuers) {
        return findAliases(new String[]{keyType}, issuers, CertCheckType.SERVER, null);
    }

    private final GMAlgorithmConstraints getAlgorithmConstraints(Socket socket) {
        GMSSLTransfer transfer = null;
        // Constraints are tied to the connection only for a connected GMSSLSocket; in any other
        // case they are built with a null transfer.
        if (socket != null && socket.isConnected() && socket instanceof GMSSLSocket) {
            transfer = ((GMSSLSocket)socket);
        }
        return new SSLAlgorithmConstraints(transfer, true);
    }

    private final GMAlgorithmConstraints getAlgorithmConstraints(SSLEngine engine) {
        GMSSLTransfer transfer = null;
        // instanceof is false for a null engine, so a null engine also gives a null transfer.
        if (engine instanceof GMSSLEngine) {
            transfer = ((GMSSLEngine)engine);
        }
        return new SSLAlgorithmConstraints(transfer, true);
    }

    private final String makeAlias(CertKeyEntryStatus entry) {
        // Example: with the counter at 41, builder index 1 and keystore alias "srv@signer", the
        // result is "42.1.srv@signer".
        return uidCounter.incrementAndGet() + "." + entry.builderIndex + "." + entry.alias;
    }

    /**
     * Returns null for a null or unresolvable alias. Checked keystore failures become an unchecked
     * SecurityException because the key manager methods that call this declare no checked
     * exceptions.
     */
    private final KeyStore.PrivateKeyEntry getEntry(String alias) {

        if (alias == null) {
            return null;
        }

        KeyStore.PrivateKeyEntry entryResult = findPrivateKeyEntryFromCache(alias);
        if (entryResult != null) {
            return entryResult;
        }

        Debugger.handshaker.debug("Find the PrivateKeyEntry({}) from builders running...", alias);
        try {
            // Reached on a cache miss or when the soft reference was cleared.
            entryResult = findPrivateKeyEntryFromBuilders(builders, alias);
        } catch (KeyStoreException e) {
            Debugger.handshaker.warn("Find the PrivateKeyEntry({}) from builders failure: {}", alias, e.getMessage(), e);
            throw new SecurityException("UnrecoverablePrivatekeyEntry with KeyStoreException", e);
        } catch (NoSuchAlgorithmException e) {
            Debugger.handshaker.warn("Find the PrivateKeyEntry({}) from builders failure: {}", alias, e.getMessage(), e);
            throw new SecurityException("UnrecoverablePrivatekeyEntry with NoSuchAlgorithmException", e);
		} catch (UnrecoverableEntryException e) {
            Debugger.handshaker.warn("Find the PrivateKeyEntry({}) from builders failure: {} (password invalid/jce-policy: illegal-key-size)", alias, e.getMessage(), e);
            throw new SecurityException("UnrecoverablePrivatekeyEntry with UnrecoverableEntryException(password invalid/jce-policy: illegal-key-size)", e);
		}

        Debugger.handshaker.debug("Find the PrivateKeyEntry({}) from builders Finished.", alias);

        if (entryResult != null) {
            // Only hits are cached, so an alias that resolves to null goes back to the builders on
            // every call.
            entryCacheMap.put(alias, new SoftReference<KeyStore.PrivateKeyEntry>(entryResult));
            if (Debugger.handshaker.isDebugEnabled()) {
                Debugger.handshaker.debug("Find the PrivateKeyEntry({}) from builders, and current caches is {}", alias, entryCacheMap.size());
            }
        }

        return entryResult;
    }

    private final KeyStore.PrivateKeyEntry findPrivateKeyEntryFromCache(String alias) {
        Debugger.handshaker.debug("Find the PrivateKeyEntry({}) from cache running...", alias);

        // Set only on a real hit, so the finally log shows whether the cache answered, even after
        // the early return.
        boolean findFlag = false;
        try {
            if (alias == null) {
                return null;
            }
            Reference<KeyStore.PrivateKeyEntry> ref = entryCacheMap.get(alias);
            // A cleared soft reference gives null and counts as a miss.
            KeyStore.PrivateKeyEntry entryResult = ref != null ? ref.get() : null;
            if (entryResult != null) {
                findFlag = true;
            }
            return entryResult;
        } finally {
            Debugger.handshaker.debug("Find the PrivateKeyEntry({}) from cache Finished findFlag={}", alias, findFlag);
        }
    }

    private final KeyStore.PrivateKeyEntry findPrivateKeyEntryFromBuilders(List<KeyStore.Builder> builders, String alias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        if (builders != null && alias != null) {

            // alias format: uid.builderIndex.keyStoreAlias
            int firstDot = alias.indexOf('.');
            // Only the first two dots split the alias, so the keystore alias may contain dots.
            // Example: "42.1.srv.main" has dots at 2 and 4, giving builder index 1 and keystore
            // alias "srv.main".
            int secondDot = alias.indexOf('.', firstDot + 1);
            if (firstDot != -1 && secondDot != -1) {
                KeyStore.PrivateKeyEntry entryResult = null;
                int builderIndex = Integer.parseInt(alias.substring(firstDot + 1, secondDot));
                String keyStoreAlias = alias.substring(secondDot + 1);
                KeyStore.Builder builder = builders.get(builderIndex);
                KeyStore keystore = builder.getKeyStore();
                // The protection parameter is requested with the full composite alias, while the
                // entry is read with the keystore alias.
                KeyStore.Entry entry = keystore.getEntry(keyStoreAlias, builder.getProtectionParameter(alias));
                // A certificate-only or secret-key entry under that name gives null.
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    entryResult = (KeyStore.PrivateKeyEntry) entry;
                }

                return entryResult;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    private final String chooseBestAlias(String[] keyTypes, Principal[] issuers, CertCheckType checkType, GMAlgorithmConstraints constraints) {
        String alias = null;
        // Asks for the best match rather than all matches, then takes the first alias of the
        // sorted result.
        String[] aliases = findAliases(keyTypes, issuers, checkType, constraints, false, true);
        if (aliases != null && aliases.length > 0) {
            alias = aliases[0];
        }

        return alias;
    }

    private final String[] findAliases(String[] keyTypes, Principal[] issuers, CertCheckType checkType, GMAlgorithmConstraints constraints) {
        // Collects every match with no best-match shortcut.
        return findAliases(keyTypes, issuers, checkType, constraints, true, false);
    }

    private final String[] findAliases(String[] keyTypes, Principal[] issuers,
                                      CertCheckType checkType,
                                      GMAlgorithmConstraints constraints,
                                      boolean findAll,
                                      boolean chooseBestFlag) {
        // A null or empty key type array means nothing can match, so null is returned.
        if (keyTypes != null && keyTypes.length != 0) {
            List<CertKeyType> keyTypeList = new ArrayList<CertKeyType>();
            if (keyTypes != null) {
                for (String keyType:keyTypes) {
                    if (keyType != null) {
                        keyTypeList.add(new CertKeyType(keyType));
                    }
                }
            }

            // Null key types are dropped; if all were null there is nothing to match.
            if (keyTypeList.size() == 0) {
                return null;
            }

            // Null issuers are dropped and duplicates merged. An empty set switches the issuer
            // filter off instead of rejecting every entry.
            Set<Principal> issuerSet = new HashSet<Principal>();
            if (issuers != null && issuers.length > 0) {
                for (Principal issuer:issuers) {
                    if (issuer != null) {
                        issuerSet.add(issuer);
                    }
                }
            }

            List<CertKeyEntryStatus> allResults = new ArrayList<CertKeyEntryStatus>();
            List<CertKeyEntryStatus> results = null;
            CertKeyEntryStatus status = null;

            int builderNumber = builders.size();
            // Builders are scanned in list order, so in best-match mode an earlier builder wins.
            for (int builderIndex = 0; builderIndex < builderNumber; ++builderIndex) {
                try {
                    results = getAliases(builderIndex, keyTypeList, issuerSet, findAll, checkType, constraints);
                    if (results != null && results.size() > 0) {
                        // In best-match mode only a builder's first result, in keystore
                        // enumeration order, is tested. If it is OK it replaces everything found
                        // so far and the scan stops; otherwise the builder's results are kept and
                        // the next builder is tried.
                        if (chooseBestFlag) {
                            status = results.get(0);
                            if (status == null) {
                                continue;
                            }

                            if (status.checkResult == CertCheckResult.OK) {
                                Debugger.handshaker.debug("KeyManager Find the best alias={}", status);
                                allResults.clear();
                                allResults.add(status);
                                break;
                            }

                            status = null;
                        }

                        allResults.addAll(results);
                    }
                } catch (GMCertificateNotYetValidException e) {
                    Debugger.handshaker.warn("KeyManager getAliases return NotYetValid: {}", builderIndex, e);
                    throw e;
                } catch (GMCertificateExpiredException e) {
                    Debugger.handshaker.warn("KeyManager getAliases return Expired: {}", builderIndex, e);
                    throw e;
                } catch (GMCertificateException e) {
                    Debugger.handshaker.warn("KeyManager getAliases failed: {}", builderIndex, e);
                    throw e;
                } catch (Exception e) {
                    Debugger.handshaker.warn("KeyManager getAliases failed: {}", builderIndex, e);
                    throw new SecurityException("aliases failed", e);
                }
            }

            String[] aliases = null;
            if (allResults.isEmpty()) {
                Debugger.handshaker.debug("KeyManager no matching alias found");
            } else {
                // The order comes from CertKeyEntryStatus's natural ordering, which decides which
                // alias chooseBestAlias returns.
                Collections.sort(allResults);
                Debugger.handshaker.debug("KeyManager: no good matching key found, returning best match out of: {}", allResults);
                aliases = toAliases(allResults);
            }

            return aliases;
        } else {
            return null;
        }
    }

    /**
     * Each result advances the shared counter once, so a search returning three aliases uses three
     * counter values.
     */
    private final String[] toAliases(List<CertKeyEntryStatus> results) {
        String[] aliases = null;
        if (results == null) {
            aliases = new String[0];
        } else {
            aliases = new String[results.size()];
            int i = 0;
            for (CertKeyEntryStatus result:results) {
                aliases[i++] = makeAlias(result);
            }
        }

        return aliases;
    }

    private List<CertKeyEntryStatus> getAliases(int builderIndex, List<CertKeyType> keyTypes, Set<Principal> issuers,
                                                boolean findAll, CertCheckType checkType,
                                                GMAlgorithmConstraints constraints) throws GMCertificateException, Exception {
        // Filters run in order: key entry, non-empty chain, all-X509 chain, key type, issuers,
        // algorithm constraints, then leaf validity.
        List<CertKeyEntryStatus> results = new ArrayList<CertKeyEntryStatus>(2);
        // One timestamp is taken for the whole pass, so every leaf certificate is checked against
        // the same instant.
        Date currentTime = new Date();
        KeyStore.Builder builder = builders.get(builderIndex);
        Loggings.datashaker.debug("GetAliases builder->{}", builder);

        KeyStore keystore = builder.getKeyStore();
        Enumeration<String> aliases = keystore.aliases();
        Loggings.datashaker.debug("GetAliases keystore->{}->{}", keystore, keystore.size());
        String alias = null;
        // The flags are set only for entries that pass every filter and end in "@signer" or
        // "@cipher". They only trigger the warnings after the loop and never change the results.
        boolean signerFlag = false, cipherFlag = false;
        Certificate[] chain = null;
        while (aliases.hasMoreElements()) {
            alias = aliases.nextElement();
            Loggings.datashaker.debug("Find alias {}", alias);
            // Certificate-only entries have no private key to offer and are skipped.
            if (!keystore.isKeyEntry(alias)) {
                Loggings.datashaker.debug("Ignoring alias {}: not KeyEntry", alias);
                continue;
            }

            chain = keystore.getCertificateChain(alias);
            if (chain == null || chain.length == 0) {
                Loggings.datashaker.debug("Ignoring alias {}: chain==null", alias);
                continue;
            }

            // This also guarantees that the X509Certificate casts further down cannot fail.
            if (!conformsToX509Format(chain)) {
                Loggings.datashaker.debug("Ignoring alias {}: chain does not match", alias);
                continue;
            }

            // A value of -1 means no requested key type matched; otherwise it is the position of
            // the first key type that did.
            int keyIndex = conformsToKeyType(chain, keyTypes);
            if (keyIndex == -1) {
                Loggings.datashaker.debug("Ignoring alias {}: key algorithm does not match", alias);
                continue;
            }

            if (!conformsToIssuers(chain, issuers)) {
                Loggings.datashaker.debug("Ignoring alias {}: issuers does not match", alias);
                continue;
            }

            // 验证证书链是否满足算法约束
            if (!conformsToAlgorithmConstraints(chain, constraints)) {
                Loggings.datashaker.debug("Ignoring alias {}: ertificate list does not conform to algorithm constraints", alias);
                continue;
            }

            // The first chain element is treated as the leaf certificate whose validity decides
            // the entry.
            X509Certificate cert = (X509Certificate) chain[0];
            CertCheckResult checkResult = checkType.check(cert, currentTime);
            // NOTYETVALID and EXPIRED on the leaf certificate skip the alias, so a valid entry
            // beside it is still found.
            switch (checkResult) {
                case NOTYETVALID:
                {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                    // The serial number is shown in hexadecimal, with times in the same zoned
                    // format, so the log can be matched against the certificate.
                    String message = String.format("NotYetValid SN=%s,NotBefore=%s,servTime=%s",
                            cert.getSerialNumber().toString(16),
                            dateFormat.format(cert.getNotBefore()),
                            dateFormat.format(currentTime));
                    Loggings.datashaker.error("Ignoring alias {}: {}", alias, message);
                    continue;
                }
                case EXPIRED:
                {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                    String message = String.format("Expired SN=%s,NotAfter=%s,servTime=%s",
                            cert.getSerialNumber().toString(16),
                            dateFormat.format(cert.getNotAfter()),
                            dateFormat.format(currentTime));
                    Loggings.datashaker.error("Ignoring alias {}: {}", alias, message);
                    continue;
                }
                // Every result other than NOTYETVALID and EXPIRED is kept with that result, so
                // callers can tell OK entries from others.
                default:
                {
                    if (alias.endsWith("@signer")) {
                        Loggings.datashaker.debug("find signer alias {}", alias);
                        signerFlag = true;
                    } else if (alias.endsWith("@cipher")) {
                        Loggings.datashaker.debug("find cipher alias {}", alias);
                        cipherFlag = true;
                    }

                    // Results keep keystore enumeration order; sorting happens only in
                    // findAliases.
                    results.add(new CertKeyEntryStatus(builderIndex, keyIndex, alias, chain, checkResult));
                    continue;
                }
            }
        }

        if (!signerFlag) {
            Loggings.datashaker.warn("missing signer cert for issuers={}", issuers);
        }
        if (!cipherFlag) {
            Loggings.datashaker.warn("missing cipher cert for issuers={}", issuers);
        }

        return results;
    }

    /**
     * True only if the chain is non-empty and every element is an X509Certificate; the instanceof
     * test also rejects null elements.
     */
    private final boolean conformsToX509Format(Certificate[] chain) {
        boolean valid = true;
        if (chain == null || chain.length == 0) {
            valid = false;
        } else {
            for (Certificate cert:chain) {
                if (cert == null || !(cert instanceof X509Certificate)) {
                    valid = false;
                    break;
                }
            }
        }

        return valid;
    }

    /**
     * Example: for key types [A, B] and a chain that matches only B, the result is 1; if neither
     * matches it is -1.
     */
    private final int conformsToKeyType(Certificate[] chain, List<CertKeyType> keyTypes) {
        int keyIndex = -1, j = 0;
        for (CertKeyType keyType:keyTypes) {
            if (keyType.matches(chain)) {
                keyIndex = j;
                break;
            }

            ++j;
        }

        return keyIndex;
    }

    /**
     * The chain passes if the issuer of any one certificate in it, not only the leaf, is in the
     * set. With no issuers given, every chain passes.
     */
    private final boolean conformsToIssuers(Certificate[] chain, Set<Principal> issuers) {
        boolean found = true;
        if (issuers != null && issuers.size() != 0) {
            found = false;
            for (Certificate cert:chain) {
                if (cert != null && issuers.contains(((X509Certificate)cert).getIssuerX500Principal())) {
                    found = true;
                    break;
                }
            }
        } else {
            found = true;
        }

        return found;
    }

    /**
     * 检测提供的证书是否满足算法约束
     * @param chain 证书链
     * @param constraints 算法约束
     * */
    private boolean conformsToAlgorithmConstraints(Certificate[] chain, GMAlgorithmConstraints constraints) {

        // Null constraints, as passed by getClientAliases and getServerAliases, accept every
        // chain.
        boolean valid = true;
        if (constraints == null) {
            valid = true;
        }
        else {
            GMAlgorithmChecker checker = new GMAlgorithmChecker(constraints);
            try {
                // If the checker cannot be initialised, the chain is rejected rather than accepted
                // unchecked.
                checker.init(false);
            } catch (CertPathValidatorException cpve) {
                valid = false;
            }

            if (valid) {
                // Checks run from the last chain element down to the leaf at index 0, and the
                // first rejected certificate rejects the whole chain.
                for (int i = chain.length - 1; i >= 0; i--) {
                    Certificate cert = chain[i];

                    try {
                        // An empty set is passed, so the checker is handed no unresolved critical
                        // extensions.
                        checker.check(cert, Collections.<String>emptySet());
                    } catch (CertPathValidatorException cpve) {
                        valid = false;
                        break;
                    }
                }
            }
        }
        return valid;
    }

}
