/*
 * Rewrites the text of a changed SheetRenderer's matched elements. For each match, it sets the
 * element's text content to the match's text followed by the absolute form of its ref, then clears
 * changed so an unchanged renderer is skipped next time.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class TextContentUpdater extends AbstractFunction1<SheetRenderer, BoxedUnit> implements Serializable
{
    @Override
    public final BoxedUnit apply(SheetRenderer v1) {
        SheetRenderer renderer;
        if((renderer = v1).changed) {
            int index = 0;
            StringBuilder buffer = renderer.buffer;
            while(index < renderer.matches.length()) {
                SheetRenderer.Match match = (SheetRenderer.Match)renderer.matches.apply(index);
                index += 1;
                // The renderer's one shared buffer is emptied before each match, so text from the
                // previous match does not carry over.
                buffer.setLength(0);
                buffer.append(match.text);
                match.ref.appendAbsolute(buffer);
                match.element.setTextContent(buffer.toString());
            }
            renderer.changed = false;
        }
        return BoxedUnit.UNIT;
    }

    public TextContentUpdater() {
    }
}
