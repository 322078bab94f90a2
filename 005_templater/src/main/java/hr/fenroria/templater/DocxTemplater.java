/*
 * Finds template tags in the XML of a DOCX document and keeps, for each tag, a stack of renderers
 * that later write values, duplicate content or remove it. collectTagged walks text containers,
 * joins their text into the shared textBuffer in document order, and passes the matched elements
 * to registerValues, which fills entriesByTag through TagParser. replace takes pending entries off
 * those stacks and writes values through setValue, which picks a chart sheet, a bound part or
 * plain rendering. resize and clone copy or delete document ranges and run collectTagged again on
 * each copy, so new tags are registered under unique name prefixes from nextId. Collection must
 * come first: the table of contents anchor that limits resizing is fixed during the first
 * top-level pass.
 */
package hr.fenroria.templater;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Function0;
import scala.Function1;
import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.collection.IterableLike;
import scala.collection.JavaConverters$;
import scala.collection.MapLike;
import scala.collection.Seq;
import scala.collection.Seq$;
import scala.collection.TraversableLike;
import scala.collection.immutable.IndexedSeq;
import scala.collection.immutable.IndexedSeq$;
import scala.collection.immutable.Set;
import scala.collection.mutable.ArrayBuffer;
import scala.collection.mutable.ArrayBuffer$;
import scala.collection.mutable.LinkedHashSet;
import scala.math.Ordering;
import scala.math.Ordering$class;
import scala.math.PartialOrdering$class;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;
import scala.runtime.BooleanRef;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;
import scala.runtime.RichInt$;
import scala.runtime.VolatileByteRef;
import scala.util.matching.Regex;

/**
 * Only initLazySet takes a lock; every other member reads and changes the shared fields below
 * without one.
 */
final class DocxTemplater implements ITemplater {
   /**
    * The template whose DOM and relationship map every setter and resize step change in place.
    */
   public final DocxTemplate document;
   /**
    * Applied in array order to each value before it is written; an empty array leaves values
    * unchanged.
    */
   public final Function1<Object, Object>[] filters;
   public final Regex tagPattern;
   /**
    * Passed to TagParser.checkResizeLimit whenever resize is asked for more than one copy.
    */
   public final int depth;
   /**
    * Insertion-ordered, so tags() lists tags in the order they were first registered; each
    * NodeStack holds the pending renderers for one tag.
    */
   final LinkedHashMap<String, NodeStack<ValueRenderer>> entriesByTag;
   /**
    * Reused by every collectTagged call; it is cleared at the start of each call and turned into a
    * String before registration, so a nested call from resize does not change text that is already
    * registered.
    */
   final StringBuilder textBuffer;
   /**
    * Only nextId increments this, and it is never reset, so every prefix built from it is distinct
    * for the life of this templater.
    */
   private int idCounter;
   /**
    * Container of the first " TOC " field found in a top-level pass; it stays null when the
    * document has none.
    */
   Element tocElement;
   /**
    * Set at most once, after the first top-level pass that found a table of contents; resize
    * leaves this element and everything before it untouched.
    */
   Element anchorElement;
   /**
    * PAGEREF field elements judged to belong to the table of contents; the last one can move the
    * anchor further down.
    */
   private final ArrayList<Element> pageRefElements;
   /**
    * The last element passed to registerValues, or null when that call had no elements.
    */
   Element lastElement;
   /**
    * Starts at -1 so the first tags() call always builds the array.
    */
   private int cachedTagCount;
   private String[] cachedTags;
   /**
    * lastTag and lastEntries cache the stack looked up by the most recent indexed getMetadata
    * call.
    */
   private String lastTag;
   private NodeStack<ValueRenderer> lastEntries;

   /**
    * Pre-increments, so the first call returns "1", the second "2", and so on.
    */
   public final String nextId() {
      ++this.idCounter;
      return BoxesRunTime.boxToInteger(this.idCounter).toString();
   }

   /**
    * Calls collectKeys on every tag stack; the constructor runs this once after scanning all
    * parts.
    */
   public final void reset() {
      for(NodeStack entries : this.entriesByTag.values()) {
         entries.collectKeys();
      }
   }

   /**
    * namePrefix is empty only for a top-level pass; table of contents detection and the anchor
    * calculation run only then, while copies made by resize pass a prefix and skip them.
    */
   public final void collectTagged(ArrayList<Element> elements, Option<HashSet<String>> tagFilter, String path, Option<String[]> namePrefix) {
      Set containerTags = XmlNames2.instance.textContainerTags;
      ArrayList found = new ArrayList<>();
      int i = 0;
      // Each root is added when it is itself a text container, and its container descendants are
      // added after it, which keeps document order in found.
      while(i < elements.size()) {
         Element element = elements.get(i);
         i++;
         if(containerTags.contains(element.getNodeName())) {
            found.add(element);
         }
         DocxXmlUtils.instance.collectByNames(element, containerTags, found);
      }

      ArrayList matches = new ArrayList<>(found.size());
      StringBuilder buffer = this.textBuffer;
      // The buffer is shared, so it is cleared first; all matched text is joined in order so that
      // a tag split across several elements can still be found.
      buffer.setLength(0);
      int index = 0;
      while(index < found.size()) {
         Element element = (Element)found.get(index);
         index++;
         String nodeName = element.getNodeName();
         // Plain text runs add their whole text and the element itself; the other branches add
         // wrappers that know how to write the value back.
         if(nodeName != null && nodeName.equals(XmlNames2.instance.text)) {
            buffer.append(element.getTextContent());
            matches.add(element);
         } else if(nodeName != null && nodeName.equals(XmlNames2.instance.hyperlink)) {
            // A hyperlink with a relationship id has its target looked up in the document's
            // relationships; a missing relationship or target adds nothing here.
            if(element.hasAttribute(DocxXmlUtils.instance.relIdAttribute)) {
               String relationshipId = element.getAttribute(DocxXmlUtils.instance.relIdAttribute);
               Element relationship = this.document.relationshipsById.get(relationshipId);
               String target = relationship == null ? null : relationship.getAttribute("Target");
               if(target != null) {
                  // tags in link targets are stored percent-encoded
                  String decodedTarget = target.replace("%5b", "[").replace("%5B", "[").replace("%5d", "]")
                        .replace("%5D", "]").replace("%7b", "{").replace("%7B", "{").replace("%7d", "}")
                        .replace("%7D", "}");
                  // Only a target holding a tag is recorded; the decoded text goes into the buffer
                  // so tag offsets line up with what the user wrote.
                  if(TagParser.containsTag(decodedTarget, this.tagPattern)) {
                     buffer.append(decodedTarget);

                     // writes the replaced value back into the relationship target
                     final class HyperlinkTargetSetter extends AbstractFunction1<String, BoxedUnit> implements Serializable {
                        private final String relationshipId;

                        /**
                         * Keeps only the id, so the relationship is looked up again when the value
                         * is applied; if it is gone by then nothing is written.
                         */
                        HyperlinkTargetSetter(String relationshipId) {
                           this.relationshipId = relationshipId;
                        }

                        @Override
                        public final BoxedUnit apply(String value) {
                           DocxTemplate template = DocxTemplater.this.document;
                           Element linked = template.relationshipsById.get(this.relationshipId);
                           if(linked != null) {
                              // The new value is escaped with the template's target options before
                              // it replaces the Target attribute.
                              linked.setAttribute("Target", DocxXmlUtils.instance.escapeTarget(value, template.targetOptions));
                           }
                           return BoxedUnit.UNIT;
                        }
                     }

                     // The wrapper pairs the hyperlink element with its decoded target text and
                     // the setter that updates the relationship.
                     matches.add(new ObservedElement(element, decodedTarget, new HyperlinkTargetSetter(relationshipId), NoOpHolder.instance.noOp));
                  }
               }
            }
            // Runs for every hyperlink, with or without a relationship, so a tag in the hyperlink
            // attribute is also found.
            this.collectAttrValue(matches, buffer, element, XmlNames2.instance.hyperlinkAttribute);
         } else if(nodeName != null && nodeName.equals(XmlNames2.instance.simpleField)) {
            // A simple field's instruction attribute may hold a tag as well.
            this.collectAttrValue(matches, buffer, element, XmlNames2.instance.instr);
         } else if(nodeName != null && nodeName.equals(XmlNames2.instance.instrText)) {
            // Field instruction text is treated like a text run, so its tags are collected too.
            buffer.append(element.getTextContent());
            matches.add(element);
            // remember the container of a table of contents field
            if(namePrefix.isEmpty() && ElementUtil.isNull(this.tocElement) && element.getTextContent().startsWith(" TOC ") && element.getParentNode() != null) {
               // Takes the ancestors of the field's parent and picks the element three places from
               // the end of that list, but only when there are more than two.
               ArrayList ancestors = XmlElements.ancestorElements(DocxXmlUtils.asNode(element.getParentNode()));
               if(ancestors.size() > 2) {
                  this.tocElement = ElementUtil.identity((Element)ancestors.get(ancestors.size() - 3));
               }
               // A " TOC " instruction cannot also start with " PAGEREF ", so skipping the next
               // check loses nothing.
               continue;
            }
            // page references belonging to the table of contents
            if(namePrefix.isEmpty() && ElementUtil.isNotNull(this.tocElement) && element.getTextContent().startsWith(" PAGEREF ") && element.getParentNode() != null) {
               // A PAGEREF counts when its grandparent is a hyperlink carrying an anchor
               // attribute, or otherwise when its nearest ancestor named like tocElement is
               // tocElement itself.
               boolean inAnchoredLink = false;
               Node grandParent = element.getParentNode().getParentNode();
               if(grandParent != null) {
                  String grandParentName = grandParent.getNodeName();
                  inAnchoredLink = grandParentName != null && grandParentName.equals(XmlNames2.instance.hyperlink)
                        && XmlElements.asElement(DocxXmlUtils.asNode(grandParent)).getAttributeNode(XmlNames2.instance.anchor) != null;
               }
               if(inAnchoredLink) {
                  this.pageRefElements.add(element);
               } else {
                  Element ancestor = DocxXmlUtils.findAncestorByName((Node)element, ElementUtil.toElement(this.tocElement).getNodeName());
                  if(ancestor == null ? this.tocElement == null : ancestor.equals(this.tocElement)) {
                     this.pageRefElements.add(element);
                  }
               }
            }
         } else if(nodeName != null && nodeName.equals(XmlNames2.instance.chart)) {
            // A chart with a template sheet adds one match for each tag that sheet's context
            // reports, through TemplateBranchInner.
            Option sheet = this.document.chartSheet(element);
            if(sheet instanceof Some) {
               Some some = (Some)sheet;
               Predef$.MODULE$.refArrayOps((Object[])((TemplateSheet)some.x()).context.tags())
                     .foreach(new TemplateBranchInner(matches, buffer, element, some));
            }
         } else if(nodeName != null && nodeName.equals(XmlNames2.instance.textpath)) {
            // WordArt text paths keep their text in the "string" attribute, and VML shapes keep
            // alternative text in "alt".
            this.collectAttrValue(matches, buffer, element, "string");
         } else if(nodeName != null && nodeName.equals(XmlNames2.instance.vmlShape)) {
            this.collectAttrValue(matches, buffer, element, "alt");
         } else if(nodeName != null && nodeName.equals(XmlNames2.instance.footnoteReference)) {
            // Footnote and endnote references are resolved through the document; nothing is added
            // when the lookup gives None.
            this.collectPageRef(matches, buffer, element, this.document.footnoteRef(element));
         } else if(nodeName != null && nodeName.equals(XmlNames2.instance.endnoteReference)) {
            this.collectPageRef(matches, buffer, element, this.document.endnoteRef(element));
         } else if(nodeName != null && (nodeName.equals(XmlNames2.instance.relatedTag) || nodeName.equals(XmlNames2.instance.tag))) {
            // Both tag element kinds keep their text in the value attribute.
            this.collectAttrValue(matches, buffer, element, XmlNames2.instance.valAttribute);
         }
      }

      // Runs once: after the anchor is set, later top-level passes keep it unchanged.
      if(namePrefix.isEmpty() && ElementUtil.isNotNull(this.tocElement) && ElementUtil.isNull(this.anchorElement)) {
         Element tocParent = this.tocElement;
         // When page references were found, the last one decides the anchor instead of the TOC
         // field, using the same three-from-the-end ancestor rule.
         if(this.pageRefElements.size() > 0) {
            ArrayList ancestors = XmlElements.ancestorElements(DocxXmlUtils.asNode((Node)ListOps.last(TextUtils.asArrayList(this.pageRefElements))));
            if(ancestors.size() > 2) {
               tocParent = ElementUtil.identity((Element)ancestors.get(ancestors.size() - 3));
            }
         }

         String parentName = ElementUtil.toElement(tocParent).getNodeName();
         // When the anchor is a paragraph and its next sibling holds at least one line break
         // element, the anchor moves to that sibling.
         if(parentName != null && parentName.equals(XmlNames2.instance.paragraph)) {
            Element nextSibling = XmlElements.instance.nextElementSibling(DocxXmlUtils.asNode((Node)ElementUtil.toElement(tocParent)));
            if(ElementUtil.isNotNull(nextSibling) && DocxXmlUtils.instance.findElementsByName(ElementUtil.toElement(nextSibling), XmlNames2.instance.lineBreak).size() > 0) {
               tocParent = nextSibling;
            }
         }

         this.anchorElement = tocParent;
      }

      // Passes None for the created list, so renderers made here are only stored in entriesByTag.
      this.registerValues(path, tagFilter, namePrefix, matches, buffer.toString(), (Option)None$.MODULE$);
   }

   /**
    * Gives None, the same value collectTagged treats as a top-level pass without a name prefix.
    */
   public static Option<String[]> noFilter() {
      return (Option)None$.MODULE$;
   }

   /**
    * Adds a match only when the note reference exists and its text holds a tag; the note itself is
    * kept in the match so DefaultValueSetter can write to it.
    */
   private void collectPageRef(ArrayList results, StringBuilder textBuffer, Element element, Option<DocxTemplate.PageRef> pageRef) {
      if(pageRef instanceof Some) {
         Some some = (Some)pageRef;
         String pageRefValue = ((DocxTemplate.PageRef)some.x()).getText();
         if(TagParser.containsTag(pageRefValue, this.tagPattern)) {
            textBuffer.append(pageRefValue);
            results.add(new NamedValue(element, element.getNodeName(), pageRefValue, new DefaultValueSetter(this, some), NoOpHolder.instance.noOp, some.x()));
         }
      }

   }

   /**
    * A missing attribute, or one without a tag, adds nothing; otherwise the value joins the buffer
    * and AttributeSetter writes the result back to the same attribute.
    */
   private void collectAttrValue(ArrayList results, StringBuilder textBuffer, Element element, String attributeName) {
      if(element.hasAttribute(attributeName)) {
         String value = element.getAttribute(attributeName);
         if(TagParser.containsTag(value, this.tagPattern)) {
            textBuffer.append(value);
            results.add(new ObservedElement(element, value, new AttributeSetter(element, attributeName), NoOpHolder.instance.noOp));
         }
      }

   }

   /**
    * lastElement is updated before parsing, so TemplateBranch callbacks can see it; when created
    * is Some, each new renderer is also added to that list in order, which expand relies on.
    */
   private void registerValues(String path, Option<HashSet<String>> tagFilter, Option<String[]> namePrefix, ArrayList<Element> elements, String text, Option<ArrayList<ValueRenderer>> created) {
      this.lastElement = elements.size() > 0 ? elements.get(elements.size() - 1) : null;
      TagParser.instance.collectTags(ValueRenderer.class, this.tagPattern, this.entriesByTag, text, new TemplateBranch(this, path, tagFilter, namePrefix, elements, created));
   }

   @Override
   public final String[] tags() {
      // The array is rebuilt only when the number of tags has changed since the last build.
      if(this.cachedTagCount != this.entriesByTag.size()) {
         // The empty array only supplies the element type, so toArray makes a new array of the
         // right size.
         this.cachedTags = (String[])this.entriesByTag.keySet().toArray((Object[])TextUtils.instance.emptyStrings);
         this.cachedTagCount = this.cachedTags.length;
      }

      return this.cachedTags;
   }

   @Override
   public final String[] getMetadata(String tag, boolean all) {
      // An unknown tag gives an empty array; all=true gives the stack's collected keys; otherwise
      // the first pending entry's name stack is returned, or an empty array once the stack is
      // empty.
      NodeStack entries = this.entriesByTag.get(tag);
      if(entries == null) {
         return TextUtils.instance.emptyStrings;
      }
      if(all) {
         return entries.keys;
      }
      if(entries.isEmpty()) {
         return TextUtils.instance.emptyStrings;
      }
      return ((ValueRenderer)entries.first()).nameStack;
   }

   @Override
   public final String[] getMetadata(String tag, int index) {
      // A negative index gives null. Repeated calls for one tag reuse the cached stack:
      // getMetadata("a", 0) followed by getMetadata("a", 1) looks up "a" only once, as long as the
      // index is within the cached size.
      if(index >= 0) {
         String previousTag = this.lastTag;
         if((previousTag == null ? tag == null : previousTag.equals(tag)) && this.lastEntries != null && index < this.lastEntries.size()) {
            return this.lastEntries.get(index).nameStack;
         }
         // The tag and its stack are cached even when the stack is null, so the next call for this
         // tag fails the null check and looks it up again.
         this.lastTag = tag;
         NodeStack entries = this.entriesByTag.get(tag);
         this.lastEntries = entries;
         if(entries != null && index < entries.size()) {
            return ((ValueRenderer)entries.get(index)).nameStack;
         }
      }
      return null;
   }

   /**
    * Each filter gets the previous filter's output, so filters f and g turn a value v into
    * g(f(v)).
    */
   private Object applyFilters(Object value) {
      Object result = value;

      for(int i = 0; i < this.filters.length; ++i) {
         result = ((Function1)this.filters[i]).apply(result);
      }

      return result;
   }

   @Override
   public final boolean replace(String tag, Object value) {
      // Returns false when no entry for the tag is pending; filters run only when there is an
      // entry to write.
      ValueRenderer entry = TagParser.takeTag(this.entriesByTag, tag, true);
      if(entry == null) {
         return false;
      } else {
         this.setValue(entry, this.applyFilters(value));
         return true;
      }
   }

   @Override
   public final int replace(String tag, int index, Object value) {
      // The value is written first. The result is the position of the next entry, searching the
      // tag's stack from index on, that shares this entry's pushed name, or -1 when the entry had
      // no pushed name, the tag has no stack left, or nothing matches.
      ValueRenderer entry = TagParser.takeTagAt(this.entriesByTag, tag, index);
      if(entry != null) {
         this.setValue(entry, this.applyFilters(value));
         NodeStack entries;
         if(entry.nameStackPushed && (entries = this.entriesByTag.get(tag)) != null) {
            String name = entry.currentName;
            int i = index;
            boolean found = false;
            int size = entries.size();
            // find the next entry which still belongs to the same pushed name
            while(!found && i < size) {
               ValueRenderer next = (ValueRenderer)entries.get(i);
               String nextName = next.currentName;
               found = next.nameStackPushed && (nextName == null ? name == null : nextName.equals(name));
               i++;
            }
            if(found) {
               // The loop increments i after the match, so i - 1 is the matching position.
               return i - 1;
            }
            return -1;
         }
      }
      return -1;
   }

   /**
    * Picks one of three write paths: a chart sheet cell, a part bound by sheet name and tag value,
    * or plain rendering into the entry's own nodes.
    */
   private void setValue(ValueRenderer entry, Object value) {
      DocxTemplate template = this.document;
      if(entry.scope.sheet.isDefined()) {
         TemplateSheet sheet = (TemplateSheet)entry.scope.sheet.get();
         // Marks the sheet as changed, then records the value in the sheet's own context before
         // any cell is touched.
         sheet.resized = true;
         String tag = entry.context.tagName;
         sheet.context.replace(tag, value);
         String[] names = entry.nameStack;
         String lastName = names.length > 0 ? names[names.length - 1] : null;
         // A second write for the same tag whose last name matches the previous write skips the
         // cell updates; two calls for tag "t" with names ending in the same prefix write the
         // cells once.
         boolean unchanged = tag.equals(sheet.lastTag) && lastName != null && lastName.equals(sheet.lastText);
         sheet.lastTag = tag;
         sheet.lastText = lastName;
         Option cells;
         if(!unchanged && (cells = sheet.cellState.get(tag)) instanceof Some) {
            Some bindings = (Some)cells;
            for(int i = 0; i < ((ArrayList)bindings.x()).size(); ++i) {
               TemplateSheet.Binding binding = (TemplateSheet.Binding)((ArrayList)bindings.x()).get(i);
               Option offset = binding.offsets.get(tag);
               Some position;
               // Each binding keeps a per-tag offset into its cells; a write only happens while
               // that offset is still inside the cell list.
               if(offset instanceof Some && BoxesRunTime.unboxToInt((position = (Some)offset).x()) < binding.cells.size()) {
                  binding.processed = true;
                  // A null value is written as an empty string in the chart value child of the
                  // cell.
                  XmlElements.getChildNamed(DocxXmlUtils.asNode((Node)binding.cells.get(BoxesRunTime.unboxToInt(position.x()))), XmlNames2.instance.chartValue)
                        .setTextContent(value == null ? "" : value.toString());
                  // The offset moves by cellCount, so with offset 0 and cellCount 3 successive
                  // values land in cells 0, 3 and 6.
                  binding.offsets.put(tag, BoxesRunTime.boxToInteger(BoxesRunTime.unboxToInt(position.x()) + binding.cellCount));
                  // Once a non-primary binding gets a non-simple value, linked stays true for
                  // later writes.
                  binding.linked = binding.linked || !binding.primary && !ScalaValueCheck.isSimpleValue(value);
               }
            }
         }
      } else if(entry.scope.sheetName.isDefined() && entry.scope.tagValue.isDefined()) {
         String sheetName = (String)entry.scope.sheetName.get();
         String tagValue = (String)entry.scope.tagValue.get();
         String linePrefix = entry.linePrefix;
         String text = value == null ? "" : value.toString();
         Option resolved = template.resolveBinding(sheetName, tagValue);
         ArrayList tagBindings;
         // Nothing is written when the binding cannot be resolved or has no bindings under this
         // tag value.
         if(resolved instanceof Some
               && (tagBindings = (ArrayList)((DocxTemplate.PathInfo)((Some)resolved).x()).partBindings.bindingsByName.get(tagValue)) != null) {
            DocxTemplate.PathInfo info = (DocxTemplate.PathInfo)((Some)resolved).x();
            Option attribute = info.attrValue;
            if(attribute instanceof Some) {
               String attributeName = (String)((Some)attribute).x();
               String attrValue = info.element.getAttribute(attributeName);
               // Only the first occurrence of linePrefix in the attribute is replaced: "x{a}y"
               // with prefix "{a}" and text "1" becomes "x1y".
               int pos = attrValue.indexOf(linePrefix);
               String newAttrValue = new scala.collection.mutable.StringBuilder().append(attrValue.substring(0, pos)).append(text).append(attrValue.substring(pos + linePrefix.length())).toString();
               info.element.setAttribute(attributeName, newAttrValue);
            } else {
               ArrayList nodes = new ArrayList<>(1);
               nodes.add(info.element);
               DocxXmlUtils.replaceText(nodes, linePrefix, text, true, template.footerBuffer);
            }

            // Every tag binding whose name equals linePrefix gets the same text replacement in its
            // own elements.
            for(int i = 0; i < tagBindings.size(); ++i) {
               DocxTemplate.TagBind bind = (DocxTemplate.TagBind)tagBindings.get(i);
               String name = bind.name;
               if(name == null ? linePrefix == null : name.equals(linePrefix)) {
                  DocxXmlUtils.replaceText(bind.elements, linePrefix, text, true, template.footerBuffer);
               }
            }
         }
      } else {
         entry.renderValue(entry.nodes, value, template, true);
      }

      // After writing, every pending entry of this tag with the same tag value is dropped, so the
      // value is not applied again through a duplicate entry.
      if(entry.scope.tagValue.isDefined()) {
         this.removeEntriesWithValue(entry.context.tagName, (String)entry.scope.tagValue.get());
      }

   }

   /**
    * Removes matching entries in place without moving the index after a removal, then drops the
    * map key when the stack is empty, so tags() stops listing it.
    */
   private void removeEntriesWithValue(String tag, String value) {
      NodeStack entries = this.entriesByTag.get(tag);
      if(entries != null) {
         int i = 0;
         while(i < entries.size()) {
            Option tagValue = ((ValueRenderer)entries.get(i)).scope.tagValue;
            if(tagValue instanceof Some) {
               Object current = ((Some)tagValue).x();
               if(current == null ? value == null : current.equals(value)) {
                  entries.removeAt(i);
                  continue;
               }
            }
            ++i;
         }
         if(entries.isEmpty()) {
            this.entriesByTag.remove(tag);
         }
      }

   }

   /**
    * Returns false at once when any value passes NotDisabledFilter. Values are extended only when
    * all of them, or none of them, pass ElementKindFilter; a mixed list is left as it is. The
    * result becomes the related flag in resize.
    */
   private boolean collectRelated(String[] tags, ArrayList<ValueRenderer> values, String path) {
      if(ListOps.anyMatches(TextUtils.asArrayList(values), new NotDisabledFilter())) {
         return false;
      }
      boolean differs = false;
      int matching = ListOps.countMatching(TextUtils.asArrayList(values), new ElementKindFilter());
      if(matching == values.size()) {
         int ti = 0;
         while(ti < tags.length) {
            String tag = tags[ti];
            ti++;
            NodeStack list = this.entriesByTag.get(tag);
            if(list != null) {
               // Scanning starts after the first entry of each tag's stack and stops at the first
               // entry that is not bound, has a pushed name, or has another path.
               int ei = 1;
               ValueRenderer firstEntry = (ValueRenderer)list.get(0);
               int size = list.size();
               while(ei < size) {
                  ValueRenderer e = (ValueRenderer)list.get(ei);
                  ei++;
                  String entryPath = e.path;
                  if(e.scope.bound && !e.nameStackPushed && (entryPath == null ? path == null : entryPath.equals(path))) {
                     if(!differs) {
                        Element rowElement = e.scope.rowElement;
                        Element firstRowElement = firstEntry.scope.rowElement;
                        Element valueNode = e.scope.valueNode;
                        Element firstValueNode = firstEntry.scope.valueNode;
                        Option linked = e.scope.linked;
                        Option firstLinked = firstEntry.scope.linked;
                        // differs becomes true as soon as one appended entry's row element, marked
                        // flag, value node or linked option differs from the first entry's; it
                        // then stays true.
                        differs = !((rowElement == null ? firstRowElement == null : rowElement.equals(firstRowElement))
                              && e.scope.marked == firstEntry.scope.marked
                              && (valueNode == null ? firstValueNode == null : valueNode.equals(firstValueNode))
                              && (linked == null ? firstLinked == null : ((Object)linked).equals(firstLinked)));
                     }
                     values.add(e);
                     continue;
                  }
                  // Setting ei to size ends the scan of this tag at the first entry that does not
                  // qualify.
                  ei = size;
               }
            }
         }
      } else if(matching == 0) {
         // In this branch the pushed names of the taken values select more entries, from the
         // second position on, with an equal path; differs stays false.
         HashSet names = new HashSet<>();

         for(int i = 0; i < values.size(); ++i) {
            ValueRenderer entry = values.get(i);
            if(entry.nameStackPushed) {
               names.add(entry.currentName);
            }
         }

         if(!names.isEmpty()) {
            int ti = 0;
            while(ti < tags.length) {
               String tag = tags[ti];
               ti++;
               NodeStack list = this.entriesByTag.get(tag);
               if(list != null) {
                  int i = 1;
                  int size = list.size();
                  while(i < size) {
                     ValueRenderer e = (ValueRenderer)list.get(i);
                     i++;
                     if(e.nameStackPushed && names.contains(e.currentName)) {
                        String entryPath = e.path;
                        if(entryPath == null ? path == null : entryPath.equals(path)) {
                           values.add(e);
                        }
                     }
                  }
               }
            }
         }
      }

      return differs;
   }

   @Override
   public final boolean resize(String[] tags, int count) {
      // Bit 0 records whether lazySet has built its set for this call.
      VolatileByteRef matchedState = new VolatileByteRef((byte)0);
      // An interrupted thread stops the resize before any entry is taken; the checked exception is
      // thrown without being declared.
      if(Thread.currentThread().isInterrupted()) {
         throw DocxTemplater.<RuntimeException>sneakyThrow(new InterruptedException("Current thread has been interrupted"));
      }
      // The last argument is true only for count 0, the removal case.
      ArrayList values = TagParser.takeTags(tags, this.entriesByTag, count == 0);
      if(values.size() > 0) {
         ObjectRef matchedTagValues = new ObjectRef(null);
         String path = ((ValueRenderer)values.get(0)).path;
         // Page-break values are never treated as rows: skip starts true and no row elements are
         // gathered.
         boolean isPageBreak = ListOps.anyMatches(TextUtils.asArrayList(values), new PageFilter());
         boolean skip = isPageBreak;
         Option rowElements;
         if(isPageBreak) {
            rowElements = (Option)None$.MODULE$;
         } else {
            rowElements = new Some(ListOps.flatMapToSet(TextUtils.asArrayList(values), new RowBreakGetter()));
         }
         // Runs before the limit check, so entries added by collectRelated are checked too.
         boolean related = this.collectRelated(tags, values, path);
         if(count > 1) {
            TagParser.checkResizeLimit(this.depth, values);
         }

         boolean rowBased = !isPageBreak && ListOps.allMatch(TextUtils.asArrayList(values), new RowBreakChecker());
         // With several distinct rows and every value passing NotDisabledFilter2, skip is set.
         // When related, it becomes false as soon as one tag's rows cover every row id, and stays
         // true only if no tag covers them all.
         if(!isPageBreak && rowBased && ((LinkedHashSet)rowElements.get()).size() > 1) {
            if(ListOps.allMatch(TextUtils.asArrayList(values), new NotDisabledFilter2())) {
               skip = true;
               LinkedHashSet rowIds = (LinkedHashSet)rowElements.get();
               if(related) {
                  int i = 0;
                  while(skip && i < tags.length) {
                     String tag = tags[i];
                     i++;
                     LinkedHashSet tagRows = ListOps.flatMapToSet(TextUtils.asArrayList(ListOps.filterList(TextUtils.asArrayList(values), new NamedElementFilter(tag))), new RowIdGetter());
                     skip = !rowIds.forall(new LinkedSetContainsFilter(tagRows));
                  }
               }
            }
         }

         if(!skip && rowBased) {
            // A fresh prefix such as the context prefix plus "r:3" keeps the names pushed for this
            // resize apart from earlier ones.
            String rowPrefix = new scala.collection.mutable.StringBuilder().append(ContextKeys.instance.prefix).append("r:").append(this.nextId()).toString();
            LinkedHashSet firstRowElements = ListOps.flatMapToSet(TextUtils.asArrayList(values), new FirstRowElementGetter());
            LinkedHashSet variantSheets = ListOps.flatMapToSet(TextUtils.asArrayList(values), new ParagraphWriterHolder());
            LinkedHashSet targetRanges = ListOps.flatMapToSet(TextUtils.asArrayList(values), new DefinedShareFilter(variantSheets));
            // Names are pushed when the values span more than one target range, first-row element
            // or variant sheet, or when collectRelated found related entries.
            boolean pushNames = targetRanges.size() + firstRowElements.size() + variantSheets.size() > 1 || related;
            if(pushNames && count > 0) {
               for(int i = 0; i < values.size(); ++i) {
                  ValueRenderer e = (ValueRenderer)values.get(i);
                  e.pushName(rowPrefix, this.entriesByTag.get(e.context.tagName));
               }
            }

            // With count 1 nothing is copied or removed, so all the steps below are skipped and
            // the method returns true.
            BooleanRef done = new BooleanRef(count == 1);
            if(!done.elem && targetRanges.nonEmpty()) {
               ArrayList sheetValues = ListOps.filterList(TextUtils.asArrayList(values), new DefinedOptionFilter());
               // A single target range is expanded directly from the first sheet-backed value;
               // several ranges are each handed to SharedTableMatcher.
               if(targetRanges.size() == 1) {
                  this.expand(tags, this.lazySet(values, matchedTagValues, matchedState), count, (TemplateSheet)((ValueRenderer)sheetValues.get(0)).scope.sheet.get(), path, rowPrefix);
               } else {
                  targetRanges.foreach(new SharedTableMatcher(this, count, values, matchedTagValues, rowPrefix, sheetValues, matchedState));
               }

               // Each pruneAll call sets done when the handled list equals the full list;
               // otherwise it removes the handled values so later steps see only the rest.
               pruneAll(sheetValues, values, done);
            }

            if(!done.elem && firstRowElements.nonEmpty()) {
               // When every value passes NamedElementFilter2 for this path, each first-row element
               // is emitted and the row path ends here.
               if(ListOps.allMatch(TextUtils.asArrayList(values), new NamedElementFilter2(path))) {
                  firstRowElements.foreach(new TableRowEmitter(this, count, values, matchedTagValues, rowPrefix, pushNames, matchedState));
                  done.elem = true;
               }
            }

            if(!done.elem) {
               if(firstRowElements.nonEmpty()) {
                  // Bound values are emitted per first-row element, then removed from values
                  // unless they were all of them.
                  ArrayList boundValues = ListOps.filterList(TextUtils.asArrayList(values), new BoundFlagFilter());
                  if(boundValues.size() > 0) {
                     firstRowElements.foreach(new TableRowEmitterWithList(this, count, values, matchedTagValues, rowPrefix, pushNames, boundValues, matchedState));
                     pruneAll(boundValues, values, done);
                  }
               }

               ArrayList readyValues = ListOps.filterList(TextUtils.asArrayList(values), new ReadyFilter());
               Element rowElement;
               if(readyValues.size() > 0) {
                  rowElement = ((ValueRenderer)readyValues.get(0)).scope.rowElement;
               } else {
                  rowElement = null;
               }

               // When every value is ready and all share one row element, the whole range is
               // rendered once.
               if(readyValues.size() == values.size() && ListOps.allMatch(TextUtils.asArrayList(readyValues), new SameElementFilter(rowElement))) {
                  this.renderRowRange(this.lazySet(values, matchedTagValues, matchedState), count, values, rowPrefix, pushNames);
                  done.elem = true;
               } else if(readyValues.size() > 0 && ListOps.allMatch(TextUtils.asArrayList(readyValues), new NamedTextFilter(path))) {
                  // With one variant sheet the ready values form one range; otherwise they are
                  // grouped by sheet and each group is emitted by ListRowEmitter.
                  if(variantSheets.size() == 1) {
                     this.renderRowRange(this.lazySet(values, matchedTagValues, matchedState), count, readyValues, rowPrefix, pushNames);
                  } else {
                     ListOps.flatMapToSet(TextUtils.asArrayList(ListOps.filterList(TextUtils.asArrayList(readyValues), new ElementSetFilter(variantSheets))), new OptionalElementFunction())
                           .foreach(new ListRowEmitter(this, count, values, matchedTagValues, rowPrefix, pushNames, readyValues, matchedState));
                  }

                  pruneAll(readyValues, values, done);
               }

               if(!done.elem) {
                  // Whatever remains is grouped by table row through TableRowFinder and
                  // FirstElementExtractor, and each group is resolved by SharedTableResolver.
                  ListOps.toArrayBuffer(TextUtils.asArrayList(ListOps.flatMapList(TextUtils.asArrayList(values), new TableRowFinder())))
                        .groupBy(new FirstElementExtractor()).mapValues(new RowBufferConverter())
                        .values().foreach(new SharedTableResolver(this, tags, count, values, matchedTagValues, rowPrefix, pushNames, matchedState));
               }
            }

            // The row-based path always reports success.
            return true;
         }

         // Outside the row path, related entries still get a shared pushed name when copies are
         // kept.
         if(related && count > 0) {
            String rowPrefix = new scala.collection.mutable.StringBuilder().append(ContextKeys.instance.prefix).append("r:").append(this.nextId()).toString();

            for(int i = 0; i < values.size(); ++i) {
               ValueRenderer e = (ValueRenderer)values.get(i);
               e.pushName(rowPrefix, this.entriesByTag.get(e.context.tagName));
            }
         }

         boolean resized = true;
         // count 1 keeps the range as it is and returns true.
         if(count != 1) {
            ArrayList bodyElements = XmlElements.childElements(DocxXmlUtils.asNode((Node)this.document.getDocumentRoot()));
            // only elements after the table of contents can be resized
            if(ElementUtil.isNotNull(this.anchorElement)) {
               int anchorIndex = bodyElements.indexOf(ElementUtil.toElement(this.anchorElement));
               if(anchorIndex != -1) {
                  // The anchor and everything before it are dropped from the candidate body
                  // elements; the prefix is copied into its own list so removeAll does not get a
                  // view of the list it changes.
                  bodyElements.removeAll(new ArrayList<>(bodyElements.subList(0, anchorIndex + 1)));
               }
            }

            // Each value is mapped to its element, kept only if OwnedElementFilter passes, and
            // expanded by RowFragmentMapper against the remaining body elements.
            ArrayBuffer rows = (ArrayBuffer)((TraversableLike)ListOps.toArrayBuffer(TextUtils.asArrayList(values))
                  .map(new ElementOfReplacementHolder(this), ArrayBuffer$.MODULE$.canBuildFrom())).withFilter(new OwnedElementFilter())
                  .flatMap(new RowFragmentMapper(bodyElements), ArrayBuffer$.MODULE$.canBuildFrom());
            if(rows.nonEmpty()) {
               // Sorting by the integer key from IndexExtractor gives the range in order; its head
               // and last bound the section that is removed or copied.
               ArrayBuffer ordered = (ArrayBuffer)((TraversableLike)rows.sortBy(new IndexExtractor(), (Ordering)Ordering.Int$.MODULE$))
                     .map(new ElementExtractor(), ArrayBuffer$.MODULE$.canBuildFrom());
               Element lastRow = (Element)ordered.last();
               // count 0 without skip deletes the range; the search for start is limited by the
               // anchor.
               if(count == 0 && !skip) {
                  Element start = ContentTypes2.findSectionBoundary((Element)ordered.head(), false, this.anchorElement);
                  Element end = ContentTypes2.findSectionBoundary(lastRow, true, null);
                  // When both section boundaries exist, everything between them is unbound and
                  // removed, and the method returns at once.
                  if(ElementUtil.isNotNull(start) && ElementUtil.isNotNull(end)) {
                     this.unbindElements(DocxXmlUtils.collectPath(ElementUtil.toElement(start), ElementUtil.toElement(end)));
                     return resized;
                  }
                  if(ElementUtil.isNotNull(start)) {
                     Element boundary = ContentTypes2.findPageBoundary(lastRow, true, null);
                     Element from = ElementUtil.toElement(start);
                     String boundaryName = boundary.getNodeName();
                     // With only a start boundary, the range runs to the following page boundary;
                     // a section end that is the last body element is replaced by the element
                     // before it.
                     if(boundaryName != null && boundaryName.equals(XmlNames2.instance.sectionEnd) && boundary != from) {
                        if(boundary == ListOps.last(TextUtils.asArrayList(bodyElements))) {
                           boundary = (Element)bodyElements.get(bodyElements.size() - 2);
                           Element previous = XmlElements.instance.previousElementSibling(DocxXmlUtils.asNode((Node)from));
                           if(ElementUtil.isNotNull(previous)) {
                              // The start moves back to the previous sibling only when it has
                              // fewer than two section property children and that child is absent,
                              // has no children, or holds just one line break.
                              if(XmlElements.childElementsNamed(DocxXmlUtils.asNode((Node)ElementUtil.toElement(previous)), XmlNames2.instance.sectionProps).size() < 2) {
                                 Element child = XmlElements.findChildNamed(DocxXmlUtils.asNode((Node)ElementUtil.toElement(previous)), XmlNames2.instance.sectionProps);
                                 if(ElementUtil.isNotNull(child)) {
                                    ArrayList children = XmlElements.childElements(DocxXmlUtils.asNode((Node)ElementUtil.toElement(child)));
                                    if(!children.isEmpty()) {
                                       if(children.size() == 1) {
                                          String childName = ((Node)children.get(0)).getNodeName();
                                          if(childName != null && childName.equals(XmlNames2.instance.lineBreak)) {
                                             from = ElementUtil.toElement(previous);
                                          }
                                       }
                                    } else {
                                       from = ElementUtil.toElement(previous);
                                    }
                                 } else {
                                    from = ElementUtil.toElement(previous);
                                 }
                              }
                           }
                        }
                     }

                     this.unbindElements(DocxXmlUtils.collectPath(from, boundary));
                  } else if(ElementUtil.isNotNull(end)) {
                     // With only an end boundary, removal starts at the first body element after
                     // the anchor.
                     Element first = (Element)ListOps.first(TextUtils.asArrayList(bodyElements));
                     this.unbindElements(DocxXmlUtils.collectPath(first, ElementUtil.toElement(end)));
                  } else {
                     // Without any boundary nothing is removed and resize reports false.
                     resized = false;
                  }
               } else {
                  boolean hasPageBreak = ListOps.anyMatches(TextUtils.asArrayList(values), new PageBreakFilter());
                  // Makes count - 1 copies of the ordered range; each copy is scanned for tags
                  // under a new prefix, with its copy index and the related flag.
                  ArrayList copies = this.document.cloneSection(count - 1, isPageBreak, (Element)ordered.head(), lastRow, hasPageBreak, this.anchorElement);
                  Some copyPrefix = new Some(new scala.collection.mutable.StringBuilder().append(ContextKeys.instance.prefix)
                        .append("r:").append(this.nextId()).append(".").toString());
                  int i = 0;
                  while(i < copies.size()) {
                     DocxTemplate.CloneData copy = (DocxTemplate.CloneData)copies.get(i);
                     i++;
                     this.collectTagged(copy.elements, (Option)None$.MODULE$, copy.path, DocxXmlUtils.relationshipKeys(copyPrefix, copy.index, related));
                  }
               }
            }
         }

         return resized;
      }

      // Reached only when takeTags found no entries, so the result is false.
      if(values.size() > 0) {
         return true;
      }
      return false;
   }

   /**
    * Returns false when the sheet does not expand. Otherwise one entry per new cell is registered,
    * all pointing at the sheet element, and each new renderer takes its cell's current name as a
    * pushed name.
    */
   public final boolean expand(String[] tags, Option<HashSet<String>> tagFilter, int count, TemplateSheet sheet, String path, String rowPrefix) {
      ArrayList cells = new ArrayList<>();
      if(sheet.expand(tags, count, cells, rowPrefix)) {
         ArrayList scratch = new ArrayList<>();
         scala.collection.mutable.StringBuilder text = new scala.collection.mutable.StringBuilder();

         for(int i = 0; i < cells.size(); ++i) {
            TemplateCell cell = (TemplateCell)cells.get(i);
            text.append(cell.sheetName);
            scratch.add(new NamedValue(sheet.element, sheet.element.getTagName(), cell.sheetName, new ElementSink(cell), NoOpHolder.instance.noOp, sheet));
         }

         ArrayList created = new ArrayList<>(scratch.size());
         this.registerValues(path, tagFilter, ShowDefaults.instance.emptyTags, scratch, text.toString(), new Some(created));

         // Renderers and cells are paired by position, bounded by the shorter list.
         for(int i = 0; i < cells.size() && i < created.size(); ++i) {
            TemplateCell cell = (TemplateCell)cells.get(i);
            ((ValueRenderer)created.get(i)).pushName(cell.currentName, this.entriesByTag.get(cell.context.tagName));
         }

         return true;
      }
      return false;
   }

   /**
    * The earliest and latest label nodes under elementOrdering bound the copied rows; renumbering
    * runs when any value passes TextFlagFilter.
    */
   public final void renderRowRange(Option<HashSet<String>> tagFilter, int count, ArrayList<ValueRenderer> values, String rowPrefix, boolean pushNames) {
      Tuple2 bounds = ListOps.minMax(TextUtils.asArrayList(values), new ElementOfReplacement(), ShowDefaults.instance.elementOrdering);
      ValueRenderer firstEntry = (ValueRenderer)bounds._1();
      ValueRenderer lastEntry = (ValueRenderer)bounds._2();
      Element firstRow = ElementUtil.orElse(firstEntry.scope.labelNode, new NoneElement());
      Element lastRow = ElementUtil.orElse(lastEntry.scope.labelNode, new NoneElement2());
      Some prefix = new Some(rowPrefix);
      this.renderElements(tagFilter, count, firstRow, lastRow, prefix, pushNames, ListOps.anyMatches(TextUtils.asArrayList(values), new TextFlagFilter()), values);
   }

   /**
    * The bounds come from the entries with the fewest and the most scope children, and the first
    * entry's level is the reference for extending the range.
    */
   public final void renderPageRange(Option<HashSet<String>> tagFilter, int count, ArrayList<ValueRenderer> values, String rowPrefix, boolean pushNames) {
      Tuple2 bounds = ListOps.minMax(TextUtils.asArrayList(values), new ChildCountOfReplacement(), (Ordering)Ordering.Int$.MODULE$);
      ValueRenderer firstEntry = (ValueRenderer)bounds._1();
      ValueRenderer lastEntry = (ValueRenderer)bounds._2();
      int level = firstEntry.scope.level;
      Element firstElement = ElementUtil.orElse(firstEntry.scope.valueNode, new NoneElement3());
      Element next = lastEntry.scope.valueNode;
      ElementUtil.orElse(next, new NoneElement4());
      DocumentTemplateIndex numbering = this.document.numbering;
      Element lastElement;
      Option nextLevel;
      Function0 fallback;
      // extend the range over following items nested deeper than the first one
      do {
         lastElement = ElementUtil.toElement(next);
         next = XmlElements.instance.nextElementSibling(DocxXmlUtils.asNode((Node)lastElement));
         nextLevel = numbering.getNumberingId(next);
         fallback = new MinusOneSupplier();
      } while(BoxesRunTime.unboxToInt(!nextLevel.isEmpty() ? nextLevel.get() : fallback.apply()) > level);

      // Runs only for more than one copy, a range of several elements and a last element without a
      // numbering style.
      if(count > 1 && firstElement != lastElement && DocumentTemplateIndex.getNumberingStyle(lastElement).length() == 0) {
         String firstStyle = numbering.getEffectiveStyle(firstElement);
         Element numberingMarker = firstElement;

         // copy the numbering of the first item to following items without one
         do {
            // Visits each sibling after the first element up to and including lastElement.
            numberingMarker = ElementUtil.toElement(XmlElements.instance.nextElementSibling(DocxXmlUtils.asNode((Node)numberingMarker)));
            if(DocumentTemplateIndex.getNumberingStyle(numberingMarker).length() == 0 && numbering.hasKnownStyle(numberingMarker)) {
               Element paragraphProps = XmlElements.findChildNamed(DocxXmlUtils.asNode((Node)numberingMarker), XmlNames2.instance.paragraphProps);
               if(ElementUtil.isNotNull(paragraphProps)) {
                  Element numberingProps = XmlElements.findChildNamed(DocxXmlUtils.asNode((Node)ElementUtil.toElement(paragraphProps)), XmlNames2.instance.numberingProps);
                  if(ElementUtil.isNotNull(numberingProps)) {
                     // A numbering id is added only when the numbering properties have none, using
                     // the first element's effective style.
                     if(ElementUtil.isNull(XmlElements.findChildNamed(DocxXmlUtils.asNode((Node)ElementUtil.toElement(numberingProps)), XmlNames2.instance.numId))) {
                        Element numberingId = firstElement.getOwnerDocument().createElement(XmlNames2.instance.numId);
                        numberingId.setAttribute(XmlNames2.instance.valAttribute, firstStyle);
                        ElementUtil.toElement(numberingProps).appendChild(numberingId);
                     }
                  } else {
                     // Without numbering properties, new ones holding the id are appended to the
                     // paragraph properties; a paragraph without properties is left unchanged.
                     Element newNumberingProps = firstElement.getOwnerDocument().createElement(XmlNames2.instance.numberingProps);
                     Element numberingId = firstElement.getOwnerDocument().createElement(XmlNames2.instance.numId);
                     numberingId.setAttribute(XmlNames2.instance.valAttribute, firstStyle);
                     newNumberingProps.appendChild(numberingId);
                     ElementUtil.toElement(paragraphProps).appendChild(newNumberingProps);
                  }
               }
            }
         } while(numberingMarker != lastElement);
      }

      this.renderElements(tagFilter, count, firstElement, lastElement, new Some(rowPrefix), pushNames, false, values);
   }

   /**
    * Starts the set with the given roots and lets ElementProcessor extend it for each root;
    * registry entries tied to any element in the set are unbound, and only then are the roots
    * detached.
    */
   private void unbindElements(ArrayList<Element> elems) {
      ArrayList elements = new ArrayList<>();
      elements.addAll(elems);
      ListOps.forEachItem(TextUtils.asArrayList(elems), new ElementProcessor(elements));
      HashSet elementSet = new HashSet<>(elements);
      ((Seq)((MapLike)JavaConverters$.MODULE$.mapAsScalaMapConverter(this.entriesByTag).asScala()).toSeq()
            .flatMap(new ElementSet(elementSet), Seq$.MODULE$.canBuildFrom())).foreach(new UnbindAction(this));
      ListOps.forEachItem(TextUtils.asArrayList(elems), new DetachElement());
   }

   /**
    * count 0 removes the range; otherwise count - 1 copies follow the original, each inserted
    * after the previous copy, so count 3 gives original, copy 1, copy 2.
    */
   public final void renderElements(Option<HashSet<String>> tagFilter, int count, Element start, Element end, Option<String> prefix, boolean pushNames, boolean renumber, ArrayList<ValueRenderer> values) {
      ArrayList nodes = DocxXmlUtils.collectPath(start, end);
      if(count == 0) {
         this.unbindElements(nodes);
         return;
      }
      // The path of the first value is reused for every copy's rescan, so values must not be
      // empty.
      String path = values.get(0).path;

      final class XPathResolver extends AbstractFunction1<ValueRenderer, Option<DocxTemplate.PartBinding>> implements Serializable {
         @Override
         public final Option<DocxTemplate.PartBinding> apply(ValueRenderer entry) {
            return DocxTemplater.this.document.resolvePart(entry.scope.sheetName, entry.scope.tagValue);
         }
      }

      // Parts bound to these values give a map for count - 1 copies, which renumberTargets applies
      // with each copy's index.
      ArrayList parts = ListOps.flatMapList(TextUtils.asArrayList(values), new XPathResolver());
      HashMap idMap = ContentTypes2.buildPartMap(parts, count - 1);
      Element anchor = (Element)ListOps.last(TextUtils.asArrayList(nodes));
      // Parts are relinked in every copy when any original node passes PageBreakCandidateFilter.
      boolean relink = ListOps.anyMatches(TextUtils.asArrayList(nodes), new PageBreakCandidateFilter());

      for(int c = 1; c < count; ++c) {
         ArrayList clones = ListOps.mapList(TextUtils.asArrayList(nodes), new ElementDeepCopier());
         XmlElements.insertAllAfter(DocxXmlUtils.asNode((Node)anchor), clones);
         if(renumber) {
            this.document.numbering.processElements(clones, false);
         }

         if(relink) {
            this.document.relinkParts(clones);
         }

         if(idMap.size() > 0) {
            DocxTemplate.renumberTargets(clones, idMap, c);
         }

         // Each copy is scanned right after insertion, with a name prefix keyed by its copy index.
         this.collectTagged(clones, tagFilter, path, DocxXmlUtils.relationshipKeys(prefix, c, pushNames));
         anchor = (Element)ListOps.last(TextUtils.asArrayList(clones));
      }

   }

   @Override
   public final ITemplater[] clone(int count) {
      // Builds one templater for each number from 1 to count inclusive, so count 3 gives three.
      IndexedSeq copies = (IndexedSeq)RichInt$.MODULE$.to$extension0(1, count).map(new TemplaterCopier(this), IndexedSeq$.MODULE$.canBuildFrom());
      DocxTemplate template = this.document;
      // Fallbacks supply the bounds when the document root has no child elements.
      Element first = ElementUtil.orElse(XmlElements.firstChildElement(DocxXmlUtils.asNode((Node)template.getDocumentRoot())), new FirstChildFallback());
      Element last = ElementUtil.orElse(XmlElements.lastChildElement(DocxXmlUtils.asNode((Node)template.getDocumentRoot())), new LastChildFallback());
      // The whole body is copied count times, and ElementFactory pairs each copy with the
      // templater at the same index.
      ArrayList sections = template.cloneSection(count, true, first, last, false, null);
      ((IterableLike)copies.zipWithIndex(IndexedSeq$.MODULE$.canBuildFrom())).foreach(new ElementFactory(sections));
      return (ITemplater[])copies.toArray(ClassTag$.MODULE$.apply(ITemplater.class));
   }

   /**
    * Checks the bit again under the lock, so the set is built once even if two callers get here
    * together.
    */
   private final Some initLazySet(ArrayList list, ObjectRef matchedTagValues, VolatileByteRef matchedState) {
      synchronized(this) {
         if((byte)(matchedState.elem & 1) == 0) {
            HashSet values = new HashSet<>(list.size());
            ListOps.forEachItem(TextUtils.asArrayList(list), new UniqueFilter(values));
            matchedTagValues.elem = new Some(values);
            matchedState.elem |= 1;
         }
      }

      return (Some)matchedTagValues.elem;
   }

   // lazily computed set of the matched tag values
   public final Some lazySet(ArrayList list, ObjectRef matchedTagValues, VolatileByteRef matchedState) {
      // Once bit 0 is set, the stored Some is returned without taking the lock.
      if((byte)(matchedState.elem & 1) == 0) {
         return this.initLazySet(list, matchedTagValues, matchedState);
      }
      return (Some)matchedTagValues.elem;
   }

   /**
    * filter is the full list and values the handled part: with 2 of 5 handled, all becomes false
    * and 3 remain.
    */
   private static void pruneAll(ArrayList values, ArrayList filter, BooleanRef all) {
      all.elem = values.size() == filter.size();
      if(!all.elem) {
         for(int i = 0; i < values.size(); ++i) {
            filter.remove(values.get(i));
         }
      }

   }

   /**
    * With scanParts, every part is handed to ListWrapper and reset runs afterwards; the tag cache
    * starts empty with count -1, so the first tags() call builds it.
    */
   public DocxTemplater(DocxTemplate document, boolean scanParts, Function1<Object, Object>[] filters, Regex tagPattern, int depth) {
      this.document = document;
      this.filters = filters;
      this.tagPattern = tagPattern;
      this.depth = depth;
      this.entriesByTag = new LinkedHashMap<>();
      this.textBuffer = new StringBuilder(4096);
      this.idCounter = 0;
      this.tocElement = null;
      this.anchorElement = null;
      this.pageRefElements = new ArrayList<>(0);
      if(scanParts) {
         document.parts.foreach(new ListWrapper(this));
         this.reset();
      }

      this.cachedTagCount = -1;
      this.cachedTags = TextUtils.instance.emptyStrings;
      this.lastTag = "";
   }

   /**
    * Builds the template from the stream and always scans its parts.
    */
   public DocxTemplater(InputStream inputStream, Function0<OutputStream> outputStream, Function1<Object, Object>[] filters, Regex tagPattern, int depth) {
      this(new DocxTemplate(inputStream, outputStream, filters, tagPattern, depth), true, filters, tagPattern, depth);
   }

   // rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Maps an entry to its label node, the key renderRowRange uses for the first and last rows.
    */
   public final class ElementOfReplacement extends AbstractFunction1<ValueRenderer, Element> implements Serializable {
      @Override
      public final Element apply(ValueRenderer entry) {
         return ElementUtil.toElement(entry.scope.labelNode);
      }
   }

   /**
    * Maps an entry to its number of scope children, the key renderPageRange uses for its bounds.
    */
   public final class ChildCountOfReplacement extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
      @Override
      public final Object apply(ValueRenderer entry) {
         return BoxesRunTime.boxToInteger(entry.scope.children.size());
      }
   }

   /**
    * Orders elements by their position in the document; compare is the only real logic, and every
    * other method uses Scala's Ordering defaults built on it.
    */
   public static final class DocumentOrder implements Ordering<Element> {
      @Override
      public final Some tryCompare(Element x, Element y) {
         return Ordering$class.tryCompare(this, x, y);
      }

      public final boolean lteq(Element x, Element y) {
         return Ordering$class.lteq(this, x, y);
      }

      public final boolean gteq(Element x, Element y) {
         return Ordering$class.gteq(this, x, y);
      }

      public final boolean lt(Element x, Element y) {
         return Ordering$class.lt(this, x, y);
      }

      public final boolean gt(Element x, Element y) {
         return Ordering$class.gt(this, x, y);
      }

      public final boolean equiv(Element x, Element y) {
         return Ordering$class.equiv(this, x, y);
      }

      public final Element max(Element x, Element y) {
         return (Element)Ordering$class.max(this, x, y);
      }

      public final Element min(Element x, Element y) {
         return (Element)Ordering$class.min(this, x, y);
      }

      @Override
      public final Ordering<Element> reverse() {
         return Ordering$class.reverse(this);
      }

      public final <U> Ordering<U> on(Function1<U, Element> f) {
         return Ordering$class.on(this, f);
      }

      public final Ordering.Ops mkOrderingOps(Element lhs) {
         return Ordering$class.mkOrderingOps(this, lhs);
      }

      @Override
      public final int compare(Element x, Element y) {
         // DocxXmlUtils.compareDocumentOrder decides the result, so sorting with this ordering
         // follows document order.
         return DocxXmlUtils.compareDocumentOrder(x, y);
      }

      /**
       * Runs the PartialOrdering and Ordering trait initializers in that order, which Scala traits
       * compiled for Java need.
       */
      public DocumentOrder() {
         PartialOrdering$class.$init$(this);
         Ordering$class.$init$(this);
      }
   }
}
