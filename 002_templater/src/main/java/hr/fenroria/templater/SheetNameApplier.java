/*
 * For each key, a NameAttributeSetter looks up the TableInfo in sheetNames and sets its name as
 * the "name" attribute of the held sheet element; with an empty Option the key is ignored.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import org.w3c.dom.Element;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class SheetNameApplier extends AbstractFunction1<String, BoxedUnit> implements Serializable {
   public final HashMap sheetNames;
   public final Option sheetElement;

   public SheetNameApplier(HashMap sheetNames, Option sheetElement) {
      this.sheetNames = sheetNames;
      this.sheetElement = sheetElement;
   }

   @Override
   public final BoxedUnit apply(String key) {
      NameAttributeSetter setter = new NameAttributeSetter(this, key);
      if(!this.sheetElement.isEmpty()) {
         setter.setName((Element)this.sheetElement.get());
      }
      return BoxedUnit.UNIT;
   }
}
