/*
 * For each chart sheet cached by ChartPartProcessor, runs NumericCacheRenamer over the sheet's
 * placeholdersByName, but only when the sheet is marked dirty; clean sheets are left untouched.
 */
package hr.fenroria.templater;

import java.util.Map;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class ChartFinalizer extends AbstractFunction1<Map.Entry<ChartPartProcessor.PartID, TemplateSheet>, BoxedUnit> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        TemplateSheet sheet;
        if ((sheet = (TemplateSheet) ((Map.Entry) v1).getValue()).dirty) {
            sheet.placeholdersByName.foreach(new NumericCacheRenamer());
        }

        return BoxedUnit.UNIT;
    }

    public ChartFinalizer() {}
}
