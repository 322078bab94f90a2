/*
 * Zero-argument function that always throws IllegalArgumentException with "Can't find header "
 * followed by the header name it was built with.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class HeaderNotFound extends AbstractFunction0<scala.runtime.Nothing$>   implements Serializable {
  public   HeaderNotFound (
    String         header                     
  )    {
    this.header = header;
  }  
   private final   String header;
  @Override
  public final  Nothing$ apply () {
    throw new IllegalArgumentException( "Can't find header " + header );
  }
  
}
