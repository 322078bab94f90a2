/*
 * Supplies the output stream for a finished spreadsheet. When the options report a license, the
 * delegate's stream is handed back as is. Otherwise the buffered workbook bytes are reopened as an
 * OPC package, a notice sheet is added, and the package is written to a new stream from the output
 * factory. The sheet is added only when a shared strings part and a workbook main part exist and
 * no existing sheet passes UnlicensedNameFilter, so applying it to its own output adds no second
 * sheet.
 */
package hr.fenroria.templater;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Serializable;
import scala.collection.TraversableOnce;
import scala.collection.immutable.Set;
import scala.collection.immutable.StringOps;
import scala.collection.mutable.LinkedHashSet;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxesRunTime;

final class UnlicensedSheetAppender extends AbstractFunction0<OutputStream> implements Serializable {
    private final TemplaterStream source;

    @Override
    public final OutputStream apply() {
        final OutputStream stream = source.delegate.getStream();
        // A licensed run returns before the buffer is read, so the package is never parsed or
        // rewritten.
        if (source.options.isLicensed()) return stream;
        final ByteArrayInputStream inputBytes = new ByteArrayInputStream(source.getBuffer().toByteArray());
        final OutputStream output = (OutputStream) source.outputFactory.apply();
        OpcPackage pkgGen;
        {
            final ByteArrayInputStream input = inputBytes;
            final WorksheetTemplates templates = WorksheetTemplates.instance;
            OpcPackage pkg = new OpcPackage(input);
            final LinkedHashSet<DocumentSource> sharedStringsParts = pkg.findPartsByContentType(ContentTypes.INSTANCE.sharedStringsType);
            // Both the plain and the macro-enabled workbook content types are accepted; the first
            // matching part supplies the sheets list.
            final LinkedHashSet<DocumentSource> sheetMainParts = pkg.findPartsByContentTypes(
                    (Set) Predef$.MODULE$.Set().apply(
                            Predef$.MODULE$.wrapRefArray(new String[]{ContentTypes.INSTANCE.sheetMainType, ContentTypes.INSTANCE.macroEnabledMainType})),
                    (Option) None$.MODULE$);
            if (sharedStringsParts.nonEmpty() && sheetMainParts.nonEmpty()) {
                final Element sheets = XmlElements.instance.getChildNamed(DocxXmlUtils.instance.asNode(sheetMainParts.head().getRootElement()), "sheets");
                if (!ListOps.instance.toArrayBuffer(TextUtils.instance.asArrayList(XmlElements.instance.childElements(DocxXmlUtils.instance.asNode(sheets)))).exists(new UnlicensedNameFilter())) {
                    // The new id is one above the largest value SheetIdFunction yields for the
                    // existing sheet elements; with ids 1, 2 and 3 it becomes 4, and the path
                    // becomes xl/worksheets/sheet4.xml.
                    final int sheetId = BoxesRunTime.unboxToInt(((TraversableOnce) ListOps.instance.toArrayBuffer(TextUtils.instance.asArrayList(XmlElements.instance.childElements(DocxXmlUtils.instance.asNode(sheets))))
                            .map(new SheetIdFunction(), scala.collection.mutable.ArrayBuffer$.MODULE$.canBuildFrom()))
                            .max(scala.math.Ordering.Int$.MODULE$)) + 1;
                    final String sheetPath = new scala.collection.mutable.StringBuilder().append((Object) "xl/worksheets/sheet").append(BoxesRunTime.boxToInteger(sheetId)).append((Object) ".xml").toString();
                    // update shared strings with a message about unlicensed version
                    final Element sharedStrings = sharedStringsParts.head().getRootElement();
                    // Both counters grow by one for the single appended string; the old
                    // uniqueCount is the zero-based index the new entry takes, so with 5 entries
                    // the new one is index 5.
                    final long uniqueCount = new StringOps(sharedStrings.getAttribute("uniqueCount")).toLong() + 1;
                    final long count = new StringOps(sharedStrings.getAttribute("count")).toLong() + 1;
                    final Element si = sharedStrings.getOwnerDocument().createElement("si");
                    sharedStrings.appendChild(si);
                    final Element r = sharedStrings.getOwnerDocument().createElement("r");
                    si.appendChild(r);
                    final Element rPr = sharedStrings.getOwnerDocument().createElement("rPr");
                    r.appendChild(rPr);
                    final Element b = sharedStrings.getOwnerDocument().createElement("b");
                    rPr.appendChild(b);
                    final Element t = sharedStrings.getOwnerDocument().createElement("t");
                    r.appendChild(t);
                    t.setTextContent("Unlicensed version. Please register @ vendor.example");
                    sharedStrings.setAttribute("uniqueCount", BoxesRunTime.boxToLong(uniqueCount).toString());
                    sharedStrings.setAttribute("count", BoxesRunTime.boxToLong(count).toString());
                    // The template is filled with uniqueCount - 1, the index of the string
                    // appended above, so the new sheet's cell points at the notice.
                    final Document sheet = DocxXmlUtils.instance.parseXml(new StringOps(templates.sheetXmlFormat)
                            .format(Predef$.MODULE$.genericWrapArray(new Object[]{BoxesRunTime.boxToLong(uniqueCount - 1)}))
                            .getBytes());
                    // The new part must be registered three ways before writing: a content type
                    // override, the parts list, and a workbook relationship whose Id the sheet
                    // element refers to.
                    pkg.addOverride(new scala.collection.mutable.StringBuilder().append((Object) "/").append((Object) sheetPath).toString(), ContentTypes.INSTANCE.worksheetType);
                    pkg.parts.$plus$eq(new DocumentSource(sheet, sheetPath));
                    final Element relationship = pkg.addRelationship("xl/workbook.xml", DocxXmlUtils.instance.worksheetRelType, new scala.collection.mutable.StringBuilder().append((Object) "/").append((Object) sheetPath).toString(), OpcPackage.generateRelationshipId());
                    final Element element = sheets.getOwnerDocument().createElement("sheet");
                    // Inserting before the first child makes the notice the first sheet in the
                    // workbook; with no children it is simply appended.
                    sheets.insertBefore(element, sheets.getFirstChild());
                    element.setAttribute("name", "Unlicensed version");
                    element.setAttribute("r:id", relationship.getAttribute("Id"));
                    element.setAttribute("sheetId", BoxesRunTime.boxToInteger(sheetId).toString());
                }
            }
            pkgGen = pkg;
        }
        // The package is written whether or not a sheet was added, so output always receives a
        // full copy of the buffered workbook.
        pkgGen.writeTo(output);
        return output;
    }

    public UnlicensedSheetAppender(final TemplaterStream source) {
        super();
        this.source = source;
    }
}
