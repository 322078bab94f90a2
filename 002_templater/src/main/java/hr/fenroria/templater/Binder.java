/*
 * Single-method contract taking key, templater, data, optional name, render context.
 */
package hr.fenroria.templater;

import scala.Option;

interface Binder {
    boolean tryHandle(String key, ITemplater templater, Object data, Option<Object> name2, RenderContext ctx);
}
