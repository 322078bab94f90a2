/*
 * Registers a TableInfo in the owning SheetIdCollector's tables map under its name. A duplicate
 * name overwrites the earlier entry, and the method returns whatever put yields.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class MapPutter extends AbstractFunction1<TableWriter.TableInfo, TableWriter.TableInfo> implements Serializable {
    private final SheetIdCollector owner;

    @Override
    public final Object apply(Object v1) {
        final TableWriter.TableInfo t = (TableWriter.TableInfo) v1;
        return (TableWriter.TableInfo) owner.tables.put(t.name, t);
    }

    public MapPutter(SheetIdCollector owner) {
        this.owner = owner;
    }
}
