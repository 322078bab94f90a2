/*
 * Resolves the table shared by a group of renderers and hands its row span to the outer templater.
 * The first renderer's tag sheets that TableElementMatcher accepts are intersected with each later
 * renderer's tagSheets, and the last survivor is taken as the shared table. The renderers with the
 * lowest and highest marker then fix the first and last rows. Those rows go to resolveSharedTable
 * with a table reference obtained from lazyTableRef through the shared ObjectRef and
 * VolatileByteRef holders. If no common table is left, the call fails with an
 * IllegalArgumentException naming the requested names.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Option;
import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.runtime.AbstractFunction0;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.Nothing$;
import scala.runtime.ObjectRef;
import scala.runtime.VolatileByteRef;

final class SharedTableResolver extends AbstractFunction1<ArrayList<ValueRenderer>, BoxedUnit> implements Serializable {
   private final DocxTemplater outer;
   /**
    * Read by FailingSupplier to list the requested names in its error message.
    */
   public final String[] names;
   private final int index;
   private final ArrayList rules;
   /**
    * Mutable holders passed with rules to lazyTableRef on every call, so each lookup goes through
    * the same cached reference and init flag.
    */
   private final ObjectRef tableRef;
   private final String tableName;
   private final boolean isShared;
   private final VolatileByteRef lazyInit;

   @Override
   public final BoxedUnit apply(final ArrayList<ValueRenderer> renders) {
      // The list must not be empty, because get(0) on an empty list throws
      // IndexOutOfBoundsException before any table search.
      ArrayList<ValueRenderer> renderList = renders;
      // The candidate tables start as those tag sheets of the first renderer that
      // TableElementMatcher accepts.
      ArrayList tagNames = ListOps.filterList(TextUtils.asArrayList(((ValueRenderer)renderList.get(0)).scope.tagSheets), new TableElementMatcher());

      // Each later renderer narrows the candidates to its own tagSheets. For example, candidates
      // [A, B, C], then [B, C, D], then [C, D] leave [C].
      for(int i = 1; i < renderList.size(); ++i) {
         tagNames = ListOps.filterList(TextUtils.asArrayList(tagNames), new ContainsFilter(((ValueRenderer)renderList.get(i)).scope.tagSheets));
      }

      // The last remaining candidate wins, in the order of the first renderer's tagSheets.
      Option found = ListOps.lastOption(TextUtils.asArrayList(tagNames));
      // A local supplier whose only job is to build and throw the failure for the names held by
      // the enclosing resolver.
      class FailingSupplier extends AbstractFunction0<Nothing$> implements Serializable {
         private final SharedTableResolver outer;

         @Override
         public final Nothing$ apply() {
            return this.fail();
         }

         public final Nothing$ fail() {
            throw new IllegalArgumentException((new StringBuilder(34)).append("Unable to find shared table for ").append(Predef$.MODULE$.refArrayOps(((Object[])this.outer.names)).toList()).toString());
         }

         public FailingSupplier(final SharedTableResolver outer) {
            if (outer == null) {
               throw null;
            } else {
               this.outer = outer;
            }
         }
      }

      // The caught exception is passed on unchanged; the try only routes it through rethrow so
      // this branch ends in a throw.
      if (found.isEmpty()) {
         try {
            throw (new FailingSupplier(this)).fail();
         } catch (Throwable thrown) {
            throw rethrow(thrown);
         }
      } else {
         Element sharedTable = (Element)found.get();
         // The min and max renderers are chosen by comparing their marker elements through
         // SharedElementGetter, using the default empty cache.
         Tuple2 bounds = ListOps.minMax(TextUtils.asArrayList(renders), new SharedElementGetter(), Defaults.MODULE$.emptyCache);
         Tuple2 pair = new Tuple2(bounds._1(), bounds._2());
         ValueRenderer min = (ValueRenderer)pair._1();
         ValueRenderer max = (ValueRenderer)pair._2();
         ArrayList rows = XmlChildren.childElementsNamed(DocxXmlUtils.asNode(sharedTable), XmlNames2.MODULE$.tableRow);
         // The first row is the first table row that ElementOrParentFilter accepts for the lowest
         // marker, and the last row is the first that ElementOrDescendantFilter accepts for the
         // highest marker.
         Option firstRow = CollectionOps.findFirst(TextUtils.asCollection(rows), new ElementOrParentFilter(ElementUtil.toElement(min.scope.marker)));
         Option lastRow = CollectionOps.findFirst(TextUtils.asCollection(rows), new ElementOrDescendantFilter(ElementUtil.toElement(max.scope.marker)));
         // get on either row option throws NoSuchElementException when no row matched. The flag
         // argument is true when FlagReader accepts any renderer in the group.
         this.outer.resolveSharedTable(this.outer.lazyTableRef(this.rules, this.tableRef, this.lazyInit), this.index, (Element)firstRow.get(), (Element)lastRow.get(), new Some(this.tableName), this.isShared, ListOps.anyMatches(TextUtils.asArrayList(renders), new FlagReader()), renders);
         return BoxedUnit.UNIT;
      }
   }

   public SharedTableResolver(final DocxTemplater outer, final String[] names, final int index, final ArrayList rules, final ObjectRef tableRef, final String tableName, final boolean isShared, final VolatileByteRef lazyInit) {
      if (outer == null) {
         throw null;
      } else {
         this.outer = outer;
         this.names = names;
         this.index = index;
         this.rules = rules;
         this.tableRef = tableRef;
         this.tableName = tableName;
         this.isShared = isShared;
         this.lazyInit = lazyInit;
      }
   }

   // Passes a throwable on without declaring it as checked.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Supplies each renderer's marker element as the key that minMax compares.
    */
   public final class SharedElementGetter extends AbstractFunction1<ValueRenderer, Element> implements Serializable {
      @Override
      public final Element apply(final ValueRenderer rs) {
         return ElementUtil.toElement(rs.scope.marker);
      }
   }
}
