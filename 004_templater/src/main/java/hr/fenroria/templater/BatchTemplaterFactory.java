/*
 * Builds a separate XlsxTemplater for each batch index. It slices the captured rows and derives
 * all seven element streams of the new templater from that one slice, while reusing the owner's
 * context, processors, options, mode and writer.
 */
package hr.fenroria.templater;

final class BatchTemplaterFactory extends AbstractFunction implements Mapper
{
    private final XlsxTemplater owner;
    private final int size;
    private final Rows batches;

    @Override
    public final Object apply(Object v1)
    {
        int i = DefaultUnprocessedHandler.toInt(v1);
        // Batch i starts at i*size; with size 50, index 2 asks for rows 100 up to but not
        // including 150.
        Rows rows = (Rows) batches.slice(i * size, i * size + size);
        // The arguments are positional: the false flag comes before the seven streams, and each
        // stream is a different filter or mapping of the same slice.
        return new XlsxTemplater(owner.context, owner.processors, owner.options, owner.mode, false, owner.writer,
                (ElementStream) rows.map(new ExtractFieldA(), Defaults.MODULE$.builderFactory()),
                (ElementStream) ((Map2) rows.filter(new ExtractFormattedA())).map(new ExtractNodeValue(), Defaults.MODULE$.builderFactory()),
                (ElementStream) ((Map2) rows.filter(new ExtractFormattedC())).map(new ExtractBindingOwner(), Defaults.MODULE$.builderFactory()),
                (ElementStream) ((Map2) rows.filter(new ExtractFormattedB())).map(new ExtractRowCount(), Defaults.MODULE$.builderFactory()),
                (ElementStream) rows.filter(new ExtractFieldB()),
                (ElementStream) rows.filter(new ExtractFieldC()),
                (ElementStream) rows.filter(new ExtractFieldD()));
    }

    public BatchTemplaterFactory(XlsxTemplater documenttemplater, int i, Rows rows)
    {
        super();
        // A null owner makes construction throw a NullPointerException, so apply never sees a
        // missing owner.
        if (documenttemplater == null)
        {
            throw null;
        }
        owner = documenttemplater;
        size = i;
        batches = rows;
    }
}
