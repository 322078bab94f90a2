/*
 * Builds a fixed RSA public key once at class load. Each instance turns license inputs into header
 * and content byte arrays and wraps them in a LicenseCallable, run through LicenseStatus. When a
 * license file's text is given, it overrides the separate header and content strings. The
 * signature check itself happens later, in LicenseCallable.validate, which reads PUBLIC_KEY.
 */
package hr.fenroria.templater;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

final class LicenseVerifier {
    static final PublicKey PUBLIC_KEY;

    static {
        // The modulus is read as a positive number from the embedded Base64 bytes.
        final BigInteger modulus = new BigInteger(1, Base64.decode("4QTYRIIqS9oBypCnBdRKsfQbqr2Hsf4qenxUKJhCeRHoqFDxr6TyVnUZRjv0pEgF9zgkNod5R/0XHJCfnjMZ/Vkrog4y90w/DmnXNlQmkZ9hTwHn2KBXzWJccJdvNq1ZoQgTgSaacjkXaTcQ153S6eFvb90nufp5rZp3d9nCYAd8Mey/XUeElJayxdiDir+auG3rHQIOMvy4E9ADt5d7+wvi6B1LHwwGz683jtxne1r+gAjgefBIj9fFsevtsUH9jyEdI7ZU6e8XKJBMmbfbKaI10UlIA+JSAIhNOoFO5UyopnBhu6yWBNhRGBilS34/jwp8G0jiKUzgdUm7zFLSx+ajNSHhnhZ45ch6KHrCY69rdg+AAtQoJGwsXfMRmO0z3vEuj6ZE9Ohj10psnZcXKkDfECz8X7CqxOSy589+l2h6hM9rmBbAinWgPWgnG8uLhbwb4SfRycsmz40RY3OQL1Z4GHzS9o1TlhTkJ1/RtGf8zpmfcw5sz7Y11ISF9gJQ3zSwmNv6b/pfVe6MQ4QkFebzCi9y06p32dHKrT0wsQ7VN9KJaehaAl+niip0SvHWPsxCEVOLqvIs4LLX1YuFFxo74wJEoD9JeY1l15wAuSWYw7GV6KTXH8LaTjzpjrmWcuP3WQRqVSQ+yIvWkf2BX16pVj80GJFhpWUkBQXUtf+i4cQb9kMRbJmlxoZkVZB2qVCwmotnUNTCnPDLkx0ZbIsZ8qK2eCRdlRV6yoxZtTaQP2K7f6HpSmxcstQw7e/1szNlvzxnFXIXdNGbQvR6p6OJ4uynKGM+r+5ul4XDvvq7gLcIs/nq5MJ5PeuRYlTPCsbDG2+bnZ1NUMfH95ls3REJKi1P5EZJjiGBdyiaQrKymPkORP1XRJsYhhuPcG3cKu70BfG4atHErEQQb8Vxgk1ZnwWw7R7rnN8w04GVVZZVDqhHyrouCf6wpD1a3ZHoNe4EGx3MUB1Ylvss4h8E9BXNCVSdA1e3jZukbrIc9mmJYmVOyxIX5oROcYlrjZTR"));
        // The big-endian bytes 1, 0, 1 give the exponent 65537.
        final BigInteger exponent = new BigInteger(new byte[]{1, 0, 1});
        final RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
        PublicKey key = null;
        // If key creation fails, PUBLIC_KEY stays null. Verification then fails inside the
        // Throwable handler of LicenseCallable.validate, which returns its error message.
        try {
            key = KeyFactory.getInstance("RSA").generatePublic(spec);
        } catch (final InvalidKeySpecException ignored) {
            //ignored
        }catch (NoSuchAlgorithmException ignored) {
            //ignored
        }
        PUBLIC_KEY = key;
    }

    final LicenseStatus licenseCheck;

    LicenseVerifier(final boolean forIntegration,
                    final boolean forSigning,
                    final String licenseHeader,
                    final String licenseContent,
                    final String licenseFileContent) {
        // Splits on runs of CR and LF, so blank lines are dropped. The first line is the header
        // and the last is the content. A single-line file makes both the same line, and an empty
        // string gives one empty line for both.
        final String[] licenseFileLines = licenseFileContent == null ? null : licenseFileContent.split("[\r\n]+");
        String header = licenseFileLines != null ?
                licenseFileLines[0] :
                (licenseHeader != null ? licenseHeader : "");
        String content = licenseFileLines != null ?
                licenseFileLines[licenseFileLines.length - 1] :
                (licenseContent != null ? licenseContent : "");

        // Without a file, a null header or content becomes "", which then fails the length checks
        // in LicenseCallable.
        final byte[] licenseHeaderBytes = header.getBytes(StandardCharsets.UTF_8);
        final byte[] licenseContentBytes = content.getBytes(StandardCharsets.UTF_8);
        // Constructing LicenseStatus here makes LicenseVerifier the direct caller that
        // LicenseStatus inspects.
        this.licenseCheck = new LicenseStatus(new LicenseCallable(forIntegration, forSigning, licenseHeaderBytes, licenseContentBytes));
    }
}
