/*
 * Scala function that extends an ((element, key), item ref) triple with an optional section ref.
 * When the lookupSections flag given at construction is set, the ref is looked up in the owning
 * document's sectionRefs by the item ref's label.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.MatchError;
import scala.None$;
import scala.Option;
import scala.Option$;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class SectionRefPairer extends AbstractFunction1<Tuple2<Tuple2<Element, String>, DocxDocument.ItemRef>, Tuple2<Tuple2<Tuple2<Element, String>, DocxDocument.ItemRef>, Option<DocxDocument.SectionRef>>> implements Serializable {
    private final DocxDocument owner;
    private final boolean lookupSections;

    @Override
    public final Tuple2<Tuple2<Tuple2<Element, String>, DocxDocument.ItemRef>, Option<DocxDocument.SectionRef>> apply(Tuple2<Tuple2<Element, String>, DocxDocument.ItemRef> v1) {
        Tuple2 tuple = v1;
        SectionRefPairer lookup = this;
        // A null tuple or a null inner pair throws MatchError.
        if (tuple != null && tuple._1() != null) {
            DocxDocument.ItemRef itemRef;
            // reads the cached label directly once its flag bit is set
            Option option = lookup.lookupSections ? Option$.MODULE$.apply(lookup.owner.sectionRefs.get((byte) ((itemRef = (DocxDocument.ItemRef) tuple._2()).cacheFlags & 2) == 0 ? itemRef.getLabel() : itemRef.label)) : (Option) None$.MODULE$;
            return new Tuple2(tuple, option);
        }
        throw new MatchError(tuple);
    }

    public SectionRefPairer(DocxDocument outer, boolean lookupSections) {
        super();
        owner = outer;
        this.lookupSections = lookupSections;
    }
}
