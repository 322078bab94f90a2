/*
 * Scala one-argument function that reports whether a given string contains the needle fixed at
 * construction, returning a boxed Boolean.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ContainsTextPredicate extends AbstractFunction1<String, Object> implements Serializable {
    private final String needle;

    @Override
    public final Object apply(final String sample) {
        return sample.contains(needle);
    }

    public ContainsTextPredicate(final String needle) {
        this.needle = needle;
    }
}
