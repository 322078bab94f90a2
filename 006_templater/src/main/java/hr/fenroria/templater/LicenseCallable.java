/*
 * Checks a license header against an RSA signature carried in the payload and reports the result
 * as text for LicenseStatus. validate returns null when the sizes are out of range, "" when the
 * signature matches and the header fits the requested use, and a message in every other case. call
 * simply forwards to validate. The forIntegration and forSigning flags decide which uses are
 * refused for headers containing '@'.
 */
package hr.fenroria.templater;

import java.io.PrintStream;
import java.security.Signature;
import java.util.Arrays;
import java.util.concurrent.Callable;

final class LicenseCallable
        implements Callable {

    private boolean forIntegration, forSigning;
    private byte[] header, payload;

    LicenseCallable(boolean forIntegration, boolean forSigning, byte[] header, byte[] payload) {
        this.forIntegration = forIntegration;
        this.forSigning = forSigning;
        this.header = header;
        this.payload = payload;
    }


    private String validate() {
        try {
            // The bounds are byte counts of the raw UTF-8 text: header 5 to 100 and payload 400 to
            // 1400. A null result here maps to the unlicensed notice in LicenseStatus.
            if (header.length < 5 || header.length > 100 || payload.length < 400 || payload.length > 1400) {
                return null;
            }

            final byte[] signatureBytes = Base64.decode(payload);
            // Only a 768-byte signature goes on to verification. A 256- or 512-byte signature gets
            // a different message from other lengths.
            if (signatureBytes.length == 256 || signatureBytes.length == 512) {
                return "Wrong license information. Please use the new license.";
            } else if (signatureBytes.length != 768) {
                return "Wrong license information. Please validate your Templater setup.";
            }

            byte[] licenseHeaderBytes = header;
            // Strips a leading UTF-8 byte order mark (EF BB BF) so that only the header text
            // itself is verified.
            if (licenseHeaderBytes[0] == (byte) 0xef &&
                    licenseHeaderBytes[1] == (byte) 0xbb &&
                    licenseHeaderBytes[2] == (byte) 0xbf) {
                licenseHeaderBytes = Arrays.copyOfRange(licenseHeaderBytes, 3, licenseHeaderBytes.length);
            }

            final Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(LicenseVerifier.PUBLIC_KEY);
            signature.update(licenseHeaderBytes);
            // The signature covers only the header bytes, and the payload is the signature itself.
            if (!signature.verify(signatureBytes)) {
                return "Wrong license information. Please validate your Templater setup.";
            }
            boolean isSolo = false;
            // Any '@' in the verified header marks it as solo.
            for (byte b : licenseHeaderBytes) {
                if (b == '@') {
                    isSolo = true;
                    break;
                }
            }

            if (isSolo) {
                if (forIntegration) {
                    return "Incompatible license. SOLO developer license can't be used to integrate with Templater Editor.";
                } else if (forSigning) {
                    return "Incompatible license. SOLO developer license can't be used for signing with certificates.";

                } else {
                    // A solo header used for neither integration nor signing must begin with 'v',
                    // a version char and ':', and that char must be '8', as in "v8:". Otherwise it
                    // is refused.
                    if (licenseHeaderBytes[0] == (byte) 'v'
                            && licenseHeaderBytes[2] == (byte) ':') {
                        if (licenseHeaderBytes[1] != (byte) '8') {
                            return "Incompatible license. This license cannot be used on v8.";
                        }
                    } else {
                        return "Incompatible license. This license cannot be used on v8.";
                    }
                }
            }
            return "";
        } catch (Throwable unexpected) {
            // Any Throwable is reported briefly on System.err when that stream is non-null, then
            // turned into the error message below instead of propagating.
            final PrintStream logStream = System.err;
            if (logStream != null) {
                logStream.println("Unable to validate Templater license");
            }
        }
        return "Error validating license. Please consult support @ licensing.example";

    }

    /**
     * Returns the String from validate, which lets LicenseStatus use this class as a
     * Callable<String>.
     */
    @Override
    public final Object call() {
        return validate();
    }
}
