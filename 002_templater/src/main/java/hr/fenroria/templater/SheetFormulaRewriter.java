/*
 * For one cloned sheet, finds every formula element and replaces its text with what
 * ReferenceRewriter produces from the shared name, target and source maps, so references fit the
 * new sheet.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class SheetFormulaRewriter extends AbstractFunction1<ImageContext.SheetPartInfo, BoxedUnit> implements Serializable {
   private final HashMap sourceMap;
   private final HashMap nameMap;
   private final HashMap targetMap;
   final SheetIterator iterator;

   public SheetFormulaRewriter(SheetIterator iterator, HashMap sourceMap, HashMap nameMap, HashMap targetMap) {
      this.sourceMap = sourceMap;
      this.nameMap = nameMap;
      this.targetMap = targetMap;
      this.iterator = iterator;
   }

   @Override
   public final BoxedUnit apply(ImageContext.SheetPartInfo info) {
      // The iterator's elements list is shared by every sheet, so clearing it first keeps an
      // earlier sheet's formulas from being rewritten again here.
      this.iterator.elements.clear();
      NodeWrapper.INSTANCE.collectByName(info.sheet.root(), XmlNames.Spreadsheet.FORMULA, this.iterator.elements);
      int i = 0;
      while(i < this.iterator.elements.size()) {
         Element element = (Element)this.iterator.elements.get(i);
         i++;
         // Both resolvers wrap this rewriter, so they can reach the iterator and its context.
         element.setTextContent(new ReferenceRewriter(element, element.getTextContent(), this.iterator.context.settings,
               new FormulaSheetResolver(this), info.sheet, new FormulaNameResolver(this), this.iterator.context.options)
               .rewrite(this.nameMap, this.targetMap, this.sourceMap));
      }
      return BoxedUnit.UNIT;
   }
}
