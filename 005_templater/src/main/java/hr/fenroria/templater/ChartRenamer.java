/*
 * Turns finished non-primary bindings under an x or y value into numeric references. It takes each
 * binding in a tag's list that was processed but not linked. When the element holding that
 * binding's cache sits directly under c:xVal or c:yVal, the cache is renamed c:numCache and its
 * parent c:numRef.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final
class ChartRenamer extends AbstractFunction1<Tuple2<String, ArrayList<TemplateSheet.Binding>>, BoxedUnit> implements Serializable {
    @Override
    public final BoxedUnit apply(final Tuple2<String, ArrayList<TemplateSheet.Binding>> bindings) {
        if (bindings == null) throw new MatchError(bindings);
        {
            for (int bindingIndex = 0; bindingIndex < bindings._2().size(); ++bindingIndex) {
                final TemplateSheet.Binding binding = bindings._2().get(bindingIndex);
                if ((!binding.primary) && (binding.processed) && (!binding.linked)) {
                    final Element templateElement;
                    final String s;
                    // templateElement is the parent of the cache, and the name of
                    // templateElement's own parent decides whether to rename.
                    if ("c:xVal".equals(s = (templateElement = XmlElements.asElement(DocxXmlUtils.asNode(binding.valueElement.getParentNode()))).getParentNode().getNodeName())
                            || ("c:yVal".equals(s))) {
                        final Document doc = binding.valueElement.getOwnerDocument();
                        // Both renames use the chart namespace URI, so the c: prefix stays bound
                        // to the same namespace.
                        doc.renameNode(binding.valueElement, "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numCache");
                        doc.renameNode(templateElement, "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numRef");
                    }
                }
            }
            return BoxedUnit.UNIT;
        }
    }
}
