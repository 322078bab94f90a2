/*
 * Turns a template part's root into a buffer of elements: the root's children are narrowed by
 * ElementFilter, copied from the Java list into a Scala buffer, and each is then passed through
 * ElementMapper to form the returned buffer.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Serializable;
import scala.collection.mutable.ArrayBuffer;
import scala.collection.mutable.ArrayBuffer$;
import scala.runtime.AbstractFunction1;

final class ElementCollector extends AbstractFunction1<TemplateSource, ArrayBuffer<Element>> implements Serializable {
   public ElementCollector() {
   }

   @Override
   public final ArrayBuffer<Element> apply(TemplateSource source) {
      return (ArrayBuffer<Element>)Traversals.Sequence.INSTANCE.toBuffer(JavaCollections.asScala(XmlSupport.NodeOps.filterChildren(NodeWrapper.wrap((Node)source.root()), new ElementFilter())))
            .map(new ElementMapper(), ArrayBuffer$.MODULE$.canBuildFrom());
   }
}
