/*
 * A predicate over copied slide parts that is true when the part's kind equals the first
 * ParagraphKind value.
 */
package hr.fenroria.templater;

import scala.Enumeration;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SameKindPredicate extends AbstractFunction1<SlideCopier.CopiedPart,Object> implements Serializable {
    @Override
    public final Object apply(SlideCopier.CopiedPart copied) {
        Enumeration.Value kind = copied.kind;
        Enumeration.Value firstKind = ParagraphInfo.ParagraphKind.INSTANCE.first;
        // The null checks make a null kind match only a null first value, instead of throwing in
        // kind.equals.
        return BoxesRunTime.boxToBoolean(kind == null ? firstKind == null : kind.equals(firstKind));
    }

    public SameKindPredicate() {}
}
