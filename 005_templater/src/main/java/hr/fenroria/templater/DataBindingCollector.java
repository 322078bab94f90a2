/*
 * Adds the elements under each visited document element that carry the dataBinding name from
 * XmlNames2 to one shared list, using DocxXmlUtils.collectByName.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class DataBindingCollector extends AbstractFunction1<Element , scala.runtime.BoxedUnit >   implements Serializable {
  public   DataBindingCollector (
    ArrayList                                    list                     
  )    {
    this.list = list;
  }  
   /**
    * The list is owned by the caller and grows across calls; it is never cleared here.
    */
   private final   ArrayList list;
  @Override
  public final  BoxedUnit apply (  Element         doc                     )    {
    DocxXmlUtils.INSTANCE.collectByName( doc , XmlNames2.INSTANCE.dataBinding ,  list );
    return
      BoxedUnit.UNIT;
  }
  
}
