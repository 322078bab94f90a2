/*
 * Finds, for one key, a single DOM element that encloses every candidate binding matching that
 * key, optionally appends deep copies of that element to its parent, and records a SharedBinding
 * for the key in the shared results map. Matching candidates are filtered with KeyMatcher, and the
 * one with the fewest matches is the starting point. From there the code climbs ancestors until
 * one contains all matching bindings. A depth counter tracks how many leading segments of the
 * starting binding's slash-separated namespace still apply at that ancestor. Each call changes
 * both the DOM and the results map, so later calls see copies appended by earlier ones.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Predef$;
import scala.Serializable;
import scala.collection.immutable.StringOps;
import scala.math.Ordering;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class PartMapping extends AbstractFunction1<String , Object >   implements Serializable {
  public   PartMapping (
    ArrayList                                    candidates                ,
    int                                          extraCopies               ,
    HashMap                                       results                   
  )    {
    this.candidates = candidates;
    this.extraCopies = extraCopies;
    this.results = results;
  }  
   private final   ArrayList candidates;
   /**
    * Number of deep clones appended to the found element's parent; zero appends nothing.
    */
   private final   int extraCopies;
   /**
    * Shared map from key to SharedBinding; apply returns whatever this map's put returns for the
    * key.
    */
   private final   HashMap results;
  @Override
  public final  Object apply (  String         key                     )    {

    // Only candidates accepted by a KeyMatcher built from this key take part in the search below.
    ArrayList matches = ListOps.filterList( TextUtils.asArrayList( candidates ) ,  new KeyMatcher( key ) );
    // Uses the first element of the pair that minMax computes, ordered as ints by ResultCount; for
    // matches sizes 3, 1 and 2 this is the second binding.
    DocxTemplate.XPathBinding first = ( (DocxTemplate.XPathBinding)
        ListOps.minMax( TextUtils.asArrayList( matches ) ,  new ResultCount() ,  (Ordering) Ordering.Int$.MODULE$ )._1()
        );
    // The element is wrapped in an ObjectRef so each ElementMatcher built in the loop condition
    // reads the current value as the loop moves it up the tree.
    ObjectRef element = new ObjectRef( first.element );
    String[] components = new StringOps( first.namespace ).split( '/' );
    // The starting depth drops the last namespace segment when the binding has nodes; "a/b/c"
    // gives 2 with hasNodes and 3 without.
    int depth = first.hasNodes
                ? components.length - 1
                : components.length;
    
    // climb up until the element contains every matching binding
    while ( ( (Element) element.elem ) != null
            && matches.size() != ListOps.countMatching( TextUtils.asArrayList( matches ) ,
                new ElementMatcher( element ) ) ) {
      // Each step up removes one namespace segment, so depth stays tied to the ancestor level
      // reached.
      element.elem = (Element)( ( (Element) element.elem ).getParentNode() );
      depth--;
    }
    
    // When the element is the document's root element, its parent is the document node; that case,
    // like a missing parent, yields Unit with nothing cloned or recorded.
    Node parent = ( (Element) element.elem ) == null ? null : ( (Element) element.elem ).getParentNode();
    Object result;
    if ( ( (Element) element.elem ) == null
         || parent == null
         || parent == ( (Element) element.elem ).getOwnerDocument() ) {
      result = BoxedUnit.UNIT;
    }
    else {
      // The namespace is rebuilt from the first depth segments; with segments a, b, c and a depth
      // of 1 this gives "a".
      String nameSpace = Predef$.MODULE$.refArrayOps(
          (Object[]) Predef$.MODULE$.refArrayOps( (Object[]) components ).take( depth )
          ).mkString( "/" );
      // Counts same-named children of the parent, including this element, before any copies are
      // appended, so the index reflects the original siblings only.
      int matchIndex = XmlElements.childElementsNamed(
          DocxXmlUtils.asNode( ( (Element) element.elem ).getParentNode() ) , ( (Element) element.elem )
            .getNodeName() ).size();
      
      // Copies go to the end of the parent's child list, not directly after the element.
      for ( int i = 0; i < extraCopies; i++ ) {
        ( (Element) element.elem ).getParentNode().appendChild( ( (Element) element.elem ).cloneNode( true ) );
      }
      
      // put returns the previous binding for this key, or null when there was none.
      result = results.put( key ,  new DocxTemplate.SharedBinding( nameSpace ,  ( (Element) element.elem ) , matchIndex ) );
    }
    
    return
      result;
  }
  /**
   * Supplies the boxed size of a binding's matches list as the key that minMax uses to order
   * candidates.
   */
  public final   class ResultCount extends AbstractFunction1<DocxTemplate.XPathBinding , Object >   implements Serializable {
    public  ResultCount () {
    }    
    @Override
    public final  Object apply (  DocxTemplate.XPathBinding binding                   )    {
      return
        BoxesRunTime.boxToInteger( binding.matches.size() );
    }
  }
  
}
