/*
 * A zero-argument function that always throws an IllegalArgumentException naming the missing
 * table; fail builds and throws the exception, and apply delegates to it.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.collection.Seq;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class ThrowMissingTable extends AbstractFunction0<Nothing$> implements Serializable {
  private final String tableName;

  public final Nothing$ fail() {
    // For example, a tableName of "Orders" gives the message "Can't find table Orders".
    throw new IllegalArgumentException((new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[])(new String[]{"Can't find table ", ""})))).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{this.tableName})));
  }

  public final Nothing$ apply() {
    // fail always throws, so this outer throw is never reached.
    throw fail();
  }

  public ThrowMissingTable(String tableName) {
    this.tableName = tableName;
  }
}
