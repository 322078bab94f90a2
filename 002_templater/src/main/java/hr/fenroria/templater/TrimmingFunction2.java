/*
 * Scala function that trims a string with String.trim, dropping surrounding spaces and control
 * characters; a null argument throws.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class TrimmingFunction2 extends AbstractFunction1<String, String> implements Serializable {
    @Override
    public final String apply(String text) {
        return text.trim();
    }

    public TrimmingFunction2() {
        super();
    }
}
