/*
 * Holds a single eagerly built instance whose defaults field is an empty immutable Scala map,
 * which TemplateBinder renders in place of null rows. collectKeys gathers the keys of every row in
 * a list, where each row may be null, a Scala map or a Java map, into one insertion-ordered set.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import scala.MatchError;
import scala.Predef$;
import scala.Serializable;
import scala.collection.immutable.Map;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class DefaultValues2
{
    public static DefaultValues2 instance;
    final Map<String, Object> defaults;
    
    /**
     * Keys keep first-seen order and duplicates drop out, e.g. rows {a,b} and {b,c} give [a, b,
     * c]; an empty list or a list of only null rows gives an empty set.
     */
    public static LinkedHashSet<String> collectKeys(final ArrayList<Object> lines) {
        final LinkedHashSet set = new LinkedHashSet();
        for (int i = 0; i < lines.size(); ++i) {
            final Object obj = lines.get(i);
            // A null row adds no keys; the boxed unit assignment does nothing.
            if (obj == null) {
                BoxedUnit unit = BoxedUnit.UNIT;
            }
            else if (obj instanceof scala.collection.Map) {
                final scala.collection.Map map = (scala.collection.Map)obj;
                // Local function that adds each Scala map key to the shared set as foreach walks
                // the key collection.
                class KeyCollector extends AbstractFunction1<String, Object> implements Serializable
                {
                    private final LinkedHashSet<String> set;
                    
                    public KeyCollector(final LinkedHashSet<String> set) {
                        this.set = set;
                    }
                    
                    @Override
                    public final Object apply(final String g) {
                        return BoxesRunTime.boxToBoolean(set.add(g));
                    }
                }
                final KeyCollector func = new KeyCollector(set);
                map.keys().foreach(func);
                BoxedUnit unit2 = BoxedUnit.UNIT;
            }
            else {
                // Any row that is neither null nor a map of either kind ends the collection with a
                // MatchError carrying that row.
                if (!(obj instanceof java.util.Map)) {
                    throw new MatchError(obj);
                }
                final java.util.Map java_map = (java.util.Map)obj;
                BoxesRunTime.boxToBoolean(set.addAll(java_map.keySet()));
            }
        }
        return set;
    }
    
    static {
        // Running the constructor here sets instance, so instance.defaults is ready as soon as the
        // class is loaded.
        new DefaultValues2();
    }
    
    private DefaultValues2() {
        instance = this;
        this.defaults = (Map)Predef$.MODULE$.Map().empty();
    }
}
