/*
 * Adds one copy of a template sheet to the workbook on each call. It creates a worksheet part,
 * links it from the workbook with a relationship, inserts a sheet element after the shared current
 * element, copies content and relations, and records a SheetPartInfo in the caller's buffer and in
 * the iterator's results. It then moves the shared current element on and maps the template
 * sheet's name to the copy's name.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Option;
import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.collection.mutable.ArrayBuffer;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class SheetCloner extends AbstractFunction1<TemplateSource, String> implements Serializable {
   private final SheetIterator $outer;
   /**
    * Buffer from SheetIterator; exactly one SheetPartInfo is appended per successful clone, which
    * keeps it in step with the sheet list it is later zipped with.
    */
   private final ArrayBuffer buffer$1;
   private final HashMap sourceMap$1;
   private final HashMap nameMap$1;

   public SheetCloner(SheetIterator $outer, ArrayBuffer buffer$1, HashMap sourceMap$1, HashMap nameMap$1) {
      this.$outer = $outer;
      this.buffer$1 = buffer$1;
      this.sourceMap$1 = sourceMap$1;
      this.nameMap$1 = nameMap$1;
   }

   public final String cloneSheet(TemplateSource sheet) {
      ImageContext context = this.$outer.context;
      Element current = (Element)this.$outer.current.elem;
      // next free sheet id in the workbook
      int sheetId = Traversals.Sequence.INSTANCE.max(JavaCollections.asScala(Traversals.Sequence.INSTANCE.filter(
            JavaCollections.asScala(XmlSupport.NodeOps.children(NodeWrapper.wrap((Node)context.sheetTemplate.workbook()))), new HasSheetIdFilter())),
            new SheetIdExtractor()) + 1;
      TemplateSource part = context.parts.createPart("xl/worksheets", "sheet", ContentTypes.Spreadsheet.WORKSHEET, sheet);
      // The template sheet's position picks both its original name and its current sheet name,
      // which the steps below use for different purposes.
      int index = BoxesRunTime.unboxToInt(context.sheetIndexes.get(sheet));
      String originalName = (String)context.sheetTemplate.originalSheetNames().get(index);
      String sheetName = context.sheetTemplate.sheetName(index);
      WorkbookTemplate template = context.sheetTemplate;
      String relationId = template.parts.addRelationship("xl/workbook.xml", RelationshipTypes.WORKSHEET, part);
      Element sheetElement = template.document.createElement(XmlNames.Spreadsheet.SHEET);
      XmlSupport.NodeOps.insertAfter(NodeWrapper.wrap(current), sheetElement);
      // With existing sheetId values 1, 2 and 5 the new id is 6, so the sheet is named "Sheet6"
      // and gets sheetId "6".
      String newName = new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Sheet", ""}))
            .s(Predef$.MODULE$.genericWrapArray(new Object[]{BoxesRunTime.boxToInteger(sheetId)}));
      sheetElement.setAttribute("name", newName);
      sheetElement.setAttribute("sheetId", BoxesRunTime.boxToInteger(sheetId).toString());
      sheetElement.setAttribute("r:id", relationId);
      Element original = XmlSupport.NodeOps.findChild(NodeWrapper.wrap((Node)template.workbook()), new SheetNameMatcher(sheetName));
      // A state attribute on the template's sheet element is copied as-is; with no matching
      // element or no attribute the copy gets none.
      if(NullableOps.isDefined(original)) {
         if(NullableOps.get(original).hasAttribute("state")) {
            sheetElement.setAttribute("state", NullableOps.get(original).getAttribute("state"));
         }
      }
      // SheetNames.keepsOriginalName decides from the name and options whether the template name
      // is kept in templater_orig_name.
      if(SheetNames.keepsOriginalName(sheetName, template.options)) {
         sheetElement.setAttribute("templater_orig_name", sheetName);
      }
      ImageContext.SheetPartInfo info = new ImageContext.SheetPartInfo(part, originalName, newName);
      context.sheetTemplate.copySheetContent(sheet, part, this.sourceMap$1);
      Option relations;
      // Only a copy that has a relations part gets its table relations mapped and its relations
      // copied and registered.
      if((relations = context.parts.findRelations(part.name)).isDefined()) {
         TemplateSource rels = (TemplateSource)relations.get();
         Traversals.Sequence.INSTANCE.foreach(JavaCollections.asScala(XmlSupport.NodeOps.filterChildren(NodeWrapper.wrap((Node)rels.root()), new RelationTypeFilter())),
               new TableRelationMapper(context, part, info));
         context.copyRelations(part, (TemplateSource)relations.get(), info, sheet);
         context.registerRelations((TemplateSource)relations.get(), info);
      }
      Element sheetViews = XmlSupport.NodeOps.childByName(NodeWrapper.wrap(part.document().getDocumentElement()), XmlNames.Spreadsheet.SHEET_VIEWS);
      if(NullableOps.isDefined(sheetViews)) {
         Element sheetView = XmlSupport.NodeOps.childByName(NodeWrapper.wrap(NullableOps.get(sheetViews)), XmlNames.Spreadsheet.SHEET_VIEW);
         if(NullableOps.isDefined(sheetView)) {
            // Dropping tabSelected keeps the copy from also being marked as the selected tab.
            NullableOps.get(sheetView).removeAttribute("tabSelected");
         }
      }
      this.buffer$1.$plus$eq(info);
      ObjectRef currentRef = this.$outer.current;
      Element next = XmlSupport.NodeOps.nextElement((Element)this.$outer.current.elem);
      // error thunk for a missing sheet; the check below throws in its place
      new MissingSheetError();
      // This throws after the part, relationship and sheet element were already added, so the
      // workbook is left partly changed.
      if(next == null) {
         throw new IllegalArgumentException("Can't find next sheet");
      }
      currentRef.elem = next;
      this.$outer.results.add(info);
      // HashMap.put returns the earlier copy name for this template sheet, or null the first time.
      return (String)this.nameMap$1.put(sheet.name, info.sheet.name);
   }

   @Override
   public final String apply(TemplateSource sheet) {
      return cloneSheet(sheet);
   }
}
