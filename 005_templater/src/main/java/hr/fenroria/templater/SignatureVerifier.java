/*
 * Checks a base64 SHA1withRSA signature over the UTF-8 bytes of a text against a public key fixed
 * in the code. The text and signature come from the constructor's first two arguments, or, when a
 * third string is given, from its first two lines instead.
 */
package hr.fenroria.templater;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.xml.bind.DatatypeConverter;

import scala.Option;
import scala.Some;

/**
 * Signature verifier
 */
final class SignatureVerifier {
	private final String content;
	private final String signature;
	private final Option<String[]> signatureLines;

	/**
	 * Builds the public key from the modulus and exponent held here, then verifies the decoded
	 * signature against the UTF-8 bytes of tag.
	 */
	private static boolean verifyRsa(String tag, String sig) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
		BigInteger n = new BigInteger("9332829338625250099905690186750993881580842231399406731060793200911810060413135625792428415767792326074647965098422957418459200179294490956280340563093607");
		BigInteger e = new BigInteger("65537");
		RSAPublicKeySpec spec = new RSAPublicKeySpec(n, e);
	    KeyFactory factory = KeyFactory.getInstance("RSA");
	    PublicKey pub = factory.generatePublic(spec);
		Signature sig2 = Signature.getInstance("SHA1withRSA");
		sig2.initVerify(pub);
		sig2.update(tag.getBytes("UTF8"));
		return sig2.verify(DatatypeConverter.parseBase64Binary(sig));
	}
	/**
	 * When secondary lines exist, tag and sig are ignored. Any exception or error, for example
	 * from having fewer than two lines, makes the result false instead of propagating.
	 */
	private static boolean verify(String tag, String sig, Option<String[]> secondaryContent) {
		try {
			if (secondaryContent.isDefined()) {
				String[] derivedLines = secondaryContent.get();
				return verifyRsa(derivedLines[0], derivedLines[1]);
			}
			return verifyRsa(tag, sig);
		} catch (Throwable t) {
			return false;
		}
	}
	public final boolean isValid() {
		return verify(content, signature, signatureLines);
	}
	public SignatureVerifier(String tag, String sig, String secondaryContent) {
		content = tag;
		signature = sig;
		signatureLines = (secondaryContent==null)
			? Option.<String[]>empty()
			: new Some<String[]>(secondaryContent.split("[\r\n]+"));
	}
}
