/*
 * Produces the Unable to find failure for a part name that could not be located. buildError passes
 * the message to scala.sys.error, which throws a RuntimeException, so its Nothing$ result never
 * actually returns.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;
import scala.sys.package$;

final class MissingPartError extends AbstractFunction0<Nothing$> implements Serializable {
  public MissingPartError(String name) {
    this.name = name;
  }

  public Nothing$ buildError() {
    return package$.MODULE$.error(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Unable to find ", ""})).s(Predef$.MODULE$.genericWrapArray(new Object[]{name})));
  }

  @Override public Nothing$ apply() {
    try {
      // Raises the same error, so the object can act as a lazy failure supplier.
      throw buildError();
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // rethrows checked exceptions without declaring them
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  private final String name;
}
