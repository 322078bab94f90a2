/*
 * Makes one full copy of the template sheets per call. Each template sheet is cloned in list
 * order, the tables of the copies are collected, pivot tables are built for each template and copy
 * pair, table names are mapped, and last the formulas and tables are rewritten with the gathered
 * maps. State carried between calls is the shared current element, which decides where copies go,
 * and the results list, which keeps growing.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;

import scala.Function1;
import scala.Serializable;
import scala.collection.Seq;
import scala.collection.immutable.List;
import scala.collection.immutable.List$;
import scala.collection.immutable.Nil$;
import scala.collection.mutable.ArrayBuffer;
import scala.collection.mutable.ArrayBuffer$;
import scala.runtime.AbstractFunction1$mcVI$sp;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class SheetIterator extends AbstractFunction1$mcVI$sp implements Serializable {
   public final ImageContext context;
   public final ArrayList results;
   private List sheets;
   public final ObjectRef current;
   private ArrayBuffer newParts;
   public final ArrayList elements;

   public SheetIterator(ImageContext context, ArrayList results, List sheets, ObjectRef current, ArrayBuffer newParts, ArrayList elements) {
      this.context = context;
      this.results = results;
      this.sheets = sheets;
      this.current = current;
      this.newParts = newParts;
      this.elements = elements;
   }

   public final void apply(int iteration) {
      apply$mcVI$sp(iteration);
   }

   @Override
   public final void apply$mcVI$sp(int iteration) {
      // Made fresh on each call, so buffer, sourceMap and nameMap hold only this call's clones.
      ArrayBuffer buffer = (ArrayBuffer)ArrayBuffer$.MODULE$.apply((Seq)Nil$.MODULE$);
      HashMap sourceMap = new HashMap();
      HashMap nameMap = new HashMap();
      Function1 cloner = new SheetCloner(this, buffer, sourceMap, nameMap);
      for(List list = this.sheets; !list.isEmpty(); list = (List)list.tail()) {
         cloner.apply(list.head());
      }
      HashMap tableMap = new HashMap();
      buffer.foreach(new SheetIdCollector(tableMap));
      // zip pairs the n-th template sheet with the n-th SheetPartInfo, which lines up because
      // SheetCloner appends one info per sheet, in order.
      List pairs = (List)this.sheets.zip(buffer, List$.MODULE$.canBuildFrom());
      Function1 builder = new PivotTableBuilder(this, tableMap);
      for(List list = pairs; !list.isEmpty(); list = (List)list.tail()) {
         builder.apply(list.head());
      }
      HashMap targetMap = new HashMap();
      // targetMap has to be filled before the formula and table rewrites below, which both read
      // it.
      this.newParts.foreach(new TableNameMapper(tableMap, targetMap));
      buffer.foreach(new SheetFormulaRewriter(this, sourceMap, nameMap, targetMap));
      Traversals.Unordered.foreach(JavaCollections.asScala(tableMap.values()), new RowProcessor(this, sourceMap, nameMap, targetMap));
   }

   @Override
   public final BoxedUnit apply(Object v1) {
      apply(BoxesRunTime.unboxToInt(v1));
      return BoxedUnit.UNIT;
   }
}
