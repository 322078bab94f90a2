/*
 * True for null or any value that is not a Scala immutable List; any match keeps the outer list
 * from becoming a table.
 */
package hr.fenroria.templater;

import scala.collection.immutable.List;
import scala.runtime.AbstractFunction1;

final class NotScalaListMatcher extends AbstractFunction1<Object, Object> {
	@Override
	public final Object apply(final Object va) {
		final boolean result = va == null || !(va instanceof List<?>);
		return result;
	}
}
