/*
 * Gives a chart reference its own copy of the chart, the chart's embedded workbook and the chart's
 * other xml parts, all named with a fresh relationship id. The chart is copied only when the
 * element carries the relationship-id attribute and that id has a resolved sheet. The new chart
 * part is built from the resolved sheet and linked from the main document with the original
 * relationship's Type. The element is repointed to the new id, and every .xlsx or .xml target
 * inside the new chart is redirected to a copied part. A PartTemplate for the copied workbook is
 * cached under the new id. All changes go into the outer template's package, cache and the element
 * itself.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Function0;
import scala.None$;
import scala.Option;
import scala.Option$$anonfun$orNull$1;
import scala.Predef;
import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.StringContext;
import scala.collection.Seq;
import scala.collection.immutable.StringOps;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class ChartLinker extends AbstractFunction1<Element , Object >   implements Serializable {
  public   ChartLinker (
    DocxTemplate                          $outer                     
  )    {
    // Rejects a null outer template at construction, so apply never has to check it.
    if ( $outer == null ) {
      throw new NullPointerException();
    }
    this.template = $outer;
  }  
   /**
    * Outer template whose package, resolved links and template cache this function reads and
    * changes.
    */
   private final   DocxTemplate template;
  @Override
  public final  Object apply (  Element         n                     )    {
    try {
      // Elements without the relationship-id attribute, or whose id has no resolved sheet, fall
      // through and return Unit unchanged.
      if ( n.hasAttribute( DocxXmlUtils.INSTANCE.relIdAttribute ) ) {
        String nodeId = n.getAttribute( DocxXmlUtils.INSTANCE.relIdAttribute );
        TemplateSheet resolvedSheet;
        if ( ( resolvedSheet = template.resolvedLinks.get( nodeId ) ) != null ) {
          // A random UUID string is 36 characters in 8-4-4-4-12 groups; characters 4 to 27 hold 20
          // hex digits and 4 dashes, so after the dashes are removed the id is "R" followed by 20
          // hex digits.
          String newId = ( "R"
              + UUID.randomUUID().toString().substring( 4 , 28 ).replace( "-" ,  ( (String) "" ) ) );
          // The original relationship must exist in the main document; if it does not,
          // RelationNotFound raises the error for this id.
          Option relationship = template.opcPackage.findRelationship( template.getMainDocument() , nodeId );
          if ( relationship.isEmpty() ) {
            throw ( ( (RelationNotFound)
                new RelationNotFound( nodeId )
                  ) ).throwNotFound();
          }
          // copy the chart part under a new relationship id
          Element relTypeNode = (Element)( relationship.get() );
          // Creates word/charts/chart_<newId>.xml with the chart content type, built from the
          // resolved sheet.
          DocumentSource partToAdd = template.opcPackage.addPart(
              new StringContext( (Seq) Predef$.MODULE$.wrapRefArray(
                  ( (Object[]) new String[] {"word/charts/chart_", ".xml"} )
                  ) ).s( (Seq) Predef$.MODULE$.genericWrapArray( new Object[] {newId} ) ) , ContentTypes2.INSTANCE.chartContentType ,
              resolvedSheet.sheet );
          // The new part is added to the package parts first, then linked from the main document
          // with the original relationship's Type and an absolute target.
          template.opcPackage.parts.$plus$eq( partToAdd );
          template.opcPackage.addRelationship(
              template.getMainDocument().name ,  relTypeNode.getAttribute( "Type" ) ,
              "/" + partToAdd.name ,  newId );
          // The cached template for the old id supplies the workbook bytes and the name used below
          // to recognise the workbook target.
          DocxTemplate.PartTemplate partTemplate = (DocxTemplate.PartTemplate)template.templateCache.get( nodeId );
          // The element is repointed only after the new part and relationship exist.
          n.setAttribute( DocxXmlUtils.INSTANCE.relIdAttribute , newId );
          // the embedded workbook gets its own copy as well
          DocumentSource embeddedPart = new DocumentSource( (Option) None$.MODULE$ ,
              new StringContext( (Seq) Predef$.MODULE$.wrapRefArray(
                  ( (Object[]) new String[] {"word/embeddings/Excel_", ".xlsx"} )
                  ) ).s( (Seq) Predef$.MODULE$.genericWrapArray( new Object[] {newId} ) ) , ( (byte[]) partTemplate.part.content.clone() ) );
          template.opcPackage.parts.$plus$eq( embeddedPart );
          // The last path segment of the cached part name, lowercased; for example,
          // "word/embeddings/Book1.xlsx" gives "book1.xlsx". It is compared with lowercased
          // targets below.
          Option name = Predef$.MODULE$.refArrayOps( (Object[]) new StringOps( partTemplate.part.name ).split( '/' ) ).lastOption();
          Option lastName = name.isEmpty()
                                  ? ( (Option) None$.MODULE$ )
                                  : ( (Option)( new Some( ( (String) name.get() ).toLowerCase() ) ) );
          Predef.$less$colon$less conforms = Predef$.MODULE$.conforms();
          Function0 orNull = (Function0) new Option$$anonfun$orNull$1( lastName , conforms );
          // Falls back to null through orNull when there is no segment, so no target can match it.
          String embeddedName = (String)( !lastName.isEmpty() ? lastName.get() : orNull.apply() );
          // Reads back the chart part just added; if the lookup finds nothing, relinking is
          // skipped but the cache entry is still written.
          Option chartOption = template.opcPackage.findPart( partToAdd.name );
          if ( chartOption instanceof Some ) {
            Some chartSome = (Some)( chartOption );
            DocumentSource chartPart = (DocumentSource)( chartSome.x() );
            // Each child of the chart part's root is examined for a Target attribute that needs
            // redirecting.
            ArrayList children = XmlElements.childElements(
                DocxXmlUtils.asNode( (Node) chartPart.getRootElement() ) );
            
            // repoint the chart relationships to the copied parts
            for ( int i = 0; i < children.size(); i++ ) {
              Element childNode = (Element)( children.get( i ) );
              // Lowercased only for the suffix and name tests; the .xml branch rereads the
              // attribute to keep the original case.
              String target = childNode.getAttribute( "Target" ).toLowerCase();
              // An .xlsx target is redirected only when its last segment matches the cached
              // workbook's name; other workbooks are left untouched.
              if ( target.endsWith( ".xlsx" ) ) {
                Object targetName = Predef$.MODULE$.refArrayOps( (Object[]) new StringOps( target ).split( '/' ) ).last();
                if ( targetName == null
                               ? embeddedName == null
                               : targetName.equals( embeddedName ) ) {
                  childNode.setAttribute( "Target" , "/" + embeddedPart.name );
                }
              }
              else if ( target.endsWith( ".xml" ) ) {
                String p2 = childNode.getAttribute( "Target" );
                String fileName = DocxXmlUtils.fileName( p2 );
                String nextEntry = new StringContext( (Seq) Predef$.MODULE$.wrapRefArray(
                    ( (Object[]) new String[] {"word/charts/", ""} )
                    ) ).s( (Seq) Predef$.MODULE$.genericWrapArray( new Object[] {fileName} ) );
                Option nextOption = template.opcPackage.parts.find(
                    new ValueMatcher2( nextEntry )
                    );
                if ( nextOption.isEmpty() ) {
                  throw ( ( (MissingPart)
                      new MissingPart( nextEntry )
                        ) ).throwNotFound();
                }
                DocumentSource nextPart = (DocumentSource)( nextOption.get() );
                String contentName = "/" + nextEntry;
                Option contentEntry1 = SearchOps.findFirst(
                    TextUtils.asArrayList( (Collection) template.opcPackage.getContentEntries() ) ,
                    new ValueMatcher( contentName )
                    );
                if ( contentEntry1.isEmpty() ) {
                  throw new IllegalArgumentException( new StringContext( (Seq) Predef$.MODULE$.wrapRefArray(
                      ( (Object[]) new String[] {"Unable to find content: ", ""} )
                      ) ).s( (Seq) Predef$.MODULE$.genericWrapArray( new Object[] {contentName} ) ) );
                }
                OpcPackage.ContentEntry contentPart = (OpcPackage.ContentEntry)contentEntry1.get();
                // The copy is named from the file name minus its last four characters plus the new
                // id; for example, "colors1.xml" with id R1 gives word/charts/colors1R1.xml. The
                // copy keeps the original content type.
                DocumentSource modifiedXmlPart = template.opcPackage.addPart(
                    new StringContext( (Seq) Predef$.MODULE$.wrapRefArray(
                        ( (Object[]) new String[] {"word/charts/", "", ".xml"} )
                        ) ).s( (Seq) Predef$.MODULE$.genericWrapArray(
                        new Object[] {fileName.substring( 0 ,  fileName.length() - 4 ) , newId} ) ) , contentPart.contentType ,
                    nextPart );
                // Targets with any other suffix keep their original value.
                template.opcPackage.parts.$plus$eq( modifiedXmlPart );
                childNode.setAttribute( "Target" , "/" + modifiedXmlPart.name );
              }
            }
          }
              
          // Returns the cache's previous value for the new id, which is null unless that id was
          // already present. The entry uses the template's own transforms, pattern and limit.
          return template.templateCache.put( newId ,
              new DocxTemplate.PartTemplate( embeddedPart , template.transforms , template.pattern , template.limit ) );
        }
      }
          
      return
        BoxedUnit.UNIT;
    } catch ( Throwable thrown ) {
      // Any Throwable, checked or not, leaves apply unchanged and unwrapped.
      throw sneakyThrow( thrown );
    }
  }

  /**
   * The unchecked generic cast lets a checked exception leave a method without a throws clause;
   * the declared return type lets callers write throw sneakyThrow(...).
   */
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
    throw (T) thrown;
  }
  
}
