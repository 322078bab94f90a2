/*
 * For each clone entry, hands its elements and part name to the scanner held in the captured
 * tuple's first slot, with no parent and the default tag set, returning unit so it fits a foreach.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class AddNodesFromTuple extends AbstractFunction1<DocxTemplate.CloneData, BoxedUnit> implements Serializable {
    private final Tuple2 tuple;

    @Override
    public final Object apply(Object v1) {
        DocxTemplate.CloneData data = (DocxTemplate.CloneData) v1;
        AddNodesFromTuple self = this;
        // The cast fails if the tuple's first slot is not a TemplateScanner.
        TemplateScanner scanner = (TemplateScanner) tuple._1();
        ArrayList elements = data.elements;
        None$ none = None$.MODULE$;
        String partName = data.partName;
        self.tuple._1();
        scanner.scanElements(elements, (Option) none, partName, TemplateScanner.emptyTags());
        return BoxedUnit.UNIT;
    }

    public AddNodesFromTuple(Tuple2 tuple) {
        super();
        this.tuple = tuple;
    }
}
