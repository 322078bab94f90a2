/*
 * Scans the chart formula elements of a source document and turns each usable one into a
 * Placeholder tied to a matching candidate source. The constructor does all the work. It keys the
 * candidates by the lowercased keyMapper result of their names, then pairs each formula element
 * with its text and drops pairs that fail ExclamationFilter. It resolves the remaining pairs
 * through EntryResolver and EntryLookup, which read the key map and keyMapper through their
 * enclosing parser. The resulting entries keep document order, and each Placeholder holds a
 * mutable CellRange2 that code holding entries can change.
 */
package hr.fenroria.templater;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scala.Function1;
import scala.MatchError;
import scala.None$;
import scala.Option;
import scala.Option$;
import scala.Predef$;
import scala.Serializable;
import scala.Tuple2;
import scala.collection.Iterable$;
import scala.collection.TraversableLike;
import scala.collection.TraversableOnce;
import scala.collection.immutable.Map;
import scala.collection.mutable.ArrayBuffer;
import scala.collection.mutable.ArrayBuffer$;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TemplateParser {


	public TemplateParser(DocumentSource source, scala.collection.Iterable<DocumentSource> candidates, Function1<String, String> keyMapper) {
		this.source = source;
		this.keyMapper = keyMapper;
		this.document = source.getDocument();
		// Keys are lowercased here and EntryLookup lowercases the name it looks up, so matching
		// ignores case on both sides; when two candidates map to the same key, toMap keeps the
		// later one.
		final Map<String, DocumentSource> templatesByKey = ((TraversableOnce) candidates.map(new TemplateKeyMapper(), Iterable$.MODULE$.canBuildFrom())).toMap(Predef$.MODULE$.conforms());
		// Each surviving pair yields zero or one Placeholder through flatMap, so entries can be
		// shorter than the list of formula elements.
		this.entries = (ArrayBuffer<Placeholder>) ((TraversableLike) ScalaCollections.toBuffer(TextUtils.asArrayList(XmlElements2.findPlaceholders(document.getDocumentElement())))
				.map(new ElementTextPair(), ArrayBuffer$.MODULE$.canBuildFrom()))
			.withFilter(new ExclamationFilter())
			.flatMap(new EntryResolver(templatesByKey), ArrayBuffer$.MODULE$.canBuildFrom());
	}

	public final class TemplateKeyMapper extends AbstractFunction1<DocumentSource, Tuple2<String, DocumentSource>> implements Serializable {
		@Override
		public Tuple2<String, DocumentSource> apply(DocumentSource t) {
			// Reads keyMapper from the enclosing parser, so it only works once the constructor has
			// assigned that field, which it does before building the map.
			return new Tuple2<String, DocumentSource>(((String) keyMapper.apply((String) t.name)).toLowerCase(), t);
		}
	}

	public final class ElementTextPair extends AbstractFunction1<Element, Tuple2<Element, String>> implements Serializable {
		@Override
		public Tuple2<Element, String> apply(final Element e) {
			return new Tuple2<Element, String>(e, e.getTextContent());
		}
	}

	public final class ExclamationFilter extends AbstractFunction1<Tuple2<Element, String>, Object> implements Serializable {
		@Override
		public Object apply(Tuple2<Element, String> pair) {
			// True only when the element text contains character code 33; a null pair does not
			// match the tuple pattern and throws MatchError.
			if (pair != null) return BoxesRunTime.boxToBoolean(pair._2().indexOf(33) != -1); else throw new MatchError(pair);
		}
	}

	public final class EntryResolver extends AbstractFunction1<Tuple2<Element, String>, scala.collection.Iterable<Placeholder>> implements Serializable {

		public EntryResolver(Map<String, DocumentSource> templatesByKey) {
			this.templatesByKey = templatesByKey;
		}

		@Override
		public scala.collection.Iterable<Placeholder> apply(Tuple2<Element, String> pair) {
			if (pair != null) {
				Option name = NameParser.unquoteName((String) pair._2());
				EntryLookup lookup = new EntryLookup(this, pair);
				// A text that unquoteName cannot turn into a name yields no entry, and a name
				// yields one only when EntryLookup finds a candidate for it.
				return Option$.MODULE$.option2Iterable(!name.isEmpty() ? (Option) lookup.lookup((String) name.get()) : (Option) None$.MODULE$);
			} else throw new MatchError(pair);
		}

		public final Map<String, DocumentSource> templatesByKey;
	}

	public final class Placeholder {
		public Placeholder(Element element, String name, DocumentSource template, CellRange2 value) {
			this.element = element;
			this.text = name;
			this.template = template;
			this.value = value;
		}

		public final Element element;
		/**
		 * The only mutable field, so the element text captured at parse time can be rewritten
		 * later without rebuilding the placeholder.
		 */
		public String text;
		public final DocumentSource template;
		public final CellRange2 value;
	}

	final DocumentSource source;
	public final Function1<String, String> keyMapper;
	private final Document document;
	final ArrayBuffer<Placeholder> entries;
}
