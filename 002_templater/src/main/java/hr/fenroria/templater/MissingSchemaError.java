/*
 * Produces the Unable to find failure for the owner's schema name. The name is read from the owner
 * only when the error is built, and get on an empty schemaName would throw NoSuchElementException
 * instead.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;
import scala.sys.package$;

final class MissingSchemaError extends AbstractFunction0<Nothing$> implements Serializable {
  public MissingSchemaError(DocumentWriter owner) {
    this.owner = owner;
  }

  public Nothing$ buildError() {
    // DocumentWriter builds this only after it has checked that schemaName is defined.
    return package$.MODULE$.error(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Unable to find ", ""})).s(Predef$.MODULE$.genericWrapArray(new Object[]{owner.schemaName.get()})));
  }

  @Override public Nothing$ apply() {
    try {
      throw buildError();
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // rethrows checked exceptions without declaring them
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  private final DocumentWriter owner;
}
