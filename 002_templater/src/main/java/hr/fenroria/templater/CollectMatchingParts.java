/*
 * Function over template parts that records a part's name into a shared HashSet. A name is
 * recorded only when it starts with the prefix and also ends with the suffix.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class CollectMatchingParts extends AbstractFunction1<TemplateSource, Object> implements Serializable {
    private final String prefix;
    private final String suffix;
    private final HashSet matches;

    @Override
    public final Object apply(TemplateSource part) {
        // A part that does not match yields unit rather than false. For example, with prefix "a/"
        // and suffix ".xml", "a/b.xml" is added and "c/b.xml" is skipped. A name already in the
        // set gives false.
        return part.name.startsWith(this.prefix) && part.name.endsWith(this.suffix) ? BoxesRunTime.boxToBoolean(this.matches.add(part.name)) : BoxedUnit.UNIT;
    }

    public CollectMatchingParts(String prefix, String suffix, HashSet matches) {
        this.prefix = prefix;
        this.suffix = suffix;
        this.matches = matches;
    }
}
