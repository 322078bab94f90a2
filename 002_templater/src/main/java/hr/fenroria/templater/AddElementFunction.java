/*
 * Per-element step that narrows the captured element list to those matched by OwnerElementFilter
 * for the given element, then has the scanner fill a range with the tag name and flag. The tag set
 * comes from lazyTagSet with the shared references, so calls for different elements pass the same
 * backing state. It returns only unit, so it fits a foreach.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.ObjectRef;
import scala.runtime.VolatileByteRef;

final class AddElementFunction extends AbstractFunction1<Element, BoxedUnit> implements Serializable {
    private final TemplateScanner this$0;
    private final int index;
    private final ArrayList elements;
    private final ObjectRef lazyElements;
    private final String tagName;
    private final boolean flag;
    private final VolatileByteRef lazyNames;

    @Override
    public final Object apply(Object v1) {
        Element element = (Element) v1;
        AddElementFunction self = this;
        TemplateScanner scanner = this$0;
        // The tag set is fetched from the full element list; only the list handed to
        // fillRangeWithTag is filtered.
        Some some = self.this$0.lazyTagSet(self.elements, self.lazyElements, self.lazyNames);
        int index = self.index;
        ListUtil listUtil = ((ListUtil) null).INSTANCE;
        TextUtil textUtil = TextUtil.INSTANCE;
        scanner.fillRangeWithTag(some, index, ((ListUtil) null).filter(TextUtil.identityList(self.elements), new OwnerElementFilter(element)), self.tagName, self.flag);
        return BoxedUnit.UNIT;
    }

    public AddElementFunction(TemplateScanner scanner, int i, ArrayList list, ObjectRef ref, String s, boolean z, VolatileByteRef ref1) {
        super();
        this$0 = scanner;
        index = i;
        elements = list;
        lazyElements = ref;
        tagName = s;
        flag = z;
        lazyNames = ref1;
    }
}
