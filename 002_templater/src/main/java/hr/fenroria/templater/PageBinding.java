/*
 * Reads one pivot table and its cache definition into a binding. The binding records where the
 * table sits on its sheet and how many page fields it has. It keeps the cache field name
 * attributes that still hold a placeholder and, when the cache reads a worksheet, that source
 * sheet and range. All parsing happens in the constructor, and afterwards the ranges are moved in
 * place and written back through render. A binding counts as linked only when the source element,
 * its sheet and its range were all resolved.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

import scala.Function1;
import scala.MatchError;
import scala.None$;
import scala.Option;
import scala.PartialFunction;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;
import scala.runtime.AbstractPartialFunction;
import scala.runtime.BoxedUnit;

// pivot table binding: location range, page field count,
// cache field names holding a placeholder,
// and the linked worksheet source range of the cache
final class PageBinding {
    final TemplateSource sheet;
    public final StringBuilder builder;

    final Element location;
    final int pageFieldCount;
    public final ArrayList<Attr> nameAttrs;
    final Option<Element> cacheSource; // optional
    private final String name;
    final CellRange range;
    final Option<String> cacheName;
    private final Option<TemplateSource> cacheSheet;
    final Option<CellRange> cacheRange;
    private final boolean linked;

    /**
     * Unlinked bindings always answer false, and linked implies cacheSheet is defined, so get()
     * cannot fail here. The sheet is compared by identity.
     */
    final boolean isOnSheet(TemplateSource reference) {
        return linked && cacheSheet.get() == reference;
    }

    /**
     * The shared builder is cleared first, so the returned string must be taken before render is
     * called again.
     */
    final String render(CellRange range) {
        final StringBuilder builder = this.builder;
        builder.setLength(0);
        range.appendTo(builder);
        return builder.toString();
    }

    public PageBinding(TemplateSource sheet, Element pivotTable, Element cacheDefinition, Function1<String, Option<TemplateSource>> sheetLookup, StringBuilder builder) {
        this.sheet = sheet;
        this.builder = builder;
        this.location = DomUtil.instance.requireChild(pivotTable, "location");
        Element pageFields = DomUtil.instance.firstChildNamed(pivotTable, "pageFields");
        int pageFieldCount;
        // A pivot table without pageFields counts as zero page fields. Otherwise the whole "count"
        // text is parsed, so "2" gives 2.
        if (ElementUtil.isPresent(pageFields)) {
            String count = pageFields.getAttribute("count");
            pageFieldCount = DocxUtils.parseDigitsInRange(0, count, count.length());
        } else {
            pageFieldCount = 0;
        }
        this.pageFieldCount = pageFieldCount;
        this.nameAttrs = new ArrayList<Attr>(0);
        final Element cacheFields = DomUtil.instance.firstChildNamed(cacheDefinition, XmlTags.instance.cacheFieldsTag);
        if (ElementUtil.isPresent(cacheFields)) {
            // Keeps a name attribute only when its value holds "[[", "{{" or "<<". For example
            // "{{Region}}" is kept and "Region" is skipped. The Attr nodes themselves are stored,
            // so setting their values later edits the document.
            class NameAttrFilter extends AbstractFunction1<Element, Object> implements Serializable {
                public final Object apply(Element field) {
                    Attr name;
                    if ((name = field.getAttributeNode("name")) != null) {
                        final String value = name.getValue();
                        if (value.contains("[[") || value.contains("{{") || value.contains("<<")) {
                            return nameAttrs.add(name);
                        }
                    }
                    return BoxedUnit.UNIT;
                }
            }

            CollectionOps.foreach(TextUtil.instance.identityList(DomUtil.instance.childElements(DomConversions.asNode(cacheFields))), new NameAttrFilter());
            // The cache source is the worksheetSource element under cacheSource; it is None when
            // either element is missing.
            this.cacheSource = RelIds$.findCacheSource(cacheDefinition);
            this.name = pivotTable.getAttribute("name");
            // The pivot location is parsed against the pivot table's own sheet, not the cache
            // sheet.
            range = CellRange.parseRange(sheet, location.getAttribute("ref"));
            this.cacheName = RelIds$.cacheName(cacheSource);

            // This partial function is defined only for Some. Lifted, it flattens the lookup:
            // Some(Some(s)) gives Some(s), and Some(None) gives None.
            class OptionUnwrap extends AbstractPartialFunction<Option<TemplateSource>, TemplateSource> implements Serializable {
                public final boolean isDefinedAt(Option<TemplateSource> option) {
                    if (option instanceof Some) {
                        return true;
                    } else {
                        return false;
                    }
                }

                public final Object applyOrElse(Object option, Function1 default_) {
                    if (option instanceof Some) {
                        final Some opt = (Some) option;
                        return opt.x();
                    } else {
                        return default_.apply(option);
                    }
                }
            }

            final Option<String> cacheSheet = RelIds$.cacheSheet(cacheSource);
            final PartialFunction<Option<TemplateSource>, TemplateSource> optionHead = new OptionUnwrap();

            // The sheet lookup runs only when the source has a "sheet" attribute, and it may
            // itself return None when no sheet has that name.
            Option<Option<TemplateSource>> cacheLookup = !cacheSheet.isEmpty()
                    ? new Some<Option<TemplateSource>>(sheetLookup.apply(cacheSheet.get()))
                    : (Option) None$.MODULE$;
            this.cacheSheet = !cacheLookup.isEmpty() ? optionHead.lift().apply(cacheLookup.get()) : (Option) None$.MODULE$;
            // A missing source becomes an empty ref, and an empty ref leaves cacheRange as None
            // instead of being parsed.
            final String cacheRangeText = this.cacheSource.isDefined() ? this.cacheSource.get().getAttribute("ref") : "";
            this.cacheRange = !this.cacheSheet.isEmpty() && !cacheRangeText.isEmpty()
                    ? new Some<CellRange>(CellRange.parseRange(this.cacheSheet.get(), cacheRangeText))
                    : (Option) None$.MODULE$;
            // isOnSheet and ReferenceTable call get() on these three options only after this flag
            // is true.
            this.linked = this.cacheSource.isDefined() && this.cacheSheet.isDefined() && this.cacheRange.isDefined();
        } else {
            // A cache definition without cacheFields stops construction with a MatchError.
            throw new MatchError(new ElementKey(cacheFields));
        }
    }
}
