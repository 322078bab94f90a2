/*
 * Fallback that never returns: calling it throws IllegalArgumentException naming
 * DocxXmlUtils.relIdAttribute, so a lookup that needs that attribute stops there.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class MissingRelIdAttributeThrower extends AbstractFunction0<Nothing$> implements Serializable {
   @Override
   public final Nothing$ apply() {
      throw new IllegalArgumentException((new StringBuilder()).append("can\'t find ").append(DocxXmlUtils.MODULE$.relIdAttribute).toString());
   }

   public MissingRelIdAttributeThrower() {
   }
}
