/*
 * Holds one process-wide table of host names and addresses loaded from a properties file, and
 * consults it before DNS. The private constructor creates two synchronized maps, one from name to
 * address and one from address to name, and init fills both from the file named by
 * GMSSLConstants.hostnamesFile. getAddr(host) replaces a mapped name with its address text before
 * calling InetAddress.getByName. getAddr(host, port) wraps that result in a socket address.
 * getHost performs the reverse lookup. None of the shown methods adds entries after init.
 */
package cfca.sadk.tls.sun.security.ssl.manager;

import cfca.sadk.tls.sun.security.util.GMSSLConstants;
import cfca.sadk.tls.util.Loggings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

public class GMHosts {

    /**
     * Created during class initialization, so the file is read once at that point; later edits to
     * the file are not seen.
     */
    public static final GMHosts INSTANCE = new GMHosts();

    private final Map<String, String> nameToAddr;

    private final Map<String, String> addrToName;

    private GMHosts() {
        final int cacheSize = GMSSLConstants.cacheSizeOfHosts;
        // synchronizedMap makes each single get or put atomic, but the two maps are updated one
        // after the other, not as a pair.
        nameToAddr = Collections.synchronizedMap(new LRULinkedHashMap<String, String>(cacheSize));
        addrToName = Collections.synchronizedMap(new LRULinkedHashMap<String, String>(cacheSize));
        init();
    }

    /**
     * 域名-ip对应关系
     * 
     * 格式:每行一个,以"#"开头的均认为是注释
     * 
     * 示例:
     * #域名=ip
     */
    private void init() {
        String hostnamesFile = GMSSLConstants.hostnamesFile;
        Loggings.ENVIRONMENT.info("hostnames: {}", hostnamesFile);
        // An unset or empty setting, a missing path or a directory leaves both maps empty, so
        // every lookup goes straight to normal resolution.
        if (hostnamesFile == null || hostnamesFile.length() == 0) {
            return;
        }

        File file = new File(hostnamesFile);
        if (!file.exists() || !file.isFile()) {
            return;
        }

        String filePath = file.getAbsolutePath();
        Loggings.ENVIRONMENT.info("hostnames: {}", filePath);

        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            Loggings.ENVIRONMENT.info("hostnames load from start: {}", filePath);
            properties.load(in);
            Loggings.ENVIRONMENT.info("hostnames={}", properties);
            // If loading throws part way through, the exception is swallowed and the entries
            // already copied stay in the maps. When two names share one address, addrToName keeps
            // whichever name the Properties enumeration yields last, and that order is not
            // specified.
            Enumeration<?> keys = properties.keys();
            while (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                String addr = properties.getProperty(name);
                if (name != null && addr != null) {
                    nameToAddr.put(name, addr);
                    addrToName.put(addr, name);
                }
            }
            Loggings.ENVIRONMENT.info("hostnames load from end: {}", filePath);
        } catch (Exception e) {
            // 加载失败时忽略
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Loggings.ENVIRONMENT.info("hostnames close failed: {}", filePath, e);
                }
            }
        }
    }

    /**
     * 查找ip所属域名
     * 
     * @param addr
     *            ip
     * @return 域名
     */
    public String getHost(String addr) {
        return addrToName.get(addr);
    }

    /**
     * 获取域名对应的ip
     * 
     * @param host
     *            域名
     * @return InetAddress
     */
    public InetAddress getAddr(String host) {
        InetAddress addrResult = null;
        if (host != null) {
            try {
                final String addr = nameToAddr.get(host);
                // A mapped name passes its literal address text to getByName, which then needs no
                // DNS query. An unmapped name is resolved as given.
                final String hostname = addr != null ? addr : host;

                long startTime = System.currentTimeMillis();
                addrResult = InetAddress.getByName(hostname);

                long runTime = System.currentTimeMillis() - startTime;
                // Resolution taking longer than 1000 ms is logged as a warning on the error
                // logger, so slow DNS shows up there.
                if (runTime > 1000) {
                    Loggings.ERROR.warn("hostname-{} ByName runtime={}", host, runTime);
                } else {
                    Loggings.INFO.info("hostname-{} ByName runtime={}", host, runTime);
                }

            } catch (UnknownHostException e) {
                Loggings.ERROR.error("hostname-{} ByName failed", host);
                // An unknown host yields null instead of an exception, and a null host also
                // returns null, so callers must test the result.
                addrResult = null;
            }
        }

        return addrResult;
    }

    /**
     * 获取域名和端口对应的socket地址
     * 
     * @param host
     *            域名
     * @param port
     *            端口
     * @return socket地址
     * @throws UnknownHostException
     *             解析本地地址失败
     */
    public SocketAddress getAddr(String host, int port) throws UnknownHostException {
        InetSocketAddress socketAddress = null;
        if (host == null) {
            // InetAddress.getByName(null) returns the loopback address, so a null host binds or
            // connects locally.
            socketAddress = new InetSocketAddress(InetAddress.getByName(null), port);
        } else {
            InetAddress addr = getAddr(host);
            if (addr == null) {
                // When getAddr returned null, this constructor tries resolution once more itself
                // and yields an unresolved address if that also fails.
                socketAddress = new InetSocketAddress(host, port);
            } else {
                socketAddress = new InetSocketAddress(addr, port);
            }
        }
        return socketAddress;
    }
}
