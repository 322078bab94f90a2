/*
 * For each sheet entry, runs ChartRenamer over the sheet's bindingsByTag when the sheet is marked
 * resized; the map key is ignored and sheets that were not resized are left untouched.
 */
package hr.fenroria.templater;

import java.util.Map;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class ResizedSheetRenamer extends AbstractFunction1<Map.Entry<String , TemplateSheet >, scala.runtime.BoxedUnit >   implements Serializable {
  public   ResizedSheetRenamer () {
  }  
  @Override
  public final  BoxedUnit apply (  Map.Entry<String , TemplateSheet >         entry                     )    {
    TemplateSheet ts = entry.getValue();
    // Only resized sheets need the renaming pass.
    if ( ts.resized ) {
      ts.bindingsByTag.foreach( new ChartRenamer() );
    }
    
    return
      BoxedUnit.UNIT;
  }
  
}
