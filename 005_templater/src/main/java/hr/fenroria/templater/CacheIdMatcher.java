/*
 * Predicate that is true when an element's cacheId attribute equals the given cache id exactly. It
 * serves Scala collection searches by cache id and returns a boxed Boolean.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class CacheIdMatcher extends AbstractFunction1<Element, Object> implements Serializable {
  private final String cacheId;

  @Override
  public final Object apply(Element v1) {
    Element e = v1;
    String attribute = e.getAttribute("cacheId");
    String expected = this.cacheId;
    return BoxesRunTime.boxToBoolean(attribute == null ? expected == null : attribute.equals(expected));
  }

  public CacheIdMatcher(String cacheId) {
    this.cacheId = cacheId;
  }
}
