/*
 * Holds the TLS named-curve codes this stack recognises and compares elliptic-curve parameters
 * against the "sm2" entry of the SEC named-curve table. getNamedCurveOid and isSM2NamedCurve both
 * answer "is this the SM2 curve?" by comparing field size, curve, base point, order and cofactor.
 * getECParameterSpec maps an OID string to a parameter spec, and encodePoint produces an
 * uncompressed point with fixed-width coordinates.
 */
package cfca.sadk.tls.sun.security.ssl.sec;

import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.sec.SECNamedCurves;
import cfca.sadk.org.bouncycastle.asn1.x9.X9ECParameters;
import cfca.sadk.org.bouncycastle.crypto.ec.CustomNamedCurves;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import cfca.sadk.org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;
import cfca.sadk.org.bouncycastle.math.ec.ECCurve;
import cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import cfca.sadk.tls.util.Utilities;

import java.io.IOException;

public final class ECNamedCurve
{
	public final static int sm2                            = 64; 
	public final static int arbitrary_explicit_prime_curves= 0xff01; 
	public final static int arbitrary_explicit_char2_curves= 0xff02; 
	
	private ECNamedCurve() {}

	/**
	 * Only the three codes declared above are accepted; every other code returns false.
	 */
	public final static boolean isValid(int namedCurve)
	{
		return namedCurve == sm2 ||
			   namedCurve == arbitrary_explicit_prime_curves ||
			   namedCurve == arbitrary_explicit_char2_curves; 
	}

	

	/**
	 * True for every code except the two explicit-curve codes, including codes that isValid
	 * rejects.
	 */
	public final static boolean	refersToASpecificNamedCurve(int namedCurve)
	{
		switch (namedCurve)
		{
			case arbitrary_explicit_prime_curves:
			case arbitrary_explicit_char2_curves:
				return false;
			default:
				return true;
		}
	}


	
	public final static X9ECParameters getByName(String name)
	{
		return SECNamedCurves.getByName(name);
	}
	
	public final static X9ECParameters getByOID(ASN1ObjectIdentifier oid)
	{
		return SECNamedCurves.getByOID(oid);
	}
	
	public final static ASN1ObjectIdentifier getOID(String name)
	{
		return SECNamedCurves.getOID(name);
	}
	
	public final static String getName(ASN1ObjectIdentifier oid)
	{
		return SECNamedCurves.getName(oid);
	}
	
	/**
	 * Tries only "sm2" at a 256-bit field size, so any other curve yields null, as does a matching
	 * curve whose name has no OID in the table.
	 */
	public final static String getNamedCurveOid(ECParameterSpec params)
	{
		if (params == null)
			return null;
				
		String curveName = "sm2";
		int fieldSize = 256;
		
		X9ECParameters parameters = getByName(curveName);
    	boolean match = checkECParams(parameters,params,fieldSize);
    	if (match)
    	{
    		ASN1ObjectIdentifier oid = getOID(curveName);
    		if (oid != null)
    			return oid.getId();
    	}
		return null;
	}
	
	/**
	 * Each check runs only if the ones before it passed, and the first mismatch gives false. A
	 * null on either side also gives false, so the later calls never see null.
	 */
	private final static boolean checkECParams(X9ECParameters parameters,ECParameterSpec params,int fieldSize)
	{
		boolean checkResult = true;
		if (parameters == null || params == null )
		{
			checkResult = false;
		}
		else if (parameters.getCurve().getFieldSize() != fieldSize)
		{
			checkResult = false;
		}
		else if (! parameters.getCurve().equals(params.getCurve()))
		{
			checkResult = false;
		}
		else if (! parameters.getG().equals(params.getG()))
		{
			checkResult = false;
		}
		else if (! parameters.getN().equals(params.getN()))
		{
			checkResult = false;
		}
		else if (! parameters.getH().equals(params.getH()))
		{
			checkResult = false;
		}
		return checkResult;
	}
	
	/**
	 * Parses the dotted OID string and looks the curve up through ECUtil. The returned spec
	 * carries the ECUtil curve name together with the curve, G, N, H and seed of that entry.
	 */
	public final static ECParameterSpec getECParameterSpec(String namedCurveOid)
	{
		ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(namedCurveOid);
		X9ECParameters ecP = ECUtil.getNamedCurveByOid(oid);
		
		return new ECNamedCurveParameterSpec(ECUtil.getCurveName(oid), 
			                        ecP.getCurve(), ecP.getG(), ecP.getN(),ecP.getH(), ecP.getSeed());
	}
	
	public final static ECPoint decodePoint(byte[] encoded,ECCurve curve) throws IOException
	{
		return curve.decodePoint(encoded);
	}
	
	/**
	 * Each coordinate is right-aligned in n bytes after a leading 4 byte, the SEC 1
	 * uncompressed-point marker. With a 256-bit field, n = (256+7)>>3 = 32 and the array is 65
	 * bytes long. A 31-byte x is copied from index 32-31+1 = 2, so b[1] stays 0.
	 */
	public final static byte[] encodePoint(ECPoint point,ECCurve curve)
	{
		
		int n = (curve.getFieldSize() + 7) >> 3;
		byte[] xb = trimZeroes(point.getAffineXCoord().getEncoded());
		byte[] yb = trimZeroes(point.getAffineYCoord().getEncoded());
		// Trimming leading zeros first means an encoding padded wider than n still fits; only a
		// real value longer than n bytes is rejected.
		if (xb.length > n || yb.length > n)
		{
			throw new RuntimeException("Point coordinates do not match field size");
		}
		byte[] b = new byte[1 + (n << 1)];
		b[0] = 4; 
		System.arraycopy(xb, 0, b, n - xb.length + 1, xb.length);
		System.arraycopy(yb, 0, b, b.length-yb.length, yb.length);
		return b;
	}
	
		
	/**
	 * Unlike checkECParams, this takes the expected field size from params itself, so the size
	 * check compares the table curve with the caller's curve. Null params, a missing table entry
	 * or a null curve all give false.
	 */
	public static boolean isSM2NamedCurve(ECParameterSpec params)
	{
		if (params == null)
			return false;
		X9ECParameters  parameters = SECNamedCurves.getByName("sm2");
		if (parameters == null)
			return false;
		if (params.getCurve() == null)
			return false;
		int fieldSize = params.getCurve().getFieldSize();
		
		if (parameters.getCurve().getFieldSize() != fieldSize)
		{
			return false;
		}
		
		if (! parameters.getCurve().equals(params.getCurve()))
		{
			return false;
		}
				
		if (! parameters.getG().equals(params.getG()))
		{
			return false;
		}
		if (! parameters.getN().equals(params.getN()))
		{
			return false;
		}
		if (! parameters.getH().equals(params.getH()))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Strips leading zero bytes but always keeps the last byte, so {0,0,5} becomes {5} and {0,0}
	 * becomes {0}. The input array is returned as it is when it has no leading zero.
	 */
	private final static byte[] trimZeroes(byte[] b)
	{
		int i = 0;
		while (i < b.length - 1 && b[i] == 0)
		{
			++i;
		}
		if (i == 0) 
		{
			return b;
		}
		return Utilities.copyOfRange(b, i, b.length);
	}
	
	public static void test(String[] args) 
	{
		String namedCurveOid = "1.2.840.10045.3.1.7";
		
		System.err.println(ECNamedCurve.getECParameterSpec("1.2.840.10045.3.1.7"));
		
		X9ECParameters x9Params = null;
		
		ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier("1.2.840.10045.3.1.7");
		
		x9Params = CustomNamedCurves.getByOID(oid);
		
		System.err.println(x9Params);
		
	}
	
}
