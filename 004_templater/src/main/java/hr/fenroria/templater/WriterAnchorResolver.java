/*
 * For a TemplateWriter, finds the element in the main document part that anchors the writer's
 * content and returns the triple (writer, isRoot, element). A writer whose mediaDir equals the
 * document part's name is the root, and it uses its scope's fallback element. Any other writer is
 * looked up first among relationships passing the A filters and then among those passing the B
 * filters. The Id of the matching relationship is then searched among the header reference
 * elements or the footer reference elements respectively. If neither relationship search finds a
 * match, IllegalArgumentException is thrown.
 */
package hr.fenroria.templater;

import java.util.Collection;

import org.w3c.dom.Element;

final class WriterAnchorResolver extends AbstractFunction implements UnaryFunction
{
    private final WordTemplater owner;
    @Override
    public final Object apply(Object o)
    {
        final TemplateWriter sc2 = (TemplateWriter)o;
        String mediaDir = sc2.mediaDir;
        String documentName = owner.source.getDocumentPart().name;
        boolean root;
        Element elem;
        // The comparison is null-safe: a null mediaDir counts as equal to a null document name.
        if(root = mediaDir == null ? documentName == null : mediaDir.equals(documentName))
        {
            elem = sc2.scope.fallbackElement;
        }
        else
        {
            // resolve the header or footer reference whose relationship targets the writer's part
            DocumentSource tmp = owner.source;
            RelationshipList partRels = tmp.packageReader.relationshipsOf(tmp.getDocumentPart().name);
            // mediaDir is reduced to a part name before it is compared with relationship targets.
            String partName = DomUtil.partNameOf(sc2.mediaDir);
            OptionalValue matchFoundIn;
            // Only a Box result counts as found; any other OptionalValue moves on to the second
            // search.
            if((matchFoundIn = ((RelationshipList)partRels.filter(new TypeAttributeFilterA())).find(new TargetMatchFilterA(partName))) instanceof Box)
            {
                String headerId = ((Element)((Box)matchFoundIn).value).getAttribute("Id");
                OptionalValue match = CollectionOps.first(Names.asIterable((Collection)DomUtil.MODULE$.findAll(tmp.getDocumentPart().document(), WordmlTags.MODULE$.headerReferenceTag)), new AttributeValueFilterA(headerId));
                ValueSupplier missing = new MissingHeaderSupplier(headerId);
                // When no header reference carries the Id, MissingHeaderSupplier is asked instead,
                // and its result is cast to Element.
                elem = (Element)(!match.isEmpty() ? match.get() : missing.get());
            }
            else
            {
                if(!((matchFoundIn = ((RelationshipList)partRels.filter(new TypeAttributeFilterB())).find(new TargetMatchFilterB(partName))) instanceof Box))
                {
                    // The message includes the writer's mediaDir so the unmatched part can be
                    // identified.
                    throw new IllegalArgumentException(new StringAppender().append("Can't find header or footer ").append(sc2.mediaDir).toString());
                }
                String footerId = ((Element)((Box)matchFoundIn).value).getAttribute("Id");
                OptionalValue match = CollectionOps.first(Names.asIterable((Collection)DomUtil.MODULE$.findAll(tmp.getDocumentPart().document(), WordmlTags.MODULE$.footerReferenceTag)), new AttributeValueFilterB(footerId));
                ValueSupplier missing = new MissingFooterSupplier(footerId);
                // Mirrors the header branch, using the footer reference tag and
                // MissingFooterSupplier.
                elem = (Element)(!match.isEmpty() ? match.get() : missing.get());
            }
        }
        return new Triple<>(sc2, root, elem);
    }
    public WriterAnchorResolver(WordTemplater owner)
    {
        this.owner = owner;
    }
}
