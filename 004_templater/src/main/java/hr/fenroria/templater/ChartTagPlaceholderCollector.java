/*
 * For each key, queries the engine of the chart data binder held in the context box. Every
 * template cell found for that key contributes its sheet name to the shared builder and one tag
 * placeholder to the shared results list. Each placeholder is built for the captured element and
 * its tag name.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class ChartTagPlaceholderCollector extends AbstractFunction implements UnaryFunction
{
    /**
     * These shared fields are read by the local collector class for every cell found.
     */
    public final ArrayList results;
    public final StringBuilder builder;
    public final Element element;
    public final Box context;
    @Override
    public final Object apply(Object key)
    {
        String k = (String) key;
        // records every cell found for the key and collects its sheet name
        final class CellCollector extends AbstractFunction implements UnaryFunction
        {
            @Override
            public final Object apply(Object value)
            {
                TemplateCell cell = (TemplateCell)value;
                builder.append(cell.sheetName);
                // The placeholder reads its value through a CellValueAccessor over the cell and
                // uses the default empty provider; it also carries the binder from the context
                // box.
                return results.add(new TagPlaceholder(element, element.getTagName(), cell.sheetName, (ValueAccessor) new CellValueAccessor(cell), DefaultValueHolder.MODULE$.emptyProvider, context.value));
            }
            public CellCollector()
            {
            }
        }

        NumberChecks.arrayOps((Object[])((ChartDataBinder) this.context.value).engine.find(k).toArray()).forEach(new CellCollector());
        return UnitValue.value;
    }
    public ChartTagPlaceholderCollector(ArrayList results, StringBuilder builder, Element element, Box context)
    {
        this.results = results;
        this.builder = builder;
        this.element = element;
        this.context = context;
    }
}
