/*
 * Maps a TableWriter to its tableName field, for example to collect the names of a list of
 * writers.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class PlaceholderNameMapper extends AbstractFunction1<TableWriter, String> implements Serializable
{
    @Override
    public final String apply(TableWriter v1) {
        return v1.tableName;
    }

    public PlaceholderNameMapper() {
    }
}
