package cfca.sadk.tls.sun.security.ssl.manager;

import cfca.sadk.tls.javax.net.ssl.GMSSLEngine;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * 国密扩展证书
 */
public abstract class GMX509ExtendedTrustManager implements X509TrustManager {

    /**
     * 检查客户端证书
     * 
     * @param chain 证书链
     * @param authType 身份证书类型
     * @param socket {@link Socket}实例
     * @throws CertificateException 解析证书或验证证书时异常信息
     */
    public abstract void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException;

    /**
     * 检查服务端证书
     * 
     * @param chain 证书链
     * @param authType 身份证书类型
     * @param socket {@link Socket}实例
     * @throws CertificateException 解析证书或验证证书时异常信息
     */
    public abstract void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException;

    /**
     * 检查客户端证书
     * 
     * @param chain 证书链
     * @param authType 身份证书类型
     * @param engine {@link GMSSLEngine}实例
     * @throws CertificateException 解析证书或验证证书时异常信息
     */
    public abstract void checkClientTrusted(X509Certificate[] chain, String authType, GMSSLEngine engine)
            throws CertificateException;

    /**
     * 检查服务端证书
     * 
     * @param chain 证书链
     * @param authType 身份证书类型
     * @param engine {@link GMSSLEngine}实例
     * @throws CertificateException 解析证书或验证证书时异常信息
     */
    public abstract void checkServerTrusted(X509Certificate[] chain, String authType, GMSSLEngine engine)
            throws CertificateException;

}
