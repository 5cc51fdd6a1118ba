/*
 * Reads the GM SSL settings from JVM system properties once, when the class is first initialized,
 * and keeps them in static fields. Boolean fields go through getBooleanProperty and integer fields
 * through getIntegerProperty. The two string fields are read directly with GetPropertyAction
 * inside doPrivileged. A malformed boolean or integer value throws during static initialization,
 * so the class fails to load and no setting is available. acceptLargeFragments is the only field
 * that is not final.
 */
package cfca.sadk.tls.sun.security.util;

import java.security.AccessController;

import sun.security.action.GetPropertyAction;

/**
 * Settings of the GM SSL implementation, read from system properties.
 *
 */

public final class GMSSLConstants {

    // Whether the debug info output tlsVersion information.
    public static final boolean debugGmsslVersion = getBooleanProperty("debugGmsslVersion", false);

    // Whether the debug info output tlsHandshakerFull information.
    public static final boolean debugHandshakerFull = getBooleanProperty("debugHandshakerFull", false);

    // SSl验证时偏移量
    public static final int certValidateDeviationSeconds = getIntegerProperty("gmssl.certValidateDeviationSeconds", 300);

    //记录加密的私钥大小
    public static final int cacheSizeOfPrivateKeys = getIntegerProperty("gmssl.cacheSizeOfPrivateKeys", 8);

    //记录加密的证书大小
    public static final int cacheSizeOfCerts = getIntegerProperty("gmssl.cacheSizeOfCerts", 64);

    //记录主机名的大小
    public static final int cacheSizeOfHosts = getIntegerProperty("gmssl.cacheSizeOfHosts", 128);

    //记录session的大小
    public static final int sessionCacheSize = getIntegerProperty("gmssl.sessionCacheSize", 512);

    /**
     * No default is given here, so the field is null when the property is unset.
     */
    public static final String clientSSLProtocols = AccessController
            .doPrivileged(new GetPropertyAction("gmssl.clientProtocols"));
    // 用于ssl server校验url和ip合法请求
    public static final String hostnamesFile = AccessController
            .doPrivileged(new GetPropertyAction("gmssl.hostnamesFile", "config/hostnames"));
    // 在实时校验或吊销列表中检查SSL服务器证书
    public static final boolean checkTLSRevocation = getBooleanProperty("gmssl.checkRevocation", false);
    // 在TLS握手后是否需要close_notify
    public static final boolean requireCloseNotify = getBooleanProperty("gmssl.requireCloseNotify", false);
    // 是否启动不安全的SSL重新协商
    public static final boolean allowUnsafeRenegotiation = getBooleanProperty("gmssl.allowUnsafeRenegotiation", false);
    // 容许V2客户端hello消息启动SSL/ TLS握手
    public static final boolean allowLegacyHelloMessages = getBooleanProperty("gmssl.allowLegacyHelloMessages", true);
    // 是否启动禁用客户端发起的SSL重新协商
    public static final boolean rejectClientInitiatedRenego = getBooleanProperty("gmssl.rejectClientInitiatedRenegotiation",
            false);
    // 是否启动CBC协议封装
    public static final boolean enableCBCProtection = getBooleanProperty("gmssl.enableCBCProtection", true);
    // 是否接收大尺寸的SSL记录片段
    public static boolean acceptLargeFragments = getBooleanProperty("gmssl.acceptLargeFragments", false);

    private GMSSLConstants() {
    }

    /**
     * Accepts only "true" or "false" in any letter case, and an unset property yields the default.
     * For example, "TRUE" gives true, but "yes" or "1" throws.
     */
    private static boolean getBooleanProperty(String propName, boolean defaultValue) {
        String b = AccessController.doPrivileged(new GetPropertyAction(propName));
        if (b == null) {
            return defaultValue;
        } else if (b.equalsIgnoreCase("false")) {
            return false;
        } else if (b.equalsIgnoreCase("true")) {
            return true;
        } else {
            throw new RuntimeException("Value of " + propName + " must either be 'true' or 'false'");
        }
    }

    /**
     * Parses with Integer.parseInt, so a value such as " 300" or "3e2" throws
     * NumberFormatException. Any int, including zero or a negative number, is returned as given.
     */
    private static int getIntegerProperty(String propName, int defaultValue) {
        String value = AccessController.doPrivileged(new GetPropertyAction(propName));
        int val = defaultValue;
        if (value != null) {
            val = Integer.parseInt(value);
        }

        return val;
    }

}
