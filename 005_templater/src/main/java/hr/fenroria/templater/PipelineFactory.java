/*
 * Assembles one TemplateDocumentFactory from caller components and built-ins. Caller resolvers,
 * matchers and fill handlers always come first, with built-ins appended after them in each list. A
 * ReflectiveResolver is built over the resolvers and matchers, shared by every built-in fill
 * handler, and is itself the last fill handler. The resulting item list goes to the document
 * factory alongside a single TemplateFactory carrying the verifier, value functions, pattern and
 * resize limit.
 */
package hr.fenroria.templater;

import scala.Function1;
import scala.Predef$;
import scala.Serializable;
import scala.collection.Seq;
import scala.collection.immutable.Nil$;
import scala.collection.mutable.ArrayBuffer;
import scala.collection.mutable.ArrayBuffer$;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction0;
import scala.runtime.ObjectRef;
import scala.util.matching.Regex;

/**
 * Builds the pipeline by bundling resolvers and processors. 
 */
final class PipelineFactory {

    /**
     * The static initializer below calls this once, publishing the instance.
     */
    private PipelineFactory() {
        instance = this;
    }

    /**
     * Creates a document factory with the built-in and provided pipeline components.
     * 
     * @param verifier Signature verifier passed to the template factory.
     * @param resolvers Resolver expressions to be added to pipeline.
     * @param matchers Matcher expressions to be added to pipeline.
     * @param fillHandlers Expressions used to fill template document items.
     * @param functions Functions that manipulate template document values.
     * @param pattern The regular expression pattern for identifying the template tags.
     * @param limit Threshold for table resizing.
     */
    public static TemplateDocumentFactory create(SignatureVerifier verifier,
            Resolver[] resolvers, Matcher2[] matchers, FillHandler[] fillHandlers,
            Function1<Object, Object>[] functions, Regex pattern, int limit) {

        // create resolver list with custom resolvers
        final ArrayBuffer resolverBuffer = ((ArrayBuffer) (Object) ArrayBuffer$.MODULE$
                .apply((Seq) Nil$.MODULE$)).$plus$plus$eq(
                        Predef$.MODULE$.refArrayOps((Object[]) resolvers));

        // create matcher list with custom matchers
        final ArrayBuffer matcherBuffer = ((ArrayBuffer) (Object) ArrayBuffer$.MODULE$
                .apply((Seq) Nil$.MODULE$)).$plus$plus$eq(
                        Predef$.MODULE$.refArrayOps((Object[]) matchers));
        // Caller fill handlers start this buffer; the built-in ones are appended only after
        // rootResolver exists.
        final ArrayBuffer processorBuffer = ((ArrayBuffer) (Object) ArrayBuffer$.MODULE$
                .apply((Seq) Nil$.MODULE$)).$plus$plus$eq(
                        Predef$.MODULE$.refArrayOps((Object[]) fillHandlers));

        // add formatters to resolver list
        resolverBuffer.$plus$eq(BoolFormatter.instance);
        resolverBuffer.$plus$eq(DateOffset.instance);
        resolverBuffer.$plus$eq(DateFormatter.instance);
        resolverBuffer.$plus$eq(EmptyFallback.instance);
        resolverBuffer.$plus$eq(HideFormatter.instance);
        resolverBuffer.$plus$eq(JoinFormatter.instance);
        resolverBuffer.$plus$eq(PadLeftFormatter.instance);
        resolverBuffer.$plus$eq(PadRightFormatter.instance);
        resolverBuffer.$plus$eq(ValueFormatter.instance);
        resolverBuffer.$plus$eq(SubstringFormatter.instance);

        // add template handlers to matcher list
        matcherBuffer.$plus$eq(CollapseCondition.instance);
        // The collapse handlers go after any caller matchers.
        matcherBuffer.$plus$eq(CollapseIfEmpty.instance);
        matcherBuffer.$plus$eq(CollapseNestedCondition.instance);

        // the item list is created later, so the resolver gets it through a supplier
        final ObjectRef itemListRef = new ObjectRef(null);
        // Holds the ObjectRef rather than the list, so each apply reads whatever list is stored at
        // that moment; before the assignment below it returns null.
        final class ItemListSupplier extends AbstractFunction0<ItemList> implements Serializable {
            @Override
            public final ItemList apply() {
                return (ItemList) ItemListSupplier.this.holder.elem;
            }

            public ItemListSupplier(ObjectRef holder) {
                this.holder = holder;
            }

            private final ObjectRef holder;
        }
        // The built-in fill handlers and the item list both hold rootResolver, so it must be built
        // first; its supplier only yields the list after itemListRef.elem is set further down.
        ReflectiveResolver rootResolver = new ReflectiveResolver(new ItemListSupplier(itemListRef),
                (Resolver[]) resolverBuffer.toArray(ClassTag$.MODULE$.apply(Resolver.class)),
                (Matcher2[]) matcherBuffer.toArray(ClassTag$.MODULE$.apply(Matcher2.class)));

        // One ValueBinder is shared: it sits in the list on its own and is also handed to
        // TemplateArgExpanderWithSplit.
        ValueBinder filler = new ValueBinder(rootResolver);
        ArgExpander argExpander = new ArgExpander(rootResolver);

        // add built-in fill handlers
        processorBuffer.$plus$plus$eq(Predef$.MODULE$.refArrayOps((Object[]) new FillHandler[] {
                new ResultSetBinder(rootResolver), filler,
                new TemplateArgExpanderWithSplit(rootResolver, filler), argExpander,
                rootResolver }));

        // build the list of fill handlers
        itemListRef.elem = new ItemList((FillHandler[]) processorBuffer
                .toArray(ClassTag$.MODULE$.apply(FillHandler.class)));

        // create the factory pipeline
        return new TemplateDocumentFactory(
                new TemplateFactory[] { new TemplateFactory(verifier, functions, pattern,
                        limit) }, (ItemList) itemListRef.elem);

    }

    /**
     * Set by the private constructor; the class has no instance members, so create is used
     * statically.
     */
    public static PipelineFactory instance;

    static {
        new PipelineFactory();
    }

}
