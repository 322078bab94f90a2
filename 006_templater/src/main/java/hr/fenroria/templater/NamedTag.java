/*
 * Records a tag with a name, one integer slot and a wrapped value.
 */
package hr.fenroria.templater;

final class NamedTag
  implements TagEntry
{
  public String name;
  public int index;
  public ValueHolder value;
}
