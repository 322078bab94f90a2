/*
 * Deferred failure for a relation id that cannot be resolved. Both `fail` and `get` always throw
 * `IllegalArgumentException`, with a message that joins the fixed text and the id, so neither ever
 * returns normally.
 */
package hr.fenroria.templater;

final class RelationNotFound extends Supplier<Never> implements Mapper {
  private final String relationId;

  public final Never fail() {
    throw new IllegalArgumentException(new MessageFormatter(ArrayOps.toSeq(new String[] {"Unable to find relation: ", ""})).format(ArrayOps.toGenericSeq(new Object[] {relationId})));
  }

  @Override
  public final Object get() {
    return fail();
  }

  public RelationNotFound(String relationId) {
    super();
    this.relationId = relationId;
  }
}
