/*
 * Links one pivot table part to its cache definition. The constructor parses the table's location
 * ref as a CellRange on the cache part. It then follows the definition's worksheetSource sheet
 * through tableResolver to find the source part and parses that element's ref as sourceRefs.
 * PivotRegistry later shifts refs and sourceRefs in place and writes them back to these same
 * elements.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class PivotLink {

    public PivotLink(
            DocumentSource cache,
            Element source,
            Element cacheDef,
            Transformer2<String, Optional<DocumentSource>> tableResolver
    ) {
        this.cache = cache;
        this.location = DomElements.requireChildNamed(source, "location");
        this.cacheSource = CacheSources.findCacheSource(cacheDef);
        source.getAttribute("name");

        this.refs = RangeParser.MODULE$.parseCellRange(cache, location.getAttribute("ref"));

        CacheSources.getSourceName(this.cacheSource);
        Optional<String> sourceSheetOpt = CacheSources.getSourceSheet(this.cacheSource);
        // The resolver runs only when a sheet attribute exists; its optional result is wrapped
        // again, and the lifted PresentValueExtractor turns it into cacheTable.
        Optional sourceSheet = !sourceSheetOpt.isEmpty() ? new OptionalValue<>(tableResolver.apply(sourceSheetOpt.get())) :
                OptionalEmpty.MODULE$;
        PartialFn tableExtractor = new PresentValueExtractor();
        cacheTable = !sourceSheet.isEmpty() ? (Optional) tableExtractor.lift().apply(sourceSheet.get())
                : (Optional<DocumentSource>) (Optional) OptionalEmpty.MODULE$;

        Optional refSource = this.cacheSource;
        // A worksheetSource without a ref becomes empty; zipping with cacheTable keeps a pair only
        // when both are present, and headOption takes the first range parsed by
        // CacheSourceRangeParser, or empty.
        sourceRefs = ((CollectionOps) ((CollectionOps) OptionUtil.toIterable(
                !refSource.isEmpty() && !((Element) refSource.get()).hasAttribute("ref") ? OptionalEmpty.MODULE$ : refSource)
                .zip((IterableSource) cacheTable.toList(), (StreamFactory) IterableFactory.MODULE$.canBuildFrom()))
                .map(new CacheSourceRangeParser(), IterableFactory.MODULE$.canBuildFrom())).headOption();
    }

    final DocumentSource cache;
    final Element location;
    final Optional<Element> cacheSource;
    final CellRange refs;
    final Optional<DocumentSource> cacheTable;
    /**
     * Moved in place by PivotRegistry, so the link keeps tracking the range after each shift.
     */
    final Optional<CellRange> sourceRefs;
}
