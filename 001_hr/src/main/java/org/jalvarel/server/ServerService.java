/*
 * Typed contract that maps one input argument directly to one output.
 */
package org.jalvarel.server;

public interface ServerService<TInput, TOutput> {
	TOutput execute(TInput arg);
}
