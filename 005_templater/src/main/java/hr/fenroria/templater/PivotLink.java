/*
 * Records where a pivot table sits and where its cache data comes from, so later row and column
 * insertions can shift both references. The constructor parses the location ref into relationship
 * and finds the cache definition's worksheetSource. It then looks up the source sheet through the
 * supplied function. Only when the source has a ref and that sheet was found does it parse the ref
 * into cacheRelationship. The location and source elements are kept so that updated references can
 * be written back into them.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Function1;
import scala.MatchError;
import scala.None$;
import scala.Option;
import scala.Option$;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.collection.Iterable$;
import scala.collection.TraversableLike;
import scala.runtime.AbstractFunction1;
import scala.runtime.AbstractPartialFunction;

final class PivotLink {
    
    final DocumentSource table;
    final Element location;
    final Option<Element> cacheSource;
    final CellInfo relationship;
    final Option<DocumentSource> cacheTable;
    final Option<CellInfo> cacheRelationship;

    public PivotLink(
            DocumentSource table, 
            Element tableDefinition, 
            Element cacheDefinition, 
            Function1<String, Option<DocumentSource>> cacheTableLookup) {
        
        String _cacheTableName;
        Option<DocumentSource> _cacheTable;
        Option<Element> _cacheSource;
        CellInfo _relationship;
        Option<CellInfo> _cacheRelationship;
        String _tableName;
        
        //get libraries
        XmlElements xmlElements;
        SourceUtils sourceUtils;
        CellInfoCache cellInfoCache;
        
        //initialize instances
        xmlElements = XmlElements.instance;
        sourceUtils = SourceUtils.instance;
        cellInfoCache = CellInfoCache.instance;
        
        //assign input values
        this.table = table;
        
        //find pivot table location element
        location = xmlElements.getChildNamed(tableDefinition, "location");
        
        //find cache source
        _cacheSource = sourceUtils.findCacheSource(cacheDefinition);
        
        //get table name
        _tableName = tableDefinition.getAttribute("name");
        
        //record initial relationship
        _relationship = cellInfoCache.parseAnyRange(table, location.getAttribute("ref"));
        
        //record pivot cache table name
        _cacheTableName = sourceUtils.sourceName(_cacheSource);
        
        //get cache table sheet name
        Option<String> sopt = sourceUtils.sourceSheet(_cacheSource);
        
        //find cache sheet source
        Option<Option<DocumentSource>> lookup;
        // lookup is None when the source names no sheet; otherwise it is Some of the lookup
        // result, which may itself be None.
        if (sopt.isEmpty())
            lookup = (Option) None$.MODULE$;
        else
            lookup = new Some<Option<DocumentSource>>(cacheTableLookup.apply(sopt.get()));
        Function1<Option<DocumentSource>, DocumentSource> someExtractor = new SomeExtractor();
        // Flattens the nested option: only Some(Some(part)) yields Some(part). A missing sheet
        // name and an unknown sheet both give None.
        if (!lookup.isEmpty() && lookup.get() instanceof Some)
            _cacheTable = new Some<DocumentSource>(someExtractor.apply(lookup.get()));
        else
            _cacheTable = (Option) None$.MODULE$;
              
        //find cache table relationship, only when the cache source has a range
        _cacheRelationship =
            ((TraversableLike) ((TraversableLike) Option$.MODULE$.option2Iterable(
                _cacheSource.isEmpty() || _cacheSource.get().hasAttribute("ref") ? 
                    _cacheSource : 
                    (Option) None$.MODULE$).
            zip(_cacheTable.toList(), Iterable$.MODULE$.canBuildFrom())).
            map(new RefMapper(), Iterable$.MODULE$.canBuildFrom())).
            headOption();
        
        cacheSource = _cacheSource;
        relationship = _relationship;
        cacheTable = _cacheTable;
        cacheRelationship = _cacheRelationship;
       
    }
    
    /**
     * Partial function defined only on Some; it returns the wrapped part and sends any other value
     * to the fallback.
     */
    public final class SomeExtractor extends AbstractPartialFunction<Option<DocumentSource>, DocumentSource> implements Serializable {
        
        public final boolean isDefinedAt(Option<DocumentSource> x) {
            return x instanceof Some;
        }
        public final <A1 extends Option<DocumentSource>, B1> B1 applyOrElse(A1 x, Function1<A1, B1> fallback) {
            Option<DocumentSource> option;

            return (((option = x) instanceof Some) ? 
                (B1) ((Some<DocumentSource>)option).x() : 
                (B1) fallback.apply(x));

        }
    }

    /**
     * Parses the ref of the source element against the paired sheet part. A null pair raises
     * MatchError.
     */
    public final class RefMapper extends AbstractFunction1<Tuple2<Element, DocumentSource>, CellInfo> implements Serializable {
    
        @Override
        public final CellInfo apply(Tuple2<Element, DocumentSource> pair) {
            if (pair != null) {
                CellInfo cell;
                Element ref = (Element)pair._1();
                DocumentSource sheet = (DocumentSource)pair._2();
                cell = CellInfoCache.instance.parseAnyRange(
                    sheet, 
                    ref.getAttribute("ref"));
                return cell;
            } else {
                throw new MatchError(pair);
            }
        }
    }
    
}
