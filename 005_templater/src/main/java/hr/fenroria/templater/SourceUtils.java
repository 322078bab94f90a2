/*
 * Static option helpers over a pivot cache definition. They locate its worksheetSource element and
 * read its name and sheet attributes. Absence at any level becomes None instead of null.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.None$;
import scala.Option;
import scala.Option$;
import scala.Some;

final class SourceUtils {
    
    public static SourceUtils instance;

    static {
        
        new SourceUtils();
        
    }

    private SourceUtils() {
        
        instance = this;
        
    }
    
    public static Option<Element> findCacheSource(Element cacheDefinition) {
        
        //find the worksheet source of the cache definition
        ElementUtil elements;
        XmlElements xmlElements;
        DocxXmlUtils xml;
        
        elements = ElementUtil.instance;
        xmlElements = XmlElements.instance;
        xml = DocxXmlUtils.instance;
        
        // findChildNamed may return null. Option.apply turns that into None, so both levels are
        // tested the same way.
        Element cacheSource = xmlElements.findChildNamed(cacheDefinition, "cacheSource");
        
        Option<Element> _cacheSource1 = Option$.MODULE$.apply(cacheSource);
        
        if (_cacheSource1.isEmpty())
            //element could not be found
            return (Option) None$.MODULE$;


        Element _cacheSource2 = _cacheSource1.get();

        // Only a worksheetSource nested under cacheSource counts; a cacheSource without one yields
        // None.
        Element _cacheSource3 = xmlElements.findChildNamed(_cacheSource2, "worksheetSource");

        Option<Element> _cacheSource = Option$.MODULE$.apply(_cacheSource3);
        
        return _cacheSource;
    }

    public static Option<String> sourceName(Option<Element> cacheSource) {
        Option<Element> sopt3;
        // Keeps the source only when it carries a name attribute, then reads that attribute. An
        // empty option, or a source without name, gives None.
        return (((sopt3 = (cacheSource.isEmpty() || cacheSource.get().hasAttribute("name") ?
            cacheSource : (Option) None$.MODULE$)).isEmpty()) ? 
            (Option) None$.MODULE$ : 
            new Some<String>(sopt3.get().getAttribute("name")));
    }

    public static Option<String> sourceSheet(Option<Element> cacheSource) {
        Option<Element> sopt1;
        // Same shape as sourceName but for the sheet attribute: a source with sheet set gives Some
        // of its value, otherwise the result is None.
        return (((sopt1 = (cacheSource.isEmpty() || cacheSource.get().hasAttribute("sheet") ? 
            cacheSource : 
            (Option) None$.MODULE$)).isEmpty()) ? 
            (Option) None$.MODULE$ : 
            new Some<String>(sopt1.get().getAttribute("sheet")));
    }
}
