/*
 * Maps a (renderer, isMain, element) triple to zero or one (index, element) pair relative to the
 * shared list. For main-part renderers it searches the scope's excludedIds with ContainsPredicate.
 * For others it walks the element's ancestors with IndexedContainsPredicate. The first hit is
 * indexed by ElementIndexer and reshaped by IndexedPairMapper, and the Option is returned as an
 * Iterable so callers can flatten the results.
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

final class ElementList extends AbstractFunction1<Tuple3<ValueRenderer, Object, Element>, scala.collection.Iterable<Tuple2<Object, Element>>> implements Serializable {
  /**
   * The list is reached by the predicates and the indexer through this instance.
   */
  public final ArrayList list;

  @Override
  public final scala.collection.Iterable<Tuple2<Object, Element>> apply(final Tuple3<ValueRenderer, Object, Element> v1) {
    final Tuple3 tuple = (Tuple3) v1;
    if (tuple != null) {
      final Option found;
      if ((BoxesRunTime.unboxToBoolean(tuple._2()))) {
        found = CollectionOps$.MODULE$.findFirst(TextUtils$.MODULE$.asCollection((Collection) ((ValueRenderer) tuple._1()).scope.excludedIds), new ContainsPredicate(this));
      } else {
        found = CollectionOps$.MODULE$.findFirst(TextUtils$.MODULE$.asCollection((Collection) XmlElements$.MODULE$.ancestorElements(DocxXmlUtils$.MODULE$.asNode((Node) tuple._3()))), new IndexedContainsPredicate(this));
      }
      final ElementIndexer indexer = new ElementIndexer(this);
      // With no hit, indexed stays None and the result is an empty Iterable.
      final Option indexed = !found.isEmpty() ? new Some(indexer.index((Element) found.get())) : (Option) None$.MODULE$;
      new IndexedPairMapper();
      return Option$.MODULE$.option2Iterable(!indexed.isEmpty() ? new Some(IndexedPairMapper.map((Tuple2) indexed.get()))
          : (Option) None$.MODULE$);
    } else {
      // A null triple throws MatchError instead of yielding an empty result.
      throw new MatchError(tuple);
    }
  }
  ElementList(final ArrayList list) {
    this.list = list;
}
}
