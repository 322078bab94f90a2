/*
 * Prepares one worksheet part for templating. It applies RemoveValueNode to formulas in strict
 * mode, collects conditional formatting ranges, and runs resizeColumns over the part's elements.
 * When the sheet name contains tags, it registers the name as a NodeValue and feeds it to the
 * outer tag visitor. The shared added$2 set collects parts that gained resized content or a tagged
 * name. The outer templater's current-part fields are overwritten during a call, so parts must be
 * handled one at a time.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Element;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class TemplatePartFunction extends AbstractFunction1<DocumentSource, Object> implements Serializable {
   public final XmlTemplater $outer;
   private final boolean requireAll$1;
   public final Workbook writer$2;
   private final HashSet added$2;

   @Override
   public final Object apply(DocumentSource part) {
      if(this.$outer.strictMode) {
         ArrayList var7 = DocxXmlUtils$.MODULE$.findElementsByName(part.getRootElement(), XmlNames$.MODULE$.formula);
         ListOps$.forEachItem(TextUtils$.asArrayList(var7), new RemoveValueNode());
      }

      ArrayList charts = this.writer$2.getCharts(part);
      Element var10006 = part.getRootElement();
      // Only direct children of the root with the conditional formatting name go to
      // ElementRangeCollector, together with the part and its charts.
      ListOps$.forEachItem(TextUtils$.asCollection(XmlElements$.childElementsNamed(DocxXmlUtils$.asNode(var10006), XmlNames$.MODULE$.conditionalFormattingName)), new ElementRangeCollector(part, charts));
      // With requireAll$1 set, the names option holds one entry built from the context key prefix,
      // "s:" and the templater id; otherwise it is None.
      Option names = this.requireAll$1
            ? new Some(new String[]{new scala.collection.mutable.StringBuilder().append(ContextKeys$.MODULE$.prefix).append("s:").append(this.$outer.getId()).toString()})
            : (Option)None$.MODULE$;

      // A positive count from resizeColumns marks the part as added. Zero leaves the set
      // unchanged, although a tagged sheet name below still adds the part.
      if(this.$outer.resizeColumns(DocxXmlUtils$.MODULE$.findElementsByName(part.getRootElement()), part, (Option)None$.MODULE$, new PartResizeAction(this, part), new PartResizeCleanup(this, part), names, true, (Option)None$.MODULE$, true, this.$outer.renderer.settingsFor(part)) > 0) {
         this.added$2.add(part);
      }

      HashMap index = this.$outer.hr$ngs$templater$XmlTemplater$$context.sheetIndexes;
      // The sheet id comes from the context's sheet index, keyed by part identity. unboxToInt
      // turns a missing entry into 0.
      int sid = BoxesRunTime.unboxToInt(index.get(DocxXmlUtils$.identity(part)));
      Element sheet = this.writer$2.getSheet(sid);
      // The original name attribute is read once here and handed to both actions built below.
      String origName = sheet.getAttribute("templater_orig_name");
      String name1 = this.writer$2.getSheetName(sid);
      // a sheet whose name holds tags is registered so that its name gets processed too
      if(TagParser$.containsTag(name1, this.$outer.hr$ngs$templater$XmlTemplater$$pattern)) {
         RenameSheetAction onDone = new RenameSheetAction(this, sheet, origName);
         RemoveOriginalNameAction onChange = new RemoveOriginalNameAction(sheet, origName);
         Element origName1 = part.getRootElement();
         String localName = sheet.getNodeName();
         NodeValue part2 = new NodeValue<>(origName1, localName, name1, onDone, onChange, sheet, CellInfoFactory$.MODULE$.emptyInfo);
         this.$outer.parts.add(part2);
         // The part index, template, names, element and both lookups are all assigned before
         // visitTagMatches runs. startPosition is reset to null for every tagged sheet.
         this.$outer.partIndex = sid;
         this.$outer.currentTemplate = DocxXmlUtils$.identity(part);
         this.$outer.names = names;
         this.$outer.currentElement = part2;
         this.$outer.linkLookup = new ColumnsLookup(this, part);
         this.$outer.lookup = new SheetTableLookup(this, part);
         this.$outer.startPosition = null;
         TagParser$.MODULE$.visitTagMatches(TemplateCell.class, this.$outer.hr$ngs$templater$XmlTemplater$$pattern, this.$outer.tagEntries, name1, this.$outer.tagVisitor);
         // The tagged part is added even when resizing produced nothing. The returned boolean
         // tells whether the part was newly added.
         boolean var17 = this.added$2.add(part);
         return BoxesRunTime.boxToBoolean(var17);
      } else {
         // Sheet names without tags yield BoxedUnit instead of a Boolean.
         return BoxedUnit.UNIT;
      }
   }

   public TemplatePartFunction(XmlTemplater $outer, boolean requireAll$1, Workbook writer$2, HashSet added$2) {
      // A null outer throws at once, before any field is set.
      if($outer == null) {
         throw null;
      } else {
         this.$outer = $outer;
         this.requireAll$1 = requireAll$1;
         this.writer$2 = writer$2;
         this.added$2 = added$2;
      }
   }
}
