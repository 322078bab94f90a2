/*
 * Reports whether a TemplateCell carries the "whole-column" tag, using its isTagIn check.
 */
package hr.fenroria.templater;

final class ExtractWholeColumnFlag extends AbstractFunction implements Mapper {

	@Override
	public final Object apply(Object cell) {
		return ((TemplateCell) cell).isTagIn("whole-column");
	}

	public ExtractWholeColumnFlag() {}

}
