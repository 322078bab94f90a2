/*
 * Maps each node of a node stream through NodeExtractor and collects the results into a Java list.
 */
package hr.fenroria.templater;

final class NodeStreamToList extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        NodeStream stream = (NodeStream)o;
        return Stream2.toList(Names.asJava((NodeStream)stream.map(new NodeExtractor(), Scheduler.MODULE$.builder())));
    }
    public NodeStreamToList()
    {
    }
}
