/*
 * Builds the single GMX509KeyManager that this factory hands out. Both init paths give it
 * KeyStore.Builder input, and a later init replaces the manager.
 */
package cfca.sadk.tls.sun.security.ssl.manager;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.KeyStoreBuilderParameters;
import javax.net.ssl.ManagerFactoryParameters;

/**
 * KeyManagerFactory GMTX509: one GMX509KeyManager over the given key store, or over the builders
 * of KeyStoreBuilderParameters.
 */
public final class GMX509KeyManagerFactory extends KeyManagerFactorySpi {

    private GMX509KeyManager keyManager;

    public GMX509KeyManagerFactory() {
    }

    @Override
    protected void engineInit(KeyStore keystore, char[] password) throws KeyStoreException {
        if (keystore == null) {
            throw new KeyStoreException("missing key store");
        }
        // The key store and password are wrapped in a builder, so the key manager is created the
        // same way as from KeyStoreBuilderParameters.
        keyManager = new GMX509KeyManager(KeyStore.Builder.newInstance(keystore, new KeyStore.PasswordProtection(password)));
    }

    @Override
    protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
        if (!(spec instanceof KeyStoreBuilderParameters)) {
            throw new InvalidAlgorithmParameterException("Parameters must be instance of KeyStoreBuilderParameters");
        }
        keyManager = new GMX509KeyManager(((KeyStoreBuilderParameters) spec).getParameters());
    }

    @Override
    protected KeyManager[] engineGetKeyManagers() {
        // Each call returns a new one-element array around the same manager; before any successful
        // init it throws.
        if (keyManager == null) {
            throw new IllegalStateException("KeyManagerFactory is not initialized");
        }
        return new KeyManager[] { keyManager };
    }
}
