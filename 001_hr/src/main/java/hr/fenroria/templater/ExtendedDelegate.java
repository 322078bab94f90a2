/*
 * Uses the TypedSequence default asView instead of the IndexedView one, and routes toFlowView
 * through it.
 */
package hr.fenroria.templater;

abstract class ExtendedDelegate<A> extends AbstractDelegate<A> implements TypedSequence<A> {

    @Override
    public ViewOf<TypedSequence> asView() {

        return TypedSequence.super.asView();
    }

    @Override
    public FlowView toFlowView() {

        return asView();
    }

    public ExtendedDelegate() {
    }
}
