package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Function1;
import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

/**
 * Resolves one element/text pair into at most one Placeholder for a given name. The lowercased
 * name is looked up among the templates of the owning EntryResolver. A match is passed through
 * SheetNameStripper and that result through CellRefMapper, both constructed with this lookup so
 * they can reach its pair and owner.
 */
final class EntryLookup extends AbstractFunction1<String, Option<TemplateParser.Placeholder>> implements Serializable {
	public EntryLookup(TemplateParser.EntryResolver owner, Tuple2<Element, String> pair) {
		this.pair = pair;
		this.owner = owner;
	}

	public Option<TemplateParser.Placeholder> lookup(String name) {
		Function1 stripSheetName = new SheetNameStripper(this);
		Option<DocumentSource> template = owner.templatesByKey.get(name.toLowerCase());
		// An unknown name stops here with None, so the stripper and mapper run only for names that
		// match a template.
		Option stripped = template.isEmpty() ? (Option) None$.MODULE$ : new Some(stripSheetName.apply(template.get()));

		Function1 mapCellRef = new CellRefMapper(this);
		return stripped.isEmpty() ? (Option) None$.MODULE$ : new Some(mapCellRef.apply(stripped.get()));
	}

	@Override
	public Option<TemplateParser.Placeholder> apply(String name) {
		return lookup(name);
	}

	public final TemplateParser.EntryResolver owner;
	public final Tuple2<Element, String> pair;
}
