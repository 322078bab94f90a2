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
        return SequenceOps.super.unwrap(value);
    }

    @Override
    public final int sizeHint() {
        return SequenceOps.super.sizeHint();
    }

    @Override
    public int countMatches(ItemPredicate action,
                            int modCount) {
        return SequenceOps.super.countMatches(action, modCount);
    }

    @Override
    public int indexOfItem(Object key,
                           int hashOfKey) {
        return SequenceOps.super.indexOfItem(key, hashOfKey);
    }

    @Override
    public final int hashOf(Object value) {
        return SequenceOps.super.hashOf(value);
    }

    @Override
    public boolean matchesItem(Object key) {
        return SequenceOps.super.matchesItem(key);
    }

    @Override
    public final int shiftIndex(int index) {
        return SequenceOps.super.shiftIndex(index);
    }

    @Override
    public int sizeAt(int index) {
        return SequenceOps.super.sizeAt(index);
    }

    @Override
    public boolean isEmptyFlag() {
        return SequenceOps.super.isEmptyFlag();
    }

    @Override
    public boolean containsAll(ItemSource items) {
        return SequenceOps.super.containsAll(items);
    }

    @Override
    public boolean merge(IndexedView other,
                         ItemMerger merger) {
        return SequenceOps.super.merge(other, merger);
    }

    @Override
    public Object getAt(int index,
                        Object defaultValue) {
        return SequenceOps.super.getAt(index, defaultValue);
    }

    @Override
    public FlowView toFlowView() {

        return asView();
    }

    public AbstractDelegate() {
    }
}
