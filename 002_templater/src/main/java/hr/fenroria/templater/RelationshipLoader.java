/*
 * Loads the table structure for one TemplateSource of the enclosing RangeTextBuilder. It first
 * registers empty writer and cell lists for the sheet. When the builder's relationships hold a
 * part for the sheet's name, it creates one TableWriter for each child element that
 * RelationshipElementFilter accepts, resolving the element's Target against rows$1. It then stores
 * an ElementState when both a comments target and a VML drawing target exist, and passes the
 * sheet's relations to a RelationCollector. A Target that matches no source aborts the load with
 * the error from MissingTargetSupplier.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class RelationshipLoader extends AbstractFunction1<TemplateSource, BoxedUnit> implements Serializable
{
    public final RangeTextBuilder $outer;
    /**
     * rows$1 holds the candidate parts that a relationship Target is matched against. cells$1 and
     * notes$1 are searched for the comments and VML drawing targets.
     */
    private final ArrayList rows$1;
    private final ArrayList cells$1;
    public final ArrayList relationships$1;
    private final ArrayList notes$1;

    @Override
    public final Object apply(Object v1) {
        try {
            TemplateSource sheet = (TemplateSource)v1;
            RelationshipLoader self = this;
            ArrayList tableWriters = new ArrayList<>();
            ArrayList cellList = new ArrayList<>();
            // Both lists are registered before the relationship check, so a sheet with no
            // relationships part still gets empty entries under its key.
            self.$outer.tablesBySheet.put(sheet, tableWriters);
            self.$outer.cellsBySheet.put(sheet, cellList);
            Option option;
            if((option = self.$outer.relationships.findSheet(sheet.name)).isDefined()) {
                DomHelpers.DomUtil domUtil = DomHelpers.DomUtil.INSTANCE;
                DocxXmlUtils xmlUtils = DocxXmlUtils.INSTANCE;
                // Children of the relationships part's root element that pass
                // RelationshipElementFilter. Each one produces exactly one TableWriter below.
                ArrayList sourceRels = DomHelpers.DomUtil.filterChildren(xmlUtils.asNode((Node)((TemplateSource)option.get()).getRootElement()), new RelationshipElementFilter());
                int rIdx = 0;
                while(rIdx < sourceRels.size()) {
                    Element rel = (Element)sourceRels.get(rIdx);
                    rIdx += 1;
                    // The Target attribute is normalized by Base64Util.normalizeTarget before
                    // TargetNameMatcher compares it with the entries of rows$1.
                    String targetName = Base64Util.normalizeTarget(rel.getAttribute("Target"));
                    CollectionHelpers.CollectionUtil collectionUtil = CollectionHelpers.CollectionUtil.INSTANCE;
                    TextUtil textUtil = TextUtil.INSTANCE;
                    Option sheetOpt = collectionUtil.find(textUtil.identityCollection((Collection)self.rows$1), new TargetNameMatcher(targetName));
                    MissingTargetSupplier missingTarget = new MissingTargetSupplier(targetName);
                    Option target = sheetOpt;
                    // With no matching source, the error from MissingTargetSupplier is thrown.
                    // Writers already added for this sheet stay in its list.
                    if(sheetOpt.isEmpty()) {
                        throw missingTarget.error();
                    }
                    TemplateSource targetSheet = (TemplateSource)target.get();
                    TableWriter tableWriter = new TableWriter(targetSheet, sheet, self.$outer.tableNamePrefix);
                    tableWriters.add(tableWriter);
                    TableIdAllocator rangeSource = self.$outer.template.rangeSource;
                    String tableName = tableWriter.tableName;
                    // The new writer's tableName is recorded in the shared tableNames of the
                    // template's rangeSource, so it is visible to later name checks on that
                    // source.
                    rangeSource.tableNames.add(tableName);
                }
                Option option1 = self.$outer.findRelationTarget(self.cells$1, sheet, DocxUtils.COMMENTS_REL_TYPE);
                Option option2 = self.$outer.findRelationTarget(self.notes$1, sheet, DocxUtils.VML_DRAWING_REL_TYPE);
                // An ElementState is stored only when both targets are found. With one target or
                // neither, nothing is recorded for the sheet.
                if(option1.isDefined() && option2.isDefined()) {
                    self.$outer.elementStates.put(sheet, new ElementState((TemplateSource)option1.get(), (TemplateSource)option2.get()));
                } else {
                    BoxedUnit unit = BoxedUnit.UNIT;
                }
                // Each relation listed for the sheet's name goes to a RelationCollector that is
                // given this loader, the sheet's cell list and the sheet.
                self.$outer.relationships.relationsFor(sheet.name).foreach(new RelationCollector(self, cellList, sheet));
            }
            return BoxedUnit.UNIT;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public RelationshipLoader(RangeTextBuilder $outer, ArrayList rows$1, ArrayList cells$1, ArrayList relationships$1, ArrayList notes$1) {
        this.$outer = $outer;
        this.rows$1 = rows$1;
        this.cells$1 = cells$1;
        this.relationships$1 = relationships$1;
        this.notes$1 = notes$1;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
