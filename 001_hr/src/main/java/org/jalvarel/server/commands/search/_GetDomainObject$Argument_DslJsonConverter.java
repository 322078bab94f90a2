/*
 * Reads and writes GetDomainObject.Argument for DslJson as an object with a Name string, a Uri
 * string array and a MatchOrder boolean. configure installs one ObjectFormatConverter as both
 * reader and writer. The converter keeps string element converters and an empty template array so
 * the Uri array can be written and read element by element. write wraps full or minimal content in
 * braces according to omitDefaults. read checks for '{' before readContent fills the locals and
 * builds the argument.
 */
package org.jalvarel.server.commands.search;

import com.dslplatform.json.Configuration;
import com.dslplatform.json.DslJson;
import com.dslplatform.json.JsonReader;
import com.dslplatform.json.JsonWriter;
import com.dslplatform.json.runtime.FormatConverter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;

public class _GetDomainObject$Argument_DslJsonConverter implements Configuration {
	public void configure(final DslJson __dsljson) {
		// The same converter instance serves reading and writing, so both directions share
		// property names and array handling.
		final ObjectFormatConverter objectConverter = new ObjectFormatConverter(__dsljson);
		__dsljson.registerReader(GetDomainObject.Argument.class, objectConverter);
		__dsljson.registerWriter(GetDomainObject.Argument.class, objectConverter);
	}

	public static final class ObjectFormatConverter implements FormatConverter<GetDomainObject.Argument> {
		private final boolean alwaysSerialize;
		private final DslJson __dsljson;
		private final JsonReader.ReadObject<String> reader_uri;
		private final JsonWriter.WriteObject<String> writer_uri;
		private final String[] emptyArray_uri;

		public ObjectFormatConverter(DslJson __dsljson) {
			this.alwaysSerialize = !__dsljson.omitDefaults;
			this.__dsljson = __dsljson;
			// Element converters for the Uri array: writer_uri is passed to writer.serialize for
			// each string, and reader_uri is passed to readArray.
			this.reader_uri = com.dslplatform.json.StringConverter.READER;
			this.writer_uri = com.dslplatform.json.StringConverter.WRITER;
			// A zero-length String[] handed to readArray, which uses it for the type of the array
			// it returns.
			this.emptyArray_uri = (String[])Array.newInstance(String.class, 0);
		}

		private static final byte[] quoted_name = "\"Name\":".getBytes(StandardCharsets.UTF_8);
		private static final byte[] name_name = "Name".getBytes(StandardCharsets.UTF_8);
		private static final byte[] quoted_uri = ",\"Uri\":".getBytes(StandardCharsets.UTF_8);
		private static final byte[] name_uri = "Uri".getBytes(StandardCharsets.UTF_8);
		/**
		 * The leading comma follows Uri, which full output always writes just before MatchOrder.
		 */
		private static final byte[] quoted_matchOrder = ",\"MatchOrder\":".getBytes(StandardCharsets.UTF_8);
		private static final byte[] name_matchOrder = "MatchOrder".getBytes(StandardCharsets.UTF_8);

		public final void write(final JsonWriter writer, final GetDomainObject.Argument instance) {
			if (instance == null) {
				writer.writeNull();
				return;
			}
			// Byte 123 is '{'. Full output ends with byte 125, '}', after all three properties.
			writer.writeByte((byte)123);
			if (this.alwaysSerialize) {
				this.writeContentFull(writer, instance);
				writer.writeByte((byte)125);
			} else if (this.writeContentMinimal(writer, instance)) {
				// Minimal content leaves a trailing comma, and it is overwritten with '}'. With
				// name null, uri ["a"] and matchOrder true, the content is
				// "Uri":["a"],"MatchOrder":true, and the object is
				// {"Uri":["a"],"MatchOrder":true}. With everything null or false, nothing is
				// written and the result is {}.
				writer.getByteBuffer()[writer.size() - 1] = (byte)125;
			} else {
				writer.writeByte((byte)125);
			}
		}

		/**
		 * Writes all three properties. Null name or uri become JSON null, and matchOrder is
		 * written whether true or false.
		 */
		public void writeContentFull(final JsonWriter writer, final GetDomainObject.Argument instance) {
			writer.writeAscii(quoted_name);
			if (instance.name == null) {
				writer.writeNull();
			} else {
				com.dslplatform.json.StringConverter.serialize(instance.name, writer);
			}
			writer.writeAscii(quoted_uri);
			if (instance.uri == null) {
				writer.writeNull();
			} else {
				// The array is written through writer_uri, one string converter per element.
				writer.serialize(instance.uri, writer_uri);
			}
			writer.writeAscii(quoted_matchOrder);
			com.dslplatform.json.BoolConverter.serialize(instance.matchOrder, writer);
		}

		/**
		 * Null name and uri are dropped, and matchOrder is written only when true, since false is
		 * its default. Each written property ends with a comma, and the boolean result tells write
		 * whether there is a comma to replace.
		 */
		public boolean writeContentMinimal(final JsonWriter writer, final GetDomainObject.Argument instance) {
			boolean hasWritten = false;
			if (instance.name != null) {
				writer.writeByte((byte)34);
				writer.writeAscii(name_name);
				writer.writeByte((byte)34);
				writer.writeByte((byte)58);
				com.dslplatform.json.StringConverter.serialize(instance.name, writer);
				writer.writeByte((byte)44);
				hasWritten = true;
			}
			if (instance.uri != null) {
				writer.writeByte((byte)34);
				writer.writeAscii(name_uri);
				writer.writeByte((byte)34);
				writer.writeByte((byte)58);
				writer.serialize(instance.uri, writer_uri);
				writer.writeByte((byte)44);
				hasWritten = true;
			}
			if (instance.matchOrder) {
				writer.writeByte((byte)34);
				writer.writeAscii(name_matchOrder);
				writer.writeByte((byte)34);
				writer.writeByte((byte)58);
				com.dslplatform.json.BoolConverter.serialize(instance.matchOrder, writer);
				writer.writeByte((byte)44);
				hasWritten = true;
			}
			return hasWritten;
		}

		public GetDomainObject.Argument read(final JsonReader reader) throws IOException {
			if (reader.wasNull()) return null;
			// Rejects any non-null value that does not start with '{' before property parsing
			// begins.
			if (reader.last() != '{') throw reader.newParseError("Expecting '{' for object start");
			reader.getNextToken();
			return readContent(reader);
		}

		public GetDomainObject.Argument readContent(final JsonReader reader) throws IOException {
			String _name_ = null;
			// Missing properties keep these defaults: null for name and uri, and false for
			// matchOrder. An empty object therefore gives (null, null, false).
			String[] _uri_ = null;
			boolean _matchOrder_ = false;

			if (reader.last() == '}') {
				// EMPTY OBJECT
			} else {
				// The hash from fillName selects which local to fill. Uri is read as an array of
				// strings, MatchOrder as a boolean, and unknown properties are skipped. A repeated
				// property keeps its last value.
				switch (reader.fillName()) {
					case 266367750: case -1925595674:
						reader.getNextToken();
						_name_ = com.dslplatform.json.StringConverter.READER.read(reader);
						reader.getNextToken();
						break;
					case -1709577315: case 932140029:
						reader.getNextToken();
						_uri_ = (String[])reader.readArray(reader_uri, emptyArray_uri);
						reader.getNextToken();
						break;
					case 478362286: case 194894542:
						reader.getNextToken();
						_matchOrder_ = com.dslplatform.json.BoolConverter.deserialize(reader);
						reader.getNextToken();
						break;
					default:
						reader.getNextToken();
						reader.skip();
						break;
				}
				// Properties after the first are preceded by commas. When no comma follows, the
				// token must be the closing brace.
				while (reader.last() == ',') {
					reader.getNextToken();
					switch (reader.fillName()) {
						case 266367750: case -1925595674:
							reader.getNextToken();
							_name_ = com.dslplatform.json.StringConverter.READER.read(reader);
							reader.getNextToken();
							break;
						case -1709577315: case 932140029:
							reader.getNextToken();
							_uri_ = (String[])reader.readArray(reader_uri, emptyArray_uri);
							reader.getNextToken();
							break;
						case 478362286: case 194894542:
							reader.getNextToken();
							_matchOrder_ = com.dslplatform.json.BoolConverter.deserialize(reader);
							reader.getNextToken();
							break;
						default:
							reader.getNextToken();
							reader.skip();
							break;
					}
				}
				if (reader.last() != '}') throw reader.newParseError("Expecting '}' for object end");
			}
			// The argument is built only after the whole object has been read and its closing
			// brace checked.
			return new GetDomainObject.Argument(_name_, _uri_, _matchOrder_);
		}
	}
}
