/*
 * Runs the processor over one part of a sheet group. The shared index counter picks the part, and
 * that part's elements, source, flags, references and attributes go to processElements with
 * handlers bound to it. The boxed count from that call is returned.
 */
package hr.fenroria.templater;

import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.IntRef;

final class IndexedAccumulator extends AbstractFunction1<Processor.SheetGroup, Object> implements Serializable {
    private final Processor processor;
    private final Option filterOpt;
    /**
     * Read here but never advanced; a group with fewer parts than this index throws
     * ArrayIndexOutOfBoundsException.
     */
    private final IntRef index;
    private final Option defaultOpt;

    public IndexedAccumulator(Processor processor, Option option, IntRef intRef, Option option2) {
        this.processor = processor;
        this.filterOpt = option;
        this.index = intRef;
        this.defaultOpt = option2;
    }

    @Override
    public final Object apply(Object v1) {
        Processor.SheetGroup partition = (Processor.SheetGroup) v1;
        RangeTextBuilder.Part target = partition.parts[this.index.elem];
        return BoxesRunTime.boxToInteger(this.processor.processElements(target.elements, partition.sheet, this.filterOpt, new PartElementHandler(target), new PartConstantHandler(target), this.defaultOpt, target.rootLevel, new Some(target.source), target.recursive, target.references, target.attributes));
    }
}
