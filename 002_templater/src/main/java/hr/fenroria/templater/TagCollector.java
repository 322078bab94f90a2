/*
 * For each name resolver entry, runs a TagRecorder over every tag in the entry's definition and
 * returns Unit. The recorder is given this collector, whose processor and collected set are public
 * fields.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import scala.Predef$;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class TagCollector extends AbstractFunction1<NameResolver.Entry, BoxedUnit> implements Serializable {
    public final Processor processor;
    public final HashSet collected;

    public TagCollector(Processor processor, HashSet hashSet) {
        this.processor = processor;
        this.collected = hashSet;
    }

    @Override
    public final Object apply(Object v1) {
        NameResolver.Entry entry = (NameResolver.Entry) v1;
        Predef$.MODULE$.refArrayOps((Object[]) entry.definition.tags()).foreach(new TagRecorder(this));
        return BoxedUnit.UNIT;
    }
}
