/*
 * Predicate that keeps a template sheet when its element appears in the captured list; sheets
 * whose element is missing, including every sheet when the list is empty, are dropped.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class AllowedSheetFunction extends AbstractFunction1<TemplateSheet, Object> implements Serializable {
    private final ArrayList allowed;

    @Override
    public final Object apply(Object v1) {
        TemplateSheet sheet = (TemplateSheet) v1;
        return BoxesRunTime.boxToBoolean(allowed.contains(sheet.element));
    }

    public AllowedSheetFunction(ArrayList list) {
        super();
        allowed = list;
    }
}
