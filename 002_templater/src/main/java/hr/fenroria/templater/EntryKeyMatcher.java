package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/**
 * Matches parts whose entry key equals the captured value.
 */
final class EntryKeyMatcher extends AbstractFunction1<TemplatePart, Object> implements Serializable {
    private final String value;

    public EntryKeyMatcher(String str) {
        this.value = str;
    }

    @Override
    public final Object apply(Object v1) {
        TemplatePart part = (TemplatePart) v1;
        String key = part.entry.key;
        String str = this.value;
        // A null key matches only a null value.
        return BoxesRunTime.boxToBoolean(key == null ? str == null : key.equals(str));
    }
}
