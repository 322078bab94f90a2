/*
 * Takes the name from a (column number, name) pair; a null pair throws MatchError, as a failed
 * Scala pattern match would.
 */
package hr.fenroria.templater;

import scala.MatchError;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class ColumnNameExtractor extends AbstractFunction1<Tuple2<Object, String>, String> {
	@Override
	public final String apply(final Tuple2<Object, String> val) {
		if (val != null)
			return val._2();
		else
			throw new MatchError(val);
	}
}
