/*
 * Predicate over `XPathBinding` values that is true when the binding's query string equals the
 * expected one. The match is exact, with null matching only null, so queries differing only in
 * whitespace do not match.
 */
package hr.fenroria.templater;

final class StringFieldMatcher extends AbstractFunction implements Mapper {
  private final String expected;

  @Override
  public final Object apply(Object wrapped) {
    TemplateRenderer.XPathBinding bindingField = (TemplateRenderer.XPathBinding) wrapped;
    StringFieldMatcher stringFieldMatcher = StringFieldMatcher.this;
    String query = bindingField.query;
    String name = stringFieldMatcher.expected;
    return query == null ? name == null : query.equals(name);
  }

  public StringFieldMatcher(String expected) {
    super();
    this.expected = expected;
  }
}
