/*
 * Computes record MACs as HMAC over SM3, using the authentication header bytes that Authenticator
 * supplies. The shared NULL instance stands for "no MAC": it has no HMAC object, and its compute
 * methods return an empty array.
 */
package cfca.sadk.tls.sun.security.ssl.sec;

import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.tls.pure.CryptoException;
import cfca.sadk.tls.pure.IMac;
import cfca.sadk.tls.pure.impl.HMac;
import cfca.sadk.tls.sun.security.ssl.Authenticator;
import cfca.sadk.tls.sun.security.ssl.ConnectionKeys;
import cfca.sadk.tls.sun.security.ssl.ProtocolVersion;

import java.nio.ByteBuffer;

import javax.crypto.SecretKey;

public final class MAC extends Authenticator
{
	public final static MAC NULL = new MAC();
	
    private static final byte[] nullMAC = new byte[0];
    
    private final MacAlg macAlg;
	private final IMac mac;
	
	/**
	 * Creates the NULL MAC. It has no HMAC object, so compute relies on macAlg.size being 0 to
	 * avoid using it.
	 */
	MAC()
	{
		macAlg = MacAlg.NULL;
		mac = null;
	}
	
	/**
	 * Any algorithm other than SM3 fails with CryptoException before an HMAC is created.
	 */
	MAC(MacAlg macAlg, ProtocolVersion protocolVersion, SecretKey key) throws CryptoException 
	{
		super(protocolVersion);
		
		if (macAlg == MacAlg.SM3)
		{
			this.macAlg = macAlg;
		}
		else
		{
			throw new CryptoException("Unknown Mac " + macAlg);
		}
		
		this.mac = new HMac(new SM3Digest());
		this.mac.init(key);
	}
	
	/**
	 * The connection's MAC key is cleared in the finally block, so it is gone after this call
	 * whether construction succeeds or throws.
	 */
	public final static MAC newMac(MacAlg macAlg, ProtocolVersion protocolVersion, ConnectionKeys key)throws CryptoException
	{
		try {
			return new MAC(macAlg, protocolVersion, key.macSecret);
		}
		finally {
			key.cleanMacKey();
		}
    }
	
    public int MAClen() {
        return macAlg.size;
    }
	
	public int hashBlockLen()
	{
		return macAlg.hashBlockSize;
	}
    
    public int minimalPaddingLen()
    {
    	return macAlg.minimalPaddingSize;
    }
	
    /**
     * The output is sized by the HMAC, not by macAlg. When isSimulated is true the header bytes
     * are skipped and only buf[offset, offset+len) is hashed.
     */
    public final byte[] compute(byte type, byte[] buf,int offset, int len, boolean isSimulated)
    {
    	byte[] macValue = nullMAC;
    	if (this.macAlg.size != 0)
        {
	    	macValue = new byte[this.mac.getMacSize()];
	    	if (!isSimulated) {
	    		byte[] additional = acquireAuthenticationBytes(type, len);
	    		this.mac.update(additional,0,additional.length);
	    	}
	    	this.mac.update(buf,offset,len);
        	this.mac.doFinal(macValue, 0);
        }
    	
    	return macValue;
    }
    
    /**
     * The ByteBuffer form of compute. The header length is bb.remaining() taken before the buffer
     * is read, and hashing consumes those remaining bytes.
     */
    public final byte[] compute(byte type, ByteBuffer bb, boolean isSimulated)
    {
    	byte[] macValue = nullMAC;
    	if (this.macAlg.size != 0)
        {
	    	macValue = new byte[this.mac.getMacSize()];
	    	if (!isSimulated) {
	    		byte[] additional = acquireAuthenticationBytes(type, bb.remaining());
	    		this.mac.update(additional,0,additional.length);
	    	}
	    	
	    	this.mac.update(bb);
        	this.mac.doFinal(macValue, 0);
        }
    	return macValue;
    }
}
