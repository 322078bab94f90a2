/*
 * Forwards each overridden method to the IndexedView default, settling the clash between what
 * BaseCollection supplies and what the interface defines. Several methods are final, so subclasses
 * cannot change how sizes, indexes and hashes are derived. toFlowView goes through asView, so a
 * subclass that overrides asView changes the flow view as well.
 */
package hr.fenroria.templater;

abstract class AbstractDelegate<A> extends BaseCollection<A> implements IndexedView {

    @Override
    public ViewOf<IndexedView> asView() {

        return IndexedView.super.asView();
    }

    @Override
    public boolean containsValue(Object value) {

        return IndexedView.super.containsValue(value);
    }

    @Override
    public boolean equals(Object obj) {

        return IndexedView.super.equals(obj);
    }

    @Override
    public int hashCode() {

        return IndexedView.super.hashCode();
    }

    @Override
    public String toString() {

        return IndexedView.super.toString();
    }

    @Override
    public String describe() {

        return IndexedView.super.describe();
    }

    @Override
    public final int mapIndex(int index) {

        return IndexShifter.super.shiftIndex(index);
    }

    @Override
    public Object unwrap(Object value) {
        return IndexedView.super.unwrap(value);
    }

    @Override
    public final int sizeHint() {
        return IndexedView.super.sizeHint();
    }

    @Override
    public int countMatches(ItemPredicate action,
                            int modCount) {
        return IndexedView.super.countMatches(action, modCount);
    }

    @Override
    public int indexOfItem(Object key,
                           int hashOfKey) {
        return IndexedView.super.indexOfItem(key, hashOfKey);
    }

    @Override
    public final int hashOf(Object value) {
        return IndexedView.super.hashOf(value);
    }

    @Override
    public boolean matchesItem(Object key) {
        return IndexedView.super.matchesItem(key);
    }

    @Override
    public final int shiftIndex(int index) {
        return IndexedView.super.shiftIndex(index);
    }

    @Override
    public int sizeAt(int index) {
        return IndexedView.super.sizeAt(index);
    }

    @Override
    public boolean isEmptyFlag() {
        return IndexedView.super.isEmptyFlag();
    }

    @Override
    public boolean containsAll(ItemSource items) {
        return IndexedView.super.containsAll(items);
    }

    /**
     * The supplied merger and the boolean result pass through to and from the IndexedView default
     * unchanged.
     */
    @Override
    public boolean merge(IndexedView other,
                         ItemMerger merger) {
        return IndexedView.super.merge(other, merger);
    }

    @Override
    public Object getAt(int index,
                        Object defaultValue) {
        return IndexedView.super.getAt(index, defaultValue);
    }

    /**
     * Dispatches through asView at run time, so in ExtendedDelegate this returns the TypedSequence
     * view.
     */
    @Override
    public FlowView toFlowView() {

        return asView();
    }

    public AbstractDelegate() {
    }
}
