/*
 * A zero-argument function that never returns normally; every call throws an
 * IllegalArgumentException that names the missing part. Its Nothing$ result type lets it stand
 * wherever any result type is expected.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.collection.Seq;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class ThrowMissingPart extends AbstractFunction0<Nothing$> implements Serializable {
  private final String partName;

  public final Nothing$ apply() {
    // The interpolation places partName between "Unable to find part: " and an empty suffix, so
    // "sheet1.xml" gives "Unable to find part: sheet1.xml".
    throw new IllegalArgumentException((new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[])(new String[]{"Unable to find part: ", ""})))).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{this.partName})));
  }

  public ThrowMissingPart(String partName) {
    this.partName = partName;
  }
}
