/*
 * Decides whether a tag found during scanning becomes a renderer on the callback stack, and gives
 * it its name. matches builds a ValueRenderer for the tag and checks it against the outer
 * templater's anchor and toc elements. Accepted items are inserted sorted into the stack, may take
 * a name prefix from the stack's first item, and may be added to a shared collected list.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;

import scala.Option;

final class TemplateBranch implements TagMatcher<ValueRenderer> {
  final DocxTemplater outer;
  private final String name;
  private final Option excluded;
  private final Option group;
  private final ArrayList siblings;
  private final Option collected;

  @Override
  public final boolean matches(TagInfo tag, NodeStack<ValueRenderer> callback) {
    boolean allowed;
    ValueRenderer item = TextUtils2$.MODULE$.createRenderer(tag, siblings, name, group, outer.document, outer.textBuffer);
    label: {
      // With a group set or no anchor element, every tag is accepted and the anchor checks below
      // are skipped.
      boolean condition = (group.isDefined() || ElementUtil$.MODULE$.isNull(outer.anchorElement));
      if (condition) {
        allowed = true;
        break label;
      }
      // only take the tag when nothing is being collected, it is not excluded and it lies after the anchor
      if (collected.isEmpty() && !item.scope.excludedIds.contains(ElementUtil$.MODULE$.toElement(outer.tocElement))
          && (item.isAfter(ElementUtil$.MODULE$.toElement(outer.anchorElement))
              || DocxXmlUtils$.MODULE$.compareDocumentOrder(ElementUtil$.MODULE$.toElement(outer.tocElement), item.scope.element) > 0)) {
        allowed = true;
        break label;
      }
      allowed = false;
    }
    boolean childAllows = allowed;
    if (allowed) {
      callback.insertSorted(item, new MatchPredicate(this));
      // When an excluded set exists and lacks this tag's close tag, the item takes its name from
      // the stack's first item. If that item has no name yet, it gets one first: its last name
      // segment or, with no segments, the prefix plus "s:" and the tag name.
      if (excluded.isDefined() && !((HashSet) excluded.get()).contains(tag.closeTag)) {
        ValueRenderer parentItem = callback.first();
        if (!parentItem.nameStackPushed) {
          String prefix1 = (parentItem.scope.nameSegments.length == 0)
              ? new scala.collection.mutable.StringBuilder().append(ContextKeys$.MODULE$.prefix)
                  .append("s:").append(outer.getTagName()).toString()
              : parentItem.scope.nameSegments[parentItem.scope.nameSegments.length - 1];
          parentItem.pushName(prefix1, callback);
        }
        String prefix2 = parentItem.currentName;
        item.pushName(prefix2, callback);
      }
      // Accepted items are also appended to the caller's list in match order; rejected ones never
      // reach it.
      if (collected.isDefined()) {
        ((ArrayList) collected.get()).add(item);
      }
    }
    return childAllows;
  }

  public TemplateBranch(final DocxTemplater $outer, final String name, final Option excluded, final Option group, final ArrayList siblings, final Option collected) {
    if ($outer == null) {
      throw new NullPointerException();
    }
    this.outer = $outer;
    this.name = name;
    this.excluded = excluded;
    this.group = group;
    this.siblings = siblings;
    this.collected = collected;
  }
}
