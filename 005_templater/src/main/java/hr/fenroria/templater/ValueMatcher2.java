/*
 * Predicate over document sources that is true when a source's name equals the given value; a null
 * value matches only sources whose name is null.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ValueMatcher2 extends AbstractFunction1<DocumentSource, Object> implements Serializable {
	private final String value;
	@Override
	public final Object apply(DocumentSource t) {
		return BoxesRunTime.boxToBoolean(t.name != null ? t.name.equals(this.value) : this.value == null);
	}
	public ValueMatcher2(String value) {
		super();
			this.value = value;
	}
}
