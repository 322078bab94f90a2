/*
 * Function that looks up, under a template source's root element, the first child named by
 * XmlNames.sheetDataTag and returns the result wrapped in a Scala Option.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import hr.fenroria.templater.Dom.DomUtil;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class FirstTableCell extends AbstractFunction1<TemplateSource, Option<Element>> implements Serializable {
    @Override
    public final Option<Element> apply(TemplateSource source) {
        ElementUtil elementUtil = ElementUtil.INSTANCE;
        DomUtil domUtil = DomUtil.instance;
        DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;
        // The local utility references above are not used; the lookup goes through static helpers,
        // and ElementUtil.toOption turns the child lookup into the Option result.
        return ElementUtil.toOption(DomUtil.firstChildNamed(DocxXmlUtils.asNode((Node) source.getRootElement()), XmlNames.instance.sheetDataTag));
    }

    public FirstTableCell() {
        super();
    }
}
