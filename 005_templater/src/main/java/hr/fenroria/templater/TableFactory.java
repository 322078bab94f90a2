/*
 * Adds a numbered table part under xl/tables, built from a template document, and links it from
 * the sheet under the given relationship id. It then stamps the next generated id and name onto
 * the new table root. The return value pairs the template's previous name with the new name and
 * part.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class TableFactory {
  public static TableFactory instance;

  static {
    // The constructor stores this single instance in instance when the class loads.
    new TableFactory();
  }

  public static RowInfo.TableInfo createTable(
          OpcPackage source,
          DocumentSource sheet,
          DocumentSource tmpl,
          IdGenerator ids,
          String tableRid) {

    DocumentSource tablePart = source.addNumberedPart(
            "xl/tables",
            "table",
            ContentTypes.INSTANCE.tableType,
            tmpl.getDocument(),
            ".xml");
    source.addRelationship(
            sheet.name,
            DocxXmlUtils.instance.tableRelType,
            "/" + tablePart.name, tableRid);
    IdGenerator.TableId tid = ids.nextTableId();

    Element tableElement = tablePart.getRootElement();
    // Read before the overwrite below, so callers can map the old table name to the new one.
    String oldName = tableElement.getAttribute("name");
    tableElement.setAttribute("id", Integer.toString(tid.index));
    tableElement.setAttribute("name", tid.name);
    tableElement.setAttribute("displayName", tid.name);

    return new RowInfo.TableInfo(oldName, tid.name, tablePart);
  }

  private TableFactory() {
    TableFactory.instance = this;
  }
}
