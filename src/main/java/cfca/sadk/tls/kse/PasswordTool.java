/*
 * Converts passwords between plain text and a prefixed encrypted form, so configuration can hold
 * either. encrypt SM4-CBC-encrypts the ASCII bytes under a key and IV mask from kdf, and emits
 * "ENCRYPT@" plus Base64 of a random 16-byte value followed by the ciphertext. decrypt reverses
 * this for prefixed input and returns any other string unchanged. kdf is deterministic, so both
 * directions derive the same key, and main round-trips one argument.
 */
package cfca.sadk.tls.kse;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.system.SecureRandoms;
import cfca.sadk.tls.pure.impl.SM3Digest;
import cfca.sadk.tls.util.Args;
import cfca.sadk.util.Base64;

import java.nio.charset.Charset;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * simple password tool
 * 
 */
public final class PasswordTool
{
    private static final Charset US_ASCII = Charset.forName("US-ASCII");
    private static final int PASSWORD_ENCRYPT_MIN_LEN = 16;

    private static final String PASSWORD_ENCRYPT_PREFIX = "ENCRYPT@";
    
    /**
     * if the param is encrypted, decrypt and return the restored password, otherwise return it unchanged;
     * 
     * @param password, the password to be resolved
     * @param name, the name of given password, will be used in exception throwing, sample as 'scerPass'
     * @return restored password
     */
    public final static String restored(String password, String name) throws Exception
    {
        // Any failure, including a null argument caught by Args.notNull, is rethrown as, for
        // example, "scerPass restored password failure", with the original exception as its cause.
        try
        {
            return decrypt(password);
        }
        catch(Exception ex)
        {
            throw new Exception(name+" restored password failure", ex);
        }
    }
    
    
    public final static String encrypt(String plainPassword) throws Exception
    {
        Args.notNull(plainPassword, "plainPassword");
        
        // A new random value is drawn on each call, so encrypting one password twice gives
        // different output.
        final byte[] iv = SecureRandoms.getInstance().genBytes(16);
        final IvAndKey ik = kdf();
        // Characters outside US-ASCII are replaced when encoded, so such a password does not
        // decrypt back to itself; main reports that case.
        final byte[] password = plainPassword.getBytes(US_ASCII);
        final byte[] enBytes = BCSoftLib.INSTANCE().encrypt(
                new Mechanism(Mechanism.SM4_CBC, ik.iv(iv)), ik.key(), password);
        
        // Output layout: the unmasked 16-byte random value first, then the ciphertext; decrypt
        // splits at byte 16.
        final byte[] outBytes = new byte[iv.length+enBytes.length];
        System.arraycopy(iv, 0, outBytes, 0, iv.length);
        System.arraycopy(enBytes, 0, outBytes, iv.length, enBytes.length);
        
        return PASSWORD_ENCRYPT_PREFIX+Base64.toBase64String(outBytes.clone());
    }
    
    public final static String decrypt(String base64EncryptPassword) throws Exception
    {
        Args.notNull(base64EncryptPassword, "base64EncryptPassword");
        
        String pass = base64EncryptPassword;
        
        // Input without the prefix is returned as it stands, as a plain password.
        if (base64EncryptPassword.startsWith(PASSWORD_ENCRYPT_PREFIX))
        {
            base64EncryptPassword = base64EncryptPassword.substring(PASSWORD_ENCRYPT_PREFIX.length());
            
            // The check counts Base64 characters after the prefix, not decoded bytes: "ENCRYPT@"
            // followed by 12 characters throws.
            if (base64EncryptPassword.length() < PasswordTool.PASSWORD_ENCRYPT_MIN_LEN)
                throw new Exception("the length of encrypted password must be more than "
                        +PasswordTool.PASSWORD_ENCRYPT_MIN_LEN+"!");
            
            byte[] data = Base64.decode(base64EncryptPassword);
            
            // The first 16 decoded bytes are the stored random value; ik.iv masks them exactly as
            // in encrypt to rebuild the CBC IV.
            final byte[] iv = Arrays.copyOfRange(data, 0, 16);
            final IvAndKey ik = kdf();
            final byte[] encryptBytes = Arrays.copyOfRange(data, 16, data.length);
            final byte[] password = BCSoftLib.INSTANCE().decrypt(
                    new Mechanism(Mechanism.SM4_CBC, ik.iv(iv)), ik.key(), encryptBytes);
            
            pass = new String(password, US_ASCII);
        }
        
        return pass;
    }
    
    
    /**
     * Hashes a fixed message and then a four-byte big-endian counter of 1 with SM3, giving the
     * same 32-byte hash on every call.
     */
    static IvAndKey kdf() throws Exception
    {
        final byte[] message = "<KDF_SECRET_PLACEHOLDER>".getBytes("utf8");

        final byte[] ct = new byte[]
        { 
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 1 
        };

        final SM3Digest sm3 = new SM3Digest();

        sm3.update(message, 0, message.length);
        sm3.update(ct, 0, ct.length);

        byte[] hash = new byte[32];
        sm3.doFinal(hash, 0);

        return new IvAndKey(hash);
    }
    
    
    private static class IvAndKey
    {
        final byte[]    iv = new byte[16];
        final byte[]    kx = new byte[16];
        
        IvAndKey(byte[] hash)
        {
            // The first 16 hash bytes become the IV mask and the last 16 become the SM4 key.
            System.arraycopy(hash, 0, this.iv, 0, this.iv.length);
            System.arraycopy(hash, 16, this.kx, 0, this.kx.length);
        }
        
        private final CBCParam iv(byte[] iv)
        {
            // Works on a copy and leaves the caller's array unchanged, which encrypt needs in
            // order to store the unmasked value.
            final byte[] dx = iv.clone();
            
            for (int i = 0; i < iv.length; i++)
                dx[i] ^= this.iv[i];
            
            return new CBCParam(dx);
        }
        
        private final Key key()
        {
            return new SecretKeySpec(this.kx, "SM4");
        }
    }
    
    
    
    public static void main(String[] args) throws Exception
    {
        // Exactly one argument is expected, and all output goes to standard error.
        if (args.length != 1)
        {
            System.err.println("command: password.sh <password>");
            return;
        }
        
        final String enpassword = encrypt(args[0]);
        final String depassword = decrypt(enpassword);
        
        if (depassword.equals(args[0]))
            System.err.println(enpassword);
        else
            System.err.println("encrypt password failed: "+depassword);
    }
    
}
