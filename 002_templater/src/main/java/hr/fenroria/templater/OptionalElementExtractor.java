/*
 * Extracts zero or one AttrElement from a CellTemplate as an Iterable. It wraps the element in
 * Some when the template's element is an AttrElement with a non-null target, and returns an empty
 * iterable in every other case.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.None$;
import scala.Option;
import scala.Option$;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

final class OptionalElementExtractor extends AbstractFunction1<CellTemplate, scala.collection.Iterable<AttrElement<Element>>> implements Serializable
{
    @Override
    public final Object apply(Object v1) {
        Element element;
        scala.collection.Iterable iterable;
        // A plain Element or a null element fails the instanceof test and ends in the empty
        // branch.
        if((element = ((CellTemplate)v1).element) instanceof AttrElement) {
            AttrElement attrElement;
            // An AttrElement whose target is null is treated the same as a non-AttrElement and
            // yields nothing.
            if((Element)(attrElement = (AttrElement)element).target != null)
                iterable = Option$.MODULE$.option2Iterable(new Some(attrElement));
            else
                iterable = Option$.MODULE$.option2Iterable((Option)None$.MODULE$);
        } else {
            iterable = Option$.MODULE$.option2Iterable((Option)None$.MODULE$);
        }
        return iterable;
    }

    public OptionalElementExtractor() {
    }
}
