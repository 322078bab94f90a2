/*
 * Checks that four command argument types survive a JSON round trip through dsl-json in two
 * configurations. FULL writes every property, nulls and false included, while MINIMAL leaves
 * default values out. roundTrip compares each writer's text with an expected string and reads both
 * texts back to confirm they give the full form again. nameAndUri runs the same three cases for
 * the three Name/Uri types, and the GetDomainObject argument, with its array and boolean, is
 * tested on its own.
 */
package org.jalvarel.server.commands;

import com.dslplatform.json.DslJson;
import org.jalvarel.server.commands.crud.Delete;
import org.jalvarel.server.commands.crud.Read;
import org.jalvarel.server.commands.search.CheckDomainObject;
import org.jalvarel.server.commands.search.GetDomainObject;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BiFunction;

import static org.junit.jupiter.api.Assertions.assertEquals;

// The converters are listed in META-INF/services/com.dslplatform.json.Configuration (dsl-json also finds them by
// their _X_DslJsonConverter names); only they know the "Name"/"Uri"/"MatchOrder" property names.
class CommandArgumentJsonTest {
	/**
	 * Default settings, so a null Name or Uri is written as null rather than left out.
	 */
	private static final DslJson<Object> FULL = new DslJson<>();
	/**
	 * skipDefaultValues is what turns an all-null argument into "{}" in the cases below.
	 */
	private static final DslJson<Object> MINIMAL =
			new DslJson<>(new DslJson.Settings<>().includeServiceLoader().skipDefaultValues(true));

	private static String write(DslJson<Object> json, Object value) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		json.serialize(value, out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static <T> T read(DslJson<Object> json, Class<T> type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// The byte length is passed explicitly so the whole array is parsed.
		return json.deserialize(type, bytes, bytes.length);
	}

	// checks the text each DslJson writes, then reads it back and checks that it writes the full text again
	private static <T> void roundTrip(Class<T> type, T value, String full, String minimal) throws IOException {
		assertEquals(full, write(FULL, value));
		assertEquals(full, write(FULL, read(FULL, type, full)));
		assertEquals(minimal, write(MINIMAL, value));
		// Reading the minimal text must fill each omitted property with null or false, so writing
		// it with FULL gives the full text again.
		assertEquals(full, write(FULL, read(MINIMAL, type, minimal)));
	}

	// the converters with a Name and a Uri string: values, one null (omitted only by omit-defaults), all null
	private static <T> void nameAndUri(Class<T> type, BiFunction<String, String, T> argument) throws IOException {
		String values = "{\"Name\":\"Invoice\",\"Uri\":\"7\"}";
		roundTrip(type, argument.apply("Invoice", "7"), values, values);
		roundTrip(type, argument.apply("Invoice", null), "{\"Name\":\"Invoice\",\"Uri\":null}", "{\"Name\":\"Invoice\"}");
		// With both values null, MINIMAL writes "{}" while FULL still lists both properties.
		roundTrip(type, argument.apply(null, null), "{\"Name\":null,\"Uri\":null}", "{}");
	}

	@Test
	void crudArgumentsRoundTrip() throws IOException {
		nameAndUri(Read.Argument.class, Read.Argument::new);
		nameAndUri(Delete.Argument.class, Delete.Argument::new);
	}

	@Test
	void searchArgumentsRoundTrip() throws IOException {
		nameAndUri(CheckDomainObject.Argument.class, CheckDomainObject.Argument::new);
		String values = "{\"Name\":\"Invoice\",\"Uri\":[\"7\",\"3\"],\"MatchOrder\":true}";
		roundTrip(GetDomainObject.Argument.class, new GetDomainObject.Argument("Invoice", new String[] { "7", "3" }, true),
				values, values);
		// An empty Uri array is not treated as a default, unlike the null Name and false
		// MatchOrder, so the minimal text keeps "Uri":[].
		roundTrip(GetDomainObject.Argument.class, new GetDomainObject.Argument(null, new String[0], false),
				"{\"Name\":null,\"Uri\":[],\"MatchOrder\":false}", "{\"Uri\":[]}");
		// A null array acts like a null string: null in the full form and left out of the minimal
		// form.
		roundTrip(GetDomainObject.Argument.class, new GetDomainObject.Argument(null, null, false),
				"{\"Name\":null,\"Uri\":null,\"MatchOrder\":false}", "{}");
	}
}
