/*
 * Adds the list-view interface to the indexed mapped view it extends, so a mapped indexed
 * collection can be used as a list. Where the parent and ListView both supply a method, each
 * override here picks the ListView default. The untyped and IndexedView-returning operations
 * (slice, filter, take, drop, dropLast, append) each call the matching ...List method. Every
 * derived view therefore comes out as a ListView, and a subclass that overrides a ...List method
 * changes both forms at once.
 */
package hr.fenroria.templater;

class MappedSequence<A, B> extends MappedSuffixView<A, B> implements ListView<B> {
    @Override
    public final ListView<B> asListView() {
        return ListView.super.asListView();
    }

    @Override
    public Cursor<B> cursor() {
        return ListView.super.cursor();
    }

    @Override
    public ListView appendList(Object element) {
        return ListView.super.appendList(element);
    }

    @Override
    public ListView<B> dropList(int count) {
        return ListView.super.dropList(count);
    }

    @Override
    public ListView<B> takeList(int count) {
        return ListView.super.takeList(count);
    }

    @Override
    public ListView<B> dropLastList(int count) {
        return ListView.super.dropLastList(count);
    }

    @Override
    public ListView filterList(Mapper mapper) {
        return ListView.super.filterList(mapper);
    }

    @Override
    public ListView<B> sliceList(int from, int to) {
        return ListView.super.sliceList(from, to);
    }

    /**
     * describe, first, last, resolveIndex, knownSize and asListView are final from here on, so
     * subclasses such as the cached variant keep the ListView behaviour for these.
     */
    @Override
    public final String describe() {
        return ListView.super.describe();
    }

    @Override
    public final B first() {
        return ListView.super.first();
    }

    @Override
    public final B last() {
        return ListView.super.last();
    }

    @Override
    public final int resolveIndex(int index) {
        return ListView.super.resolveIndex(index);
    }

    @Override
    public final int knownSize() {
        return ListView.super.knownSize();
    }

    /**
     * Calls sliceList through normal dispatch rather than the ListView default directly, so an
     * override of sliceList in a subclass also governs slice.
     */
    @Override
    public Object slice(int from, int to) {
        return sliceList(from, to);
    }

    @Override
    public IndexedView filterView(Mapper mapper) {
        return filterList(mapper);
    }

    @Override
    public Object filter(Mapper mapper) {
        return filterList(mapper);
    }

    @Override
    public IndexedView dropLastView(int count) {
        return dropLastList(count);
    }

    @Override
    public Object dropLast(int count) {
        return dropLastList(count);
    }

    @Override
    public IndexedView takeView(int count) {
        return takeList(count);
    }

    @Override
    public Object take(int count) {
        return takeList(count);
    }

    @Override
    public IndexedView dropView(int count) {
        return dropList(count);
    }

    @Override
    public Object drop(int count) {
        return dropList(count);
    }

    @Override
    public Object append(Object element) {
        return appendList(element);
    }

    @Override
    public IndexedView appendView(Object element) {
        return appendList(element);
    }

    /**
     * Passes source and mapper unchanged to the parent; the mapper is not run here.
     */
    public MappedSequence(IndexedCollection<A, ?, Object> source, Mapper<A, B> mapper) {
        super(source, mapper);
    }
}
