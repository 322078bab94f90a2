/*
 * Maps an item to the first of its node's resolved elements that IsSectionElement accepts, a pict
 * or drawing element, as an Option that is empty when none match.
 */
package hr.fenroria.templater;

import java.util.Collection;

import org.w3c.dom.Element;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class TableRowFinder extends AbstractFunction1<TemplateItem, Option<Element>> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        TemplateItem item = (TemplateItem) v1;
        CollectionUtil collectionUtil = CollectionUtil.INSTANCE;
        TextUtil textUtil = TextUtil.INSTANCE;
        return CollectionUtil.find(TextUtil.identityCollection((Collection) item.node.resolvedNames), new IsSectionElement());
    }

    public TableRowFinder() {}
}
