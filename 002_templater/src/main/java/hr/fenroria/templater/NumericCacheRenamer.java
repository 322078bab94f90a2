/*
 * Switches chart value caches to numeric form for one name-to-placeholders pair. Each placeholder
 * that is not append-only, had values written, yet never became filled has its reference element
 * renamed to c:numCache and that element's parent renamed to c:numRef. This happens only when the
 * grandparent is c:xVal or c:yVal.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import hr.fenroria.templater.XmlSupport.DomUtil;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class NumericCacheRenamer extends AbstractFunction1<Tuple2<String, ArrayList<TemplateSheet.Placeholder>>, BoxedUnit> implements Serializable {
  @Override
  public final Object apply(Object v1) {
        Tuple2 tuple;
      if ((tuple = (Tuple2) v1) != null) {
          for (int i = 0; i < ((ArrayList<TemplateSheet.Placeholder>)tuple._2()).size(); i++) {

              TemplateSheet.Placeholder placeholder;
              // touched without filled means setValue wrote only values that XmlNames.isBlank
              // counts as blank.
              if (!(placeholder = (TemplateSheet.Placeholder)((ArrayList<?>)tuple._2()).get(i)).appendOnly) {
                  if (placeholder.touched && !placeholder.filled) {
                      DomUtil domUtil = DomUtil.instance;
                      DocxXmlUtils docxUtils = DocxXmlUtils.instance;
                      Element chartElement;
                      // nodeName is the grandparent of refElement, and parentName holds the same
                      // value, so both tests check one name.
                      String nodeName = (chartElement = DomUtil.asElement(DocxXmlUtils.asNode(placeholder.refElement.getParentNode()))).getParentNode().getNodeName();
                      String parentName = nodeName;
                      // numeric axes need a numeric cache instead of a string one
                      if (nodeName != null && nodeName.equals("c:xVal") || parentName != null && parentName.equals("c:yVal")) {
                          Document ownerDocument;
                          (ownerDocument = placeholder.refElement.getOwnerDocument()).renameNode(placeholder.refElement, "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numCache");
                          ownerDocument.renameNode(chartElement, "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numRef");
                      }
                  }
              }
          }

          return BoxedUnit.UNIT;
      } else {
          // A null pair has no match and fails with MatchError.
          throw new MatchError(tuple);
      }
  }

    public NumericCacheRenamer() {
    }
}
