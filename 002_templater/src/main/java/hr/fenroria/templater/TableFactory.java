/*
 * Singleton holding table-level helpers: rewriting formula text in calculated-column and
 * totals-row elements, and copying a table part into a package under a fresh id and name. Both
 * helpers edit DOM elements in place.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;

import scala.Function1;
import scala.Predef$;
import scala.StringContext;
import scala.collection.immutable.Set;

final class TableFactory {
    public static TableFactory instance;
    /**
     * Holds the two tag names searched for by rewriteFormulas, the calculated-column formula tag
     * and the totals-row formula tag.
     */
    private final Set<String> formulaTags;

    public final void rewriteFormulas(final Element root, final TemplateSource part, final HashMap<String,String> sheetMap,
            final HashMap<String,String> tableMap, final HashMap<String,String> columnMap,
            final Function1<String, TemplateSource> sheetLookup, final Function1<String, String> nameMapper, final Function1<String, Object> flagLookup,
            final StringBuilder buffer) {
        final ArrayList<Element> formulas = new ArrayList<Element>();
        // All matching descendants are gathered into a list first; the loop then only changes
        // their text, so the tree walk never sees elements being edited.
        DocxXmlUtils.instance.collectDescendantsByNames(root, formulaTags, formulas);
        for (final Element temp : formulas) {
            final Element formula = temp;
            final CellFormula cellFormula = new CellFormula(formula, formula.getTextContent(), sheetLookup,
                    nameMapper, part, flagLookup, buffer);
            // The element's text is replaced by the renamed formula, with the sheet, table and
            // column maps passed straight through to renameSheets.
            formula.setTextContent(cellFormula.renameSheets(sheetMap, tableMap, columnMap));
        }
    }

    public static TableWriter.TableInfo createTable(final OpcPackage pkg, final TemplateSource sheet,
            final TemplateSource wkPart, final TableIdAllocator tableIdAllocator, final String requestedName) {
        // Copies a table part under xl/tables based on wkPart, then links it from the sheet with a
        // target of "/" followed by the new part's name.
        final TemplateSource tablePart = pkg.copyPart("xl/tables", "table", ContentTypes2.instance.tableType,
                wkPart);
        pkg.createRelationshipElement(sheet.name, DocxUtils.TABLE_REL_TYPE,
                new StringContext(Predef$.MODULE$.wrapRefArray(new String[] { "/", "" }))
                        .s(Predef$.MODULE$.genericWrapArray(new Object[] { tablePart.name })), requestedName);
        final TableIdAllocator.TableId tableId = tableIdAllocator.allocateTableId();
        final Element root = tablePart.getRootElement();
        final String oldName = root.getAttribute("name");
        // The allocated index becomes the id and the allocated name becomes both name and
        // displayName. The returned TableInfo keeps the old name first and the new name second.
        root.setAttribute("id", String.valueOf(tableId.index));
        root.setAttribute("name", tableId.name);
        root.setAttribute("displayName", tableId.name);
        return new TableWriter.TableInfo(oldName, tableId.name, tablePart);
    }

    /**
     * The static initializer runs this once, and the constructor stores itself in instance.
     */
    private TableFactory() {
        instance = this;
        this.formulaTags = (Set<String>) Predef$.MODULE$.Set().apply(
            Predef$.MODULE$.wrapRefArray(new String[] { XmlNames.instance.calculatedColumnFormulaTag,
                XmlNames.instance.totalsRowFormulaTag }));
    }

    static {
        new TableFactory();
    }
}
