/*
 * Reads the TLS device settings once, when the class is initialized, and exposes them through
 * static getters. The static block calls loadFromFile, which uses the file named by the JVM
 * property cfca.tls.device or else the relative path config/tls-device.cfg. If that file is
 * missing it falls back to the tls-device.cfg resource on the class path, and if that is missing
 * too it yields empty properties. Defaults then fill in missing keys, and the same Properties
 * object is handed to CertBean. appendME reports the resolved source and values.
 */
package cfca.sadk.tls.util;

import static cfca.sadk.tls.util.Loggings.ENVIRONMENT;
import static cfca.sadk.tls.util.Loggings.ERROR;

import cfca.sadk.tls.kse.CertBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.util.Properties;

import sun.security.action.GetPropertyAction;

public abstract class DeviceConf {

    private static final String TLS_CONFIG_FILENAME = "tls-device.cfg";

    // 外部化的配置文件
    private static final String TLS_CONFIG_EXTERNAL_FILEPATH = "config/tls-device.cfg";

    /**
     * True only when the chosen value equals "true", ignoring case. A key in the config file wins
     * over the JVM property, and if both are absent the value is null, which gives false.
     */
    private static final boolean forTomcat;

    private static final String deviceType;

    private static final boolean checkIdentity;

    /**
     * Describes where the settings came from, for the logs and for appendME. It stays null when
     * neither a file nor a resource was opened.
     */
    private static String cfgFilePath;

    private static final CertBean certBean;

    static {

        // 从jvm的启动参数读取.
        String forTomcatFlag = AccessController.doPrivileged(new GetPropertyAction("cfca.tls.forTomcat"));

        // 从配置文件读取.
        Properties properties = loadFromFile();

        // A missing key falls back to JSOFT_LIB.
        deviceType = properties.getProperty("JCryptoDeviceType", "JSOFT_LIB");

        // Any value other than "true" (ignoring case) turns identity checks off; a missing key
        // leaves them on.
        checkIdentity = "true".equalsIgnoreCase(properties.getProperty("checkIdentity", "true"));

        // 优先从Properties对象中读取，没有的话再从jvm启动参数读取.
        forTomcat = "true".equalsIgnoreCase(properties.getProperty("cfca.tls.forTomcat", forTomcatFlag));

        // CertBean reads its own keys from the same Properties object, which may be empty.
        certBean = new CertBean(properties);

    }

    // ------getter---------------------------------------------------------------------

    public static String getDevicetype() {
        return deviceType;
    }

    public static boolean isFortomcat() {
        return forTomcat;
    }

    public static boolean isCheckidentity() {
        return checkIdentity;
    }

    public static CertBean getCertbean() {
        return certBean;
    }

    // -------------------------------------------------------------------------

    private final static Properties loadFromFile() {

        File file = null;
        // A non-empty JVM property overrides the default path. The default path is resolved
        // against the working directory.
        String jvmArgsFilePath = AccessController.doPrivileged(new GetPropertyAction("cfca.tls.device"));
        if (jvmArgsFilePath != null && !jvmArgsFilePath.isEmpty()) {
            file = new File(jvmArgsFilePath);
        } else {
            // 从"config/tls-device.cfg"加载.
            file = new File(TLS_CONFIG_EXTERNAL_FILEPATH);
        }

        ENVIRONMENT.info("tls-device.cfg: {}", file.getAbsolutePath());

        Properties properties = new Properties();
        InputStream in = null;

        try {

            // 首先从外部文件系统加载.
            if (!file.isFile() || !file.exists()) {

                // A missing or non-regular file is logged to both loggers before the class-path
                // fallback is tried.
                ENVIRONMENT.warn("tls-device.cfg not found: {}", file.getAbsolutePath());

                ERROR.error("tls-device.cfg not found: {}", file.getAbsolutePath());

                // 如果无法从外部文件系统加载, 那么从内部的jar包加载.
                ENVIRONMENT.info("tls-device.cfg trying load from internalJarFile: {}", TLS_CONFIG_FILENAME);

                ClassLoader classLoader = DeviceConf.class.getClassLoader();

                ENVIRONMENT.info("classLoader: {}", classLoader);

                // 尝试加载
                in = classLoader.getResourceAsStream(TLS_CONFIG_FILENAME);

                // No resource either: in stays null, so loading is skipped and empty properties
                // are returned.
                if (null == in) {
                    ENVIRONMENT.warn("tls-device.cfg dot not load from internalJarFile");
                } else {

                    URL url = classLoader.getResource(TLS_CONFIG_FILENAME);

                    // 赋值给全局配置文件路径
                    if (null != url) {

                        // The message keeps the missing external path next to the resource
                        // location, so the log shows the jar copy was chosen because the file was
                        // absent.
                        cfgFilePath = file.getAbsolutePath() + " not exists, then use jar-->" + url.getPath();

                    } else {

                        cfgFilePath = file.getAbsolutePath() + " not exists, then use jar~";

                    }

                    ENVIRONMENT.info("tls-device.cfg load from internalJarFile: {}", cfgFilePath);

                }

            } else {

                // 从外部文件系统加载,如果外部文件存在.
                in = new FileInputStream(file);

                cfgFilePath = file.getAbsolutePath();

                ENVIRONMENT.info("tls-device.cfg load from externalFile: {}", cfgFilePath);

            }

        } catch (Exception e) {
            // Any failure while finding or opening the source is printed and handled like a
            // missing file, which leaves the properties empty.
            e.printStackTrace();
            in = null;
        }

        if (null != in) {

            try {

                ENVIRONMENT.info("tls-device.cfg load from start: {}", cfgFilePath);

                // If load throws partway through, the keys parsed so far stay in properties and
                // are still returned.
                properties.load(in);

                ENVIRONMENT.info("tls-device.cfg load from end: {}", cfgFilePath);

            } catch (Exception e) {
                // 加载失败时返回已读取的部分
                ENVIRONMENT.error("tls-device.cfg load failure: {}", cfgFilePath, e);
            } finally {
                try {
                    // The stream is closed in finally whether or not load succeeded; a failure to
                    // close is only printed.
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return properties;
    }

    /**
     * Appends a readable block to the caller's builder and returns that same builder for chaining.
     * The block holds the source path, device type, identity-check flag and the CertBean's string
     * form.
     */
    final static StringBuilder appendME(StringBuilder builder) {
        builder.append("\n");
        builder.append("\n TLS兼容配置: ");
        builder.append("\n###############################################");
        builder.append("\n");
        builder.append("  tls-device.cfg=" + cfgFilePath);
        builder.append("\n");
        builder.append("  deviceType=" + deviceType);
        builder.append("\n");
        builder.append("  checkIdentity=" + checkIdentity);
        builder.append(certBean);
        builder.append("\n###############################################");
        return builder;
    }

}
