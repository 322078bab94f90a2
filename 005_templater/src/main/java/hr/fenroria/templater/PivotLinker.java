/*
 * Turns one pivot-table relationship into a PivotLink and appends it to the shared registry. It
 * follows a chain of lookups. The relationship target names the pivot table part, whose cacheId
 * picks an entry in the workbook's pivot cache list. That entry's relationship id picks a workbook
 * relationship, and its target names the cache definition part. A missing table or cache part
 * throws IllegalArgumentException.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class PivotLinker extends AbstractFunction1<Element, Object> implements Serializable {
    
    public final PivotBinder binder;
    
    @Override
    public final Object apply(Element relationship) {

        PivotLink pivotLink;
        DocumentSource sourceFile;
        Element cacheDefinition;
        Element pivotTableDefinition;
        DocumentSource cacheFile;
        String pivotTableName;
        String cacheName;
        
        String targetName;
        String relationshipId;
        Workbook workbook;
        
        DocxXmlUtils docxXmlUtils;
        ElementUtil elementUtil;
        XmlElements xmlElements;
        
        docxXmlUtils = DocxXmlUtils.instance;
        targetName = relationship.getAttribute("Target");
        // Only the file name after the last '/' is used as the key, so
        // ../pivotTables/pivotTable1.xml becomes pivotTable1.xml. A target without '/' is used
        // whole.
        pivotTableName = targetName.substring(targetName.lastIndexOf('/') + 1);
        
        if ((sourceFile = binder.owner.registry.tablesByName.get(pivotTableName)) == null)
            throw new IllegalArgumentException("Can't find table " + pivotTableName);
        
        pivotTableDefinition = sourceFile.document().getDocumentElement();
        
        cacheName = pivotTableDefinition.getAttribute("cacheId");
        
        workbook = binder.owner.registry.cacheManager;
        elementUtil = ElementUtil.instance;
        xmlElements = XmlElements.instance;
        // When no pivot cache child matches cacheName, orElse supplies the Workbook$5 fallback.
        // The relationship id is then read from whichever element results.
        relationshipId = 
            elementUtil.orElse(
            xmlElements.findChild(
            docxXmlUtils.asNode((Node) workbook.requirePivotCaches()), 
            new Workbook$4(cacheName)), 
            new Workbook$5(cacheName)).
            getAttribute(docxXmlUtils.relIdAttribute);
        
        targetName = 
            elementUtil.orElse(
            xmlElements.findChild(
            docxXmlUtils.asNode((Node) workbook.getWorkbook()), 
            new Workbook$13(relationshipId)), 
            new Workbook$14(relationshipId)).
            getAttribute("Target");
        
        targetName = targetName.substring(targetName.lastIndexOf('/') + 1);
        
        if ((cacheFile = binder.owner.registry.cacheTablesByName.get(targetName)) == null)
            throw new IllegalArgumentException("Unable to find pivot cache: " + targetName);
        
        cacheDefinition = cacheFile.document().getDocumentElement();
        
        pivotLink = 
            new PivotLink(
            binder.part, 
            pivotTableDefinition, 
            cacheDefinition, 
            new TableLookup(this));
        
        // Returns the result of ArrayList.add, which is always true, as this function's Object
        // result.
        return binder.owner.registry.links.add(pivotLink);

    }

    public PivotLinker(PivotBinder binder) {
        
        if(binder == null) throw new NullPointerException();
        this.binder = binder;
        
    }
    
}
