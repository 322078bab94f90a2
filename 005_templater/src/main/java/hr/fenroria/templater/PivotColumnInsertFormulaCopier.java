/*
 * Updates a pivot table for columnIndex columns inserted at the target cell, then writes shifted
 * copies of its formula into the next columnIndex cells. The target is read from an ObjectRef
 * shared with the caller, so it is whatever cell the caller last stored there. Ranges left of the
 * target move right, and overlapping ranges grow; any change sets modified.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.ObjectRef;

final class PivotColumnInsertFormulaCopier extends AbstractFunction1<PivotTable, BoxedUnit> implements Serializable {
   private final ObjectRef elemRef;
   private final int columnIndex;

   @Override
   public final BoxedUnit apply(PivotTable pivotTable) {
      CellInfo target = (CellInfo)this.elemRef.elem;
      // The main reference is optional. When it overlaps the target it always grows, while the
      // secondary references below skip ranges already within the target.
      if(pivotTable.reference.isDefined()) {
         CellInfo reference = (CellInfo)pivotTable.reference.get();
         if(reference.isLeftOf(target)) {
            reference.moveColumns(this.columnIndex);
            pivotTable.modified = true;
         } else if(reference.overlaps(target)) {
            reference.grow(0, this.columnIndex);
            pivotTable.modified = true;
         }
      }

      for(int i = 0; i < pivotTable.references.length; ++i) {
         CellInfo reference = pivotTable.references[i];
         if(reference.isLeftOf(target)) {
            reference.moveColumns(this.columnIndex);
            pivotTable.modified = true;
         } else if(reference.overlaps(target) && !reference.isWithin(target)) {
            reference.grow(0, this.columnIndex);
            pivotTable.modified = true;
         }
      }

      // every following sibling cell gets a copy of the formula, shifted by its offset
      Element cell = pivotTable.getParentElement();
      // copy runs from 1 to columnIndex and is the column offset added to relative references in
      // the copy being built.
      int copy = 0;
      while(copy < this.columnIndex) {
         ++copy;
         // Each pass steps one sibling to the right, so the loop expects columnIndex following
         // cells, each with a formula child.
         cell = ElementUtil.toElement(XmlElements.MODULE$.nextElementSibling(DocxXmlUtils.asNode(cell)));
         Element formulaElement = XmlElements.getChildNamed(DocxXmlUtils.asNode(cell), Constants.MODULE$.formula);
         StringBuilder builder = new StringBuilder(pivotTable.formula.length());

         for(int p = 0; p < pivotTable.parts.size(); ++p) {
            PivotTable.FormulaPart formulaPart = pivotTable.parts.get(p);
            Option partReference = formulaPart.reference;
            if(partReference instanceof Some) {
               CellInfo ref = (CellInfo)((Some)partReference).x();
               // References that neither overlap nor lie within the target are not offset: they
               // are rewritten from their current state when both rows are relative, and otherwise
               // keep their original text.
               if(!ref.isWithin(target) && !ref.overlaps(target)) {
                  if(!ref.firstRowAbsolute && !ref.lastRowAbsolute) {
                     builder.append(ref.toReference());
                  } else {
                     builder.append(formulaPart.value);
                  }
                  continue;
               }

               String startColumn = ref.startColumn;
               String endColumn = ref.endColumn;
               // A single cell with matching absolute flags is written as one cell reference. For
               // example, a relative cell at column index 2, row 5, becomes the label for index 3
               // followed by 5 when copy is 1.
               if((startColumn == null ? endColumn == null : startColumn.equals(endColumn)) && ref.startRow == ref.endRow
                     && ref.firstColAbsolute == ref.lastColAbsolute && ref.firstRowAbsolute == ref.lastRowAbsolute) {
                  builder.append(ref.firstColAbsolute ? "$" + ref.startColumn : CellInfoCache.MODULE$.columnLabel(ref.startColIndex + copy))
                        .append(ref.firstRowAbsolute ? "$" : "")
                        .append(ref.startRow);
               } else {
                  // For a range, an absolute end keeps its column while a relative end is offset
                  // by copy.
                  builder.append(ref.firstColAbsolute ? "$" + ref.startColumn : CellInfoCache.MODULE$.columnLabel(ref.startColIndex + copy))
                        .append(ref.firstRowAbsolute ? "$" : "")
                        .append(ref.startRow)
                        .append(":")
                        .append(ref.lastColAbsolute ? "$" + ref.endColumn : CellInfoCache.MODULE$.columnLabel(ref.endColIndex + copy))
                        .append(ref.lastRowAbsolute ? "$" : "")
                        .append(ref.endRow);
               }
               continue;
            }

            builder.append(formulaPart.value);
         }

         formulaElement.setTextContent(builder.toString());
         // Dropping the cached value, and an "e" cell type, leaves no old result or error attached
         // to the new formula.
         ArrayList values = XmlElements.childElementsNamed(DocxXmlUtils.asNode(cell), Constants.MODULE$.valueTag);
         if(values.size() > 0) {
            ((Node)values.get(0)).getParentNode().removeChild((Node)values.get(0));
            String type = cell.getAttribute(Constants.MODULE$.cellType);
            if(type != null && type.equals("e")) {
               cell.removeAttribute(Constants.MODULE$.cellType);
            }
         }

         // Shared-formula attributes are removed so each copy stands alone with its own formula
         // text.
         if(pivotTable.shared) {
            formulaElement.removeAttribute("si");
            formulaElement.removeAttribute("ref");
            formulaElement.removeAttribute("t");
         }
      }

      return BoxedUnit.UNIT;
   }

   public PivotColumnInsertFormulaCopier(ObjectRef elemRef, int columnIndex) {
      this.elemRef = elemRef;
      this.columnIndex = columnIndex;
   }
}
