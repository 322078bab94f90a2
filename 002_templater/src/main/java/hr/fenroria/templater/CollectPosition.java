/*
 * Turns a (TemplateItem, flag, Element) triple into an Iterable holding zero or one (index,
 * Element) pair. The boxed flag picks where to search: the item node's resolved names, or the
 * child elements of the triple's element. The first match is passed to ElementIndexer, and the
 * resulting pair is swapped by PairSwapper. The element therefore ends up second, as the declared
 * result type requires.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.MatchError;
import scala.None$;
import scala.Option;
import scala.Option$;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.Tuple3;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class CollectPosition
        extends AbstractFunction1<Tuple3<TemplateItem, Object, Element>, scala.collection.Iterable<Tuple2<Object, Element>>>
        implements Serializable {
    /**
     * Public and supplied by the caller; the matchers built below receive this instance, not the
     * list itself.
     */
    public final ArrayList names;

    @Override
    public final scala.collection.Iterable<Tuple2<Object, Element>> apply(Tuple3<TemplateItem, Object, Element> el) {
        if (el == null) {
            throw new MatchError(el);
        }
        Option$ optionModule = Option$.MODULE$;
        Option found;
        // The second tuple element is a boxed Boolean; true searches resolvedNames, false searches
        // the DOM children.
        if (BoxesRunTime.unboxToBoolean(el._2())) {
            TemplateNode.CollectionUtil collectionUtil = TemplateNode.CollectionUtil.INSTANCE;
            TextUtil textUtil = TextUtil.INSTANCE;
            found = TemplateNode.CollectionUtil.find(
                    TextUtil.identityCollection((Collection) ((TemplateItem) el._1()).node.resolvedNames),
                    new ObjectInSetCheck(this));
        } else {
            TemplateNode.CollectionUtil collectionUtil = TemplateNode.CollectionUtil.INSTANCE;
            TextUtil textUtil = TextUtil.INSTANCE;
            Template.DomUtil domUtil = Template.DomUtil.INSTANCE;
            DocxXmlUtils docxXmlUtils = DocxXmlUtils.INSTANCE;
            found = TemplateNode.CollectionUtil.find(
                    TextUtil.identityCollection(
                            (Collection) Template.DomUtil.childElements(DocxXmlUtils.asNode((Node) el._3()))),
                    new ObjectInSetCheckAlt(this));
        }
        ElementIndexer indexer = new ElementIndexer(this);
        // No match gives None here and an empty Iterable on return, so callers that flatten the
        // results simply skip this triple.
        Option indexed = !found.isEmpty() ? new Some(indexer.indexed((Element) found.get())) : (Option) None$.MODULE$;
        new PairSwapper();
        return optionModule.option2Iterable(!indexed.isEmpty() ? new Some(PairSwapper.swap((Tuple2) indexed.get()))
                : (Option) None$.MODULE$);
    }

    public CollectPosition(ArrayList names) {
        this.names = names;
    }
}
