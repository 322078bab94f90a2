/*
 * Records a tag with a name, two integer slots and a wrapped value.
 */
package hr.fenroria.templater;

final class IndexedTag
  implements TagEntry
{
  public String name;
  public int index;
  public int position;
  public ValueHolder value;
}
