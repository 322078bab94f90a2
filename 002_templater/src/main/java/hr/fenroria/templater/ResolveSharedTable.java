/*
 * Resolves the table shared by one group of template items. It narrows the first member's resolved
 * names with a filter built from each later member, and takes the last remaining element as the
 * container. It then finds the rows bounding the members among the container's children and asks
 * the owner to fill between them. If nothing remains after narrowing, it throws
 * IllegalArgumentException naming the names array. Throwables raised inside are rethrown as the
 * same objects through the rethrow helpers.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Option;
import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.StringContext;
import scala.Tuple2;
import scala.collection.Seq;
import scala.runtime.AbstractFunction0;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.Nothing$;
import scala.runtime.ObjectRef;
import scala.runtime.VolatileByteRef;

final class ResolveSharedTable extends AbstractFunction1<ArrayList<TemplateItem>, BoxedUnit> implements Serializable {
    private final TemplateBuilder owner;
    /**
     * Read by the nested thrower to build the failure message.
     */
    public final String[] names;
    private final int position;
    private final ArrayList elements;
    private final ObjectRef tagSet;
    private final String tagName;
    private final boolean flag;
    private final VolatileByteRef lazyFlag;

    @Override
    public final BoxedUnit apply(ArrayList<TemplateItem> members) {
        try {
            TemplateNode.ListUtil listUtil = TemplateNode.ListUtil.INSTANCE;
            TextUtil textUtil = TextUtil.INSTANCE;
            // The members list must not be empty, since get(0) is read first; the starting
            // candidates are the first member's names passed through IdentityStep.
            ArrayList filter = TemplateNode.ListUtil.filter(
                    TextUtil.identityList(((TemplateItem) members.get(0)).node.resolvedNames), new IdentityStep());
            // Each later member narrows the candidates once, using an AppendStep built from its
            // resolvedNames. Three members give two passes.
            for (int i = 1; i < members.size(); i++) {
                TemplateNode.ListUtil loopListUtil = TemplateNode.ListUtil.INSTANCE;
                TextUtil loopTextUtil = TextUtil.INSTANCE;
                ArrayList current = TextUtil.identityList(filter);
                ArrayList resolvedNames = ((TemplateItem) members.get(i)).node.resolvedNames;
                filter = TemplateNode.ListUtil.filter(current, new AppendStep(resolvedNames));
            }
            TemplateNode.ListUtil lastListUtil = TemplateNode.ListUtil.INSTANCE;
            TextUtil lastTextUtil = TextUtil.INSTANCE;
            // The last surviving entry becomes the container; an empty list gives None, which
            // leads to the failure below.
            Option lastOption = TemplateNode.ListUtil.lastOption(TextUtil.identityList(filter));
            // Holds the failure so it is raised only when needed. With names {"a","b"}, the
            // message reads "Unable to find shared table for List(a, b)", because the array is
            // converted to a Scala List before interpolation.
            final class MissingSharedTableThrower extends AbstractFunction0<Nothing$> implements Serializable {
                private final ResolveSharedTable outer;

                public final Nothing$ fail() {
                    throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"Unable to find shared table for ",
                            ""}))
                            .s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{Predef$.MODULE$.refArrayOps((Object[]) outer.names)
                            .toList()})));
                }

                @Override
                public final Nothing$ apply() {
                    try {
                        throw fail();
                    } catch (Throwable undeclared) {
                        throw rethrow(undeclared);
                    }
                }

                public MissingSharedTableThrower(ResolveSharedTable outer) {
                    this.outer = outer;
                }

                /**
                 * The generic throw lets any Throwable, checked or not, escape unchanged without a
                 * throws clause or wrapping.
                 */
                private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                    throw (T) thrown;
                }
            }
            MissingSharedTableThrower thrower = new MissingSharedTableThrower(this);
            if (!lastOption.isEmpty()) {
                Element element = (Element) lastOption.get();
                TemplateNode.ListUtil boundsListUtil = TemplateNode.ListUtil.INSTANCE;
                TextUtil boundsTextUtil = TextUtil.INSTANCE;
                // bounds holds the smallest and largest members as measured by IndexOfTagName and
                // compared with Templates.helper.
                Tuple2 bounds = TemplateNode.ListUtil.minMaxPair(TextUtil.identityList(members), new IndexOfTagName(),
                        Templates.INSTANCE.helper);
                Tuple2 pair;
                TemplateItem min = (TemplateItem) (pair = new Tuple2(bounds._1(), bounds._2()))._1();
                TemplateItem max = (TemplateItem) pair._2();
                Template.DomUtil domUtil = Template.DomUtil.INSTANCE;
                DocxXmlUtils docxXmlUtils = DocxXmlUtils.INSTANCE;
                // Only direct children of the container named WordXmlNames.tableRow are searched
                // for the bounding rows.
                ArrayList tempRows = Template.DomUtil.childrenNamed(DocxXmlUtils.asNode((Node) element),
                        WordXmlNames.INSTANCE.tableRow);
                ElementUtil fromElementUtil = ElementUtil.INSTANCE;
                // ElementUtil.same reduces each extreme member's argNames to one element, which is
                // used to locate the first and last rows.
                Element from = ElementUtil.same(min.node.argNames);
                ElementUtil toElementUtil = ElementUtil.INSTANCE;
                Element to = ElementUtil.same(max.node.argNames);
                TemplateNode.CollectionUtil firstCollectionUtil = TemplateNode.CollectionUtil.INSTANCE;
                TextUtil firstTextUtil = TextUtil.INSTANCE;
                // find returns the first child accepted in document order; get is called on both
                // results below.
                Option find = TemplateNode.CollectionUtil.find(TextUtil.identityCollection((Collection) tempRows),
                        new FirstRowMatcher(from));
                TemplateNode.CollectionUtil lastCollectionUtil = TemplateNode.CollectionUtil.INSTANCE;
                TextUtil lastRowTextUtil = TextUtil.INSTANCE;
                Option find2 = TemplateNode.CollectionUtil.find(TextUtil.identityCollection((Collection) tempRows),
                        new LastRowMatcher(to));
                TemplateBuilder builder = this.owner;
                // The tag set is resolved through lazyTagSet with the shared holders rather than
                // built here.
                Some lazySet = this.owner.lazyTagSet(this.elements, this.tagSet, this.lazyFlag);
                int position = this.position;
                Element firstRow = (Element) find.get();
                Element lastRow = (Element) find2.get();
                Some name = new Some(this.tagName);
                boolean flag = this.flag;
                TemplateNode.ListUtil existsListUtil = TemplateNode.ListUtil.INSTANCE;
                TextUtil existsTextUtil = TextUtil.INSTANCE;
                // The match-all flag is true if FlagSelector selects any member; the members list
                // itself is passed as the parents argument.
                builder.fillBetween(lazySet, position, firstRow, lastRow, name, flag,
                        TemplateNode.ListUtil.exists(TextUtil.identityList(members), new FlagSelector()), members);
                return BoxedUnit.UNIT;
            }
            // Reached only when no container candidate survived the narrowing.
            throw thrower.fail();
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public ResolveSharedTable(TemplateBuilder owner, String[] names, int position, ArrayList elements, ObjectRef tagSet, String tagName, boolean flag, VolatileByteRef lazyFlag) {
        this.owner = owner;
        this.names = names;
        this.position = position;
        this.elements = elements;
        this.tagSet = tagSet;
        this.tagName = tagName;
        this.flag = flag;
        this.lazyFlag = lazyFlag;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
