/*
 * Receives each tag replacement, resize and duplication made during processing; duplicate returns
 * one recorder per copy.
 */
package hr.fenroria.templater;

interface Recorder {

  void replace(final String tag, final Object value);

  void replace(final String tag, final int occurrence, final Object value);

  void resize(final String[] tags, int count);

  void resize(final Templater.TagPosition[] tags, int count);

  Recorder[] duplicate(int count);

}
