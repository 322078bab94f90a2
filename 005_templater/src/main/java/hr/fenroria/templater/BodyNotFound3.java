/*
 * Zero-argument function that always throws IllegalArgumentException("Unable to find body
 * element").
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class BodyNotFound3 extends AbstractFunction0<scala.runtime.Nothing$>   implements Serializable {
  public   BodyNotFound3 () {
  }  
  @Override
  public final  Nothing$ apply () {
    throw new IllegalArgumentException( "Unable to find body element" );
  }
  
}
