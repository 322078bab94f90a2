/*
 * Scala function that turns a (source, sheet name) pair, the shape SheetNameStripper produces,
 * into a TemplateParser.Placeholder bound to the lookup's element and to the sheet range parsed
 * from the lookup's text.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class CellRefMapper extends AbstractFunction1<Tuple2<DocumentSource, String>, TemplateParser.Placeholder> implements Serializable {
    private final EntryLookup lookup;

    public CellRefMapper(EntryLookup lookup) {
        if(lookup == null) {
            throw new NullPointerException();
        } else {
            this.lookup = lookup;
        }
    }

    @Override
    public final TemplateParser.Placeholder apply(Tuple2<DocumentSource, String> sourceAndRange) {
        if(sourceAndRange != null) {
            String boundByQuotes = (String)sourceAndRange._2();
            // Names already starting with a single quote are kept; others go through
            // quoteIfNeeded.
            String quotedName = boundByQuotes.startsWith("\'")?(String)sourceAndRange._2():CellRefs.instance.quoteIfNeeded((String)sourceAndRange._2());
            // Placeholder is an inner class, so it is created on the parser instance reached
            // through lookup.owner.
            return this.lookup.owner.parser.new Placeholder((Element)this.lookup.pair._1(), quotedName, (DocumentSource)sourceAndRange._1(), CellRefs.instance.parseSheetRange((DocumentSource)sourceAndRange._1(), (String)this.lookup.pair._2()));
        } else {
            // A null pair fails the pattern match and throws MatchError.
            throw new MatchError(sourceAndRange);
        }
    }
}
