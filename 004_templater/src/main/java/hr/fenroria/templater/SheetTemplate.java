/*
 * Derives the stream of RowBinding values in rows from the document of a DocumentSource. The
 * constructor first keys the given content-type documents by their lower-cased, nameMap-translated
 * systemId and caches that mapping. It then streams the root element's children as (element, text)
 * pairs and keeps those whose text holds character 0x21. Each kept pair goes through
 * DefinedNameMapper, which parses a reference from the text and resolves it against the cache.
 */
package hr.fenroria.templater;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class SheetTemplate {

   /**
    * Pairs a bound element with its text, a source and a range; text is the only field that can be
    * reassigned after construction.
    */
   public final class RowBinding {
      final Element element;
      String text;
      final DocumentSource sheetKey;
      final CellRange flags;

      public RowBinding(Element element, String text, DocumentSource sheetKey, CellRange flags) {
         this.element = element;
         this.text = text;
         this.sheetKey = sheetKey;
         this.flags = flags;
      }
   }

   final DocumentSource source;
   public final Transformer2<String, String> nameMap;
   final Stream<RowBinding> rows;
   private final Document document;

   public SheetTemplate(DocumentSource source, ElementStream<DocumentSource> contentTypeDocuments, final Transformer2<String, String> nameMap) {
      this.source = source;
      this.nameMap = nameMap;
      this.document = source.getDocument();

      final class LowerCaseKey extends AbstractFunction implements Mapper {
         @Override
         public final Object apply(Object processedSource) {
            final DocumentSource processed;
            // Each pair carries the lower-cased translated systemId as its key and the processed
            // source itself as its value.
            return new Tuple2<>(SheetTemplate.this.nameMap.apply((processed = (DocumentSource) processedSource).systemId).toLowerCase(), processed);
         }
      }
      final ReferenceCache cache = contentTypeDocuments.map(new LowerCaseKey(), ExecutionContext.MODULE$.defaultExecutor())
      .cached(NumberChecks.MODULE$.identityKey);

      rows = Stream2.of(Names.nodeNames(NodeLists.childrenOf(document.getDocumentElement())))
      .map(new AbstractFunction() {
         @Override
         public final Object apply(Object val) {
            final Element element = (Element) val;
            return new Tuple2<>(element, element.getTextContent());
         }
      }, Scheduler.MODULE$.defaultExecutor())
      // keep only names that reference a sheet
      .filter(new AbstractFunction() {
         @Override
         public final Object apply(Object tpl) {
            final Tuple2 r;
            if ((r = (Tuple2) tpl) != null) {
               // Pairs whose text lacks character 0x21 are dropped here; a null pair raises
               // MatchError instead of being skipped.
               return ((String) r._2()).indexOf(0x21) != -1;
            } else {
               throw new MatchError(r);
            }
         }
      })
      .flatMap(new DefinedNameMapper(cache), Scheduler.MODULE$.defaultExecutor());
   }

   final class DefinedNameMapper extends AbstractFunction implements Mapper {
      public final ReferenceCache cache;

      @Override
      public final Object apply(Object tpl) {
         final Tuple2 r;
         if ((r = (Tuple2) tpl) != null) {
            // Text with no parsable reference yields None, so that element adds nothing to rows;
            // otherwise a NameResolver built from this mapper and the pair resolves the reference,
            // and its nested optional result is flattened.
            final Optional cellRef = PivotSupport.parseNameRef((String) r._2());
            final NameResolver resolver = new NameResolver(this, r);
            return OptionUtil.flatten(!cellRef.isEmpty() ? (Optional) resolver.apply((String) cellRef.get()) : None.MODULE$);
         } else {
            throw new MatchError(r);
         }
      }

      DefinedNameMapper(ReferenceCache cache) {
         this.cache = cache;
      }
   }
}
