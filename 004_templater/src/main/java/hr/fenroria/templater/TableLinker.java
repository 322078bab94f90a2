/*
 * Handles one table relationship element of a sheet. It removes the relationship with the same Id
 * from the sheet's rels part, then builds a table through TableWriter from the part that the
 * element's Target names under xl/tables/. It then points the element's Target at the new table
 * part and records the table info in the sheet's SheetTables.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class TableLinker extends AbstractFunction implements Mapper {
    private final TemplateContext context;
    private final DocumentSource sheet;
    private final TemplateContext.SheetTables target;

    @Override
    public final Object apply(Object value) {
      Element el = (Element) value;

      String id = el.getAttribute("Id");

      Workbook pkg = context.pkg;
      DocumentSource part = this.sheet;
      // Only the sheet's own rels part is searched; if it is absent, the removal is skipped and
      // the table is still created.
      String relsPath = RelsPaths.relsPathFor(part.systemId);
      Optional maybeRels = pkg.parts.find(new RelsPathMatcher(relsPath));
      RelIdMatcher predicate = new RelIdMatcher(id);
      // Detach the relationship with this id from the sheet's rels part
      if (!maybeRels.isEmpty()) {
        DocumentSource relsXml = (DocumentSource) maybeRels.get();
        Node root = relsXml.getDocument().getDocumentElement();
        Element rel = null;
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
          if (!ElementOps.isNull(rel)) break;
          if (node instanceof Element) {
            Element candidate = (Element) node;
            String candidateId = candidate.getAttribute("Id");
            String expectedId = predicate.expectedId;
            if (candidateId == null ? expectedId == null : candidateId.equals(expectedId)) {
              rel = candidate;
            }
          }
        }
        if (ElementOps.isNotNull(rel)) {
          Element relsRoot = relsXml.getDocument().getDocumentElement();
          relsRoot.removeChild(rel);
        }
      }

      // The table part is resolved under xl/tables/ from the element's Target, with "table" passed
      // as the source label for a missing part.
      TableTemplate.TableInfo tableTemplate =
          TableWriter.createTable(
              this.context.pkg,
              this.sheet,
              context.resolveTarget("xl/tables/", el, "table"),
              context.model.referenceTracker,
              id);

      // Target now points at the new table part, with a leading slash added.
      el.setAttribute(
          "Target", new TextBuilder().append("/").append(tableTemplate.part.systemId).toString());

      // Returns the result of ArrayList.add, which is always true.
      return this.target.tableRefs.add(tableTemplate);
    }

    public TableLinker(
        TemplateContext context,
        DocumentSource sheet,
        TemplateContext.SheetTables target) {
      this.context = context;
      this.sheet = sheet;
      this.target = target;
    }
  }
