/*
 * Scala function that maps an XPathBinding to the size of its elements collection, returned as a
 * boxed Integer.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SizeFunction extends AbstractFunction1<DocxTemplate.XPathBinding,Object> implements Serializable {

    @Override
    public final Object apply(DocxTemplate.XPathBinding v1) {
        return BoxesRunTime.boxToInteger(v1.elements.size());
    }

    public SizeFunction() { }
}
