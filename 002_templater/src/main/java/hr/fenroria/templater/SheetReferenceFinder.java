/*
 * Turns one element-text pair into zero or one Match. ReferenceMatcher extracts the reference from
 * the text and AliasLookup resolves it against byName. option2Iterable then lets the renderer's
 * flatMap drop pairs that yield nothing.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.MatchError;
import scala.Option$;
import scala.Serializable;
import scala.Tuple2;
import scala.collection.immutable.Map;
import scala.runtime.AbstractFunction1;

final class SheetReferenceFinder extends AbstractFunction1<Tuple2<Element, String>, scala.collection.Iterable<SheetRenderer.Match>> implements Serializable {
    @Override
    public final scala.collection.Iterable<SheetRenderer.Match> apply(Tuple2<Element, String> tuple)
    {
        if (tuple != null) {
            // A new AliasLookup is built for each pair, so it holds that pair alongside this
            // finder.
            return Option$.MODULE$.option2Iterable(ReferenceMatcher.findReference(tuple._2()).flatMap(new AliasLookup(this, tuple)));
        } else throw new MatchError(tuple);
    }

    public SheetReferenceFinder(SheetRenderer renderer, Map byName) {
        super();
        this.renderer = renderer;
        this.byName = byName;
    }
    public final SheetRenderer renderer;
    public final Map byName;
}
