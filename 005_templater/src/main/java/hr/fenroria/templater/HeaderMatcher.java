/*
 * True for the string header in any letter case; RowSpanWriter applies it to the name stack.
 */
package hr.fenroria.templater;

import scala.runtime.AbstractFunction1;

final class HeaderMatcher extends AbstractFunction1<String, Object> {
	@Override
	public final Object apply(final String val) {
		return val.equalsIgnoreCase("header");
	}
}
