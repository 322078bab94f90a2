/*
 * Predicate on ContentOverride entries that is true when the entry's partName equals the expected
 * name. The comparison is null-safe, so a null partName matches only a null expected value.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NameValueMatcher extends AbstractFunction1<OpenXmlPackage.ContentOverride, Object> implements Serializable {
    private final String expected;

    @Override
    public final Object apply(OpenXmlPackage.ContentOverride v) {
        String name = v.partName;
        String wanted = this.expected;
        return BoxesRunTime.boxToBoolean(name == null ? wanted == null : name.equals(wanted));
    }

    public NameValueMatcher(String expected) {
        this.expected = expected;
    }
}
