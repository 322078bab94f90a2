/*
 * Holds an immutable argument that pairs a name with a single URI string.
 */
package org.jalvarel.server.commands.search;

public class CheckDomainObject {
	public static final class Argument {
		public final String name;
		public final String uri;

		public Argument(String name, String uri) {
			this.name = name;
			this.uri = uri;
		}
	}
}
