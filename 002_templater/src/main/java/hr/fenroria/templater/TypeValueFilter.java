/*
 * Predicate that keeps paragraph entries whose info.kind equals the Enumeration value given at
 * construction. The comparison uses equals and is null-safe: a null kind matches only a null
 * expected value, and a non-null kind never matches null.
 */
package hr.fenroria.templater;

import scala.Enumeration;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TypeValueFilter extends AbstractFunction1<ParagraphEntry, Object> implements Serializable {
    private final Enumeration.Value expectedType;

    @Override
    public final Object apply(Object v1) {
        ParagraphEntry entry = (ParagraphEntry) v1;
        Enumeration.Value kind = entry.info.kind;
        Enumeration.Value expected = this.expectedType;
        return BoxesRunTime.boxToBoolean(kind == null ? expected == null : ((Object) kind).equals(expected));
    }

    public TypeValueFilter(Enumeration.Value expectedType) {
        this.expectedType = expectedType;
    }
}
