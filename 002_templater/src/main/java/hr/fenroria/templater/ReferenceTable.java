/*
 * Holds the workbook's sheet maps and all pivot bindings, and keeps pivot references in step when
 * rows or columns are inserted. Each shift walks every binding and handles two ranges separately.
 * It moves the cache source range when that source is on the shifted sheet, and it moves the pivot
 * location when the pivot is on that sheet. Each moved range is written straight back to its "ref"
 * attribute through the binding's render.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ReferenceTable {
    final OpcPackage opcPackage;
    public final SheetTemplate sheetTemplate;
    final HashMap<String, TemplateSource> sheetsByName;
    final HashMap<String, TemplateSource> sheetsByKey;
    final ArrayList<PageBinding> bindings;
    final StringBuilder buffer;

    /**
     * isOnSheet is tested first so cacheRange.get() runs only on linked bindings. A pivot whose
     * source is on the same sheet can move both ranges in one pass.
     */
    public final void shiftRowsOnSheet(TemplateSource sheet, CellRange atOrAbove, int byRows) {
        PageBinding binding;
        TemplateSource bindingSheet;
        for (int i = 0, n = bindings.size(); i < n; i++) {
            binding = bindings.get(i);
            if (binding.isOnSheet(sheet) && binding.cacheRange.get().isBelow(atOrAbove)) {
                final CellRange cacheRange = binding.cacheRange.get();
                cacheRange.moveRows(byRows);
                // The attribute is rewritten right after the move so the XML and the in-memory
                // range never disagree.
                binding.cacheSource.get().setAttribute("ref", binding.render(cacheRange));
            }
            bindingSheet = binding.sheet;
            // This sheet test also matches when both sheets are null; the column shift below
            // compares by identity instead.
            if ((sheet == null ? bindingSheet == null : sheet.equals(bindingSheet))
                    && binding.range.isBelow(atOrAbove)) {
                binding.range.moveRows(byRows);
                binding.location.setAttribute("ref", binding.render(binding.range));
            }
        }
    }

    public final void shiftColumnsOnSheet(TemplateSource sheet, CellRange fromCol, int byCol) {
        PageBinding binding;
        for (int i = 0, n = bindings.size(); i < n; i++) {
            binding = bindings.get(i);
            // Only the shown sheet tests guard get(), and linked implies cacheRange is defined.
            if (binding.isOnSheet(sheet) && binding.cacheRange.get().isAbove(fromCol)) {
                final CellRange cacheRange = binding.cacheRange.get();
                cacheRange.moveColumns(byCol);
                binding.cacheSource.get().setAttribute("ref", binding.render(cacheRange));
            }
            if (sheet == binding.sheet && binding.range.isAbove(fromCol)) {
                binding.range.moveColumns(byCol);
                binding.location.setAttribute("ref", binding.render(binding.range));
            }
        }
    }

    /**
     * Only the pivot's own sheet is checked, by identity; a binding whose cache source lies on
     * that sheet does not count.
     */
    public final boolean hasBindingOnSheet(TemplateSource sheet) {
        class SheetPredicate extends AbstractFunction1<PageBinding, Object> implements Serializable {
            private final TemplateSource sheet;

            public final Object apply(PageBinding binding) {
                return BoxesRunTime.boxToBoolean(binding.sheet == sheet);
            }

            public SheetPredicate(TemplateSource sheet) {
                this.sheet = sheet;
            }
        }
        return CollectionOps.exists(TextUtil.instance.identityList(bindings), new SheetPredicate(sheet));
    }

    /**
     * Each sheet is keyed by its extension. HashMap.put overwrites, so when two sheets share an
     * extension the later one in the list wins.
     */
    static void indexSheets(HashMap<String, TemplateSource> sheetsByKey, ArrayList<TemplateSource> sheetsByPath) {
        class SheetIndexer extends AbstractFunction1<TemplateSource, TemplateSource> implements Serializable {
            private final HashMap<String, TemplateSource> sheetsByKey;

            public final TemplateSource apply(TemplateSource sheet) {
                return sheetsByKey.put(sheet.extension, sheet);
            }

            public SheetIndexer(HashMap sheetsByKey) {
                this.sheetsByKey = sheetsByKey;
            }
        }
        CollectionOps.foreach(TextUtil.instance.identityList(sheetsByPath), new SheetIndexer(sheetsByKey));
    }

    /**
     * All maps, the binding list and the buffer start empty.
     */
    public ReferenceTable(OpcPackage opcPackage, SheetTemplate sheetTemplate) {
        this.opcPackage = opcPackage;
        this.sheetTemplate = sheetTemplate;
        this.sheetsByName = new HashMap<String, TemplateSource>();
        this.sheetsByKey = new HashMap<String, TemplateSource>();
        this.bindings = new ArrayList<PageBinding>();
        this.buffer = new StringBuilder();
    }
}
