/*
 * Predicate over XPath bindings that is true when a binding's element is, or its matches contain,
 * the element currently held in a shared ObjectRef.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class ElementMatcher extends AbstractFunction1<DocxTemplate.XPathBinding, Object> implements Serializable {
	private final ObjectRef elementRef;
	@Override
	public final Object apply(DocxTemplate.XPathBinding element) {
		ElementMatcher theGuy = this;
		Element bound = element.element;
		// The ref is read on every call, so changing its elem changes what later calls match; in
		// the first test null equals only null.
		Element elem = (Element)theGuy.elementRef.elem;
		return BoxesRunTime.boxToBoolean((bound == null ? elem == null : bound.equals(elem)) || element.matches.contains((Element)theGuy.elementRef.elem));
	}
	public ElementMatcher(ObjectRef elementRef) {
		super();
		this.elementRef = elementRef;
	}
}
