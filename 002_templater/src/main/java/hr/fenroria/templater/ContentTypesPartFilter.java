/*
 * Scala predicate that selects the template part named exactly [Content_Types].xml; a part whose
 * name is null yields false instead of throwing.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ContentTypesPartFilter extends AbstractFunction1<TemplateSource, Object> implements Serializable {
    @Override
    public final Object apply(TemplateSource part) {
        String name = part.name;
        return BoxesRunTime.boxToBoolean(name != null?name.equals("[Content_Types].xml"):false);
    }

    public ContentTypesPartFilter() {
        super();
    }
}
