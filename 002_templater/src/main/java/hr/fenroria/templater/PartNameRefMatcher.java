/*
 * Predicate comparing a part's name with the string currently stored in a shared ObjectRef.
 * Because the ref is read on every call, reassigning it changes which part matches.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class PartNameRefMatcher extends AbstractFunction1<TemplateSource, Object> implements Serializable {
    private final ObjectRef nameRef;

    @Override
    public final Object apply(TemplateSource part) {
        String name = part.name;
        String wanted = (String)this.nameRef.elem;
        // The comparison is null-safe: a null name matches only when the ref holds null.
        return BoxesRunTime.boxToBoolean(name == null ? wanted == null : name.equals(wanted));
    }

    public PartNameRefMatcher(ObjectRef nameRef) {
        this.nameRef = nameRef;
    }
}
