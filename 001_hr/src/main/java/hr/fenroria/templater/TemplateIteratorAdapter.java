/*
 * Exposes a KeyIterator as a standard Iterator, so unread cursor keys can be drained like iterator
 * items during section rendering.
 */
package hr.fenroria.templater;

import java.util.Iterator;

final class TemplateIteratorAdapter implements Iterator<Object> {
  private final KeyIterator<?> source;

  public TemplateIteratorAdapter(KeyIterator<?> source) {
    this.source = source;
  }

  @Override
  public final boolean hasNext() {
    return source.hasMore();
  }

  @Override
  public final Object next() {
    return source.nextKey();
  }
}
