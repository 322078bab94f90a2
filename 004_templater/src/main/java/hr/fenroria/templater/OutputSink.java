/*
 * Callback that receives a name, a template, an array of document names and a data object.
 */
package hr.fenroria.templater;

interface OutputSink {
  void handle(String name, ITemplater template, String[] documents, Object data);
}
