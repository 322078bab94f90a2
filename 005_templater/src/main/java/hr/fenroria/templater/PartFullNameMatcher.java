/*
 * Predicate over DocumentSource parts that is true when the part's name equals the name given at
 * construction, with two nulls counting as a match.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PartFullNameMatcher extends AbstractFunction1<DocumentSource , Object >   implements Serializable {
  public   PartFullNameMatcher (
  String         name                     
  )    {
    this.name = name;
  }  
   private final   String name;
  @Override
  public final  Object apply (  DocumentSource source                     )    {
    // Comparing from the source side keeps a null name from throwing.
    String sourceName = source.name;
    return
      BoxesRunTime.boxToBoolean( sourceName == null
      ? name == null
      : sourceName.equals( name ) );
  }
  
}
