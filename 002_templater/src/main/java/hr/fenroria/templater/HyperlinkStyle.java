/*
 * Holds the WordprocessingML definition of a character style with id Hyperlink, based on
 * DefaultParagraphFont, as a UTF-8 byte array. The single instance is built in the static
 * initializer and is published through instance before the bytes are encoded.
 */
package hr.fenroria.templater;

final class HyperlinkStyle {
    public static HyperlinkStyle instance;
    final byte[] styleBytes;

    static {
        new HyperlinkStyle();
    }

    private HyperlinkStyle() {
        try {
            instance = this;
            // getBytes with a charset name declares a checked exception, so the constructor routes
            // any failure through rethrow.
            styleBytes = "\n<w:style w:styleId=\"Hyperlink\" w:type=\"character\">\n  <w:name w:val=\"Hyperlink\"/>\n  <w:basedOn w:val=\"DefaultParagraphFont\"/>\n  <w:uiPriority w:val=\"99\"/>\n  <w:unhideWhenUsed/>\n  <w:rsid w:val=\"00385366\"/>\n  <w:rPr>\n  <w:color w:val=\"0000FF\" w:themeColor=\"hyperlink\"/>\n  <w:u w:val=\"single\"/>\n  </w:rPr>\n</w:style>".getBytes("UTF-8");
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    // Rethrows any exception, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
