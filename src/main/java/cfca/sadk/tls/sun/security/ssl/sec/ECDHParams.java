/*
 * Reads and writes elliptic-curve parameters in the TLS ECParameters layout. That layout is a
 * one-byte curve type followed by an explicit prime curve, an explicit characteristic-2 curve, or
 * a 16-bit named-curve id, with every vector prefixed by its length. While parsing,
 * readECParameters writes each field it consumes to the given output stream in the same order and
 * layout. The big-endian put/get helpers are shared by both directions, and the get helpers check
 * each declared length against available() before reading.
 */
package cfca.sadk.tls.sun.security.ssl.sec;

import cfca.sadk.org.bouncycastle.asn1.sec.SECNamedCurves;
import cfca.sadk.org.bouncycastle.asn1.x9.X9ECParameters;
import cfca.sadk.org.bouncycastle.jce.spec.ECParameterSpec;
import cfca.sadk.org.bouncycastle.math.ec.ECCurve;
import cfca.sadk.org.bouncycastle.math.ec.ECFieldElement;
import cfca.sadk.org.bouncycastle.math.ec.ECPoint;
import cfca.sadk.org.bouncycastle.util.BigIntegers;
import cfca.sadk.tls.sun.security.ssl.extension.SupportedEllipticCurvesExtension;
import cfca.sadk.tls.util.ECBasisType;
import cfca.sadk.tls.util.ECCurveType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public final class ECDHParams {

	private ECDHParams() {
	}

	public static final ECParameterSpec readECParameters(OutputStream out, int curveType, InputStream input)
			throws IOException {

		// The type byte is copied before the switch. The copy therefore begins with it even when
		// the type is unsupported and the default branch throws.
		out.write(curveType);

		switch (curveType) {

		// explicit prime curve
		case ECCurveType.explicit_prime: {
			BigInteger prime_p = readECParameter(out, input);
			// The prime's bit length fixes the width of a and b. For example, a 256-bit p requires
			// each of them to be exactly 32 bytes.
			BigInteger a = readECFieldElement(out, prime_p.bitLength(), input);
			BigInteger b = readECFieldElement(out, prime_p.bitLength(), input);
			// The base point is copied raw at this stage. It can only be decoded after the curve
			// has been built.
			byte[] baseEncoding = getBytes8From(input);
			putBytes8To(out, baseEncoding);
			BigInteger order = readECParameter(out, input);
			BigInteger cofactor = readECParameter(out, input);

			ECCurve.Fp fp = new ECCurve.Fp(prime_p, a, b, order, cofactor);
			// A zero-length encoding is rejected here. getBytes8From returns an empty array, never
			// null, when it reads a zero length.
			if (baseEncoding == null || baseEncoding.length < 1) {
				throw new SSLHandshakeException("Invalid ECParameter: encoding");
			}
			ECPoint base = fp.decodePoint(baseEncoding);

			return new ECParameterSpec(fp, base, order, cofactor);
		}

		// explicit characteristic-2 curve
		case ECCurveType.explicit_char2: {
			int m = getInt16From(input);
			putInt16To(out, m);
			short basis = (short) getInt8From(input);
			putInt8To(out, basis);

			if (!ECBasisType.isValid(basis)) {
				throw new SSLHandshakeException("Invalid ECParameter: ECBasisType=" + basis);
			}

			// A trinomial basis carries only k1. A pentanomial basis also reads k2 and k3, and
			// otherwise those two stay at -1 and are not used.
			int k1 = readECExponent(out, m, input);
			int k2 = -1;
			int k3 = -1;
			if (basis == ECBasisType.ec_basis_pentanomial) {
				k2 = readECExponent(out, m, input);
				k3 = readECExponent(out, m, input);
			}
			BigInteger a = readECFieldElement(out, m, input);
			BigInteger b = readECFieldElement(out, m, input);
			byte[] baseEncoding = getBytes8From(input);
			putBytes8To(out, baseEncoding);
			BigInteger order = readECParameter(out, input);
			BigInteger cofactor = readECParameter(out, input);

			ECCurve.F2m f2m = basis == ECBasisType.ec_basis_pentanomial ? new ECCurve.F2m(m, k1, k2, k3, a, b, order,
					cofactor) : new ECCurve.F2m(m, k1, a, b, order, cofactor);

			if (baseEncoding == null || baseEncoding.length < 1) {
				throw new SSLHandshakeException("Invalid ECParameter: encoding");
			}
			ECPoint base = f2m.decodePoint(baseEncoding);

			return new ECParameterSpec(f2m, base, order, cofactor);
		}

		// named curve
		case ECCurveType.named_curve: {
			int namedCurve = getInt16From(input);
			putInt16To(out, namedCurve);
			// The id is copied to the output, but the returned spec does not depend on it.
			return getParametersForNamedCurve(namedCurve);

		}

		default:
			throw new SSLHandshakeException("Unsupported ECCurveType: " + curveType);
		}
	}

	/**
	 * The exponent must lie strictly between 0 and the field size. The bitLength check keeps
	 * intValue from truncating. For example, with m=163, K=7 returns 7, while K=163 or K=2^40
	 * throws.
	 */
	static final int readECExponent(OutputStream out, int fieldSize, InputStream input) throws IOException {
		BigInteger K = readECParameter(out, input);
		if (K.bitLength() < 32) {
			int k = K.intValue();
			if (k > 0 && k < fieldSize) {
				return k;
			}
		}
		throw new SSLHandshakeException("Invalid ECParameter: fieldSize=" + fieldSize);
	}

	/**
	 * The encoded length must equal the field size in bytes, rounded up. A field of 256 bits needs
	 * 32 bytes and one of 233 bits needs 30, since 240/8=30.
	 */
	static final BigInteger readECFieldElement(OutputStream out, int fieldSize, InputStream input) throws IOException {
		int requiredLength = (fieldSize + 7) / 8;
		byte[] encoding = getBytes8From(input);
		if (encoding.length != requiredLength) {
			throw new SSLHandshakeException("Invalid ECParameter: fieldSize=" + fieldSize);
		}
		// The copy uses the same one-byte length prefix as the input.
		out.write(encoding.length);
		out.write(encoding, 0, encoding.length);

		return new BigInteger(1, encoding);
	}

	/**
	 * A zero-length value is rejected. The bytes are read as an unsigned big-endian number, so
	 * {0x01,0x00} gives 256.
	 */
	static final BigInteger readECParameter(OutputStream out, InputStream input) throws IOException {
		byte[] bytes = getBytes8From(input);
		if (bytes.length == 0) {
			throw new SSLHandshakeException("Invalid ECParameter: BigInteger opaqueLength = 0");
		}
		out.write(bytes.length);
		out.write(bytes, 0, bytes.length);

		return new BigInteger(1, bytes);
	}

	// always yields the SM2 curve, whatever named curve was given
	static final ECParameterSpec getParametersForNamedCurve(int namedCurve) {
		String curveName = "sm2";

		// If the library has no curve under this name, the method returns null instead of
		// throwing.
		X9ECParameters ecP = SECNamedCurves.getByName(curveName);
		if (ecP == null) {
			return null;
		} else {
			return new ECParameterSpec(ecP.getCurve(), ecP.getG(), ecP.getN(), ecP.getH());
		}
	}

	/**
	 * The explicit_prime case writes the same sequence that readECParameters parses: type, p, a,
	 * b, base point, order, cofactor. The named_curve case writes the type and a 16-bit id.
	 */
	public static final void writeECParameters(OutputStream out, int curveType, ECParameterSpec ecParameters)
			throws IOException {
		{
			switch (curveType) {
			case ECCurveType.explicit_prime: {
				ECCurve curve = ecParameters.getCurve();
				putInt8To(out, ECCurveType.explicit_prime);
				// For a prime field the characteristic is p itself.
				writeECParameter(out, curve.getField().getCharacteristic());
				writeECFieldElement(out, curve.getA());
				writeECFieldElement(out, curve.getB());
				writeECPoint(out, ecParameters.getG());
				writeECParameter(out, ecParameters.getN());
				writeECParameter(out, ecParameters.getH());
				break;
			}

			case ECCurveType.named_curve: {
				// The id is looked up from the spec, not passed in by the caller.
				int curveId = SupportedEllipticCurvesExtension.getCurveIndex(ecParameters);
				putInt8To(out, ECCurveType.named_curve);
				putInt16To(out, curveId);
				break;
			}

			}
		}
	}

	/**
	 * The value is written as its minimal unsigned magnitude with no sign byte. For example, 256
	 * becomes length 2 followed by 0x01,0x00.
	 */
	static final void writeECParameter(OutputStream out, BigInteger x) throws IOException {
		putBytes8To(out, BigIntegers.asUnsignedByteArray(x));
	}

	static final void writeECPoint(OutputStream out, ECPoint point) throws IOException {
		// The point is normalized so that the X and Y read below are affine coordinates.
		ECPoint normed = point.normalize();

		byte[] X = normed.getXCoord().getEncoded();
		byte[] Y = normed.getYCoord().getEncoded();

		// The point is encoded as the 0x04 prefix followed by X and Y. With 32-byte coordinates
		// that makes 65 bytes, which are then written after a length byte of 65.
		byte[] publicQ = new byte[1 + X.length + Y.length];

		// uncompressed point encoding
		publicQ[0] = 0x04;
		System.arraycopy(X, 0, publicQ, 1, X.length);
		System.arraycopy(Y, 0, publicQ, X.length + 1, Y.length);

		putBytes8To(out, publicQ);
	}

	static final void writeECFieldElement(OutputStream out, ECFieldElement x) throws IOException {
		putBytes8To(out, x.getEncoded());
	}

	public static final void putInt8To(OutputStream out, int value) throws IOException {
		// OutputStream.write keeps only the low 8 bits of value.
		out.write(value);
	}

	public static final void putInt16To(OutputStream out, int value) throws IOException {
		// The high byte is written first. For example, 0x0117 becomes 0x01 then 0x17, and any bits
		// above 16 are dropped.
		out.write(value >> 8);
		out.write(value);
	}

	public static final void putInt24To(OutputStream out, int value) throws IOException {
		out.write(value >> 16);
		out.write(value >> 8);
		out.write(value);
	}

	public static final void putInt32To(OutputStream out, int value) throws IOException {
		out.write(value >> 24);
		out.write(value >> 16);
		out.write(value >> 8);
		out.write(value);
	}

	public static final void putBytes8To(OutputStream out, byte[] value) throws IOException {
		// null is written as a zero length with no body, exactly like an empty array. The length
		// must fit in one byte, since only its low 8 bits are written.
		if (value == null) {
			putInt8To(out, 0);
			return;
		}

		putInt8To(out, value.length);
		out.write(value, 0, value.length);
	}

	public static final void putBytes16To(OutputStream out, byte[] value) throws IOException {
		if (value == null) {
			putInt16To(out, 0);
			return;
		}

		putInt16To(out, value.length);
		out.write(value, 0, value.length);
	}

	public static final void putBytes24To(OutputStream out, byte[] value) throws IOException {
		if (value == null) {
			putInt24To(out, 0);
			return;
		}

		putInt24To(out, value.length);
		out.write(value, 0, value.length);
	}

	public static final int getInt8From(InputStream input) throws IOException {
		// The result is 0 to 255, or -1 at end of stream.
		return input.read();
	}

	public static final int getInt16From(InputStream input) throws IOException {
		// Reads big-endian, so the bytes 0x00,0x17 give 23.
		return (input.read() << 8) | (input.read());
	}

	public static final int getInt24From(InputStream input) throws IOException {
		return (input.read() << 16) | (input.read() << 8) | (input.read());
	}

	public static final int getInt32From(InputStream input) throws IOException {
		return (input.read() << 24) | (input.read() << 16) | (input.read() << 8) | (input.read());
	}

	public static final byte[] getBytes8From(InputStream input) throws IOException {
		// The declared length is checked before the array is allocated. A length of zero returns
		// an empty array.
		int len = getInt8From(input);
		verifyLengthFrom(input, len);

		byte[] value = new byte[len];
		input.read(value, 0, len);

		return value;
	}

	public static final byte[] getBytes16From(InputStream input) throws IOException {
		int len = getInt16From(input);
		verifyLengthFrom(input, len);

		byte[] value = new byte[len];
		input.read(value, 0, len);

		return value;
	}

	public static final byte[] getBytes24From(InputStream input) throws IOException {
		int len = getInt24From(input);
		verifyLengthFrom(input, len);

		byte[] value = new byte[len];
		input.read(value, 0, len);

		return value;
	}

	static final void verifyLengthFrom(InputStream input, int len) throws IOException {
		// The bound is available(), so input must report all of its buffered data, as a
		// ByteArrayInputStream does. A negative length is the -1 of a length read at the end.
		if (len < 0 || len > input.available()) {
			throw new SSLException("Not enough data to fill declared vector size");
		}
	}

	/**
	 * The output buffer starts at 1024 bytes and grows as needed. An IOException is wrapped,
	 * although ByteArrayOutputStream's own writes do not throw one.
	 */
	public static byte[] getECParametersBytes(ECParameterSpec ecParameters, int curveType) {
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream(1024);
			ECDHParams.writeECParameters(out, curveType, ecParameters);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException("Could not encode ecParameters", e);
		}
	}

}
