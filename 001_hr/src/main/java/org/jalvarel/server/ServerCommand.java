/*
 * Contract for a server command that runs against a service locator, converting input and output
 * through the given serializations for the calling principal.
 */
package org.jalvarel.server;

import java.security.Principal;

import org.jalvarel.patterns.ServiceLocator;
import org.jalvarel.serialization.Serialization;

public interface ServerCommand {
	<TInput, TOutput> CommandResult<TOutput> execute(ServiceLocator locator, Serialization<TInput> inputJson, Serialization<TOutput> outputJson, TInput arg, Principal principal);
}
