/*
 * Predicate for Scala find over parts: it returns a boxed true when the part's name equals the
 * given name exactly, with null matching only null.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NameEqualsPredicate extends AbstractFunction1<PackagePart, Object> implements Serializable {
    private final String name;

    @Override
    public final Object apply(PackagePart part) {
        String str = part.name;
        String str2 = this.name;
        return BoxesRunTime.boxToBoolean(str == null ? str2 == null : str.equals(str2));
    }

    public NameEqualsPredicate(String str) {
        this.name = str;
    }
}
