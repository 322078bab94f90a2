/*
 * Registers a tag name in the lookup of the enclosing object the first time the collector sees it.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class NameRegistrar extends AbstractFunction1<String, Object> implements Serializable {


    private final TagCollector nameSet;

    @Override
    public final Object apply(String tag) {


        final NameRegistrar self = this;


        // add reports whether the tag is new. A duplicate tag leaves sheetLookup untouched and
        // returns Unit, while a new tag returns the boolean from sheetLookup.add.
        if (self.nameSet.collected.add(tag)) {
            return BoxesRunTime.boxToBoolean(
                    self.nameSet.this$0.sheetLookup.add(tag));
        } else return BoxedUnit.UNIT;

    }

    public NameRegistrar(TagCollector nameSet) {
        this.nameSet = nameSet;
    }
}
