/*
 * Reads the pivot cache definition XML. findCacheSource descends from the definition to its
 * worksheetSource element, and the two getters read that element's name or sheet attribute. Each
 * step yields empty when the element or attribute is missing.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class CacheSources {

    public static CacheSources MODULE$ = new CacheSources();

    private CacheSources() { }

    public static Optional<Element> findCacheSource(Element cacheDef) {
        Element cacheSourceElement = DomElements.firstChildNamed(cacheDef, "cacheSource");
        Optional cacheSourceOpt = OptionUtil.toOptional(cacheSourceElement);
        // The worksheetSource element is looked for only under an existing cacheSource child;
        // otherwise the shared empty optional is returned.
        if (!cacheSourceOpt.isEmpty()) {
            Element worksheetSource = DomElements.firstChildNamed((Element) cacheSourceOpt.get(), "worksheetSource");
            return (Optional) OptionUtil.toOptional(worksheetSource);
        }
        return (Optional<Element>) (Optional) OptionalEmpty.MODULE$;
    }

    public static Optional<String> getSourceName(Optional<Element> cacheSource) {
        // A present element that lacks the attribute is collapsed to empty, so a missing attribute
        // gives empty rather than an empty-string value.
        Optional sourceElement = !cacheSource.isEmpty() && !cacheSource.get().hasAttribute("name") ?
                OptionalEmpty.MODULE$ : cacheSource;
        if (!sourceElement.isEmpty()) {
            return new OptionalValue<>(((Element) sourceElement.get()).getAttribute("name"));
        }
        return (Optional<String>) (Optional) OptionalEmpty.MODULE$;
    }

    public static Optional<String> getSourceSheet(Optional<Element> cacheSource) {
        Optional sourceElement = !cacheSource.isEmpty() && !cacheSource.get().hasAttribute("sheet") ?
                OptionalEmpty.MODULE$ : cacheSource;
        if (!sourceElement.isEmpty()) {
            return new OptionalValue<>(((Element) sourceElement.get()).getAttribute("sheet"));
        }
        return (Optional<String>) (Optional) OptionalEmpty.MODULE$;
    }

}
