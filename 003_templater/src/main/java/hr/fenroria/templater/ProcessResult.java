/*
 * Immutable holder that pairs a name and a value with the Namespace they came from.
 */
package hr.fenroria.templater;

final class ProcessResult {

  public final String name;
  public final String value;
  public final Namespace source;

  public ProcessResult(String name, String value, Namespace source) {
    this.name = name;
    this.value = value;
    this.source = source;
  }
}
