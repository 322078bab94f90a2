/*
 * A Scala predicate that is true for template items whose location sheet, read with get(), is the
 * same object as the owner sheet given at construction.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class OwnerMatchFilter extends AbstractFunction1<TemplateItem, Object>
        implements Serializable {
    private final TemplateSheet owner;
    @Override
    public final Object apply(TemplateItem tmpl) {
        return tmpl.location.sheet.get() == this.owner;
    }

    public OwnerMatchFilter(TemplateSheet owner) {
        this.owner = owner;
    }
}
