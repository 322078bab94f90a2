/*
 * Handles an element that carries a w:ilvl attribute and has a w:pStyle child. It records the
 * style that child names in the owning document's pageEntries, with the parsed level as the
 * entry's number and false as its last flag. Only the first element naming a given style creates
 * its entry, so call order decides which level is kept.
 */
package hr.fenroria.templater;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class LevelStyleRecorder extends AbstractFunction1<Element, Object> implements Serializable {
    private final DocxDocument owner;

    @Override
    public final Object apply(Object v1) {
        Element element = (Element) v1;
        LevelStyleRecorder collector = this;
        Attr attributeNode = element.getAttributeNode(WordXmlNames.instance.ilvl);
        Template.DomUtil domUtil = Template.DomUtil.instance;
        DocxXmlUtils docxUtils = DocxXmlUtils.instance;
        Element element1 = Template.DomUtil.firstChildNamed(DocxXmlUtils.asNode(element), WordXmlNames.instance.paragraphStyle);
        if (attributeNode != null) {
            ElementUtil elementUtil = ElementUtil.instance;
            if (ElementUtil.isPresent(element1)) {
                ElementUtil elementUtil2 = ElementUtil.instance;
                Attr attributeNode1;
                // Without a w:val on pStyle, or when that style already has an entry, nothing
                // changes and Unit is returned.
                if ((attributeNode1 = ElementUtil.same(element1).getAttributeNode(WordXmlNames.instance.value)) != null && !collector.owner.pageEntries.containsKey(attributeNode1.getValue())) {
                    String value = attributeNode.getValue();
                    int parsed = DocxUtils.parseDigitsInRange(0, value, value.length());
                    // A parse result of -1 becomes None and any other result n becomes Some(n);
                    // the style name serves as both the map key and the entry's name.
                    return collector.owner.pageEntries.put(attributeNode1.getValue(), new DocxDocument.PageEntry(parsed == -1 ? (Option) None$.MODULE$ : new Some(BoxesRunTime.boxToInteger(parsed)), attributeNode1.getValue(), false));
                }
                return BoxedUnit.UNIT;
            }
        }
        return BoxedUnit.UNIT;
    }

    public LevelStyleRecorder(DocxDocument outer) {
        super();
        owner = outer;
    }
}
