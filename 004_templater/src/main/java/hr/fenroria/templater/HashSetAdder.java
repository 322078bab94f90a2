/*
 * Adds a string tag to the caller's set and returns whether it was new, so a repeated tag yields
 * false.
 */
package hr.fenroria.templater;

import java.util.HashSet;

final class HashSetAdder extends AbstractFunction1 implements SerializableFunction {
    private final HashSet seen;

    @Override
    public final Object apply(Object o) {
        String tag = (String) o;
        return seen.add(tag);
    }

    public HashSetAdder(HashSet seenTags) {
        this.seen = seenTags;
    }
}
