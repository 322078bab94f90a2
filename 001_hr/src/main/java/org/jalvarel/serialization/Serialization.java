/*
 * Declares a generic marker interface over a value type, with no members.
 */
package org.jalvarel.serialization;

public interface Serialization<TValue> {
	//empty
}
