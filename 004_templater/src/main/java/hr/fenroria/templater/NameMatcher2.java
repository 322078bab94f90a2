/*
 * Predicate over `DocumentSource` objects that is true when the source's system id equals the
 * expected string. A null system id matches only a null expected value, and the comparison is
 * case-sensitive.
 */
package hr.fenroria.templater;

final class NameMatcher2 extends AbstractFunction implements Mapper {
  private final String expected;

  @Override
  public final Object apply(Object src) {
    DocumentSource documentSource = (DocumentSource) src;
    NameMatcher2 nameMatcher2 = NameMatcher2.this;
    String source = documentSource.systemId;
    String expectedId = nameMatcher2.expected;
    return source == null ? expectedId == null : source.equals(expectedId);
  }

  public NameMatcher2(String expected) {
    super();
    this.expected = expected;
  }
}
