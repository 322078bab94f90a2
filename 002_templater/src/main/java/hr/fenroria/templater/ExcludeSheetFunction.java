/*
 * Predicate that keeps a template sheet only when the sheet's element is not in the captured list,
 * so sheets are tested through their element rather than as whole objects.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ExcludeSheetFunction extends AbstractFunction1<TemplateSheet, Object> implements Serializable {
    private final ArrayList excluded;

    @Override
    public final Object apply(Object v1) {
        TemplateSheet sheet = (TemplateSheet) v1;
        return BoxesRunTime.boxToBoolean(!excluded.contains(sheet.element));
    }

    public ExcludeSheetFunction(ArrayList list) {
        super();
        excluded = list;
    }
}
