/*
 * Accumulates the raw handshake messages and keeps a running SM3 digest for the Finished message.
 * Every update is buffered, and once setFinishedAlg has created the digest it is also hashed.
 * Calls must run in order: updates, then setFinishedAlg, then any later updates, then
 * getFinishedHash.
 */
package cfca.sadk.tls.sun.security.ssl.sec;

import cfca.sadk.tls.pure.IDigest;
import cfca.sadk.tls.pure.impl.SM3Digest;
import cfca.sadk.tls.sun.security.ssl.ProtocolVersion;
import cfca.sadk.tls.sun.security.ssl.prf.HashPRF;

import java.io.ByteArrayOutputStream;

public final class HandshakeHash
{
    private int version = -1;
    /**
     * Holds every handshake byte passed to update, whether or not the digest exists yet.
     */
    private ByteArrayOutputStream data = new ByteArrayOutputStream();
    private IDigest finMD;

    /**
    * 表示是否需要证书校验
    */
    public HandshakeHash(boolean needCertificateVerify) {
    }

    /**
     * Before setFinishedAlg the bytes are only buffered. setFinishedAlg later feeds the buffer to
     * the digest, so no early message is left out of the hash.
     */
    public void update(byte b[], int offset, int len) {
        if (finMD != null) {
            finMD.update(b, offset, len);
        }
        data.write(b, offset, len);
    }

    /**
     * Allowed only while version is still -1.
     */
    public void reset() {
        if (version != -1)
            throw new RuntimeException(
                    "reset() can be only be called before protocolDetermined");

        data.reset();
    }

    /**
     * Throws while version is -1 unless pv is TLS11SM.
     */
    public void protocolDetermined(ProtocolVersion pv) {
        if (version == -1 && pv.version != ProtocolVersion.TLS11SM.version){
    	    throw new SecurityException("protocolVersion not available->" + pv);
        }
    }
    

    /**
     * Copies an IDigest via its copy() method.
     */
    private static IDigest cloneDigest(IDigest digest) {
        return (IDigest) digest.copy();
    }

    /** Must be called after the negotiated cipher suite is available */
    public void setFinishedAlg(String algName) {
        if (algName == null){
    	    throw new SecurityException("setFinishedAlg's argument cannot be null");
        }
        if (!HashPRF.SM3.prfHashAlg.equals(algName)) {
    	    throw new SecurityException("setFinishedAlg's argument not be SM3");
        }
        
        if (finMD == null){
        	finMD = (IDigest) new SM3Digest().copy();
        }
        finMD.update(data.toByteArray());
    }

    public byte [] getAllHandshakeMessages() {
        return data.toByteArray();
    }

    /**
     * Hashes a copy, so the running digest keeps accepting updates afterwards. setFinishedAlg must
     * have been called first, and any failure is turned into an Error.
     */
    public byte[] getFinishedHash() {
        try { 
    	    return cloneDigest(finMD).digest();
        }catch (Exception e) {
    	    throw new Error("BAD");
        }
    }
}
