/*
 * Predicate that is true when a template part's name equals the expected string given at
 * construction. The comparison is null-safe, so a null name matches only a null expected value.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PartNameMatcher3 extends AbstractFunction1<TemplateSource, Object> implements Serializable {
    private final String expected;

    @Override
    public final Object apply(TemplateSource part) {
        String name = part.name;
        String wanted = this.expected;
        return BoxesRunTime.boxToBoolean(name == null ? wanted == null : name.equals(wanted));
    }

    public PartNameMatcher3(String expected) {
        this.expected = expected;
    }
}
