/*
 * Handles one relationship element of part. It resolves the Target against part.path, looks the
 * result up in the parts held by context.this$0, and acts only when that part's root carries a
 * ds:itemID attribute. For the primary part it records the part's path and document in context;
 * otherwise it files a CustomXmlItem for part under that item id.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.ObjectRef;

final class PartProcessor extends AbstractFunction1<Element, Object> implements Serializable {
    private final DocxTemplate$7 context;
    private final XmlPart part;

    // Registers the custom XML item a relationship points to.
    public final Object process(Element element) {
        String target = DocxUtils.resolvePath(part.path, element.getAttribute("Target"));
        Option option;
        Some some;
        Object result;
        if ((option = context.this$0.parts.find(target)) instanceof Some
                && ((XmlPart) (some = (Some) option).x()).root().hasAttribute("ds:itemID")) {
            Object stored;
            if (part.isPrimary()) {
                context.primaryPath.elem = new Some(part.path);
                ObjectRef document = context.primaryDocument;
                document.elem = DocxXmlUtils.asNode(part.document());
                stored = BoxedUnit.UNIT;
            } else {
                // Returns the item previously stored under the same id, if any; the other branches
                // return BoxedUnit.UNIT.
                stored = context.customXmlItems.put(((XmlPart) some.x()).root().getAttribute("ds:itemID"), new DocxTemplate.CustomXmlItem(part));
            }
            result = stored;
        } else {
            result = BoxedUnit.UNIT;
        }
        return result;
    }

    @Override
    public final Object apply(Element v1) {
        return process(v1);
    }

    public PartProcessor(DocxTemplate$7 context, XmlPart part) {
        this.context = context;
        this.part = part;
    }
}
