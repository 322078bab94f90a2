package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import hr.fenroria.templater.CollectionSupport.CollectionUtil;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

/**
 * Brings each alias map entry into the aliases element. An existing prefix found by
 * MatchesEntryFunction only has its text overwritten; otherwise a new prefix element holding the
 * entry's value as text is appended.
 */
final class AliasMerger extends AbstractFunction1<Map.Entry<String, String>, Object> implements Serializable {
   private final TemplateSource part;
   private final Element aliases;
   private final ArrayList items;

   @Override
   public final Object apply(Map.Entry<String, String> entry) {
      Option existing = CollectionUtil.find(TextUtil.identityCollection(this.items), new MatchesEntryFunction(entry));
      Object result;
      if (existing.isDefined()) {
         ((Element) existing.get()).setTextContent(entry.getValue());
         result = BoxedUnit.UNIT;
      } else {
         Document document = this.part.getDocument();
         Element p = document.createElement("prefix");
         p.setAttribute("alias", entry.getKey());
         p.setTextContent(entry.getValue());
         // Returns the appended node in this branch and Unit in the update branch; callers should
         // not rely on the result.
         result = this.aliases.appendChild(p);
      }

      return result;
   }

   public AliasMerger(TemplateSource part, Element aliases, ArrayList items) {
      this.part = part;
      this.aliases = aliases;
      this.items = items;
   }
}
