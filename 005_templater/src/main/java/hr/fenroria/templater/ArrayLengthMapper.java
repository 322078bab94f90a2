/*
 * Maps an array to its length and null to -1, so a null row never matches a real length, not even
 * 0.
 */
package hr.fenroria.templater;

import scala.runtime.AbstractFunction1;
import scala.runtime.ScalaRunTime$;

final class ArrayLengthMapper extends AbstractFunction1<Object, Object> {
	@Override
	public final Object apply(final Object val) {
		final int l;
		if(val == null)
			l = -1;
		else
			l = ScalaRunTime$.MODULE$.array_length(val);
		return l;
	}
}
