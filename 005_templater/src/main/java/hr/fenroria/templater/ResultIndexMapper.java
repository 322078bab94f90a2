/*
 * Maps each ResizedPart to the integer returned by the owning XmlTemplater's resolveNodes, feeding
 * it the rendered block selected by a shared index.
 */
package hr.fenroria.templater;

import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.IntRef;

final class ResultIndexMapper extends AbstractFunction1<XmlTemplater.ResizedPart, Object> implements Serializable {
    private final XmlTemplater $outer;
    private final Option prevRowTd;
    private final IntRef index;
    private final Option dimension;

    @Override
    public final Object apply(Object v1) {
        XmlTemplater.ResizedPart part = (XmlTemplater.ResizedPart) v1;
        // index is an IntRef shared with the caller, so the block picked follows the caller's
        // current value. It must be within renderedBlocks for every part.
        SheetTemplater.RenderedBlock block = part.renderedBlocks[this.index.elem];
        // The block supplies rows, area, sums flag and aggregate cells and is also wrapped in
        // TableFinder and RangeLookup; prevRowTd and dimension pass through unchanged.
        return BoxesRunTime.boxToInteger(this.$outer.resolveNodes(block.modifiedRows, part.template, this.prevRowTd,
                new TableFinder(block), new RangeLookup(block), this.dimension, block.createRows,
                new Some(block.area), block.hasSums, block.aggregateCells));
    }

    public ResultIndexMapper(XmlTemplater $outer, Option prevRowTd, IntRef index, Option dimension) {
        if ($outer == null) {
            throw new NullPointerException();
        }
        this.$outer = $outer;
        this.prevRowTd = prevRowTd;
        this.index = index;
        this.dimension = dimension;
    }
}
