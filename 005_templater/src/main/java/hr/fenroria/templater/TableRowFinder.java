/*
 * Pairs a renderer with the first table element among its scope's excludedIds, giving Some((table,
 * renderer)), or None when there is none. TableTagMatcher is the predicate that recognises a table
 * by its tag name.
 */
package hr.fenroria.templater;

import java.util.Collection;

import org.w3c.dom.Element;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TableRowFinder extends AbstractFunction1<ValueRenderer, Option<Tuple2<Element, ValueRenderer>>> implements Serializable {
  @Override
  public final Option<Tuple2<Element, ValueRenderer>> apply(final ValueRenderer v1) {
    final ValueRenderer value = (ValueRenderer) v1;
    // Only the first table counts; an empty excludedIds yields None.
    final Option found = CollectionOps$.MODULE$.findFirst(TextUtils$.MODULE$.asCollection((Collection) value.scope.excludedIds), new TableTagMatcher());
    if (found instanceof Some) {
      final Object row = ((Some) found).x();
      return new Some(new Tuple2(row, value));
    }
    return (Option) None$.MODULE$;
  }
public TableRowFinder() {}

  public final class TableTagMatcher extends AbstractFunction1<Element, Object> implements Serializable {
  @Override
  public final Object apply(final Element v1) {
    // A null tag name gives false rather than throwing.
    final String tagName = ((Element) v1).getTagName();
    final String table = XmlNames2$.MODULE$.table;
    return BoxesRunTime.boxToBoolean(tagName != null && tagName.equals(table));
  }
public TableTagMatcher() {}
  }

}
