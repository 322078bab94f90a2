/*
 * Marker subtype of ServerCommand that adds no methods of its own.
 */
package org.jalvarel.server;

public interface ReadOnlyServerCommand extends ServerCommand {
	//empty
}
