/*
 * Passes a DocumentSource through DocxXmlUtils.identity and returns the result, giving a Function1
 * value wherever a DocumentSource-to-DocumentSource mapping is expected.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class NormalizeValueFunction extends AbstractFunction1<DocumentSource, DocumentSource> implements Serializable {

    @Override
    public final DocumentSource apply(DocumentSource v1) {
        DocumentSource bo1 = (DocumentSource) v1;
        return (DocumentSource) DocxXmlUtils.INSTANCE.identity(bo1);
    }

    public NormalizeValueFunction() {
    }
}
