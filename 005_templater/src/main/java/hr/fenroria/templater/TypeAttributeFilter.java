package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/**
 * Predicate that keeps elements whose Type attribute equals the table relationship type from
 * DocxXmlUtils, comparing with equals and treating two nulls as equal.
 */
final class TypeAttributeFilter extends AbstractFunction1<Element, Object> implements Serializable {
	public TypeAttributeFilter() {
	}

	@Override
	public Object apply(Element r) {
		final String type = r.getAttribute("Type");
		return BoxesRunTime.boxToBoolean(type == null ? DocxXmlUtils.instance.tableRelType == null : type.equals(DocxXmlUtils.instance.tableRelType));
	}
}
