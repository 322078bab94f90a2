/*
 * Predicate over `DocumentSource` objects, identical in behaviour to `NameMatcher2`: true when the
 * system id equals the expected string. It treats null as matching only null.
 */
package hr.fenroria.templater;

final class NameMatcherCopy extends AbstractFunction implements Mapper {
  private final String expected;

  @Override
  public final Object apply(Object src) {
    DocumentSource inputSource = (DocumentSource) src;
    NameMatcherCopy nameMatcherCopy = NameMatcherCopy.this;
    String source = inputSource.systemId;
    String target = nameMatcherCopy.expected;
    return source == null ? target == null : source.equals(target);
  }

  public NameMatcherCopy(String expected) {
    super();
    this.expected = expected;
  }
}
