package hr.fenroria.templater;

/**
 * A predicate function that is true for a TemplateCell whose part equals the sheet given at
 * construction; two nulls count as a match.
 */
final class SheetMatcher extends AbstractFunction implements Mapper {

	private final DocumentSource sheet;

	@Override
	public final Object apply(Object input) {
		TemplateCell cell = (TemplateCell) input; 		
		return (cell.part == null ? sheet == null : cell.part.equals(sheet));
	}

	public SheetMatcher(DocumentSource sheet) {
		this.sheet = sheet;
	}
}
