/*
 * Lists the key-exchange algorithms, each with a display name returned by toString and a flag that
 * isAvailable reports. Every constant except K_NULL is allowed.
 */
package cfca.sadk.tls.sun.security.ssl.sec;

public enum KeyExchangeAlgorithm
{
	K_NULL		      	("NULL",         false),
	K_ECDHE_SM2DSA		("ECDHE_SM2DSA", true),
	K_SM2PKEA_SM2DSA	("SM2PKEA_SM2DSA",true),
	K_SCSV				("SCSV",true);

	public final String name;	
	public final boolean allowed;
	
    private KeyExchangeAlgorithm(String name, boolean allowed) {
        this.name = name;
        this.allowed = allowed;
    }

    boolean isAvailable() {
        return allowed;
    }

    @Override
    public String toString() {
        return name;
    }
}
