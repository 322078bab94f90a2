/*
 * Pairs a DOM element with a name, and offers a static entry point that builds a DocumentFactory
 * by forwarding every setting unchanged, in the same order, to the shared HandlerAssembler.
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

import org.w3c.dom.Element;

import scala.Function3;

final class ElementRef {
    public final Element element;
    public final String name;

    /**
     * Both values are stored as given; neither is checked for null.
     */
    public ElementRef(final Element element, final String name) {
        this.element = element;
        this.name = name;
    }

    /**
     * Pure pass-through: the caller's lists are handed on as they are, so the assembler's
     * additions of built-in transforms, filters and tag handlers land in those same lists. Reading
     * HandlerAssembler.instance triggers that class's initialisation, which sets the field, so it
     * is available here.
     */
    public static DocumentFactory build(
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
            , final IDocumentFactoryBuilder.SvgConverter svgConverter
            , final char startSig
            , final char endSig
            , final X509Certificate cert
            , final PrivateKey privateKey) {
        return HandlerAssembler.instance.assemble(
                licenseChecker
                , editorConfigurationBuilderImpl
                , refTransforms
                , filters
                , qItems
                , pItems
                , globalFunctions
                , functionRegex
                , functionArgs
                , forceGC
                , renderer
                , AddSys
                , addFilters
                , addTags
                , builderFactory
                , transformerFactory
                , batchSize
                , extensions
                , svgConverter
                , startSig
                , endSig
                , cert
                , privateKey);
    }
}
