/*
 * Maps an `XPathBinding` to the number of nodes it holds, as a boxed `Integer`; an empty node list
 * gives 0.
 */
package hr.fenroria.templater;

final class ChildCountMapper extends AbstractFunction implements Mapper {
  @Override
  public final Object apply(Object binding) {
    TemplateRenderer.XPathBinding bindingField = (TemplateRenderer.XPathBinding) binding;
    return bindingField.nodes.size();
  }

  public ChildCountMapper() {}
}
