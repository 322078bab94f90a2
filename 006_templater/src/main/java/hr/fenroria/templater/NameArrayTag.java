/*
 * Records a tag carrying an array of names plus two integer slots.
 */
package hr.fenroria.templater;

final class NameArrayTag
  implements TagEntry
{
  public String[] names;
  public int index;
  public int position;
}
