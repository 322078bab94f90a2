/*
 * Maps a DOM element to the ElementInfo that ElementInfo.of builds for it.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class NotesToRemapCheck extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return ElementInfo.of((Element) o);
    }
    public NotesToRemapCheck()
    {
    }
}
