/*
 * Scans one sheet's reference entries and appends to a caller-owned list every entry that is
 * flagged as holding placeholders and actually contains one of the markers "[[", "{{" or "<<". The
 * entry's text is checked first, then its optional description attribute. The list is shared, so
 * applying this function to several sheets gathers all matches into one list, and applying it
 * twice to the same sheet adds its entries twice.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Attr;

import hr.fenroria.templater.SheetRefIndex.RangeRef;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class CollectPlaceholderAttrs extends AbstractFunction1<SheetRefIndex, BoxedUnit> implements Serializable {
    /**
     * Output list owned by the caller; this function only appends to it.
     */
    private final ArrayList list;

    @Override
    public final BoxedUnit apply(SheetRefIndex sheet) {
        ArrayList arrayList = this.list;
        int i = 0;
        while (i < sheet.entries.size()) {
            RangeRef ref = (RangeRef) sheet.entries.get(i);
            i++;
            // Entries whose hasPlaceholders flag is false are skipped without reading their text.
            if (ref.hasPlaceholders) {
                String readText = ref.readText();
                boolean contains = readText.contains("[[");
                // A marker anywhere in the text is enough; for example, "Total <<sum>>" matches on
                // "<<".
                if (contains || readText.contains("{{") || readText.contains("<<")) {
                    BoxesRunTime.boxToBoolean(arrayList.add(ref));
                } else if (ref.descrAttr.isDefined()) {
                    String values = ((Attr) ref.descrAttr.get()).getValue();
                    if (values.contains("[[") || values.contains("{{") || values.contains("<<")) {
                        BoxesRunTime.boxToBoolean(arrayList.add(ref));
                    } else {
                        BoxedUnit unit = BoxedUnit.UNIT;
                    }
                } else {
                    BoxedUnit unit = BoxedUnit.UNIT;
                }
            } else {
                BoxedUnit unit = BoxedUnit.UNIT;
            }
        }
        return BoxedUnit.UNIT;
    }

    public CollectPlaceholderAttrs(ArrayList list) {
        super();
        this.list = list;
    }
}
