/*
 * Runs on one part: it finds that part's pivot-table relationship elements and hands each one to a
 * PivotLinker, which resolves it into a PivotLink in the owner's registry. The root of the
 * argument is scanned, while the part given at construction is the one recorded as each link's
 * table.
 */
package hr.fenroria.templater;

import org.w3c.dom.Node;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

/**
 * Binds pivot to its source
 */
final class PivotBinder extends AbstractFunction1<DocumentSource, BoxedUnit> implements Serializable {
    public final PivotRegistryWalker owner;
    public final DocumentSource part;

    /**
     * Reads the pivot table relationships of the part and adds pivots to the pivot registry
     */
    @Override
    public final BoxedUnit apply(DocumentSource v1) {

        TextUtils textUtils = TextUtils.instance;
        ListOps listOps = ListOps.instance;
        XmlElements xmlElements = XmlElements.instance;
        DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;
        
        // TypeMatcher keeps only child elements whose Type is the pivot table relationship type.
        // Each kept element is linked in document order.
        final Node relationshipsNode = docxXmlUtils.asNode((Node) v1.getRootElement());
        listOps.
            toArrayBuffer(
            textUtils.asArrayList(
            xmlElements.childElementsWhere(relationshipsNode, new TypeMatcher()))).
            foreach(new PivotLinker(this));
        return BoxedUnit.UNIT;

    }

    public PivotBinder(PivotRegistryWalker owner, DocumentSource part) {
        
        if(owner == null) throw new NullPointerException();
        this.owner = owner;
        this.part = part;
        
    }
    
}
