/*
 * One method: process a source through a templater into the given output paths.
 */
package hr.fenroria.templater;

interface Renderer {
  void process(final String src, final ITemplater tmpl, final String[] outputPaths, final Object io);
}
