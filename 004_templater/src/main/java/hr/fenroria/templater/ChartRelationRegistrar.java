/*
 * For one package part, maps its relations through ElementMapper to at most one element and
 * resolves that element's Target against the part's own path. When the resolved part's root
 * carries the item id attribute, the source part is recorded as PartBindings in the shared
 * chartRelations map under that item id.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import org.w3c.dom.Element;

final class ChartRelationRegistrar extends AbstractFunction implements Mapper {
    public final TemplateRenderer renderer;
    /**
     * Filled by this function and keyed by item id; a later part with the same item id replaces
     * the earlier binding.
     */
    public final HashMap chartRelations;

    @Override
    public final Object apply(Object v1) {
        DocumentSource part = (DocumentSource) v1;
        ChartRelationRegistrar chartRelationRegistrar = this;
        // relationsOf yields an Optional; when it is empty, nothing is registered.
        Optional relations = renderer.packageReader.relationsOf(part.systemId).map(new ElementMapper());

        // Registers the relation target of a part under its item id
        final class TargetRegistrar extends AbstractFunction<Element, Object> implements Mapper {
            private final ChartRelationRegistrar outer;
            private final DocumentSource part;

            @Override
            public final Object apply(Element element) {
                DomUtil$ domUtil$ = DomUtil$.MODULE$;
                // The Target is relative, so it is resolved against the source part's systemId
                // before the store lookup.
                String target = DomUtil$.resolvePath(this.part.systemId, element.getAttribute("Target"));
                Optional found;
                Box box;
                Object result;
                // Both conditions must hold: the target part is in the store and its root element
                // has the item id attribute. Otherwise the result is UnitValue.VALUE.
                if ((found = outer.renderer.packageReader.store.find(new PartFinder(target))) instanceof Box
                        && ((DocumentSource) (box = (Box) found).value).getRootElement().hasAttribute(WordmlTags$.MODULE$.itemIdTag)) {
                    result = outer.chartRelations.put(((DocumentSource) box.value).getRootElement().getAttribute(WordmlTags$.MODULE$.itemIdTag), new TemplateRenderer.PartBindings(this.part));
                } else {
                    result = UnitValue.VALUE;
                }
                return result;
            }

            public TargetRegistrar(ChartRelationRegistrar outer, DocumentSource part) {
                if (outer == null) {
                    // throw null raises a NullPointerException when no outer instance is supplied.
                    throw null;
                }
                this.outer = outer;
                this.part = part;
            }
        }

        TargetRegistrar registrar = new TargetRegistrar(chartRelationRegistrar, part);
        if (!relations.isEmpty()) {
            registrar.apply((Element) relations.get());
        }
        return UnitValue.VALUE;
    }

    public ChartRelationRegistrar(TemplateRenderer renderer, HashMap chartRelations) {
        // throw null raises a NullPointerException when no renderer is supplied.
        if (renderer == null) {
            throw null;
        }
        this.renderer = renderer;
        this.chartRelations = chartRelations;
    }
}
