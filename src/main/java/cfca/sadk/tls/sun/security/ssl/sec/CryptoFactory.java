/*
 * Holds one lazily created, process-wide crypto Session. Building the singleton reads the device
 * type from DeviceConf and passes it through setDeviceType, which initializes JCrypto and opens
 * the session. getEncryption wraps that same session. If setDeviceType is called again, it
 * replaces the session for all callers.
 */
package cfca.sadk.tls.sun.security.ssl.sec;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.tls.pure.SymEncryption;
import cfca.sadk.tls.pure.impl.JCEEncryption;
import cfca.sadk.tls.util.DeviceConf;
import cfca.sadk.tls.util.Loggings;

public final class CryptoFactory {

	private Session session = null;
	
	/**
	 * The field is volatile so that the double-checked locking in singleton() publishes a fully
	 * constructed instance.
	 */
	private static volatile CryptoFactory singleton;

	private CryptoFactory() throws PKIException {
		setDeviceType(DeviceConf.getDevicetype());
	}

	public static CryptoFactory singleton() throws PKIException {
		// The unsynchronized check avoids taking the lock once the instance exists. The second
		// check inside the lock stops two threads from both constructing it.
		if (singleton == null) {
			synchronized (CryptoFactory.class) {
				if (singleton == null) {
					singleton = new CryptoFactory();
				}
			}
		}
		return singleton;
	}

	public final Session session() {
		return session;
	}

	public void setDeviceType(String deviceType) throws PKIException {
		// Only the two software library types are accepted. Any other value, null included, is
		// logged and rejected with PKIException before JCrypto is touched.
		if (!"JSOFT_LIB".equals(deviceType) && !"JNISOFT_LIB".equals(deviceType)) {
			Loggings.ENVIRONMENT.info("setDeviceType: {}, DeviceTLS do not support", deviceType);
			throw new PKIException("DeviceTLS do not support " + deviceType);
		}

		Loggings.ENVIRONMENT.info("setDeviceType: {}", deviceType);

		// init crypto environment
        JCrypto.getInstance().initialize(deviceType, null);
        // JCrypto is initialized for the device type before the session is opened from it.
        this.session = JCrypto.getInstance().openSession(deviceType);
	}

	public final SymEncryption getEncryption(String transformation) throws SecurityException {
		return new JCEEncryption(transformation, session);
	}
}
