/*
 * Deferred failure for a missing named item. Both `fail` and `get` always throw
 * `IllegalArgumentException`, with a message built from the fixed text and the name.
 */
package hr.fenroria.templater;

final class ElementNotFound extends Supplier<Never> implements Mapper {
  private final String name;

  public final Never fail() {
    throw new IllegalArgumentException(new MessageFormatter(ArrayOps.toSeq(new String[] {"Unable to find ", ""})).format(ArrayOps.toGenericSeq(new Object[] {this.name})));
  }

  @Override
  public final Object get() {
    return fail();
  }

  public ElementNotFound(String name) {
    super();
    this.name = name;
  }
}
