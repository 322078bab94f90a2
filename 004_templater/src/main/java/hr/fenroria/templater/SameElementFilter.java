/*
 * Predicate over `XPathBinding` values that tests whether a binding concerns a target element. It
 * is true when the binding's own element equals the target's value, with null matching null.
 * Otherwise it falls back to whether the binding's node list contains that value.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class SameElementFilter extends AbstractFunction implements Mapper {
  private final LazyStringSetHolder target;

  @Override
  public final Object apply(Object xp) {
    TemplateRenderer.XPathBinding xpathBinding = (TemplateRenderer.XPathBinding) xp;
    SameElementFilter sameElementFilter = SameElementFilter.this;
    Element binding = xpathBinding.element;
    // The holder's value is read on every call and cast to `Element`, so it must hold an element,
    // or null, by the time the filter runs.
    Element targetElement = (Element)sameElementFilter.target.value;
    if(binding == null ? targetElement == null : binding.equals(targetElement))
      return Boolean.valueOf(true);
    else
      return Boolean.valueOf(xpathBinding.nodes.contains((Element)sameElementFilter.target.value));
  }

  public SameElementFilter(LazyStringSetHolder target) {
    super();
    this.target = target;
  }
}
