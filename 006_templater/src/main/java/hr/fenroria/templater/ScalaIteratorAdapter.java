/*
 * Wraps a Scala iterator as a java.util.Iterator by forwarding hasNext and next, so the unread
 * rest of a Scala collection can be stored as a ValueGroup's pending Java iterator.
 */
package hr.fenroria.templater;

import java.util.Iterator;

final class ScalaIteratorAdapter implements Iterator<Object> {
    private final scala.collection.Iterator<?> iterator;

    public ScalaIteratorAdapter(scala.collection.Iterator<?> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public Object next() {
        return iterator.next();
    }
}
