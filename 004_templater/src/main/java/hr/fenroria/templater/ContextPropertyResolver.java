/*
 * Resolves each property name string through the captured template context and returns the result
 * of resolve unchanged.
 */
package hr.fenroria.templater;

final class ContextPropertyResolver extends AbstractFunction implements Mapper
{
    private final TemplateContext resolver;

    @Override
    public final Object apply(Object v1)
    {
        String prop = (String) v1;
        return resolver.resolve(prop);
    }

    public ContextPropertyResolver(TemplateContext templatecontext)
    {
        super();
        resolver = templatecontext;
    }
}
