/*
 * Scala function that attaches to an (element, key) pair the item ref that the owning DocxDocument
 * maps that key to. The original pair is kept as the first half of the result.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class ItemRefPairer extends AbstractFunction1<Tuple2<Element, String>, Tuple2<Tuple2<Element, String>, DocxDocument.ItemRef>> implements Serializable {
    private final DocxDocument owner;

    @Override
    public final Tuple2<Tuple2<Element, String>, DocxDocument.ItemRef> apply(Tuple2<Element, String> v1) {
        Tuple2 tuple = v1;
        ItemRefPairer lookup = this;
        if (tuple != null) {
            // A key absent from itemRefs is not rejected here; KnownItemRefFilter can screen such
            // pairs out beforehand.
            DocxDocument.ItemRef itemRef = lookup.owner.itemRefs.get(tuple._2());
            return new Tuple2(tuple, itemRef);
        }
        throw new MatchError(tuple);
    }

    public ItemRefPairer(DocxDocument outer) {
        super();
        owner = outer;
    }
}
