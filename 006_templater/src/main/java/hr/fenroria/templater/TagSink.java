/*
 * Receives values, name arrays, position arrays and nested blocks, one sink per block entry.
 */
package hr.fenroria.templater;

interface TagSink
{
  void addValue(String name, Object value);

  void addIndexedValue(String name, int index, Object value);

  void addNames(String[] names, int count);

  void addPositions(Templater.TagPosition[] positions, int count);

  TagSink[] openBlock(int count);
}
