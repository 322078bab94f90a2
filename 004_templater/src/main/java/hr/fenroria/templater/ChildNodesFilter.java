/*
 * Tests whether the SectionEntry in the second slot of a pair has child nodes; a null pair or null
 * first slot throws MatchError.
 */
package hr.fenroria.templater;

final class ChildNodesFilter extends AbstractFunction1 implements Serializable {
    @Override
    public final Object apply(Object o) {
        Tuple2 tuple2;
        if ((tuple2 = (Tuple2) o) != null && tuple2._1() != null)
            return ((TemplateProcessor.SectionEntry) tuple2._2()).element.hasChildNodes();
        else
            throw new MatchError(tuple2);
    }
}
