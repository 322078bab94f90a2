/*
 * Computes a license validation message once per instance and caches it, and offers image helpers
 * that encode a buffered image as PNG with size data or read float values from image metadata
 * nodes. Validation delegates to LicenseChecker2 with either the product name and key or, when
 * multi-line license text was given, lines taken from that text; any throwable yields a fixed
 * error message.
 */
package hr.fenroria.templater;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.imageio.ImageIO;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import scala.None$;
import scala.Option;
import scala.Some;
import scala.runtime.BoxedUnit;

final class LicenseChecker {
  private final boolean enabled;
  private final String productName;
  private final String licenseKey;
  private final Option<String[]> licenseLines;
  String validationResult;
  volatile boolean resultComputed;

  /**
   * Encodes as PNG in memory and wraps any failure in a RuntimeException; width and height come
   * from the image, while both resolution figures are fixed at 96.
   */
  static ImageInfo toImageInfo(final BufferedImage image) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try
    {
      ImageIO.write(image, "png", baos);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }

    return new ImageInfo(baos.toByteArray(), "png", image.getWidth(null), 96.0F, image.getHeight(null), 96.0F);
  }

  // zero and unparsable values are treated as missing
  private static Float parseSize(final String s) {
    try {
      float parsed = Float.parseFloat(s);
      if (parsed == 0.0F) {
        return null;
      }
      return parsed;
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Looks only at the first descendant with the given name, preferring its value attribute over
   * its node value; a missing or non-metadata node, zero or unparsable text all give null.
   */
  static Float readFloat(IIOMetadataNode n, String name)
  {
    NodeList nl = n.getElementsByTagName(name);
    if (nl.getLength() > 0)
    {
      Node item = nl.item(0);
      if ((item instanceof IIOMetadataNode))
      {
        IIOMetadataNode e = (IIOMetadataNode)item;
        Attr vat = e.getAttributeNode("value");
        if (vat != null) {
          return parseSize(vat.getValue());
        }
        return parseSize(e.getNodeValue());
      }
    }
    return null;
  }

  /**
   * The check runs at most once: the lock makes concurrent first callers wait, and resultComputed
   * stops later calls from recomputing.
   */
  final String getValidationResult()
  {
    synchronized (this) { if (!this.resultComputed) { this.validationResult = computeValidation();
        this.resultComputed = true; } BoxedUnit unit = BoxedUnit.UNIT; } 
    return this.validationResult;
  }

  private String computeValidation()
  {
    try
    {
      // the first and last lines of a multi-line license are used when present
      return this.licenseLines.isDefined() ? LicenseChecker2.instance.checkLicense(this.enabled, ((String[])this.licenseLines.get())[0], ((String[])this.licenseLines.get())[(((String[])this.licenseLines.get()).length - 1)]) : LicenseChecker2.instance.checkLicense(this.enabled, this.productName, this.licenseKey);
    }
    catch (Throwable t)
    {
      PrintStream err = System.err; if (err != null) err.println("Unable to validate Templater license");
      return "Error validating license. Please consult support @ vendor.example";
    }
  }

  /**
   * Splitting on runs of CR and LF drops blank lines between entries, so "A\r\n\r\nB" becomes the
   * array [A, B].
   */
  public LicenseChecker(boolean enabled, String productName, String licenseKey, String licenseLines) {
    this.enabled = enabled;
    this.productName = productName;
    this.licenseKey = licenseKey;
    this.licenseLines = (licenseLines == null ? (Option) None$.MODULE$ : new Some(licenseLines.split("[\r\n]+")));
  }

  static final class Size
  {
    final float width;
    final float height;

    Size(float width, float height)
    {
      this.width = width;
      this.height = height;
    }
  }
}
