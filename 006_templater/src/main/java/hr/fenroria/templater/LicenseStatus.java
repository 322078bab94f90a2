/*
 * Holds the outcome of running a license text source. It also offers image helpers that turn a
 * BufferedImage into PNG-backed ImageInfo and read float attributes from image metadata trees. The
 * constructor calls the source only when its direct caller is a class in package hr.fenroria.templater
 * itself, and keeps the returned text as UTF-8 bytes. isLicensed and provideLicense then read
 * those bytes: null means unlicensed, empty means validation passed, and anything else is a
 * message.
 */
package hr.fenroria.templater;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class LicenseStatus {
    /**
     * Encodes the image into memory as PNG, and a write failure surfaces as RuntimeException. The
     * ImageInfo arguments run bytes, format, width, horizontal dpi, height and vertical dpi, with
     * both dpi values fixed at 96.
     */
    static ImageInfo toImageInfo(BufferedImage image) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (final Exception error) {
            throw new RuntimeException(error);
        }
        return new ImageInfo(out.toByteArray(),
                "png",
                image.getWidth(null),
                96.0F, //dpi
                image.getHeight(null),
                96.0F //dpi
        );
    }

    /**
     * Zero and unparseable text both map to null, so callers see a single "no usable value" case.
     */
    private static Float parseNonZeroFloat(final String value) {
        try {
            final float result = Float.parseFloat(value);
            if (result == 0) return null;
            return result;
        } catch (final Exception ignored) {
            return null;
        }
    }

    /**
     * Looks only at the first element with the given tag name anywhere under root, and prefers its
     * value attribute over its node value. A missing element, a non-metadata node or a bad number
     * gives null.
     */
    static Float getFloatAttribute(final IIOMetadataNode root, final String name) {
        final NodeList sizeNodeList = root.getElementsByTagName(name);
        if (sizeNodeList.getLength() > 0) {
            final Node sizeNode = sizeNodeList.item(0);
            if (sizeNode instanceof IIOMetadataNode) {
                IIOMetadataNode eNode = (IIOMetadataNode) sizeNode;
                final Attr valueAttr = eNode.getAttributeNode("value");
                if (valueAttr != null) {
                    return parseNonZeroFloat(valueAttr.getValue());
                } else {
                    return parseNonZeroFloat(eNode.getNodeValue());
                }
            }
        }
        return null;
    }

    private final Callable<String> textSource;
    private final boolean trusted;
    private final byte[] licenseBytes;

    LicenseStatus(final Callable<String> textSource) {
        this.textSource = textSource;
        // Index 0 is this constructor and index 1 is its caller. The caller's class name must
        // start with the package prefix and contain no further dot, so a class in a subpackage
        // fails. LicenseVerifier passes.
        final StackTraceElement[] stackTrace = new Exception().getStackTrace();
        trusted = stackTrace != null
                && stackTrace.length > 3
                && stackTrace[1] != null
                && stackTrace[1].getClassName().startsWith("hr.fenroria.templater.")
                && stackTrace[1].getClassName().indexOf('.', "hr.fenroria.templater.".length()) == -1;

        String text = null;
        try {
            // Exceptions from the source are swallowed and leave text null, which later reads as
            // unlicensed.
            text = trusted ? textSource.call() : null;
        } catch (Exception ignored) {
            //ignored
        }
        licenseBytes = text != null ? text.getBytes(StandardCharsets.UTF_8) : null;
    }

    public final boolean isLicensed() {
        // Returns true only for an empty text, which LicenseCallable returns when validation
        // passes.
        return trusted && textSource != null && licenseBytes != null && licenseBytes.length == 0;
    }


    /**
     * Null bytes give the unlicensed notice, empty bytes give "", and any other bytes are decoded
     * back to the message text.
     */
    public final void provideLicense(final Consumer<String> consumer) {
        if (licenseBytes == null) {
            consumer.accept("Unlicensed version. Please register @ licensing.example");
        } else if (licenseBytes.length == 0) {
            consumer.accept("");
        } else {
            consumer.accept(new String(licenseBytes, StandardCharsets.UTF_8));
        }
    }

    static final class Size {
        final float width, height;

        Size(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }
}
