/*
 * Zero-argument function that always throws IllegalArgumentException with "Can't find footer "
 * followed by the footer name it was built with.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class FooterNotFound extends AbstractFunction0<scala.runtime.Nothing$>   implements Serializable {
  public   FooterNotFound (
    String         footer                     
  )    {
    this.footer = footer;
  }  
   private final   String footer;
  @Override
  public final  Nothing$ apply () {
    throw new IllegalArgumentException( "Can't find footer " + footer );
  }
  
}
