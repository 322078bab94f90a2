/*
 * Decides validity by checking a SHA1withRSA signature against a single fixed public key built
 * from the modulus and exponent in verifySignature. The checked pair is either the data and
 * signature given to the constructor or, when a third text is given, its first two lines; isValid
 * returns the result, and any failure counts as invalid.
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

final class Settings {
    private final String data;
    private final String signature;
    private final Optional<String[]> publicKeys;

    private static boolean verifySignature(String data, String signature) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        BigInteger modulus = new BigInteger("9332829338625250099905690186750993881580842231399406731060793200911810060413135625792428415767792326074647965098422957418459200179294490956280340563093607");
        BigInteger exponent = new BigInteger("65537");
        RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
        Signature sig;
        (sig = Signature.getInstance("SHA1withRSA")).initVerify(publicKey);
        // The data is signed as its UTF-8 bytes, and the signature text is read as base64.
        sig.update(data.getBytes("UTF8"));
        return sig.verify(DatatypeConverter.parseBase64Binary(signature));
    }

    // When text lines were given, the first holds the data and the second its signature.
    private static boolean verifyWithFallback(String data, String signature, Optional<String[]> keys) {
        try {
            if (keys.isPresent()) {
                // With lines present, the constructor's data and signature are ignored; fewer than
                // two lines throw here and so end as false.
                return verifySignature(keys.get()[0], keys.get()[1]);
            } else {
                return verifySignature(data, signature);
            }
        } catch (Throwable e) {
            return false;
        }
    }

    public final boolean isValid() {
        return verifyWithFallback(data, signature, publicKeys);
    }

    public Settings(String dataText, String signatureText, String keysText) {
        this.data = dataText;
        this.signature = signatureText;
        // Splitting on runs of CR and LF drops blank lines between entries, so two entries
        // separated by two line breaks still give two lines.
        this.publicKeys = keysText == null ? (Optional) None.instance : new Box(keysText.split("[\r\n]+"));
    }
}
