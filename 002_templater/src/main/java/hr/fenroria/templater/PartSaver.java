/*
 * Adapts a TemplateSource into a Scala one-argument function that passes the source, its content
 * array and that array's full length to a signature listener's onPart.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class PartSaver extends AbstractFunction1<OpcPackage.SignatureListener, BoxedUnit> implements Serializable {

    private final TemplateSource target;

    public PartSaver(final TemplateSource target) {
        this.target = target;
    }

    public final void writeTo(OpcPackage.SignatureListener listener) {
        listener.onPart(target, target.content, target.content.length);
    }

    @Override
    public final BoxedUnit apply(OpcPackage.SignatureListener listener) {
        writeTo(listener);
        return BoxedUnit.UNIT;
    }

}
