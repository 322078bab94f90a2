/*
 * For one document part, registers an empty table list in the RangeSet. If the workbook has a
 * relationship part for it, each filtered relationship's Target becomes a SheetTable linked to the
 * part with that file name, and the table's name is recorded for id generation. When both a parent
 * comment part and a VML part are found, a RefTracker pairing them is stored in templateMap. Parts
 * without a relationship part keep only their empty table list.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class BindingBuilder extends AbstractFunction1<DocumentPart, Object> implements Serializable {
    private final RangeSet rangeSet;
    private final scala.collection.Iterable parts;
    private final scala.collection.Iterable commentParts;
    private final scala.collection.Iterable vmlParts;

    public BindingBuilder(RangeSet rangeSet, scala.collection.Iterable parts, scala.collection.Iterable commentParts,
            scala.collection.Iterable vmlParts) {
        if (rangeSet == null) {
            throw new NullPointerException();
        }
        this.rangeSet = rangeSet;
        this.parts = parts;
        this.commentParts = commentParts;
        this.vmlParts = vmlParts;
    }

    @Override
    public final Object apply(DocumentPart part) {
        try {
            ArrayList tables = new ArrayList<>();
            // The list is registered before it is filled, so the tables added below show up in
            // rowsByTable.
            rangeSet.rowsByTable.put(part, tables);
            Option wbRels = rangeSet.workbook.findPart(part.name);
            if (wbRels.isDefined()) {
                ArrayList relIds = XmlElements.childElementsWhere(
                        DocxXmlUtils.asNode((Node) ((DocumentPart) wbRels.get()).getRootElement()),
                        new TypeAttributeFilter());
                int i = 0;
                while (i < relIds.size()) {
                    Element xmlTarget = (Element) relIds.get(i);
                    i++;
                    String name = DocxXmlUtils.fileName(xmlTarget.getAttribute("Target"));
                    Option found = parts.find(new NameMatcher(name));
                    // Built before the empty check, but its error is thrown only when no part has
                    // the target's file name, and one unresolved target aborts the whole part.
                    MissingPartError missing = new MissingPartError(name);
                    if (found.isEmpty()) {
                        throw missing.error();
                    }
                    SheetTable tableRef = new SheetTable((DocumentPart) found.get(), part);
                    tables.add(tableRef);
                    // Every table name also goes into the id generator's shared tableNames
                    // collection.
                    rangeSet.elementCache.idGenerator.tableNames.add(tableRef.name);
                }

                Option commentPart = rangeSet.findParentTable(commentParts, part);
                Option vmlPart = rangeSet.findParentTable(vmlParts, part);
                if (commentPart.isDefined() && vmlPart.isDefined()) {
                    // This path returns put's result, while every other path returns Unit.
                    return rangeSet.templateMap.put(part,
                            new RefTracker((DocumentPart) commentPart.get(), (DocumentPart) vmlPart.get()));
                }
                return BoxedUnit.UNIT;
            }
            return BoxedUnit.UNIT;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
