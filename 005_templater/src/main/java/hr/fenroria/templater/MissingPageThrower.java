/*
 * Zero-argument function that always throws IllegalArgumentException("Missing page"); because its
 * result type is Nothing, it can stand where any value is expected.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class MissingPageThrower extends AbstractFunction0<scala.runtime.Nothing$>   implements Serializable {
  public   MissingPageThrower () {
  }  
  @Override
  public final  Nothing$ apply () {
    throw new IllegalArgumentException( "Missing page" );
  }
  
}
