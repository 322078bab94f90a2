/*
 * Per-sheet step that picks the candidate items owned by a sheet and asks the scanner to expand
 * them as one field, returning the boxed boolean from expandField so it fits a filter, exists or
 * forall call. The ObjectRef and VolatileByteRef are passed unchanged to lazyTagSet on every call,
 * so every sheet shares whatever state lazyTagSet keeps in them.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;
import scala.runtime.VolatileByteRef;

final class FillRangeFunction extends AbstractFunction1<TemplateSheet, Object> implements Serializable {
    private final TemplateScanner this$0;
    private final int index;
    private final ArrayList elements;
    private final ObjectRef lazyElements;
    private final String tagName;
    private final ArrayList candidates;
    private final VolatileByteRef lazyNames;

    @Override
    public final Object apply(Object v1) {
        TemplateSheet sheet = (TemplateSheet) v1;
        FillRangeFunction self = this;
        ListUtil filterUtil = ((ListUtil) null).INSTANCE;
        TextUtil filterText = TextUtil.INSTANCE;
        // OwnerMatchFilter keeps only candidates tied to this sheet; at least one must remain,
        // because the first one's name is read below.
        ArrayList list = ((ListUtil) null).filter(TextUtil.identityList(self.candidates), new OwnerMatchFilter(sheet));
        TemplateScanner scanner = self.this$0;
        ListUtil arrayUtil = ((ListUtil) null).INSTANCE;
        TextUtil arrayText = TextUtil.INSTANCE;
        ListUtil mapUtil = ((ListUtil) null).INSTANCE;
        TextUtil mapText = TextUtil.INSTANCE;
        // Names of the kept items are mapped to a String array for expandField.
        return BoxesRunTime.boxToBoolean(scanner.expandField(
        (String[]) ((ListUtil) null)
							.toArray(TextUtil.identityList(((ListUtil) null).map(TextUtil.identityList(list), new NodeToName())), ClassTag$.MODULE$.apply(String.class)),
        self.this$0.lazyTagSet(self.elements, self.lazyElements, self.lazyNames),
        self.index, sheet, ((TemplateItem) list.get(0)).name, self.tagName));
    }

    public FillRangeFunction(TemplateScanner scanner, int i, ArrayList list, ObjectRef ref, String s, ArrayList list1, VolatileByteRef ref1) {
        super();
        this$0 = scanner;
        index = i;
        elements = list;
        lazyElements = ref;
        tagName = s;
        candidates = list1;
        lazyNames = ref1;
    }
}
