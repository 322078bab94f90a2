/*
 * Supplies DslJson with a converter that writes and reads Read.Argument as a JSON object holding
 * Name and Uri strings. configure registers the same ObjectFormatConverter as both reader and
 * writer. Output is either full, with nulls spelled out, or minimal, with nulls dropped, depending
 * on omitDefaults. Input accepts the properties in any order and ignores unknown ones.
 */
package org.jalvarel.server.commands.crud;

import com.dslplatform.json.Configuration;
import com.dslplatform.json.DslJson;
import com.dslplatform.json.JsonReader;
import com.dslplatform.json.JsonWriter;
import com.dslplatform.json.runtime.FormatConverter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class _Read$Argument_DslJsonConverter implements Configuration {
	/**
	 * Registering a single instance keeps reading and writing in step on property names and
	 * layout.
	 */
	public void configure(final DslJson __dsljson) {
		final ObjectFormatConverter objectConverter = new ObjectFormatConverter(__dsljson);
		__dsljson.registerReader(Read.Argument.class, objectConverter);
		__dsljson.registerWriter(Read.Argument.class, objectConverter);
	}

	public static final class ObjectFormatConverter implements FormatConverter<Read.Argument> {
		private final boolean alwaysSerialize;
		private final DslJson __dsljson;

		public ObjectFormatConverter(DslJson __dsljson) {
			// omitDefaults off means full output. The value is fixed for the converter's lifetime.
			this.alwaysSerialize = !__dsljson.omitDefaults;
			this.__dsljson = __dsljson;
		}

		private static final byte[] quoted_name = "\"Name\":".getBytes(StandardCharsets.UTF_8);
		private static final byte[] name_name = "Name".getBytes(StandardCharsets.UTF_8);
		/**
		 * The leading comma separates Uri from Name, which the full layout always writes just
		 * before it.
		 */
		private static final byte[] quoted_uri = ",\"Uri\":".getBytes(StandardCharsets.UTF_8);
		private static final byte[] name_uri = "Uri".getBytes(StandardCharsets.UTF_8);

		public final void write(final JsonWriter writer, final Read.Argument instance) {
			if (instance == null) {
				writer.writeNull();
				return;
			}
			// Byte 123 opens the object. Full output closes it with byte 125 after writing both
			// properties.
			writer.writeByte((byte)123);
			if (this.alwaysSerialize) {
				this.writeContentFull(writer, instance);
				writer.writeByte((byte)125);
			} else if (this.writeContentMinimal(writer, instance)) {
				// Minimal output leaves a trailing comma after its last property, and here that
				// comma becomes '}'. Only a uri of "x" gives {"Uri":"x", which turns into
				// {"Uri":"x"}. With no properties written, the else branch appends '}' to give {}.
				writer.getByteBuffer()[writer.size() - 1] = (byte)125;
			} else {
				writer.writeByte((byte)125);
			}
		}

		/**
		 * Both properties are written unconditionally, with null values written as JSON null.
		 */
		public void writeContentFull(final JsonWriter writer, final Read.Argument instance) {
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
				com.dslplatform.json.StringConverter.serialize(instance.uri, writer);
			}
		}

		/**
		 * Null properties are left out entirely. Each written one is followed by a comma, and the
		 * result reports whether any comma is pending for write to replace.
		 */
		public boolean writeContentMinimal(final JsonWriter writer, final Read.Argument instance) {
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
				com.dslplatform.json.StringConverter.serialize(instance.uri, writer);
				writer.writeByte((byte)44);
				hasWritten = true;
			}
			return hasWritten;
		}

		public Read.Argument read(final JsonReader reader) throws IOException {
			if (reader.wasNull()) return null;
			// The reader is expected to be on the value's first token already. A JSON null returns
			// null, and anything other than '{' fails before any property is read.
			if (reader.last() != '{') throw reader.newParseError("Expecting '{' for object start");
			reader.getNextToken();
			return readContent(reader);
		}

		public Read.Argument readContent(final JsonReader reader) throws IOException {
			// Both locals start as null, so missing properties and an empty object leave the
			// matching argument fields null.
			String _name_ = null;
			String _uri_ = null;

			if (reader.last() == '}') {
				// EMPTY OBJECT
			} else {
				// The hash from fillName chooses the target local. Unrecognised properties are
				// consumed with skip so parsing can continue, and if a property repeats, the last
				// value wins.
				switch (reader.fillName()) {
					case 266367750: case -1925595674:
						reader.getNextToken();
						_name_ = com.dslplatform.json.StringConverter.READER.read(reader);
						reader.getNextToken();
						break;
					case -1709577315: case 932140029:
						reader.getNextToken();
						_uri_ = com.dslplatform.json.StringConverter.READER.read(reader);
						reader.getNextToken();
						break;
					default:
						reader.getNextToken();
						reader.skip();
						break;
				}
				// Properties after the first are comma-separated. Once no comma follows, the
				// current token has to be '}' or a parse error is raised.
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
							_uri_ = com.dslplatform.json.StringConverter.READER.read(reader);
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
			return new Read.Argument(_name_, _uri_);
		}
	}
}
