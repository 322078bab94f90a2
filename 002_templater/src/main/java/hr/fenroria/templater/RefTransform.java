/*
 * Declares one callback mapping template and target references, plus their texts, to a result.
 */
package hr.fenroria.templater;

interface RefTransform {
  Object transform(Object tmpRef, Object targetRef, String tmpText, String targetText);
}
