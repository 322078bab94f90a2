/*
 * True for null or any value that is not a java.util.List; a single match keeps a list from
 * becoming a table.
 */
package hr.fenroria.templater;

import java.util.List;

import scala.runtime.AbstractFunction1;

final class NotListMatcher extends AbstractFunction1<Object, Object> {
	@Override
	public final Object apply(final Object va) {
		final boolean result = va == null || !(va instanceof List);
		return result;
	}
}
