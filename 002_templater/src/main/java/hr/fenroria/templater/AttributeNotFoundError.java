/*
 * Deferred failure for a lookup that finds no matching attribute: building it only stores the
 * attribute and value, and each call to apply throws IllegalArgumentException.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class AttributeNotFoundError extends AbstractFunction0<Nothing$> implements Serializable {
   private final String attribute;
   private final String value;

   public AttributeNotFoundError(String attribute, String value) {
      this.attribute = attribute;
      this.value = value;
   }

   @Override
   public final Nothing$ apply() {
      // The value goes through TextUtils.describe first, so attribute "id" gives "Can't find id "
      // followed by that description of the value.
      throw new IllegalArgumentException(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Can't find ", " ", ""}))
            .s(Predef$.MODULE$.genericWrapArray(new Object[]{this.attribute, TextUtils.describe(this.value)})));
   }
}
