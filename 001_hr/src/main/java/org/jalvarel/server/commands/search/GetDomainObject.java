/*
 * Holds an immutable argument with a name, an array of URIs and a flag for matching their order.
 */
package org.jalvarel.server.commands.search;

public class GetDomainObject {
	public static final class Argument {
		public final String name;
		public final String[] uri;
		public final boolean matchOrder;

		public Argument(String name, String[] uri, boolean matchOrder) {
			this.name = name;
			this.uri = uri;
			this.matchOrder = matchOrder;
		}
	}
}
