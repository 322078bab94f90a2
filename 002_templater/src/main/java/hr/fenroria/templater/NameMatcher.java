/*
 * Scala predicate over an XPathBinding that returns a boxed true when the binding's source equals
 * the stored name; two nulls count as equal.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NameMatcher extends AbstractFunction1<DocxTemplate.XPathBinding,Object> implements Serializable {
    private final String name;

    @Override
    public final Object apply(DocxTemplate.XPathBinding tb) {
        String source = tb.source;
        return BoxesRunTime.boxToBoolean(source == null ? (this.name == null) : source.equals(this.name));
    }

    public NameMatcher(String name) { this.name = name; }
}
