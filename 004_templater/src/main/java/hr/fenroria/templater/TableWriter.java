/*
 * Adds a new table part to the workbook, copied from a template table document, and links it from
 * the sheet part env under relId. A unique display name, "Table" plus a number, is drawn from the
 * shared Flags counter and name set. It is written as the table's id, name and displayName, and
 * the returned TableInfo keeps the template's own name beside it.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class TableWriter {
    public static TableWriter MODULE$;

    static {
        new TableWriter();
    }

    public static TableTemplate.TableInfo createTable(final Workbook workbook,
                                                      final DocumentSource env,
                                                      final DocumentSource template,
                                                      final Flags flags,
                                                      final String relId) {
        DocumentSource part = workbook.createPart("xl/tables", "table", ContentTypes.MODULE$.tableContentType, template.document(), ".xml");
        workbook.addRelationship(env.path, DomUtil.MODULE$.tableRelationType, "/" + part.path, relId);
        int id;
        String displayName;
        // take the next free table number
        do {
            // The counter advances on every try. With counter 3 and Table3 already taken, Table4
            // is used and the counter ends at 5.
            id = flags.counter;
            flags.counter += 1;
            displayName = "Table" + id;
        } while (flags.names.contains(displayName));

        flags.names.add(displayName);
        final Flags.Entry flagEntry = new Flags.Entry(displayName, id);
        final Element element = part.rootElement();
        final String name = element.getAttribute("name");
        element.setAttribute("id", Integer.valueOf(flagEntry.id).toString());
        element.setAttribute("name", flagEntry.name);
        element.setAttribute("displayName", flagEntry.name);
        return new TableTemplate.TableInfo(name, flagEntry.name, part);
    }

    private TableWriter() {
        TableWriter.MODULE$ = this;
    }
}
