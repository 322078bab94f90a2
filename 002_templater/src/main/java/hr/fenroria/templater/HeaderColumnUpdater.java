/*
 * Substitutes a value for a tag inside a table header column name held by the owner's TableWriter.
 * It finds the first tracked name containing the tag, rewrites the header attribute and cached
 * name, then, if columns exist, rewrites that column's pattern and applies the old-to-new pattern
 * change to existing and pending column formulas. The writer's nameAttrs, names and patterns lists
 * are parallel, so each update or removal touches all three at one index.
 */
package hr.fenroria.templater;

import java.util.Objects;

import org.w3c.dom.Attr;

import scala.None$;
import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.collection.Seq;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class HeaderColumnUpdater extends AbstractFunction1<Object, BoxedUnit> implements Serializable
{
    private final TemplateNode owner;

    private final String newValue;

    @Override
    public final BoxedUnit apply(Object input)
    {
        Object o = input;
        TableWriter w = (TableWriter) owner.scope.get();
        // Both null and Scala None become an empty string, so an absent value clears the tag text.
        String val = o == null || o == None$.MODULE$? "": o.toString();
        String vt = newValue;

        TemplateNode.ListUtil lu = TemplateNode.ListUtil.INSTANCE;
        TextUtil tu = TextUtil.INSTANCE;
        int pos = lu.indexWhere (tu.identityList(w.names), new ContainsTextPredicate(vt));
        if (pos != -1)
        {
            Attr attr = w.nameAttrs.get(pos);
            // Records whether the header is exactly the tag text, which decides below whether
            // escaped titles keep their outer characters.
            boolean emptyName = Objects.equals(attr.getValue(), vt);
            String replaced = DocxUtils.replaceFirst(attr.getValue(), vt, val, w.buffer);
            // An empty header is rejected with the old header text in the message.
            if (replaced.isEmpty())
                throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"Column name can't be empty. Trying to remove value from table header ", ""})).
                        s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{attr.getValue()})));
            attr.setValue(replaced);
            w.names.set(pos, replaced);
            if (w.columns.size() > 0)
            {
                String oldPattern = w.patterns.get(pos);
                String oldTitle = w.escapeName(vt);
                // Unless the header was only the tag, the first and last characters of each
                // escaped title are dropped before matching inside the pattern.
                String oldTitle2 = emptyName? oldTitle: oldTitle.substring(1, oldTitle.length() - 1);
                String newTitle = w.escapeName(val);
                String newTitle2 = emptyName? newTitle: newTitle.substring(1, newTitle.length() - 1);

                String newPattern = DocxUtils.replaceFirst(oldPattern, oldTitle2, newTitle2, w.buffer);
                w.patterns.set(pos, newPattern);

                lu = TemplateNode.ListUtil.INSTANCE;
                tu = TextUtil.INSTANCE;
                lu.forEach(tu.identityList(w.columns), new FormulaTextReplacer(w, oldPattern, newPattern));

                lu = TemplateNode.ListUtil.INSTANCE;
                tu = TextUtil.INSTANCE;
                lu.forEach(tu.identity(w.pendingColumns), new PendingFormulaTextReplacer(w, oldPattern, newPattern));
            }
            // the header column is only tracked while its name still contains a tag
            if (!replaced.contains("[[") && !replaced.contains("{{") && !replaced.contains("<<"))
            {
                w.nameAttrs.remove(pos);
                w.names.remove(pos);
                w.patterns.remove(pos);

            }
            w.refreshed = true;
        }
        return BoxedUnit.UNIT;
    }

    public HeaderColumnUpdater(TemplateNode owner, String newValue)
    {
        this.owner = owner;
        this.newValue = newValue;
    }
}
