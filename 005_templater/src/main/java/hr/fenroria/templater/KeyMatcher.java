/*
 * Predicate over XPath bindings that is true when a binding's xpath equals the given key; a null
 * key matches only bindings whose xpath is null.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class KeyMatcher extends AbstractFunction1<DocxTemplate.XPathBinding, Object> implements Serializable {
	private final String key;
	@Override
	public final Object apply(DocxTemplate.XPathBinding r) {
		return BoxesRunTime.boxToBoolean(r.xpath != null ? r.xpath.equals(this.key) : this.key == null);
	}
	public KeyMatcher(String key) {
		super();
			this.key = key;
	}
}
