/*
 * Finds the dataBinding child of an sdtPr element and returns it as an Option, wrapped by
 * ElementUtil.toOption; apply delegates to the static findDataBinding, so both give the same
 * result.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class DataBindingFinder extends AbstractFunction1<Element, Option<Element>> implements Serializable {
	public static Option<Element> findDataBinding(Element sdtPr) {
		return ElementUtil.instance.toOption(XmlElements.instance.findChildNamed(DocxXmlUtils.instance.asNode(sdtPr), XmlNames2.instance.dataBinding));
	}
	@Override
	public final Option<Element> apply(Element sdtPr) {
		return findDataBinding(sdtPr);
	}
	public DataBindingFinder() {}
}
