/*
 * Writes a template package to an output stream and picks one of two paths on each call. The copy
 * path runs when the supplied name is empty, settings and the original bytes are present, and
 * validation or debugging is on. It rebuilds a separate copy of the package, fills that copy's
 * settings part with schema, log, tag, analysis, tag-management and alias data, and writes the
 * copy. Otherwise the name goes to onMissing, the schema section of the named schema part in the
 * original package may be stripped, and the original package is written.
 */
package hr.fenroria.templater;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Function0;
import scala.Function1;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.collection.immutable.StringOps;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class DocumentWriter extends AbstractFunction1<Option<Element>, OutputStream> implements Serializable {
  public DocumentWriter(OpcPackage pkg, Function0<String> nameSupplier, Option<TemplateLog> logSource, Option<EditorConfigurationBuilderImpl> settings, Option<byte[]> content, String targetName, Option<String> schemaName, Option<String> extra, Function0<OutputStream> outputSupplier, Function1<String, BoxedUnit> onMissing) {
    this.pkg = pkg;
    this.nameSupplier = nameSupplier;
    this.logSource = logSource;
    this.settings = settings;
    this.content = content;
    this.targetName = targetName;
    this.schemaName = schemaName;
    this.extra = extra;
    this.outputSupplier = outputSupplier;
    this.onMissing = onMissing;
  }

  /**
   * On the copy path the optional element becomes the new schema section; the result is whatever
   * writeTo returns for a freshly supplied stream.
   */
  @Override public OutputStream apply(Option<Element> log) {
    try {
      String name = nameSupplier.apply();
      // For example, name "" with debug true and content present takes the copy path, while a name
      // "x", or validating and debug both false, falls through to onMissing.
      if (!new StringOps(name).nonEmpty() && !settings.isEmpty() && !content.isEmpty()
          && (settings.get().validating || settings.get().debug)) {
        // work on a fresh package read from the original bytes
        OpcPackage copy = new OpcPackage(new ByteArrayInputStream(content.get()), pkg.builderFactory, pkg.context);
        CustomXmlItemFactory itemFactory = new CustomXmlItemFactory(this, copy);
        // An explicit schemaName wins; otherwise a settings item is added to the copy and looked
        // up by its returned name, and all later edits go to the copy.
        String partName = !schemaName.isEmpty() ? schemaName.get() : itemFactory.createSettingsItem();
        Option<TemplateSource> schema = copy.findPart(partName);
        // Built before the lookup but thrown only when nothing is found, with the message Unable
        // to find followed by partName.
        MissingPartError missingPartError = new MissingPartError(partName);
        if (!schema.isEmpty()) {
          TemplateSource source = schema.get();
          Element root = source.rootElement();
          Element schemaElem = XmlHelpers.DomUtil.firstChildNamed(DocxXmlUtils.asNode(root), "schema");
          Element logElem = XmlHelpers.DomUtil.firstChildNamed(DocxXmlUtils.asNode(root), "log");
          // With an element present, the schema section is replaced by it and default tags and
          // analysis apply; without one, the schema section is removed and both are applied with
          // false.
          if (log.isDefined()) {
            DocxXmlUtils.replaceSection(source, root, schemaElem, log.get(), "schema");
            DocxXmlUtils.applyTags(settings, source, DocxXmlUtils.defaultTags());
            DocxXmlUtils.applyAnalysis(settings, source, DocxXmlUtils.defaultAnalysis());
          } else {
            if (ElementUtil.isPresent(schemaElem)) {
              Node parentNode = ElementUtil.node(schemaElem).getParentNode();
              parentNode.removeChild(ElementUtil.node(schemaElem));
            }
            DocxXmlUtils.applyTags(settings, source, new Some(BoxesRunTime.boxToBoolean(false)));
            DocxXmlUtils.applyAnalysis(settings, source, new Some(BoxesRunTime.boxToBoolean(false)));
          }
          // The log section is filled only when debugging is on and a log source exists; in every
          // other case an existing log element is removed. A null conversion counts as having no
          // log.
          if (settings.get().debug && logSource.isDefined()) {
            Element logContent = logSource.get().toElement(copy.builderFactory.newDocumentBuilder(), copy.context);
            if (logContent == null) {
              if (ElementUtil.isPresent(logElem)) {
                Node parentNode = ElementUtil.node(logElem).getParentNode();
                parentNode.removeChild(ElementUtil.node(logElem));
              }
            } else {
              DocxXmlUtils.replaceSection(source, root, logElem, logContent, "log");
            }
          } else {
            if (ElementUtil.isPresent(logElem)) {
              Node parentNode = ElementUtil.node(logElem).getParentNode();
              parentNode.removeChild(ElementUtil.node(logElem));
            }
          }
          DocxXmlUtils.applyTagManagement(settings, source);
          // Aliases are merged under an existing aliases element, or one created by AliasesElementFactory
          // when none exists.
          if (settings.isDefined() && !settings.get().aliases.isEmpty()) {
            Element settingsRoot = source.rootElement();
            Element aliases = ElementUtil.orElse(XmlHelpers.DomUtil.firstChildNamed(DocxXmlUtils.asNode(settingsRoot), "aliases"), new AliasesElementFactory(source, settingsRoot));
            ArrayList existing = XmlHelpers.DomUtil.childElements(DocxXmlUtils.asNode(aliases));
            ScalaHelpers.Each.foreach(JavaCollections.wrap(settings.get().aliases.entrySet()), new AliasMerger(source, aliases, existing));
          }
          // The copy is written rather than pkg, so the original package object keeps its earlier
          // state.
          return copy.writeTo(outputSupplier.apply(), extra);
        }
        throw missingPartError.buildError();
      }
      // Reached when the copy path's conditions fail; the name, which may be empty, goes to
      // onMissing before anything is written.
      onMissing.apply(name);
      if (schemaName.isDefined()) {
        // Here the original package is edited in place, and a missing named schema part stops the
        // write.
        Option<TemplateSource> schema = pkg.findPart(schemaName.get());
        MissingSchemaError missingSchemaError = new MissingSchemaError(this);
        if (schema.isEmpty()) {
          throw missingSchemaError.buildError();
        }
        TemplateSource source = schema.get();
        Element schemaElem = XmlHelpers.DomUtil.firstChildNamed(DocxXmlUtils.asNode(source.rootElement()), "schema");
        if (ElementUtil.isPresent(schemaElem)) {
          Node parentNode = ElementUtil.node(schemaElem).getParentNode();
          parentNode.removeChild(ElementUtil.node(schemaElem));
        }
        DocxXmlUtils.applyTags(settings, source, new Some(BoxesRunTime.boxToBoolean(false)));
        DocxXmlUtils.applyAnalysis(settings, source, new Some(BoxesRunTime.boxToBoolean(false)));
        DocxXmlUtils.applyTagManagement(settings, source);
      }
      return pkg.writeTo(outputSupplier.apply(), extra);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // rethrows checked exceptions without declaring them
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  private final OpcPackage pkg;
  private final Function0<String> nameSupplier;
  private final Option<TemplateLog> logSource;
  private final Option<EditorConfigurationBuilderImpl> settings;
  private final Option<byte[]> content;
  public final String targetName;
  public final Option<String> schemaName;
  private final Option<String> extra;
  private final Function0<OutputStream> outputSupplier;
  private final Function1<String, BoxedUnit> onMissing;
}
