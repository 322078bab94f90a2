/*
 * Declares a generic marker interface over a result type, with no members.
 */
package org.jalvarel.server;

public interface CommandResult<TResult> {
	//empty
}
