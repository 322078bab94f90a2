/*
 * Prepares one sheet part for template processing and, when the sheet's name is itself a template,
 * registers a renaming binding for it. For each part it may first strip formula elements, then
 * feeds conditional formatting elements to the drawings collector. It collects tag bindings from
 * the part's template nodes and its tagged reference cells, and marks the part done when any
 * binding was found. If the sheet name matches a template pattern, it also stores the state that
 * later tag handling reads on the owning templater. That state is the binding node, current index
 * and part, tag list, group and reference resolvers, a cleared scope, and the registered tags.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class SheetTagCollector extends AbstractFunction implements Mapper
{
    public final XlsxTemplater owner;
    /**
     * When true, bindings may also use a sheet-scoped marker built from the owner's marker id.
     */
    private final boolean checkSheetName;
    /**
     * Supplies the drawings, sheet elements, names and renaming used for each part.
     */
    public final WorkbookProcessor table;
    /**
     * Parts processed so far, shared with the caller. A part is added when bindings are found or
     * when its name is a template.
     */
    private final HashSet done;

    @Override
    public final Object apply(Object v1)
    {
        DocumentSource part = (DocumentSource) v1;
        SheetTagCollector self = this;
        // With keepEmpty set, the formula-tag elements DomUtil finds under the root are passed to
        // ChildRemover before any bindings are collected.
        if (owner.keepEmpty)
        {
            ArrayList formulas = DomUtil.MODULE$.elementsByTag(part.getRootElement(), XmlNames.MODULE$.formulaTag);
            Stream2.forEach(Names.asIterable(formulas), new ChildRemover());
        }
        ArrayList drawings = self.table.getDrawings(part);
        // Each direct conditional formatting child of the root goes to CollectElementNodes,
        // together with the sheet's drawings list and the part.
        Stream2.forEach(Names.asIterable(XmlNodes.childElementsNamed(DomUtil.childNodes((Node) part.getRootElement()), XmlNames.MODULE$.conditionalFormattingTag)), new CollectElementNodes(drawings, part));
        // The extra marker is the namespace prefix, then "s:", then the owner's marker id. Without
        // the flag there is no extra tag.
        Optional extraTags = self.checkSheetName
                ? new Box<>((Object[]) new String[]{new StringAppender().append(Markers.MODULE$.namespacePrefix).append("s:").append(self.owner.markerId())
                .toString()}) : None$.MODULE$;
        XlsxTemplater templater = self.owner;
        ArrayList templateNodes = DomUtil.MODULE$.collectTemplateNodes(part.getRootElement());
        None$ noParent = None$.MODULE$;
        // Resolves a reference name against the owner's sheet data for the part captured at
        // construction.
        final class ReferenceLookup extends AbstractFunction implements Mapper
        {
            private final SheetTagCollector outer;
            private final DocumentSource part;

            @Override
            public final Object apply(Object o)
            {
                String s = (String) o;
                return outer.owner.sheetData.findReference(part, s);
            }

            public ReferenceLookup(SheetTagCollector closure, DocumentSource source)
            {
                super();
                if (closure == null)
                {
                    throw null;
                }
                outer = closure;
                part = source;
            }
        }
        ReferenceLookup referenceLookup = new ReferenceLookup(self, part);
        // Resolves a group name against the owner's sheet data for the captured part.
        final class GroupLookup extends AbstractFunction implements Mapper
        {
            private final SheetTagCollector outer;
            private final DocumentSource part;

            @Override
            public final Object apply(Object o)
            {
                String s = (String) o;
                return outer.owner.sheetData.findGroup(part, s);
            }

            public GroupLookup(SheetTagCollector closure, DocumentSource source)
            {
                super();
                if (closure == null)
                {
                    throw null;
                }
                outer = closure;
                part = source;
            }
        }
        GroupLookup groupLookup = new GroupLookup(self, part);
        None$ noScope = None$.MODULE$;
        RowRefSet refSet;
        ArrayList refCells;
        // A part with no reference set, or with an empty one, uses the shared empty cell list.
        if ((refSet = self.owner.sheetData.refSets.get(part)) == null)
        {
            refCells = RowRefSets.MODULE$.emptyCells;
        } else
        {
            if (refSet.cells.isEmpty())
            {
                refCells = RowRefSets.MODULE$.emptyCells;
            } else
            {
                // keep only the cells whose text holds a tag
                ArrayList markedCells = new ArrayList<>();
                int i = 0;
                while (i < refSet.cells.size())
                {
                    RowRefSet.RefCell cell = refSet.cells.get(i);
                    i++;
                    String s;
                    // Cells without "[[", "{{" or "<<" in their text are skipped: a cell reading
                    // {{total}} is kept, while one reading 42 is not.
                    if (!(s = cell.text()).contains("[[") && !s.contains("{{") && !s.contains("<<"))
                    {
                        continue;
                    }
                    markedCells.add(cell);
                }
                refCells = markedCells;
            }
        }
        // collectBindings returns a count, and any value above zero marks the part done at this
        // point.
        if (templater.collectBindings(templateNodes, part, (Optional) noParent, referenceLookup, groupLookup, extraTags, true, (Optional) noScope, true, refCells) > 0)
        {
            self.done.add(part);
        }
        HashMap sheetIndexes = self.owner.context.sheetIndexes;
        // The sheet's index comes from the index map keyed by the part's path. It is used to fetch
        // both the sheet element and the sheet's current name.
        int index = DefaultUnprocessedHandler.toInt(sheetIndexes.get(DomUtil.pathOf(part)));
        Element element;
        // When the stored original-name attribute is non-empty, the renamer edits it instead of
        // the current name.
        String attribute = (element = self.table.getSheet(index)).getAttribute("templater_orig_name");
        String s = self.table.getSheetName(index);
        // Only a sheet name matching a template pattern under the owner's options gets a renaming
        // binding. Other parts return unit here.
        if (Patterns.matchesTemplate(s, self.owner.options))
        {
            // Puts a checked value in place of the tag in the sheet name. It then updates the
            // sheet element, the workbook table and the owner's sheet data, the last two keyed by
            // the old name.
            final class SheetRenamer extends AbstractFunction implements Mapper
            {
                private final SheetTagCollector outer;
                private final Element sheet;
                private final String originalName;

                @Override
                public final Object apply(Object o)
                {
                    String s = (String) o;
                    String s1 = originalName.isEmpty() ? sheet.getAttribute("name") : originalName;
                    // Values containing any character listed as invalid for sheet names are
                    // rejected before the new name is built.
                    if (DomUtil.containsAny(s, SheetNames.MODULE$.invalidChars))
                    {
                        Interpolation interpolation = new Interpolation(ArrayWrappers.wrapArray((Object[]) new String[]{"Sheet names don't support special characters. Invalid value provided: ",
                                ""}));
                        throw new IllegalArgumentException(interpolation.format(ArrayWrappers.wrapGeneric((Object) new Object[]{s})));
                    }
                    // the value replaces the {{...}} tag, or else the <<...>> tag, of the original name
                    int indexOf = s1.indexOf("{{");
                    int indexOf1 = s1.indexOf("<<");
                    int indexOf2 = s1.indexOf("}}");
                    int indexOf3 = s1.indexOf(">>");
                    String newName;
                    // The brace pair is used when both "{{" and "}}" occur; otherwise the angle
                    // pair is used. For Report {{name}} Q with value North, the positions are 7
                    // and 13. The text before 7, plus North, plus the text from 15 gives Report
                    // North Q.
                    if ((newName = indexOf != -1 && indexOf2 != -1
                            ? new StringAppender().append(s1.substring(0, indexOf)).append(s).append(s1.substring(indexOf2 + 2))
                            .toString()
                            : new StringAppender().append(s1.substring(0, indexOf1)).append(s).append(s1.substring(indexOf3 + 2))
                            .toString()).isEmpty())
                    {
                        throw new IllegalArgumentException("Sheet name can't be empty. Empty sheet name provided");
                    }
                    // Names longer than 31 characters are rejected: 31 passes and 32 throws.
                    if (newName.length() > 31)
                    {
                        Interpolation interpolation = new Interpolation(ArrayWrappers.wrapArray((Object[]) new String[]{"Sheet name too long. Only names up to 31 chars are supported. Invalid value provided: ",
                                ""}));
                        throw new IllegalArgumentException(interpolation.format(ArrayWrappers.wrapGeneric((Object) new Object[]{newName})));
                    }
                    // A name already among the table's sheet names is rejected, so a rename cannot
                    // produce two equal names.
                    if (outer.table.sheetNames().contains(newName))
                    {
                        Interpolation interpolation = new Interpolation(ArrayWrappers.wrapArray((Object[]) new String[]{"Already exist sheet with same name. Sheet names must be unique. Invalid value provided: ",
                                ""}));
                        throw new IllegalArgumentException(interpolation.format(ArrayWrappers.wrapGeneric((Object) new Object[]{newName})));
                    }
                    // The old name is read before it is overwritten because the table and the
                    // sheet data rename by it. All checks run first, so a rejected value changes
                    // nothing.
                    String attribute = sheet.getAttribute("name");
                    sheet.setAttribute("name", newName);
                    outer.table.renameSheet(attribute, newName);
                    outer.owner.sheetData.renameSheet(attribute, newName);
                    return UnitValue.UNIT;
                }

                public SheetRenamer(SheetTagCollector closure, Element element2, String s1)
                {
                    super();
                    if (closure == null)
                    {
                        throw null;
                    }
                    outer = closure;
                    sheet = element2;
                    originalName = s1;
                }
            }
            SheetRenamer renamer = new SheetRenamer(self, element, attribute);
            OriginalNameSupplier nameSupplier = new OriginalNameSupplier(element, attribute);
            Element root = part.getRootElement();
            // The binding ties the part root to the sheet element, its current name, the renamer
            // and the original-name supplier, and is marked as the sheet kind.
            NamedNode namednode = new NamedNode<>(root, element.getNodeName(), s, renamer, nameSupplier, element, Constants.MODULE$.sheetKind);
            self.owner.bindings.add(namednode);
            // These owner fields describe the sheet just bound; each later call with a templated
            // name overwrites them.
            self.owner.currentIndex = index;
            self.owner.currentPart = DomUtil.pathOf(part);
            Box box;
            ((String[]) (box = new Box<>(new String[extraTags.isEmpty() ? 1 : 1 + ((String[]) extraTags.get()).length])).value)[0] = Markers.MODULE$.sheetTag;
            if (extraTags.isDefined())
            {
                System.arraycopy(extraTags.get(), 0, box.value, 1, ((String[]) extraTags.get()).length);
            }
            self.owner.lastTags = box;
            self.owner.currentElement = namednode;
            final class GroupResolver extends AbstractFunction implements Mapper
            {
                private final SheetTagCollector outer;
                private final DocumentSource part;

                @Override
                public final Object apply(Object o)
                {
                    String s = (String) o;
                    return outer.owner.sheetData.findGroup(part, s);
                }

                public GroupResolver(SheetTagCollector closure, DocumentSource source)
                {
                    super();
                    if (closure == null)
                    {
                        throw null;
                    }
                    outer = closure;
                    part = source;
                }
            }
            // The owner's group and reference resolvers are rebound to this part, and its scope is
            // cleared, before tags are registered.
            self.owner.groupMap = new GroupResolver(self, part);
            final class ReferenceResolver extends AbstractFunction implements Mapper
            {
                private final SheetTagCollector outer;
                private final DocumentSource part;

                @Override
                public final Object apply(Object o)
                {
                    String s = (String) o;
                    return outer.owner.sheetData.findReference(part, s);
                }

                public ReferenceResolver(SheetTagCollector closure, DocumentSource source)
                {
                    super();
                    if (closure == null)
                    {
                        throw null;
                    }
                    outer = closure;
                    part = source;
                }
            }
            self.owner.refMap = new ReferenceResolver(self, part);
            self.owner.scope = null;
            Patterns.MODULE$.registerTags(TemplateCell.class, self.owner.options, self.owner.tagMap, s, self.owner.tagResolver);
            // This branch returns the set's add result rather than unit. The add returns false
            // when bindings have already marked the part.
            return self.done.add(part);
        }
        return UnitValue.UNIT;
    }

    public SheetTagCollector(XlsxTemplater documenttemplater, boolean flag, WorkbookProcessor workbookprocessor, HashSet hashset)
    {
        super();
        // A null templater makes construction throw NullPointerException.
        if (documenttemplater == null)
        {
            throw null;
        }
        owner = documenttemplater;
        checkSheetName = flag;
        table = workbookprocessor;
        done = hashset;
    }
}
