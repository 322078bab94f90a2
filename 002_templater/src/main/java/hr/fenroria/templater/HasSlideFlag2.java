/*
 * Performs the same check as HasSlideFlag, passing the literal "slide" to TemplatePart.hasFlag and
 * boxing the result.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/**
 * Tells whether a part carries the "slide" flag.
 */
final class HasSlideFlag2 extends AbstractFunction1<TemplatePart, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        return BoxesRunTime.boxToBoolean(((TemplatePart) v1).hasFlag("slide"));
    }

    /**
     * The class holds no fields, so every instance behaves alike.
     */
    public HasSlideFlag2() {
    }
}
