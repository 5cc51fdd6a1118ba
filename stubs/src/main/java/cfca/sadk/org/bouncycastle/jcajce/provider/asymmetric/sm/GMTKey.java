/* Stand-in for the toolkit's SM2 key marker: gives the key's Z value (GM/T 0003.2) for the default
   user ID "1234567812345678" (written for this project from its callers). */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

public interface GMTKey {

    /** Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) with ID "1234567812345678". */
    byte[] getDefaultZ();
}
