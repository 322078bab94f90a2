/*
 * Walks a pivot cache definition down to its worksheet source element and reads that element's
 * "name" and "sheet" attributes. Each step yields None when the element or the attribute is
 * missing, so callers only deal with options.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.None$;
import scala.Option;
import scala.Option$;
import scala.Some;

final class RelIds$ {
    public static RelIds$ INSTANCE;

    static {
        new RelIds$();
    }

    public static Option<Element> findCacheSource(Element cacheDefinition) {
        final Element cacheSource = DomUtil.instance.firstChildNamed(cacheDefinition, "cacheSource");
        Option option;
        // Option.apply turns a null child into None, so a missing cacheSource or worksheetSource
        // element gives None rather than an exception.
        if (!(option = Option$.MODULE$.apply(cacheSource)).isEmpty()) {
            final Element source = (Element) option.get();
            final Element worksheetSource = DomUtil.instance.firstChildNamed(source, "worksheetSource");
            return (Option) Option$.MODULE$.apply(worksheetSource);
        }
        return (Option) None$.MODULE$;
    }

    public static Option<String> cacheName(Option<Element> refCache) {
        // DOM getAttribute returns an empty string for a missing attribute. Turning an element
        // without "name" into None first means the result is never Some("").
        if (!(refCache.isEmpty() || refCache.get().hasAttribute("name")))
            refCache = (Option) None$.MODULE$;
        return (refCache.isEmpty() ? (Option) None$.MODULE$
                        : new Some<String>(refCache.get().getAttribute("name"))
        );
    }

    public static Option<String> cacheSheet(Option<Element> refCache) {
        // This follows the same rule for "sheet", so PageBinding skips the sheet lookup when the
        // attribute is absent.
        if (!(refCache.isEmpty() || refCache.get().hasAttribute("sheet")))
            refCache = (Option) None$.MODULE$;
        return (refCache.isEmpty() ? (Option) None$.MODULE$
                        : new Some<String>(refCache.get().getAttribute("sheet"))
        );
    }

    private RelIds$() {
        INSTANCE = this;
    }
}
