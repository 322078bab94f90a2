/*
 * Rewrites one table relationship of a sheet part. It removes the relationship named by the
 * element's Id, has TableFactory build a table from the template table part, and points the
 * element's Target at the new part with a leading slash. It then adds the TableInfo to the
 * collector's tables and returns the boolean from that add. Table ids come from the resolver's
 * allocator, the same object that hands out pivot cache ids.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.collection.Seq;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TableRelationMapper extends AbstractFunction1<Element, Object> implements Serializable {
    private final ImageContext imageContext;
    private final TemplateSource part;
    private final ImageContext.SheetPartInfo collector;

    @Override
    public final Object apply(Object v1) {
        Element element = (Element)v1;
        TableRelationMapper mapper = this;
        String attribute = element.getAttribute("Id");
        // The relationship is removed before createTable runs, which receives the same Id.
        mapper.imageContext.opcPackage.removeRelationship(mapper.part, attribute);
        TableFactory tableFactory = TableFactory.instance;
        TableWriter.TableInfo info = tableFactory.createTable(mapper.imageContext.opcPackage, mapper.part, mapper.imageContext.partFromElement("xl/tables/", element, "table"), mapper.imageContext.resolver.tableIds, attribute);
        element.setAttribute("Target", new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[])new String[]{"/", ""})).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{info.part.name})));
        return BoxesRunTime.boxToBoolean(mapper.collector.tables.add(info));
    }

    public TableRelationMapper(ImageContext imageContext, TemplateSource part, ImageContext.SheetPartInfo collector) {
        super();
        this.imageContext = imageContext;
        this.part = part;
        this.collector = collector;
    }
}
