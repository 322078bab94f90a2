/*
 * Reports whether a handler processed the named value.
 */
package hr.fenroria.templater;

import scala.Option;

interface FillHandler
{
  boolean handle(String name, ITemplater renderer, Object scope, Option<Object> dynamicCollection);
}
