/*
 * Function that returns the tableName field of the given TableWriter, the same field that
 * GetPlaceholderName reads.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class GetPlaceholderValue extends AbstractFunction1<TableWriter, String> implements Serializable {
    @Override
    public final String apply(TableWriter writer) {
        return writer.tableName;
    }

    public GetPlaceholderValue() {
        super();
    }
}
