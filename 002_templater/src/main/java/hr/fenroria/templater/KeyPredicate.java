/*
 * Wraps a templater and a key as a Scala boolean function with no arguments; calling it runs
 * KeyCollector.evaluate on that pair, and the boxed apply returns the same result as a Boolean.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0$mcZ$sp;
import scala.runtime.BoxesRunTime;

final class KeyPredicate extends AbstractFunction0$mcZ$sp implements Serializable {
    public final ITemplater templater;
    public final String key;

    @Override
    public final boolean apply$mcZ$sp() {
        // The unboxed variant holds the real work, so callers can read the boolean without
        // allocation.
        return KeyCollector.evaluate(this.templater, this.key);
    }

    @Override
    public final Object apply() {
        return BoxesRunTime.boxToBoolean(this.apply$mcZ$sp());
    }

    public KeyPredicate(ITemplater templater, String key) {
        this.templater = templater;
        this.key = key;
    }
}
