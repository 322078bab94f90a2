/*
 * Gathers every chart formula of a document that refers to one of the given sheets as a Match, and
 * later moves those references by row. The constructor builds a lower-case name map of the sheets.
 * It then pipes the document's formulas through ElementTextPairer, SheetRefTextFilter and
 * SheetReferenceFinder. shiftRange applies MovedRefShifter to every match, which sets changed when
 * a reference moves.
 */
package hr.fenroria.templater;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scala.Function1;
import scala.Predef$;
import scala.Serializable;
import scala.Tuple2;
import scala.collection.Iterable$;
import scala.collection.TraversableLike;
import scala.collection.TraversableOnce;
import scala.collection.immutable.Map;
import scala.collection.mutable.ArrayBuffer;
import scala.collection.mutable.ArrayBuffer$;
import scala.math.package$;
import scala.runtime.AbstractFunction1;

// Holds the sheet references found in a document and adjusts them when rows move
final class SheetRenderer {
    final TemplateSource context;
    public final Function1<String, String> keyNormalizer;
    final StringBuilder buffer;
    private final Document document;
    final ArrayBuffer<SheetRenderer.Match> matches;

    /**
     * This is an inner class, so each Match keeps a reference to its renderer; ref is changed in
     * place by the shifter functions.
     */
    public final class Match {
        final Element element;
        String text;
        final TemplateSource sheet;
        final CellRange ref;

        public Match(Element element, String text, TemplateSource sheetSource, CellRange ref) {
            super();
            this.element = element;
            this.text = text;
            this.sheet = sheetSource;
            this.ref = ref;
        }
    };

    /**
     * Set to false in the constructor and to true by MovedRefShifter or OverlappingRefExtender
     * when they change a reference.
     */
    public boolean changed;

    public final void shiftRange(TemplateSource sheet, CellRange range,
                                 int fromRow, int toRow, int shift)
    {
        // Rows above fromRow are never shifted: with range.startRow 3 and fromRow 6, minRow is 6.
        int minRow = package$.MODULE$.max(range.startRow, fromRow);
        matches.foreach(new MovedRefShifter(this, sheet, range, toRow, shift, minRow));
    }
    public SheetRenderer(final TemplateSource templateSource, final scala.collection.Iterable<TemplateSource> sheets,
                         Function1<String,String> keyNormalizer, StringBuilder buffer)
    {
        super();
        context = templateSource;
        this.keyNormalizer = keyNormalizer;
        this.buffer = buffer;
        changed = false;
        document = context.getDocument();
        // Keys each sheet by its normalized, lower-cased name
        final class SheetByName extends AbstractFunction1<TemplateSource, Tuple2<String, TemplateSource>> implements Serializable {
            @Override
            public final Tuple2<String, TemplateSource> apply(TemplateSource sheet) {
                return new Tuple2<String, TemplateSource>(SheetRenderer.this.keyNormalizer.apply(sheet.name).toLowerCase(), sheet);
            }
        }
        // If two sheets normalize to the same key, toMap keeps the later sheet.
        final Map<String,TemplateSource> byName = ((TraversableOnce) sheets.map(
            new SheetByName(), Iterable$.MODULE$.canBuildFrom())).toMap(Predef$.MODULE$.$conforms());
        // Matches follow findTemplateCells order; formulas without '!' or without a known sheet
        // produce no match.
        matches = (ArrayBuffer<SheetRenderer.Match>) ((TraversableLike) ((ListUtil.Converter) null).toArrayBuffer(TextUtil.identityList(CellFinder.findTemplateCells(document.getDocumentElement())))
                .map(new ElementTextPairer(), ArrayBuffer$.MODULE$.canBuildFrom()))
                .withFilter(new SheetRefTextFilter())
                .flatMap(new SheetReferenceFinder(this, byName), ArrayBuffer$.MODULE$.canBuildFrom());
    }
}
