/*
 * Records a tag holding an array of template positions with an index and count.
 */
package hr.fenroria.templater;

final class PositionArrayTag
  implements TagEntry
{
  public Templater.TagPosition[] positions;
  public int index;
  public int count;
}
