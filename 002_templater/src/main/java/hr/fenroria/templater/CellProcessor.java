/*
 * Runs the template pass for one sheet. It can optionally prune child elements, then visits nested
 * elements against the sheet's rows, then passes the root's children to the shared processor's
 * processElements with handlers for this sheet and the placeholder attributes. If the tag at the
 * sheet's index matches the settings, it wraps the root as an attribute element, resets the
 * processor's current-sheet state to this sheet and registers a CellTemplate tag. The result is a
 * Boolean on that path and Unit otherwise.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.StringContext;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class CellProcessor extends AbstractFunction1<Sheet, Object> implements Serializable {
    /**
     * When true, the shared namespaced tag is passed to processElements and added to the
     * registered tag list.
     */
    private final boolean flag;
    /**
     * Sheets that processed at least one element or registered a tag; the caller supplies this
     * set.
     */
    private final HashSet seen;
    public final NameResolver sheetLayout;
    public final Processor processor;

    public CellProcessor(Processor processor, boolean z, NameResolver nameResolver, HashSet hashSet) {
        this.processor = processor;
        this.flag = z;
        this.sheetLayout = nameResolver;
        this.seen = hashSet;
    }

    @Override
    public final Object apply(Object v1) {
        Sheet sheet = (Sheet) v1;
        if (this.processor.pruneEnabled) {
            ModelParts.SheetModelPart.INSTANCE.forEach(ColumnUtil.INSTANCE.identityList(DomUtil.INSTANCE.childElements(sheet.getRootElement(), XmlNames.INSTANCE.childElementName)), new ChildElementVisitor());
        }
        ArrayList rows = this.sheetLayout.rowsFor(sheet);
        ModelParts.SheetModelPart.INSTANCE.forEach(ColumnUtil.INSTANCE.identityList(NodeQueries.ChildFinder.INSTANCE.childrenNamed(DomUtil.INSTANCE.asNode((Node) sheet.getRootElement()), XmlNames.INSTANCE.nestedElementName)), new NestedElementVisitor(this, rows, sheet));
        // With the flag set, this is a one-entry array holding the namespace prefix, then "s:",
        // then the processor's tag name, joined; for example, prefix "x" and tag "cell" give
        // "xs:cell". Otherwise it is None.
        Option sharedTag = this.flag ? (Option) new Some(new String[]{new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"", "s:", ""})).s(Predef$.MODULE$.genericWrapArray(new Object[]{NameConstants.INSTANCE.namespacePrefix, this.processor.tagName()}))}) : (Option) None$.MODULE$;
        Processor processor = this.processor;
        ArrayList children = DomUtil.INSTANCE.elementAsList(sheet.getRootElement());
        None$ none$ = None$.MODULE$;
        SheetElementHandler processor2 = new SheetElementHandler(this, sheet);
        SheetConstantHandler constantProc = new SheetConstantHandler(this, sheet);
        None$ none$2 = None$.MODULE$;
        ArrayList references = this.processor.sheetRefs.referencesFor(sheet);
        ArrayList placeholderList = this.processor.sheetRefs.placeholders.get(sheet);
        ArrayList collectedAttrs = new ArrayList();
        // Gathers the attributes of every placeholder recorded for this sheet into one list for
        // processElements.
        ModelParts.SheetModelPart.INSTANCE.forEach(ColumnUtil.INSTANCE.identityList(placeholderList), new CollectPlaceholderAttrs(collectedAttrs));
        int processed = processor.processElements(children, sheet, none$, processor2, constantProc, sharedTag, true, none$2, true, references, collectedAttrs);
        // Only a positive count marks the sheet as seen here, and the Boolean from add is
        // discarded.
        if (processed > 0) {
            BoxesRunTime.boxToBoolean(this.seen.add(sheet));
        } else {
            BoxedUnit boxedUnit = BoxedUnit.UNIT;
        }
        // The sheet's index from the context map selects both the original element and its tag in
        // the layout.
        int tagIndex = BoxesRunTime.unboxToInt(this.processor.context.sheetIndexes.get(sheet));
        Element original = this.sheetLayout.elementAt(tagIndex);
        String attribute = original.getAttribute("templater_orig_name");
        String tag = this.sheetLayout.tagAt(tagIndex);
        if (TagUtil.INSTANCE.matches(tag, this.processor.settings)) {
            NameAccessor name = new NameAccessor(this, original, attribute);
            NameRestorer stringState = new NameRestorer(original, attribute);
            Element root = sheet.getRootElement();
            Attr rootAttribute = root.getAttributeNode(XmlNames.INSTANCE.rootAttributeName);
            AttrElement tag2 = new AttrElement<>(root, rootAttribute, original.getNodeName(), tag, name, stringState, original.getAttributeNode("name"), CellTemplateFactory.INSTANCE.defaultRange);
            this.processor.attrElements.add(tag2);
            this.processor.currentIndex = tagIndex;
            this.processor.currentSheet = sheet;
            // The root tag comes first, followed by the shared tag entries when present, so the
            // array has two entries with the flag set and one without.
            Some tags = new Some(new String[sharedTag.isEmpty() ? 1 : 1 + ((String[]) sharedTag.get()).length]);
            ((String[]) tags.get())[0] = NameConstants.INSTANCE.rootTag;
            if (sharedTag.isDefined()) {
                System.arraycopy(sharedTag.get(), 0, tags.get(), 1, ((String[]) sharedTag.get()).length);
            }
            this.processor.currentTags = tags;
            this.processor.currentElement = tag2;
            this.processor.writeHandler = new SheetWriteHandler(this, sheet);
            this.processor.buildHandler = new SheetBuildHandler(this, sheet);
            // These assignments replace the previous sheet's state on the shared processor before
            // the tag is registered.
            this.processor.pendingHandler = null;
            TagUtil.INSTANCE.register(CellTemplate.class, this.processor.settings, this.processor.registry, tag, this.processor.context.tagOptions, this.processor.context.tagSources, true, this.processor.registrationListener);
            // A matched tag always marks the sheet as seen, and the result of add becomes the
            // return value.
            return BoxesRunTime.boxToBoolean(this.seen.add(sheet));
        }
        // An unmatched tag returns Unit, even if the sheet was added above.
        return BoxedUnit.UNIT;
    }
}
