/*
 * Expands an element whose sqref lists several space-separated ranges into one CellRange per
 * range. The resolver passed to parseQualifiedRange maps every sheet name to owner, so every range
 * is resolved against owner.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.collection.immutable.StringOps;
import scala.runtime.AbstractFunction1;

final class SqrefParser {
    static {
        new SqrefParser();
    }

    private SqrefParser() {
        instance = this;
    }

    public static SqrefParser instance;

    // Splits a space separated sqref into one element per range, cloning the element for every extra range.
    public static CellRange[] parseSqref(Element sheet, DocumentSource owner) {
        String sqref = sheet.getAttribute("sqref");
        // The original element keeps the first range; each part must parse, since get is applied
        // to the Option that parseQualifiedRange returns.
        String[] parts = new StringOps(sqref).split(' ');
        CellRange[] result = new CellRange[parts.length];
        result[0] = new CellRange(sheet, (CellInfo) CellRefs.instance.parseQualifiedRange(new AbstractFunction1<String, DocumentSource>() {
            @Override
            public final DocumentSource apply(String name) {
                return owner;
            }
        }, owner, parts[0]).get());
        // prev moves to each new clone so the next one follows it, keeping element order equal to
        // sqref order. Every clone still holds the full sqref text until its range is written
        // back.
        Element prev = sheet;
        for (int i = 1; i < result.length; i++) {
            Element clone = XmlElements.instance.asElement(DocxXmlUtils.instance.asNode(sheet.cloneNode(true)));
            XmlElements.instance.insertAfter(DocxXmlUtils.instance.asNode(prev), clone);
            prev = clone;
            result[i] = new CellRange(clone, (CellInfo) CellRefs.instance.parseQualifiedRange(new AbstractFunction1<String, DocumentSource>() {
                @Override
                public final DocumentSource apply(String name) {
                    return owner;
                }
            }, owner, parts[i]).get());
        }
        return result;
    }
}
