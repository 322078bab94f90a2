/*
 * Wraps one template source and drives it through rendering. The constructor asks each factory in
 * turn to accept the source and keeps the first result, whose templater and output factory the
 * other methods use. process hands data to the range binders with a render context that either
 * records values into the optional schema builder or ignores them. flush then builds a schema
 * element when a builder exists and passes it, or None, to the output factory, which yields the
 * finished stream.
 */
package hr.fenroria.templater;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSetMetaData;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;

import scala.Function0;
import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Some;
import scala.StringContext;
import scala.runtime.AbstractFunction1;

final class DocumentTemplate implements ITemplateDocument {

    /**
     * Render context that ignores every call; addChild returns this same instance, so nested
     * traversal continues without allocating anything.
     */
    public static final class NoopVisitor implements RenderContext {
        @Override
        public final RenderContext addChild(final String key, final Object value, final String[] dependencyKeys) {
            return this;
        }

        @Override
        public final void setValueClass(final Class<?> valueClass, final Map<String, Class<?>> indexedTypes) {
        }

        @Override
        public final void setKeys(final Set<?> tmpObjectKeys) {
        }

        @Override
        public final void fillFromMap(final Map<String, Object> tmpMap) {
        }

        @Override
        public final void fillFromScalaMap(final scala.collection.Map<String, Object> objectObjectMap) {
        }

        @Override
        public final void setMetaData(final ResultSetMetaData result) {
        }

        @Override
        public final void setDeclaredType(final Class<?> Clazz, final Map<String, Class<?>> indexedTypes) {
        }
    }

    private final Option<EditorSchemaBuilder> context;
    private final ITemplater templater;
    private String name;
    private final TemplaterFactory.FactoryResult extension;

    private final DocumentBuilderFactory builderFactory;
    private final TransformerFactory transformerFactory;
    private final RangePartSource handlers;

    @Override
    public final ITemplater templater() {
        return templater;
    }

    @Override
    public final <T> ITemplateDocument process(final T data) {
        final RenderContext ctx;
        // With a schema builder, each processed value gets its own collector, registered in the
        // builder's valueCollectors so that flush can include it in the schema element.
        if (context.isDefined()) {
            final EditorSchemaBuilder schemaBuilder = context.get();
            final EditorSchemaBuilder.ValueCollector collector = schemaBuilder.new ValueCollector(data, false);
            schemaBuilder.valueCollectors.add(collector);
            ctx = collector;
        } else {
            ctx = TemplateHolder.instance.noopVisitor;
        }
        // Scala find stops at the first binder whose bind result is true, so later parts are tried
        // only when earlier ones decline; each bind gets an empty first argument and no parent
        // option.
        Predef$.MODULE$.refArrayOps(handlers.getParts()).find(new AbstractFunction1<Binder, Object>() {
            @Override
            public final Object apply(final Binder v1) {
                return v1.bind("", templater(), data, (Option) None$.MODULE$, ctx);
            }
        });
        return this;
    }

    @Override
    public final OutputStream flush() {
        try {
            final Option schemaElement;
            if (context.isDefined()) {
                // We need schema data
                final EditorSchemaBuilder schemaBuilder = context.get();
                // A new DocumentBuilder is created on each flush.
                schemaElement = new Some(schemaBuilder.toSchemaElement(builderFactory.newDocumentBuilder(), transformerFactory));
            } else {
                schemaElement = None$.MODULE$;
            }
            return (OutputStream) extension.outputFactory.apply(schemaElement);
        } catch (final Throwable e) {
            // Checked exceptions from parsing or output pass through unwrapped.
            throw rethrow(e);
        }
    }

    public DocumentTemplate(final Option<EditorSchemaBuilder> context, final InputStream src, final Function0<OutputStream> outputStreamFactory
            , final String name, final TemplaterFactory[] factories, final RangePartSource handlers, final DocumentBuilderFactory builderFactory, final TransformerFactory transformerFactory) {
        this.context = context;
        this.name = name;
        this.handlers = handlers;
        this.builderFactory = builderFactory;
        this.transformerFactory = transformerFactory;
        int i = 0;
        Option<TemplaterFactory.FactoryResult> opt = (Option) None$.MODULE$;
        // Factories are tried in array order; the first defined result wins and later factories
        // are not asked. An empty array falls straight through to the exception below.
        while (opt.isEmpty() && i < factories.length) {
            opt = factories[i].create(src, outputStreamFactory, name);
            i++;
        }
        if (opt.isEmpty()) {
            throw new IllegalArgumentException(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Unsupported extension ", ""})).s(Predef$.MODULE$.genericWrapArray(new Object[]{name})));
        }
        extension = opt.get();
        templater = extension.templater;
    }

    /**
     * T is inferred as an unchecked type, so any Throwable, checked or not, is thrown as it is
     * without wrapping; the RuntimeException return type only lets callers write throw rethrow(e),
     * since the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }
}
