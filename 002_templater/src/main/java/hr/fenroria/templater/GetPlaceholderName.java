/*
 * Function that maps a TableWriter to its tableName field, with no lookup or formatting of its
 * own.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class GetPlaceholderName extends AbstractFunction1<TableWriter, String> implements Serializable {
    @Override
    public final String apply(TableWriter writer) {
        return writer.tableName;
    }

    public GetPlaceholderName() {
        super();
    }
}
