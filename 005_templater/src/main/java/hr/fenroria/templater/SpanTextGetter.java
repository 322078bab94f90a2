/*
 * Converts a CellInfo to its reference text through toReference, as a Scala function for mapping
 * spans.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class SpanTextGetter extends AbstractFunction1<CellInfo, String> implements Serializable {
    @Override
    public final String apply(CellInfo v1) {
        return v1.toReference();
    }

    public SpanTextGetter() {
    }
}
