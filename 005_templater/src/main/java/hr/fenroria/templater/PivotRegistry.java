/*
 * Shared index of pivot parts and the PivotLinks built from them, used to keep pivot references in
 * step when rows or columns are inserted. Pivot table and cache definition parts are looked up by
 * part name, and links are appended while binding. relinkSource and relinkLocation then walk every
 * link. Each shifts any cache source range and any pivot location that passes its position test
 * against the changed region, then writes the new reference back into the XML.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;

import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.Tuple3;
import scala.collection.Traversable;
import scala.runtime.AbstractFunction1;

final class PivotRegistry {
    
    public final OpcPackage packageParts;
    public final Workbook cacheManager;
    /**
     * Pivot table parts keyed by part file name; PivotLinker reads this map with the file name
     * taken from a relationship target.
     */
    final HashMap<String, DocumentSource> tablesByName;
    final HashMap<String, DocumentSource> cacheTablesByName;
    /**
     * Links in the order they were bound; both relink methods and hasLink scan all of them.
     */
    final ArrayList<PivotLink> links;

    public final void relinkSource(DocumentSource sheet, CellInfo region, int rows) {

        int i = 0;
        while(i < links.size()) {

            PivotLink link = links.get(i);
            Tuple3<Option<Element>, Option<DocumentSource>, Option<CellInfo>> t = 
                new Tuple3<Option<Element>, Option<DocumentSource>, Option<CellInfo>>
                (link.cacheSource, link.cacheTable, link.cacheRelationship);

            Element cacheSource;
            CellInfo cacheRelationship;
            
            //try to write to cache source
            if ((t._1() instanceof Some<?>) && (t._2() instanceof Some<?>) && (t._3() instanceof Some<?>)) {

                Some<CellInfo> e3 = (Some<CellInfo>) t._3();
                Some<DocumentSource> e2 = (Some<DocumentSource>) t._2();
                Some<Element> e1 = (Some<Element>) t._1();
                cacheSource = e1.x();
                DocumentSource table = e2.x();
                cacheRelationship = e3.x();
                // A cache range moves only when its sheet equals the changed sheet and
                // isRightOf(region) holds. The CellInfo is shifted by rows first, so toReference
                // publishes the moved range into the ref attribute.
                if ((table == null ? sheet == null : table.equals(sheet)) && cacheRelationship.isRightOf(region)) {
                    //update internal tracker
                    cacheRelationship.moveRows(rows);
                    //update publication
                    cacheSource.setAttribute("ref", cacheRelationship.toReference());
                }

            }

            //update the pivot table location
            if ((sheet == null ? link.table == null : sheet.equals(link.table)) && link.relationship.isRightOf(region)) {
                //record change
                link.relationship.moveRows(rows);
                //update publication
                link.location.setAttribute("ref", link.relationship.toReference());
            }
            
            i++;
            
        }

    }

    /**
     * Column counterpart of relinkSource. Cache ranges and locations are both tested with
     * isLeftOf, which holds for ranges right of the region, and each match is moved by columns.
     */
    public final void relinkLocation(DocumentSource sheet, CellInfo region, int columns) {
        int i = 0;
        while(i < links.size()) {
            PivotLink link = links.get(i);
            Tuple3<Option<Element>, Option<DocumentSource>, Option<CellInfo>> t = 
                new Tuple3<Option<Element>, Option<DocumentSource>, Option<CellInfo>>
                (link.cacheSource, link.cacheTable, link.cacheRelationship);
            //try to write to cache source
            if ((t._1() instanceof Some<?>) && (t._2() instanceof Some<?>) && (t._3() instanceof Some<?>)) {

                Some<CellInfo> e3 = (Some<CellInfo>) t._3();
                Some<DocumentSource> e2 = (Some<DocumentSource>) t._2();
                Some<Element> e1 = (Some<Element>) t._1();
                Element cacheSource = e1.x();
                DocumentSource table = e2.x();
                CellInfo cacheRelationship = e3.x();
                if ((table == null ? sheet == null : table.equals(sheet)) && cacheRelationship.isLeftOf(region)) {
                    //update internal tracker
                    cacheRelationship.moveColumns(columns);
                    //update publication
                    cacheSource.setAttribute("ref", cacheRelationship.toReference());
                }

            }

            //update the pivot table location
            if (sheet == (link.table) && link.relationship.isLeftOf(region)) {
                //record change
                link.relationship.moveColumns(columns);
                //update publication
                link.location.setAttribute("ref", link.relationship.toReference());
            }
            
            i++;
            
        }
    }

    /**
     * True when any link's pivot table part is the same object as sheet, as tested by
     * PivotLinkMatcher.
     */
    public final boolean hasLink(DocumentSource sheet) {
        
        ListOps listOps = ListOps.instance;
        TextUtils textUtils = TextUtils.instance;
        
        return listOps.anyMatches(textUtils.asArrayList(links), new PivotLinkMatcher(sheet));
    
    }
    
    /**
     * Puts each part into the map under the name PartNames derives for it. A later part with the
     * same name replaces the earlier one, as HashMap.put does.
     */
    static void indexByName(HashMap keyValues, Traversable tables) {

        //puts each part into the map under its name
        final class NameIndexer extends AbstractFunction1<DocumentSource, DocumentSource> implements Serializable {
            private final HashMap index;

            @Override
            public final DocumentSource apply(DocumentSource part) {
                PartNames partNames = PartNames.instance;
                DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;
                return (DocumentSource) index.put(partNames.nameOf(docxXmlUtils.wrapSource(part)), part);
            }

            public NameIndexer(HashMap index) {
                this.index = index;
            }
        }
        
        tables.foreach(new NameIndexer(keyValues));
        
    }

    public PivotRegistry(OpcPackage packageParts, Workbook cacheManager) {
        
        this.packageParts = packageParts;
        this.cacheManager = cacheManager;
       
        tablesByName = new HashMap<String, DocumentSource>();
        cacheTablesByName = new HashMap<String, DocumentSource>();
        links = new ArrayList<PivotLink>();

    }
    
}
