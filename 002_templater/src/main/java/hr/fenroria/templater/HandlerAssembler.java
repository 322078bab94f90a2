/*
 * Wires the template engine's handlers into a DocumentFactory. assemble appends optional built-in
 * reference transforms, filters and tag handlers to the caller's lists, builds a TagResolver and
 * several binders that share it, and folds all binders into one CompositeBinder that also serves
 * as the resolver's range source. It then packages an SVG converter, a schema-builder factory and
 * an optional certificate pair into a single TemplaterFactoryImpl, and returns a DocumentFactory
 * holding these together with the XML factories.
 */
package hr.fenroria.templater;

import java.lang.reflect.Member;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;

import scala.Function3;
import scala.None$;
import scala.Option;
import scala.Option$;
import scala.Predef;
import scala.Predef$;
import scala.Some;
import scala.Tuple2;
import scala.runtime.AbstractFunction0;
import scala.runtime.AbstractFunction1;
import scala.runtime.ObjectRef;

final class HandlerAssembler {

    public static HandlerAssembler instance;

    static {
        new HandlerAssembler();
    }

    {
        instance = this;
    }

    /**
     * These empty arrays serve only as type templates for ArrayList.toArray, which then allocates
     * a correctly sized array of that element type.
     */
    private final RefTransform[] rItems = new RefTransform[]{};

    private final Filter[] oItems = new Filter[]{};

    private final TagHandler[] qItems = new TagHandler[]{};

    private final Binder[] pItems = new Binder[]{};

    public final DocumentFactory assemble(
            final LicenseChecker licenseChecker
            , final EditorConfigurationBuilderImpl editorConfigurationBuilderImpl
            , final ArrayList<RefTransform> refTransforms
            , final ArrayList<Filter> filters
            , final ArrayList<TagHandler> qItems
            , final ArrayList<Binder> pItems
            , final Function3<Object, String, String[], Object>[] globalFunctions
            , final Pattern functionRegex
            , final int functionArgs
            , final boolean forceGC
            , final Renderer renderer
            , final boolean AddSys
            , final boolean addFilters
            , final boolean addTags
            , final DocumentBuilderFactory builderFactory
            , final TransformerFactory transformerFactory
            , final int batchSize
            , final HashSet<Member> extensions
            , final IDocumentFactoryBuilder.SvgConverter svgc
            , final char startSig
            , final char endSig
            , final X509Certificate cert
            , final PrivateKey privateKey) {
        // The lists are changed in place; built-ins are appended after any entries the caller
        // supplied, in the order shown.
        if (AddSys) {
            refTransforms.add(TopSelector.TopSelector);
            refTransforms.add(IndexSelectFilter.IndexSelectFilter);
        }
        if (addFilters) {
            filters.add(BoolModifier.BoolModifier);
            filters.add(DateOffsetModifier.DateOffsetModifier);
            filters.add(DateFormatModifier.DateFormatModifier);
            filters.add(EmptyFilter.EmptyFilter);
            filters.add(HideFilter.HideFilter);
            filters.add(JoinFilter.JoinFilter);
            filters.add(PadLeftFilter.PadLeftFilter);
            filters.add(PadRightFilter.PadRightFilter);
            filters.add(FormatFilter.INSTANCE);
            filters.add(SubstringFilter.SubstringFilter);
        }
        if (addTags) {
            qItems.add(CollapseTagHandler.CollapseTagHandler);
            qItems.add(CollapseToTagHandler.CollapseToTagHandler);
            qItems.add(new CollapseNestedTagHandler(startSig));
        }
        // TagResolver and the CompositeBinder need each other: the resolver gets a function that
        // reads this holder when called, and the holder is filled below only after the composite
        // exists. Calling that function before then yields null.
        final ObjectRef assignTarget = new ObjectRef((Object) null);
        final RefTransform[] t = refTransforms.toArray(rItems);
        final TagResolver tagResolver = new TagResolver(new AbstractFunction0<RangePartSource>() {
            @Override
            public final RangePartSource apply() {
                return (RangePartSource) assignTarget.elem;
            }
        }, t, filters.toArray(oItems), qItems.toArray(HandlerAssembler.this.qItems),     renderer, forceGC, extensions, startSig, endSig);
        final TemplateBinder2 templateBinder2 = new TemplateBinder2(tagResolver, t, renderer);
        final TemplateBinder templateBinder = new TemplateBinder(tagResolver, templateBinder2, renderer);
        // The four built-in binders follow any caller-supplied ones, and this list order is kept
        // in the composite's array; tagResolver is itself a binder and comes last.
        pItems.add(new ResultSetBinder(tagResolver, renderer, batchSize));
        pItems.add(templateBinder2);
        pItems.add(new ListBinder(tagResolver, templateBinder, renderer, batchSize));
        pItems.add(tagResolver);
        // The parameters qItems and pItems hide the fields of the same name, so
        // HandlerAssembler.this selects the empty template arrays.
        assignTarget.elem = new CompositeBinder(pItems.toArray(HandlerAssembler.this.pItems));

        final AbstractFunction1<Document, Option<ImageInfo>> fontResolver = new AbstractFunction1<Document, Option<ImageInfo>>() {
            @Override
            public final Option<ImageInfo> apply(final Document dom) {
                // Option.apply maps a null result from the converter to None.
                final ImageInfo imageInfo = svgc.convert(dom);
                return Option$.MODULE$.apply(imageInfo);
            }
        };
        final AbstractFunction0<Option<EditorSchemaBuilder>> createContext = new AbstractFunction0<Option<EditorSchemaBuilder>>() {
            @Override
            public final Option<EditorSchemaBuilder> apply() {
                // Each call builds a new schema builder, but only when a configuration was given
                // and its validating flag is set; otherwise no schema is collected.
                if (editorConfigurationBuilderImpl != null && editorConfigurationBuilderImpl.validating) {
                    return new Some<EditorSchemaBuilder>(new EditorSchemaBuilder(extensions, editorConfigurationBuilderImpl.metadataProvider, endSig));
                } else {
                    return (Option) None$.MODULE$;
                }
            }
        };
        final Option<Tuple2<X509Certificate, PrivateKey>> certPK;
        // Signing data is passed on only when both certificate and key are present; one without
        // the other gives None.
        if (cert == null || privateKey == null) {
            certPK = (Option) None$.MODULE$;
        } else {
            certPK = new Some(Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc(cert), privateKey));
        }
        // The composite binder is handed over as the range part source, and the configuration is
        // wrapped with Option.apply, so a null configuration becomes None.
        return new DocumentFactory(createContext
                , new TemplaterFactory[]{
                new TemplaterFactoryImpl(
                        licenseChecker
                        , Option$.MODULE$.apply(editorConfigurationBuilderImpl)
                        , globalFunctions
                        , functionRegex
                        , functionArgs
                        , batchSize
                        , builderFactory
                        , transformerFactory
                        , fontResolver
                        , certPK
                )
        }
                , (RangePartSource) assignTarget.elem
                , builderFactory
                , transformerFactory);
    }

    private HandlerAssembler() {
    }
}
