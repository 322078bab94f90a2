/*
 * Declares access to the field handlers assigned to a container.
 */
package hr.fenroria.templater;

interface TagContainer {
  /**
   * Gets handlers assigned to this container.
   *
   * @return Field handlers
   */
  public FieldHandler[] handlers();
}
