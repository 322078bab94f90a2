/*
 * Keeps a singleton holding a parsed w:style element for a character style named Hyperlink, with a
 * single underline and a hyperlink theme color; it is parsed once when the class loads.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class HyperlinkStyle {
    public static HyperlinkStyle instance;

    final Element hyperlinkStyle;

    static {
        new HyperlinkStyle();
    }

    private HyperlinkStyle() {
        try {
            HyperlinkStyle.instance = this;
            DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;
            hyperlinkStyle = docxXmlUtils.parseXml("\n<w:style w:styleId=\"Hyperlink\" w:type=\"character\">\n  <w:name w:val=\"Hyperlink\"/>\n  <w:basedOn w:val=\"DefaultParagraphFont\"/>\n  <w:uiPriority w:val=\"99\"/>\n  <w:unhideWhenUsed/>\n  <w:rsid w:val=\"00385366\"/>\n  <w:rPr>\n  <w:color w:val=\"0000FF\" w:themeColor=\"hyperlink\"/>\n  <w:u w:val=\"single\"/>\n  </w:rPr>\n</w:style>".getBytes("UTF-8")).getDocumentElement();
        } catch (Throwable thrown) {
            // Any failure, including the checked exception getBytes declares, is rethrown
            // unchanged, so loading the class fails.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so this rethrows the original throwable without wrapping it;
        // the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
