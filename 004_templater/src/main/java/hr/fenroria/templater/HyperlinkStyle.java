/*
 * Holds one DOM element for a WordprocessingML character style with id and name Hyperlink, with a
 * colour and single underline, parsed once from an inline XML string when the class initializes
 * and read through MODULE$.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class HyperlinkStyle {
    public static HyperlinkStyle MODULE$;

    final Element hyperlinkStyleElement;

    static {
        // The constructor stores itself in MODULE$, so the result of this expression need not be
        // kept.
        new HyperlinkStyle();
    }

    private HyperlinkStyle() {
        // Any failure, such as the checked exception getBytes declares or a parse error, is
        // rethrown unwrapped and so surfaces as an error during class initialization.
        try {
            MODULE$ = this;
            hyperlinkStyleElement =
                    DomUtil.MODULE$.parse(("\n" + "<w:style w:styleId=\"Hyperlink\" w:type=\"character\">\n" + "  <w:name w:val=\"Hyperlink\"/>\n" + "  <w:basedOn w:val=\"DefaultParagraphFont\"/>\n" + "  <w:uiPriority w:val=\"99\"/>\n" + "  <w:unhideWhenUsed/>\n" + "  <w:rsid w:val=\"00385366\"/>\n" + "  <w:rPr>\n" + "  <w:color w:val=\"0000FF\" w:themeColor=\"hyperlink\"/>\n" + "  <w:u w:val=\"single\"/>\n" + "  </w:rPr>\n" + "</w:style>")
                            .getBytes("UTF-8")).getDocumentElement();
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
