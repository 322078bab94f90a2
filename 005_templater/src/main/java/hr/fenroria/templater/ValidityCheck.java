/*
 * Predicate that asks the validator's enclosing object whether it isAfter each previous cell and
 * boxes the answer. The validator is checked for null at construction because every call
 * dereferences it.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ValidityCheck extends AbstractFunction1<TemplateCell, Object> implements Serializable {
    private final Validator validator;

    @Override
    public final Object apply(TemplateCell v1) {
        TemplateCell prevNode = (TemplateCell) v1;
        return BoxesRunTime.boxToBoolean(this.validator.$outer.isAfter(prevNode));
    }

    public ValidityCheck(Validator validator) {
        if (validator == null) {
            throw new NullPointerException();
        }
        this.validator = validator;
    }
}
