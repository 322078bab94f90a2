/*
 * Wraps a JAXP Transformer as a one-argument function. Given a SignatureListener, it passes that
 * transformer to the listener's onFinish and returns Scala's unit value.
 */
package hr.fenroria.templater;

import javax.xml.transform.Transformer;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class ApplyTransformer extends AbstractFunction1<OpenXmlPackage.SignatureListener, BoxedUnit> implements Serializable {
    public final Transformer transformer;

    @Override
    public final BoxedUnit apply(OpenXmlPackage.SignatureListener l) {
        l.onFinish(this.transformer);
        return BoxedUnit.UNIT;
    }

    public ApplyTransformer(Transformer transformer) {
        this.transformer = transformer;
    }
}
