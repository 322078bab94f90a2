/*
 * Parses the ref attribute of the pair's element as a cell range against the pair's document
 * source; a null pair throws NoMatchError.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class CacheSourceRangeParser extends BaseFunction1 implements SerializableLambda {
        @Override
        public final Object apply(Object o) {
            Pair pair;
            if ((pair = (Pair) o) != null) {
                return RangeParser.MODULE$.parseCellRange((DocumentSource) pair.second(), ((Element) pair.first()).getAttribute("ref"));
            } else throw new NoMatchError(pair);
        }

        public CacheSourceRangeParser() {}
    }
