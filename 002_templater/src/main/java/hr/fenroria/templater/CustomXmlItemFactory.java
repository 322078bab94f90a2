/*
 * Adds a fresh custom XML settings part to an OPC package and returns that part's name. First it
 * adds an item part whose root is an empty templater-settings element. Next it adds an
 * item-properties part whose datastore item ID is a random uppercase GUID. The item is then linked
 * to its properties through relationship rId1, and the owner's targetName gets a customXml
 * relationship to the item. apply only delegates, so the factory also works as a lazy name
 * supplier.
 */
package hr.fenroria.templater;

import java.util.UUID;

import org.w3c.dom.Document;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.runtime.AbstractFunction0;

final class CustomXmlItemFactory extends AbstractFunction0<String> implements Serializable {
  public CustomXmlItemFactory(DocumentWriter owner, OpcPackage packageFile) {
    this.owner = owner;
    this.packageFile = packageFile;
  }

  public String createSettingsItem() {
    try {
      Document d = packageFile.documentBuilder.newDocument();
      d.appendChild(d.createElement("templater-settings"));
      TemplateSource item = packageFile.addXmlPart("customXml/item", "application/xml", d);
      TemplateSource itemProps = packageFile.addXmlPart("customXml/itemProps", "application/vnd.openxmlformats-officedocument.customXmlProperties+xml", packageFile.parseXml(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"\n<ds:datastoreItem xmlns:ds=\"http://schemas.openxmlformats.org/officeDocument/2006/customXml\" ds:itemID=\"{", "}\">\n\t<ds:schemaRefs/>\n</ds:datastoreItem>"})).s(Predef$.MODULE$.genericWrapArray(new Object[]{UUID.randomUUID().toString().toUpperCase()})).getBytes("UTF-8")));
      // The properties target is formed by putting a slash in front of the properties part's name.
      packageFile.createRelationshipElement(item.name, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps", new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"/", ""})).s(Predef$.MODULE$.genericWrapArray(new Object[]{itemProps.name})), "rId1");
      packageFile.addRelationship(owner.targetName, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml", item);
      return item.name;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  @Override public String apply() {
    return createSettingsItem();
  }

  // rethrows checked exceptions without declaring them
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  private final DocumentWriter owner;
  private final OpcPackage packageFile;
}
