/*
 * ObservedElement whose getNodeName returns the name passed to the constructor and which carries
 * an extra typed value3; ElementWrapper takes its template from value3 when that is a
 * TemplateSheet.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Function0;
import scala.Function1;
import scala.runtime.BoxedUnit;

final class NamedValue<T> extends ObservedElement {
	private final String nodeName;
	final T value3;
	@Override
	public final String getNodeName() {
		return nodeName;
	}
	public NamedValue(Element element, String nodeName, String value2, Function1<String, BoxedUnit> insertStrategy, Function0<BoxedUnit> closeStrategy, T value3) {
		super(element, value2, insertStrategy, closeStrategy);
		this.nodeName = nodeName;
		this.value3 = value3;
	}
}
